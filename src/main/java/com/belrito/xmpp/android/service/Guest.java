package com.belrito.xmpp.android.service;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A guest asking to join the user's My Room, and the user's answer:
 * &lt;query xmlns="urn:xmpp:belrito:guestclient:query"&gt;&lt;guest id="" firstname="" lastname=""
 * timeout="" action=""/&gt;&lt;/query&gt;. The room sends the request; action 1 admits the guest and
 * action 2 turns the guest away. Two guests are equal when their ids and rooms are.
 */
public class Guest extends IQ implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String NAMESPACE = "urn:xmpp:belrito:guestclient:query";

	private String guestId;
	private String firstName;
	private String lastName;
	private int timeout = 60;
	private int action;

	public String getGuestId() {
		return guestId;
	}

	public void setGuestId(String guestId) {
		this.guestId = guestId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * "First Last", trimmed.
	 */
	public String getDisplayName() {
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	public String getName() {
		return getDisplayName();
	}

	/**
	 * Seconds the guest waits for an answer.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	private static String attribute(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + StringUtils.escapeForXML(value) + "\"";
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"" + NAMESPACE + "\"><guest" + attribute("id", guestId) + attribute("firstname", firstName)
				+ attribute("lastname", lastName) + " action=\"" + action + "\"/></query>";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Guest)) {
			return false;
		}
		Guest other = (Guest) o;
		return (guestId == null ? other.guestId == null : guestId.equals(other.guestId))
				&& (getFrom() == null ? other.getFrom() == null : getFrom().equals(other.getFrom()));
	}

	@Override
	public int hashCode() {
		return (guestId == null ? 0 : guestId.hashCode()) * 31 + (getFrom() == null ? 0 : getFrom().hashCode());
	}
}
