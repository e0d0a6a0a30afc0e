package com.belrito.android.common.config;

/** Values of the signed-in session: the push token and the XSI server. */
public class SessionPreferences {

    public static String getPushToken() {
	return PreferenceStore.getPushUmsToken();
    }

    public static String getXsiServer() {
	return PreferenceStore.getXsiUrl();
    }
}
