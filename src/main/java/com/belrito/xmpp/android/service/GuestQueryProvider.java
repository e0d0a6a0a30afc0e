/*
 * Reads the attributes of a guest element into a new Guest until the closing query tag; with
 * several guest elements the last one's values win.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a guest request of a room into a {@link Guest}.
 */
public class GuestQueryProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Timeout 60 and action 0 are the Guest defaults and stay when an attribute is missing or
		// not a whole number.
		Guest guest = new Guest();
		int event = parser.getEventType();
		while (true) {
			if (event == XmlPullParser.START_TAG && "guest".equals(parser.getName())) {
				guest.setGuestId(parser.getAttributeValue("", "id"));
				guest.setFirstName(parser.getAttributeValue("", "firstname"));
				guest.setLastName(parser.getAttributeValue("", "lastname"));
				// For timeout="abc" the NumberFormatException is caught and the wait stays 60
				// seconds.
				String timeout = parser.getAttributeValue("", "timeout");
				if (timeout != null) {
					try {
						guest.setTimeout(Integer.parseInt(timeout));
					} catch (NumberFormatException e) {
					}
				}
				String action = parser.getAttributeValue("", "action");
				if (action != null) {
					try {
						guest.setAction(Integer.parseInt(action));
					} catch (NumberFormatException e) {
					}
				}
			} else if (event == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
				break;
			}
			event = parser.next();
		}
		return guest;
	}
}
