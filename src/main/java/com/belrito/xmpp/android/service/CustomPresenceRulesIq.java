/*
 * Builds the cpr child of a rules IQ: a get sends the empty element, a set lists every rule as an
 * attribute-only rule element.
 */
package com.belrito.xmpp.android.service;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Reads (get) or replaces (set) the user's custom presence rules on the server:
 * &lt;cpr xmlns="urn:xmpp:belrito:cpr"&gt;&lt;rule mode="" action="" number=""/&gt;...&lt;/cpr&gt;.
 */
public class CustomPresenceRulesIq extends IQ {

	public static final String ELEMENT = "cpr";
	public static final String NAMESPACE = "urn:xmpp:belrito:cpr";

	private ArrayList<PresenceRule> rules = new ArrayList<PresenceRule>();

	public ArrayList<PresenceRule> getRules() {
		return rules;
	}

	public void setRules(ArrayList<PresenceRule> rules) {
		// A null list becomes an empty one, so the rules are never null; otherwise the given list
		// itself is kept.
		this.rules = rules == null ? new ArrayList<PresenceRule>() : rules;
	}

	private static String attribute(String name, String value) {
		// A null value leaves the attribute out; for a rule with mode "busy", no action and number
		// "123" the set reads <rule mode="busy" number="123"/>.
		return value == null ? "" : " " + name + "=\"" + StringUtils.escapeForXML(value) + "\"";
	}

	@Override
	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
		if (getType() == Type.SET) {
			for (PresenceRule rule : rules) {
				xml.append("<rule").append(attribute("mode", rule.getMode())).append(attribute("action", rule.getAction()))
						.append(attribute("number", rule.getForwardNumber())).append("/>");
			}
		}
		return xml.append("</" + ELEMENT + ">").toString();
	}
}
