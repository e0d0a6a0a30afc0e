package com.belrito.android.xsilibrary;

/**
 * Told by the HTTP layer when the server refuses the credentials (HTTP 401).
 */
public interface ConnectionListener {
	void onUnauthorized();
}
