package com.belrito.android.common.config;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The call controller's preference manager: the preference classes' context, plain string
 * values kept for the VoIP engine, the demo-mode flag and the last selected main tab.
 */
public class PreferenceStore extends PreferenceStore2 {

    public PreferenceStore(Context context) {
	init(context);
    }

    public void putString(String key, String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
	return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public String getLastSelectedTab() {
	return getString("last_selected_tab", "");
    }

    public static boolean isDemoMode() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo_mode", false);
    }
}
