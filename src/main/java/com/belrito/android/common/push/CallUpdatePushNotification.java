package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Contains data of a call update push notification: the SIP call id.
 */
public final class CallUpdatePushNotification extends PushNotification {

    private String callId;

    public CallUpdatePushNotification() {
        super(TYPE_CALL_UPDATE);
    }

    public final void parse(final HashMap<String, String> data) {
        callId = PushNotification.getValueOrDefault(data, "callId", "");
    }

    public final String getCallId() {
        return callId;
    }
}
