package com.belrito.android.common.calls;

/**
 * Receives the names found for a caller.
 */
public interface CallInfoUpdateListener {
	void onCallInfoUpdated(String displayName, String firstName, String lastName);
}
