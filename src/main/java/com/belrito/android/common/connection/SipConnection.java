package com.belrito.android.common.connection;

/**
 * The SIP side of the login: registers with the configuration's SIP settings, tells its listeners
 * how logins and logouts end, and whether calls can be made.
 */
public interface SipConnection {
	void addListener(SipConnectionListener listener);

	void removeListener(SipConnectionListener listener);

	void initSip(String configurationXml);

	void initXsi();

	void cancelSipLogin();

	void logoutSip();

	boolean isSipConnecting();

	boolean isSipConnected();

	boolean isSipDisconnected();

	boolean isCallFunctionalityAvailable();

	boolean isCallFunctionalityUnavailable();
}
