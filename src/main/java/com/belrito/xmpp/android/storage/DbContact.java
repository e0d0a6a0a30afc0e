/*
 * Plain roster bean for the storage layer; equality and hashing go by user id alone and ignore
 * case, so "ABC" and "abc" count as one contact in sets and maps.
 */
package com.belrito.xmpp.android.storage;

/**
 * A roster contact as stored for a login. Two contacts are equal when their user ids are.
 */
public class DbContact {

	private String userId;
	private String name;
	private String subscriptionType;
	private String subscriptionStatus;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	@Override
	public boolean equals(Object o) {
		// A null user id never equals anything, not even the same object.
		return o instanceof DbContact && userId != null && userId.equalsIgnoreCase(((DbContact) o).userId);
	}

	@Override
	public int hashCode() {
		// Lowercasing keeps the hash consistent with the case-insensitive equals.
		return userId == null ? 0 : userId.toLowerCase().hashCode();
	}
}
