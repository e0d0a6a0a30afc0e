/*
 * Mutable personal assistant settings that buildPersonalAssistantBody sends as one
 * PersonalAssistant document, each field under an element of the same name.
 */
package com.belrito.android.xsilibrary.core;

public class PersonalAssistantData {
	private String presence;
	private boolean enableExpirationTime;
	/**
	 * Sent as given whenever it is non-null, whatever enableExpirationTime holds; a null value
	 * drops the element from the body.
	 */
	private String expirationTime;
	private boolean enableTransferToAttendant;
	/**
	 * Like expirationTime, it is sent only when non-null and does not depend on
	 * enableTransferToAttendant.
	 */
	private String attendantNumber;
	private boolean ringSplash;

	public void setPresence(String presence) {
		this.presence = presence;
	}

	public String getPresence() {
		return presence;
	}

	public void setEnableExpirationTime(boolean enableExpirationTime) {
		this.enableExpirationTime = enableExpirationTime;
	}

	public boolean isEnableExpirationTime() {
		return enableExpirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setEnableTransferToAttendant(boolean enableTransferToAttendant) {
		this.enableTransferToAttendant = enableTransferToAttendant;
	}

	public boolean isEnableTransferToAttendant() {
		return enableTransferToAttendant;
	}

	public void setAttendantNumber(String attendantNumber) {
		this.attendantNumber = attendantNumber;
	}

	public String getAttendantNumber() {
		return attendantNumber;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}
}
