/*
 * Holds a user's profile as strings and one boolean flag, each written by a setter. The names, own
 * phone number, group, service provider, enterprise flag, country code and national prefix have
 * getters; the remaining fields are only stored.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Uses default field-by-field serialization, which works because every field is a String or a
 * boolean; a field of a non-serializable type would make writing the object fail.
 */
public class UserProfileData implements java.io.Serializable {
	private String userId;
	private String firstName;
	private String lastName;
	private String ownPhoneNumber;
	private String groupId;
	private String serviceProvider;
	/**
	 * A primitive flag, so it reads false until setEnterprise is called.
	 */
	private boolean enterprise;
	/**
	 * Kept as the string it was given, with no parsing into a number.
	 */
	private String passwordExpiresDays;
	private String countryCode;
	private String extension;
	private String emailAddress;
	private String impId;
	/**
	 * Stored as given; getNationalPrefix returns it unchanged, or null until it is set.
	 */
	private String nationalPrefix;
	private String portalPasswordChange;
	private String fac;
	private String registrations;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setOwnPhoneNumber(String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
	}

	public String getOwnPhoneNumber() {
		return ownPhoneNumber;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public void setEnterprise(boolean enterprise) {
		this.enterprise = enterprise;
	}

	public boolean isEnterprise() {
		return enterprise;
	}

	public void setPasswordExpiresDays(String passwordExpiresDays) {
		this.passwordExpiresDays = passwordExpiresDays;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public void setNationalPrefix(String nationalPrefix) {
		this.nationalPrefix = nationalPrefix;
	}

	public String getNationalPrefix() {
		return nationalPrefix;
	}

	public void setPortalPasswordChange(String portalPasswordChange) {
		this.portalPasswordChange = portalPasswordChange;
	}

	public void setFac(String fac) {
		this.fac = fac;
	}

	public void setRegistrations(String registrations) {
		this.registrations = registrations;
	}
}
