package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Contains data of a new call push notification: the SIP call id and the caller's name.
 */
public final class NewCallPushNotification extends PushNotification {

    private String callId;
    private String displayName;

    public NewCallPushNotification() {
        super(TYPE_NEW_CALL);
    }

    public final void parse(final HashMap<String, String> data) {
        callId = PushNotification.getValueOrDefault(data, "callId", "");
        displayName = PushNotification.getValueOrDefault(data, "displayName", "");
    }

    public final String getCallId() {
        return callId;
    }

    public final String getDisplayName() {
        return displayName;
    }
}
