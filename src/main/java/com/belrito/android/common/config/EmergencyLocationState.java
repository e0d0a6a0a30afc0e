package com.belrito.android.common.config;

import android.preference.PreferenceManager;

/**
 * Emergency location state: whether a one-time location update has been done (stored) and the
 * redirect URL the location service last gave (this process only).
 */
public class EmergencyLocationState extends BasePreferences {

    private static String redirectUrl;

    public static void markLocationUpdated() {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emergency_location_updated", true).apply();
    }

    public static boolean isUpdateRequired() {
	return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emergency_location_updated", false);
    }

    public static void setRedirectUrl(String url) {
	redirectUrl = url;
    }

    public static String getRedirectUrl() {
	return redirectUrl;
    }
}
