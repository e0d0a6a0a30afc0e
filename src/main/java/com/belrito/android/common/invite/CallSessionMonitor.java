package com.belrito.android.common.invite;

import com.belrito.android.logging.Logger;

/**
 * Counts the call sessions started in this run of the app (a session begins with the first call
 * when no other call is up).
 */
public final class CallSessionMonitor {
	private static final String TAG = Logger.getTag(CallSessionMonitor.class);
	private static final CallSessionMonitor instance = new CallSessionMonitor();

	private int sessions;

	private CallSessionMonitor() {
	}

	public static CallSessionMonitor getInstance() {
		return instance;
	}

	public synchronized void onCallStarted() {
		sessions++;
		Logger.info(TAG, "call session " + sessions + " started");
	}
}
