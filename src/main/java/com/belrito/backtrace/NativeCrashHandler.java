package com.belrito.backtrace;

/**
 * Stand-in for the native crash handler, which writes a report when native code crashes. There is
 * no native code here, so setup has nothing to install.
 */
public final class NativeCrashHandler {
	private NativeCrashHandler() {
	}

	public static void setup(boolean logsEnabled, boolean writeLogs, String logLocation, String appVersion) {
	}
}
