/*
 * Reads and writes the user's logging, call-quality, VoIP, persona, push and phone-number settings
 * as keys in the default SharedPreferences. Every accessor fetches the preferences through the
 * static context, so init must run before any of them. Setters use apply(), so a new value can be
 * read back at once in this process while the disk write finishes later. hasCsCredentials is the
 * one method that reads the call controller's downloaded configuration instead of a stored key.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Static accessors over the default SharedPreferences for the user's call and logging settings.
 * The application sets the context once at start (init).
 */
public class BasePreferences {

    protected static Context context;

    public static void init(Context appContext) {
	// Keeps the application context rather than the one passed in, so passing an activity does not
	// leave that activity held by the static field.
	context = appContext.getApplicationContext();
    }

    private static SharedPreferences prefs() {
	return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isLoggingEnabled() {
	// Logging defaults to on until a value is stored, while log writing defaults to off.
	return prefs().getBoolean("logging_enabled", true);
    }

    public static void setLoggingEnabled(boolean enabled) {
	prefs().edit().putBoolean("logging_enabled", enabled).apply();
    }

    public static boolean isLogWritingEnabled() {
	return prefs().getBoolean("log_writing_enabled", false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
	prefs().edit().putBoolean("log_writing_enabled", enabled).apply();
    }

    public static void setLogUploadEnabled(boolean enabled) {
	prefs().edit().putBoolean("log_upload_enabled", enabled).apply();
    }

    public static void setCrashLogsEnabled(boolean enabled) {
	prefs().edit().putBoolean("crash_logs_enabled", enabled).apply();
    }

    public static boolean isCallQualityInfoEnabled() {
	// Defaults to off when nothing is stored.
	return prefs().getBoolean("call_quality_info_enabled", false);
    }

    public static void setCallQualityInfoEnabled(boolean enabled) {
	prefs().edit().putBoolean("call_quality_info_enabled", enabled).apply();
    }

    public static boolean isVoipModeEnabled() {
	// Both VoIP mode and VoIP over cellular default to on when unset.
	return prefs().getBoolean("voip_mode_enabled", true);
    }

    public static void setVoipModeEnabled(boolean enabled) {
	prefs().edit().putBoolean("voip_mode_enabled", enabled).apply();
    }

    public static boolean isVoipOverCellularEnabled() {
	return prefs().getBoolean("voip_over_cellular_enabled", true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
	prefs().edit().putBoolean("voip_over_cellular_enabled", enabled).apply();
    }

    /** 0 and 1: fixed caller identity, 2: business, 3: ask before each call. */
    public static int getDualPersonaMode() {
	// Defaults to 0 when unset. Neither get nor set checks the range, so any stored int comes back
	// as is.
	return prefs().getInt("dual_persona_mode", 0);
    }

    public static void setDualPersonaMode(int mode) {
	prefs().edit().putInt("dual_persona_mode", mode).apply();
    }

    public static boolean isDeactivateLocationsOnPush() {
	return prefs().getBoolean("deactivate_locations_on_push", false);
    }

    /** Push is in use once a push registration id is stored. */
    public static boolean isPushNotificationEnabled() {
	// Gives false both when no id is stored and when an empty id is stored.
	return !TextUtils.isEmpty(prefs().getString("push_ums_registration_id", null));
    }

    public static void setStorageAllowed(boolean allowed) {
	prefs().edit().putBoolean("storage_allowed", allowed).apply();
    }

    public static String getPhoneNumber() {
	// Returns "" rather than null when no number is stored.
	return prefs().getString("phone_number", "");
    }

    public static void setPhoneNumber(String phoneNumber) {
	prefs().edit().putString("phone_number", phoneNumber).apply();
    }

    /** True when the downloaded configuration carries SIP credentials. */
    public static boolean hasCsCredentials() {
	UcConfiguration config = CallController.getInstance().getUCConfiguration();
	// A null configuration gives false, and so does an empty or missing SIP user name or password.
	return config != null && !TextUtils.isEmpty(config.getSipUsername()) && !TextUtils.isEmpty(config.getSipPassword());
    }
}
