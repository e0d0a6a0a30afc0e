package com.belrito.android.common.connection;

/**
 * Told when the ServiceManager has finished logging its services in or out.
 */
public interface ConnectionEventListener {
	void onServiceLoginCompleted();
	void onServiceLogoutCompleted();
}
