package com.belrito.android.common.calls.controller;

/**
 * State of the calling module as a whole: whether the VoIP engine runs in FIPS mode.
 */
public final class CallingModule {
	private static volatile boolean fipsLoaded;

	private CallingModule() {
	}

	public static void setFipsLoaded(boolean loaded) {
		fipsLoaded = loaded;
	}
}
