package com.belrito.xmpp.android.service;

/**
 * Told about subscription requests from other users and changes of a contact's subscription.
 */
public interface ContactListener {

	void onSubscriptionRequested(String address);

	void onSubscriptionUpdated(String address);
}
