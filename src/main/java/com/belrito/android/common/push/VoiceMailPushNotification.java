package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Contains data of a voicemail (MWI) push notification, or of the XSI message summary: the count
 * of new messages (key "newVM").
 */
public final class VoiceMailPushNotification extends PushNotification {

    private int messageCount;

    public VoiceMailPushNotification() {
        super(TYPE_MWI);
    }

    public final void parse(final HashMap<String, String> data) {
        try {
            messageCount = Integer.parseInt(PushNotification.getValueOrDefault(data, "newVM", "0").trim());
        } catch (NumberFormatException e) {
            messageCount = 0;
        }
    }

    public final int getMessageCount() {
        return messageCount;
    }
}
