package com.belrito.core;

/**
 * Stand-in for the native crash handler (stack unwinding on Android 5 and later): nothing to
 * install here.
 */
public final class BacktraceV5Plus {
	private BacktraceV5Plus() {
	}

	public static void Init() {
	}
}
