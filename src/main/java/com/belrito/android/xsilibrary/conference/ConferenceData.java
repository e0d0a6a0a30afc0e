/*
 * Room details are set through setters, and build then derives the access number and the full dial
 * string from them. isConferenceNumber compares a number with the dial number and both derived
 * forms. The derived fields are not updated by the setters, so build or refresh must run after any
 * change, or matching uses stale values.
 */
package com.belrito.android.xsilibrary.conference;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A conference room as the app dials it: the room's dial-in number, its access code (conference
 * id or moderator pin) and security pin. build() joins them into the number to dial, e.g.
 * dial number "5551000" with access code "1234" gives the access number "5551000,1234#".
 */
public class ConferenceData implements Serializable {
	private String type;
	private String dialNumber;
	private String accessCode;
	private String securityPin;
	private String bridgeId;
	private String roomId;
	private String callId;
	private String address;
	private String accessNumber;
	private String dialString;

	public void build() {
		// With no dial number both derived strings are cleared, so isConferenceNumber matches
		// nothing.
		if (TextUtils.isEmpty(dialNumber)) {
			accessNumber = null;
			dialString = null;
			return;
		}
		accessNumber = TextUtils.isEmpty(accessCode) ? dialNumber : dialNumber + "," + accessCode + "#";
		// Example: the access number "5551000,1234#" with pin "99" gives "5551000,1234#,99#".
		// Without a pin, the dial string equals the access number.
		dialString = TextUtils.isEmpty(securityPin) ? accessNumber : accessNumber + "," + securityPin + "#";
	}

	public void refresh() {
		build();
	}

	public boolean isConferenceNumber(String number) {
		// Matching is exact string equality, so a formatted variant, for example one with spaces,
		// does not match.
		return !TextUtils.isEmpty(number) && !TextUtils.isEmpty(dialNumber)
				&& (number.equals(dialNumber) || number.equals(accessNumber) || number.equals(dialString));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the value set by setDialNumber. getConferenceId likewise returns the access code.
	 */
	public String getRoomNumber() {
		return dialNumber;
	}

	public void setDialNumber(String dialNumber) {
		this.dialNumber = dialNumber;
	}

	public String getConferenceId() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAccessNumber() {
		return accessNumber;
	}

	public String getDialString() {
		return dialString;
	}
}
