/*
 * Builds a one-time snapshot of a room from a single disco#info query. The first identity gives
 * the name and the muc_persistent feature gives persistence. The data form attached to the answer,
 * if there is one, supplies the conference and guest-link fields. get fills every field once, and
 * the getters only read them afterwards. A field stays null when the form, the field or its value
 * is absent.
 */
package com.belrito.xmpp.android.service;

import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;

/**
 * A room's service discovery info: its name, whether it is persistent, the conference data of a
 * My Room (type, dial-in number, conference id, bridge id, security pin) and its guest link (URL
 * and token), read from the muc#roominfo form fields of the same names.
 */
public class MucRoomInfo {

	private String name;
	private boolean persistent;
	private String conferenceType;
	private String dialInNumber;
	private String conferenceId;
	private String bridgeId;
	private String securityPin;
	private String guestUrl;
	private String guestToken;

	/**
	 * Smack's discoverInfo throws XMPPException when the room answers with an error or not at all,
	 * so a failed query yields no partially filled object.
	 */
	public static MucRoomInfo get(Connection connection, String room) throws XMPPException {
		DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room);
		MucRoomInfo roomInfo = new MucRoomInfo();
		Iterator<DiscoverInfo.Identity> identities = info.getIdentities();
		// Only the first identity is read; a room that reports none keeps a null name.
		if (identities.hasNext()) {
			roomInfo.name = identities.next().getName();
		}
		roomInfo.persistent = info.containsFeature("muc_persistent");
		// Form.getFormFrom returns null when the answer carries no data form, and then all seven
		// conference and guest fields stay null.
		Form form = Form.getFormFrom(info);
		if (form != null) {
			roomInfo.conferenceType = value(form, "conferencetype");
			roomInfo.dialInNumber = value(form, "conferencedialinnumber");
			roomInfo.conferenceId = value(form, "conferenceid");
			roomInfo.bridgeId = value(form, "conferencebridgeid");
			roomInfo.securityPin = value(form, "conferencesecuritypin");
			roomInfo.guestUrl = value(form, "guesturl");
			roomInfo.guestToken = value(form, "guesttoken");
		}
		return roomInfo;
	}

	private static String value(Form form, String name) {
		// Field names are prefixed here, so the name "conferenceid" is looked up as
		// muc#roominfo_conferenceid.
		FormField field = form.getField("muc#roominfo_" + name);
		if (field == null) {
			return null;
		}
		Iterator<String> values = field.getValues();
		// A multi-value field keeps only its first value; a field present with no values gives
		// null, the same as a missing field.
		return values.hasNext() ? values.next() : null;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public String getConferenceType() {
		return conferenceType;
	}

	public String getDialInNumber() {
		return dialInNumber;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public String getGuestUrl() {
		return guestUrl;
	}

	public String getGuestToken() {
		return guestToken;
	}
}
