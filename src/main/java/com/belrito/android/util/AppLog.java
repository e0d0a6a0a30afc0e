package com.belrito.android.util;

import com.belrito.android.logging.Logger2;

/** Logging entry points of the chat and XSI layers; writes through Logger2. */
public final class AppLog {

    private AppLog() {
    }

    public static String getTag(Class<?> cls) {
        return Logger2.getTag(cls);
    }

    public static void verbose(String tag, String msg) {
        Logger2.verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger2.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger2.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger2.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Logger2.error(tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        Logger2.logException(tag, msg, t);
    }
}
