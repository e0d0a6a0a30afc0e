package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.logging.Logger;

import java.util.UUID;

/**
 * Stand-in for the push service registration, for running the app here: there is no push
 * provider, so the device token and the registration id are made up locally, stored in the push
 * preferences and the registration counts as done at once. A push handed to
 * CallController.onNewPushNotification is accepted when its "registrationId" is the stored one.
 */
public final class PushTokenHelper {
    private static final String TAG = Logger.getTag(PushTokenHelper.class);

    private PushTokenHelper() {
    }

    public static void refreshToken() {
        if (TextUtils.isEmpty(PushPreferences.getRegistrationId())) {
            PushPreferences.setPushToken(UUID.randomUUID().toString());
            PushPreferences.setRegistrationId(UUID.randomUUID().toString());
        }
        Logger.info(TAG, "push registration " + PushPreferences.getRegistrationId());
        CallController.getInstance().getSipConnectionManager().setCallFunctionalityAvailable();
    }

    public static void unregisterToken() {
        PushPreferences.setRegistrationId(null);
        PushPreferences.setPushToken(null);
    }
}
