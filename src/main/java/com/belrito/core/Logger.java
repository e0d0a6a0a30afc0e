package com.belrito.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log lines of the SDK classes, handed to every registered LogAdapter with their Android log
 * level (2 verbose, 3 debug, 4 info, 5 warn, 6 error).
 */
public final class Logger {

	public interface LogAdapter {
		void onLog(int level, String tag, String message);
	}

	private static final CopyOnWriteArrayList<LogAdapter> s_adapters = new CopyOnWriteArrayList<LogAdapter>();

	private Logger() {
	}

	/** Stand-in for the native logging core's start: the Java side needs no setup. */
	public static void initLogging() {
	}

	public static void addAdapter(LogAdapter adapter) {
		s_adapters.addIfAbsent(adapter);
	}

	public static void removeAdapter(LogAdapter adapter) {
		s_adapters.remove(adapter);
	}

	private static void log(int level, String tag, String message) {
		for (LogAdapter adapter : s_adapters) {
			adapter.onLog(level, tag, message);
		}
	}

	public static void v(String tag, String message) {
		log(2, tag, message);
	}

	public static void d(String tag, String message) {
		log(3, tag, message);
	}

	public static void e(String tag, String message) {
		log(6, tag, message);
	}
}
