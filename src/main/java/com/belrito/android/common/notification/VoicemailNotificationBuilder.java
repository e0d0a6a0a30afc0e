/*
 * A stateless builder: each call makes a fresh Notification whose title joins the count with a
 * singular or plural label. It uses the same channel and the same sound source as the missed-call
 * notification.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.util.ContextHelper;
import com.belrito.android.util.IntentFactory;

import org.belrito.android.common.R;

/**
 * Builds the voicemail notification with the count of new messages; a tap opens voicemail
 * ("action_voicemail").
 */
public final class VoicemailNotificationBuilder {

    private VoicemailNotificationBuilder() {
    }

    public static Notification build(Context context, int messageCount, Class<?> activityClass) {
        Intent intent = IntentFactory.createIntent(context, activityClass);
        intent.setAction("action_voicemail");
        // Request code 0 with FLAG_UPDATE_CURRENT means a later build updates the existing
        // PendingIntent for this activity and action instead of adding another.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only a count of exactly 1 picks the singular label, giving "1" plus the singular string;
        // 0 or 5 take the plural.
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(messageCount + " " + context.getString(messageCount == 1 ? R.string.accessibility_voicemail
                        : R.string.accessibility_voicemails))
                .setNumber(messageCount)
                .setContentIntent(clickIntent)
                .setSound(ContextHelper.getNotificationSoundUri(context))
                .setAutoCancel(true)
                .build();
    }
}
