package com.belrito.android.common.config;

/** Preferences of the demo account: the demo mode flag is stored by the settings screen key "demo_mode". */
public class PreferenceStore extends PreferenceStore2 {

    public static boolean isDemoMode() {
	return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo_mode", false);
    }
}
