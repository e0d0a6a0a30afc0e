package com.belrito.xmpp.android.extended;

/**
 * A number (or other address, like a pager or a Yahoo id) of an address book entry, with its type
 * ("home", "mobile", "work", "business", "extension", "conference", "other", ...). A conference
 * number also carries its conference id and security PIN.
 */
public class ContactNumber {

	private String value;
	private String type;
	private String conferenceId;
	private String securityPin;

	public ContactNumber() {
	}

	public ContactNumber(String value, String type) {
		this.value = value;
		this.type = type;
	}

	public String getNumber() {
		return value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactNumber)) {
			return false;
		}
		ContactNumber other = (ContactNumber) o;
		return (value == null ? other.value == null : value.equals(other.value)) && (type == null ? other.type == null : type.equals(other.type));
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
