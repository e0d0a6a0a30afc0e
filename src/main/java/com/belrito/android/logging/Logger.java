package com.belrito.android.logging;

/** Short form of Logger2 used by the video views. */
public final class Logger {

    private Logger() {
    }

    public static String getTag(Class<?> cls) {
        return Logger2.getTag(cls);
    }

    public static void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Logger2.error(tag, msg, t);
    }
}
