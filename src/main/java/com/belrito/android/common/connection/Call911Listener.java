package com.belrito.android.common.connection;

/**
 * Receives the outcome of the emergency location step.
 */
public interface Call911Listener {
	void onSetupComplete();
	void onSetupFailed();
	void onLocationUpdated();
	void onLocationUpdateDeferred();
}
