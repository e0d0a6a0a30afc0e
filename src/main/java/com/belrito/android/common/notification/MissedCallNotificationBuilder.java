/*
 * A stateless builder: each call makes a fresh Notification from the caller text and missed count,
 * on the shared call notification channel, with the sound that ContextHelper supplies.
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
 * Builds the missed-call notification: the last caller and the count of missed calls; a tap opens
 * the call history ("action_missed_calls").
 */
public final class MissedCallNotificationBuilder {

    private MissedCallNotificationBuilder() {
    }

    public static Notification build(Context context, String caller, int missedCallsCount, Class<?> activityClass) {
        Intent intent = IntentFactory.createIntent(context, activityClass);
        intent.setAction("action_missed_calls");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity and
        // action and replaces its extras each time, so repeated missed calls do not pile up
        // separate intents.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setNumber shows the count passed in, for example 3 after three missed calls.
        // setAutoCancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(context.getString(R.string.missed_call_label))
                .setContentText(caller)
                .setNumber(missedCallsCount)
                .setContentIntent(clickIntent)
                .setSound(ContextHelper.getNotificationSoundUri(context))
                .setAutoCancel(true)
                .build();
    }
}
