package com.belrito.android.common.connection;

/**
 * Receives the outcome of SIP logins and logouts and whether calls can be made.
 */
public interface SipConnectionListener {
	void onSipLoginCompleted();
	void onSipQuickLoginCompleted();
	void onSipLogoutCompleted();
	void onCallFunctionalityAvailable();
	void onCallFunctionalityUnavailable();
}
