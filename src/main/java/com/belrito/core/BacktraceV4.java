package com.belrito.core;

/**
 * Stand-in for the native crash handler (stack unwinding on Android 4): nothing to install here.
 */
public final class BacktraceV4 {
	private BacktraceV4() {
	}

	public static void Init() {
	}
}
