package com.belrito.android.xsilibrary.util;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * A form field takes no null: an unset value is sent as an empty string.
	 */
	public static String toFieldValue(String value) {
		return value == null ? "" : value;
	}
}
