package com.belrito.xmpp.android.sync;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps one XML element of the client's data in the user's private XML storage on the server
 * (jabber:iq:private): the address book, the status text, the My Room call bridge.
 */
public final class PrivateXml implements PrivateData {

	private final String element;
	private final String namespace;
	private final String xml;

	private PrivateXml(String element, String namespace, String xml) {
		this.element = element;
		this.namespace = namespace;
		this.xml = xml;
	}

	@Override
	public String getElementName() {
		return element;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toXML() {
		return xml;
	}

	/**
	 * Reads the stored element as XML text; an element never stored comes back empty.
	 */
	public static String load(Connection connection, final String element, final String namespace) throws XMPPException {
		PrivateDataManager.addPrivateDataProvider(element, namespace, new PrivateDataProvider() {
			@Override
			public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
				return new PrivateXml(element, namespace, read(parser));
			}
		});
		PrivateData data = new PrivateDataManager(connection).getPrivateData(element, namespace);
		return data == null ? null : data.toXML();
	}

	/**
	 * Stores the given element, which must be the element named and in the namespace given.
	 */
	public static void save(Connection connection, String element, String namespace, String xml) throws XMPPException {
		new PrivateDataManager(connection).setPrivateData(new PrivateXml(element, namespace, xml));
	}

	/**
	 * Writes out the element the parser stands on, with its attributes, text and children.
	 */
	static String read(XmlPullParser parser) throws Exception {
		StringBuilder out = new StringBuilder();
		int depth = 0;
		int event = parser.getEventType();
		while (true) {
			if (event == XmlPullParser.START_TAG) {
				out.append('<').append(parser.getName());
				if (depth == 0 && parser.getNamespace() != null && parser.getNamespace().length() > 0) {
					out.append(" xmlns=\"").append(StringUtils.escapeForXML(parser.getNamespace())).append('"');
				}
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					out.append(' ').append(parser.getAttributeName(i)).append("=\"")
							.append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
				}
				out.append('>');
				depth++;
			} else if (event == XmlPullParser.TEXT) {
				out.append(StringUtils.escapeForXML(parser.getText()));
			} else if (event == XmlPullParser.END_TAG) {
				out.append("</").append(parser.getName()).append('>');
				if (--depth == 0) {
					break;
				}
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			event = parser.next();
		}
		return out.toString();
	}
}
