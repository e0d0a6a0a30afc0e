package com.belrito.xmpp.android.util;

/**
 * The message retention window: messages older than the given number of days are not kept or
 * shown. A period of 0 or less keeps everything.
 */
public final class MessageRetention {

	private static final long DAY = 24L * 60L * 60L * 1000L;

	private MessageRetention() {
	}

	/**
	 * The time (ms since the epoch) of the oldest message still retained; 0 with no window.
	 */
	public static long getOldestTimestamp(long periodDays) {
		if (periodDays <= 0) {
			return 0L;
		}
		return System.currentTimeMillis() - periodDays * DAY;
	}
}
