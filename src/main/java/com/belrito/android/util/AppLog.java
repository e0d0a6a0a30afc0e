/*
 * Static pass-through from the chat and XSI layers to Logger. Each method forwards its arguments
 * unchanged, so level filtering and output are whatever Logger does.
 */
package com.belrito.android.util;

import com.belrito.android.logging.Logger;

/** Logging entry points of the chat and XSI layers; writes through Logger. */
public final class AppLog {

    private AppLog() {
    }

    public static String getTag(Class<?> cls) {
        return Logger.getTag(cls);
    }

    public static void verbose(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Logger.error(tag, msg, t);
    }

    /**
     * Unlike the three-argument error, this goes to Logger.logException rather than Logger.error.
     */
    public static void exception(String tag, String msg, Throwable t) {
        Logger.logException(tag, msg, t);
    }
}
