package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Contains data of a deregistration push notification: the reason, e.g.
 * "DeviceTokenLimitExceeded" or "RegistrationFailed".
 */
public final class DeregisterPushNotification extends PushNotification {

    private String reason;

    public DeregisterPushNotification() {
        super(TYPE_DEREGISTER);
    }

    public final void parse(final HashMap<String, String> data) {
        reason = PushNotification.getValueOrDefault(data, "reason", "");
    }

    public final String getReason() {
        return reason;
    }
}
