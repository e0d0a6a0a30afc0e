package com.belrito.android.common.connection;

/**
 * Receives the state of the XMPP connection.
 */
public interface ConnectionListener {
	void onConnected();
	void onReconnected();
	void onConnectionLost();
	void onCertificateError();
	void onDisconnected();
	void onConnectionFailed();
}
