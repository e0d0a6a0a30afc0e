package com.belrito.android.logging;

/** Short form of Logger2 used by the video views. */
public final class Logger {

    private Logger() {
    }

    public static String createTag(Class<?> cls) {
        return Logger2.getTag(cls);
    }

    public static void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }
}
