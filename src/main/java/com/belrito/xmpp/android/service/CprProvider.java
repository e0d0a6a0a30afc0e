/*
 * Walks the pull parser from its current event, turning each rule start tag into a PresenceRule
 * added to a new CustomPresenceRulesIq, until the closing cpr tag.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the server's custom presence rules answer into a {@link CustomPresenceRulesIq}.
 */
public class CprProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CustomPresenceRulesIq iq = new CustomPresenceRulesIq();
		int event = parser.getEventType();
		while (true) {
			if (event == XmlPullParser.START_TAG && "rule".equals(parser.getName())) {
				PresenceRule rule = new PresenceRule();
				// An attribute that is absent comes back null, and the rule keeps that null.
				rule.setMode(parser.getAttributeValue("", "mode"));
				rule.setAction(parser.getAttributeValue("", "action"));
				rule.setForwardNumber(parser.getAttributeValue("", "number"));
				iq.getRules().add(rule);
			} else if (event == XmlPullParser.END_TAG && CustomPresenceRulesIq.ELEMENT.equals(parser.getName())) {
				// Stopping on cpr's end tag leaves the parser there instead of reading past the
				// child element.
				break;
			}
			event = parser.next();
		}
		return iq;
	}
}
