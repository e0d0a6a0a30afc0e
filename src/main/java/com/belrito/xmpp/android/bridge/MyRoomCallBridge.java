package com.belrito.xmpp.android.bridge;

import java.io.StringReader;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The conference bridge of the user's My Room as the user set it (dial-in number, conference id,
 * moderator and security PINs), or the mark that the bridge is auto-provisioned on the server.
 * Stored as &lt;callbridge xmlns="urn:xmpp:belrito:callbridge" autoprovisioned="false"
 * dialnumber="" conferenceid="" moderatorpin="" securitypin=""/&gt;.
 */
public class MyRoomCallBridge {

	public static final String ELEMENT = "callbridge";
	public static final String NODE = "urn:xmpp:belrito:callbridge";

	private boolean autoProvisioned;
	private String dialNumber;
	private String conferenceId;
	private String moderatorPin;
	private String securityPin;

	public void setAutoProvisioned() {
		autoProvisioned = true;
	}

	public boolean isAutoProvisioned() {
		return autoProvisioned;
	}

	/**
	 * A bridge the user set: not auto-provisioned and with a dial-in number.
	 */
	public boolean isEnabled() {
		return !autoProvisioned && dialNumber != null && dialNumber.length() > 0;
	}

	public String getDialNumber() {
		return dialNumber;
	}

	public void setDialNumber(String dialNumber) {
		this.dialNumber = dialNumber;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getModeratorPin() {
		return moderatorPin;
	}

	public void setModeratorPin(String moderatorPin) {
		this.moderatorPin = moderatorPin;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	private static String attribute(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + StringUtils.escapeForXML(value) + "\"";
	}

	public String toXml() {
		return "<" + ELEMENT + " xmlns=\"" + NODE + "\" autoprovisioned=\"" + autoProvisioned + "\"" + attribute("dialnumber", dialNumber)
				+ attribute("conferenceid", conferenceId) + attribute("moderatorpin", moderatorPin) + attribute("securitypin", securityPin) + "/>";
	}

	/**
	 * Reads the first callbridge element found in the XML; null when there is none.
	 */
	public static MyRoomCallBridge fromXml(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && ELEMENT.equals(parser.getName())) {
					MyRoomCallBridge bridge = new MyRoomCallBridge();
					bridge.autoProvisioned = "true".equals(parser.getAttributeValue(null, "autoprovisioned"));
					bridge.dialNumber = parser.getAttributeValue(null, "dialnumber");
					bridge.conferenceId = parser.getAttributeValue(null, "conferenceid");
					bridge.moderatorPin = parser.getAttributeValue(null, "moderatorpin");
					bridge.securityPin = parser.getAttributeValue(null, "securitypin");
					return bridge;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
