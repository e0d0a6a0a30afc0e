/*
 * Holds the five parts of a postal address. They are filled from a directory entry, copied from an
 * address book entry, or set one by one, and isEmpty tells whether any part is set.
 */
package com.belrito.xmpp.android.extended;

/**
 * The postal address of an address book entry.
 */
public class Address {

	private String street;
	private String city;
	private String region;
	private String postalCode;
	private String country;

	public Address() {
	}

	/**
	 * The address of a directory entry: its two address lines make the street.
	 */
	public Address(com.belrito.android.xsilibrary.model.Contact info) {
		String line1 = info.getAddressLine1();
		String line2 = info.getAddressLine2();
		// Joins both lines with ", " when both are non-empty, else takes the non-empty one; for
		// example "1 Main St" with "" gives "1 Main St", and when both are empty the result is
		// line2, which may be "" or null.
		street = line1 == null || line1.length() == 0 ? line2 : line2 == null || line2.length() == 0 ? line1 : line1 + ", " + line2;
		city = info.getCity();
		region = info.getState();
		postalCode = info.getZip();
		country = info.getCountry();
	}

	/**
	 * A copy of the entry's address (empty when it has none).
	 */
	public Address(Contact contact) {
		// With no address on the entry, every part stays null and isEmpty returns true.
		Address other = contact.getAddress();
		if (other != null) {
			street = other.street;
			city = other.city;
			region = other.region;
			postalCode = other.postalCode;
			country = other.country;
		}
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public boolean isEmpty() {
		// Only null counts as unset, so an empty string, such as a street built from two empty
		// lines, makes the address non-empty.
		return street == null && city == null && region == null && postalCode == null && country == null;
	}
}
