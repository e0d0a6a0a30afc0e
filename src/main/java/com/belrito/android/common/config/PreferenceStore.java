package com.belrito.android.common.config;

/** Preferences of the demo account: the demo mode flag is stored by the settings screen key "demo_mode". */
public class PreferenceStore extends PreferenceStore2 {

    /** The call controller's preference manager; gives the preference classes their context. */
    public PreferenceStore(android.content.Context context) {
	init(context);
    }

    public static boolean isDemoMode() {
	return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo_mode", false);
    }
}
