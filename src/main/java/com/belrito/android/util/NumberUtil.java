package com.belrito.android.util;

/** Phone number helpers. */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** Drops the formatting characters (blanks, dashes, dots, brackets) from a dialable number. */
    public static String normalize(String number) {
        return number.replaceAll("[\\s\\-.()/]", "");
    }
}
