package com.belrito.android.common.config;

/** The push registration id and token, kept under PreferenceStore2's push keys. */
public class PushPreferences {

    public static String getRegistrationId() {
	return PreferenceStore2.getPushUmsRegistrationId();
    }

    public static void setRegistrationId(String registrationId) {
	PreferenceStore2.setPushUmsRegistrationId(registrationId);
    }

    public static void setPushToken(String pushToken) {
	PreferenceStore2.setPushUmsToken(pushToken);
    }
}
