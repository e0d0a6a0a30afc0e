/*
 * Keeps chosen vCard values in one JSONObject that every getter reads, so a card built from a
 * vCard and one rebuilt by fromJson answer alike; a field without a value is absent and reads as
 * null.
 */
package com.belrito.xmpp.android.service;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the client keeps of a contact's vCard: names, e-mail, phones, organisation and the client's
 * own fields. Stored as JSON by the service's database.
 */
public class ContactCard {

	/**
	 * fromJson restores only these keys, so a new field must be listed here as well as set in the
	 * vCard constructor, or it is lost when the card is read back.
	 */
	private static final String[] KEYS = { "firstName", "lastName", "nickName", "email", "workPhone", "mobilePhone", "homePhone",
			"organization", "title", "sipUri", "roomId", "callId", "webCollabUrl", "extension" };

	private final JSONObject values = new JSONObject();

	public ContactCard() {
	}

	public ContactCard(VCard card) {
		put("firstName", card.getFirstName());
		put("lastName", card.getLastName());
		put("nickName", card.getNickName());
		put("email", card.getEmailWork() != null ? card.getEmailWork() : card.getEmailHome());
		put("workPhone", card.getPhoneWork("VOICE"));
		put("mobilePhone", card.getPhoneWork("CELL") != null ? card.getPhoneWork("CELL") : card.getPhoneHome("CELL"));
		put("homePhone", card.getPhoneHome("VOICE"));
		put("organization", card.getOrganization());
		put("title", card.getField("TITLE"));
		put("sipUri", card.getSipUri());
		// the vCard holds the room's address Base64-encoded, as XmppManager publishes it
		put("roomId", card.getRoomId() == null ? null : new String(Base64.decode(card.getRoomId(), Base64.NO_WRAP)));
		put("callId", card.getCallId());
		put("webCollabUrl", card.getWebCollabUrl());
		put("extension", card.getPhoneWork("EXT"));
	}

	/**
	 * Putting a null value removes the key, which is how absent vCard values stay out of the JSON;
	 * a failed put is dropped without trace.
	 */
	private void put(String key, String value) {
		try {
			values.put(key, value);
		} catch (JSONException e) {
		}
	}

	private String get(String key) {
		// isNull also holds for a missing key, so absent fields give null instead of the empty
		// string optString would return.
		return values.isNull(key) ? null : values.optString(key);
	}

	public String getFirstName() {
		return get("firstName");
	}

	public String getLastName() {
		return get("lastName");
	}

	public String getNickName() {
		return get("nickName");
	}

	/**
	 * "First Last", or the nickname when the card has no names.
	 */
	public String getDisplayName() {
		String first = getFirstName();
		String last = getLastName();
		// For first null and last "Smith" this gives " Smith", trimmed to "Smith"; with both null
		// it is empty, and the nickname, possibly null, is returned.
		String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		return name.length() > 0 ? name : getNickName();
	}

	public String getEmail() {
		return get("email");
	}

	public String getWorkPhone() {
		return get("workPhone");
	}

	public String getMobilePhone() {
		return get("mobilePhone");
	}

	public String getHomePhone() {
		return get("homePhone");
	}

	/**
	 * The number to call the contact on: the work phone, else the mobile one.
	 */
	public String getPhoneNumber() {
		String work = getWorkPhone();
		// An empty work number counts as none, so "" falls through to the mobile number, which may
		// itself be null.
		return work != null && work.length() > 0 ? work : getMobilePhone();
	}

	public String getExtension() {
		return get("extension");
	}

	public String getOrganization() {
		return get("organization");
	}

	public String getTitle() {
		return get("title");
	}

	public String getSipUri() {
		return get("sipUri");
	}

	public String getRoomId() {
		return get("roomId");
	}

	public String getCallId() {
		return get("callId");
	}

	public String getWebCollabUrl() {
		return get("webCollabUrl");
	}

	public String toJson() {
		return values.toString();
	}

	public static ContactCard fromJson(String json) {
		ContactCard card = new ContactCard();
		// Text that is not a JSON object ends in an empty card, not an exception.
		try {
			JSONObject stored = new JSONObject(json);
			for (String key : KEYS) {
				if (!stored.isNull(key)) {
					card.put(key, stored.getString(key));
				}
			}
		} catch (JSONException e) {
		}
		return card;
	}
}
