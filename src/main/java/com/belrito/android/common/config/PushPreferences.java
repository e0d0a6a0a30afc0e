package com.belrito.android.common.config;

/** The push registration id and token, kept under PreferenceStore's push keys. */
public class PushPreferences {

    public static String getRegistrationId() {
	return PreferenceStore.getPushUmsRegistrationId();
    }

    public static void setRegistrationId(String registrationId) {
	PreferenceStore.setPushUmsRegistrationId(registrationId);
    }

    public static void setPushToken(String pushToken) {
	PreferenceStore.setPushUmsToken(pushToken);
    }
}
