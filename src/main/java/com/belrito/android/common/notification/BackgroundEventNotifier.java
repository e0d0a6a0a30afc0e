/*
 * Builds, without posting, the notification for pending background events; the caller posts it.
 * Its text comes from the pending count, and sound and vibration are added only when there is text
 * and no call is active.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.util.IntentFactory;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class BackgroundEventNotifier {
    public static Notification buildBackgroundEventNotification(ClientCommonApplication application) {
        final Intent backgroundEventIntent = IntentFactory.createIntent(application, LauncherActivity.class);
        backgroundEventIntent.setAction("action_bg_event");

        // Request code 3 with FLAG_UPDATE_CURRENT reuses this same PendingIntent on every build
        // and refreshes it.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(application, 3,
                backgroundEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //add text
        String contentTitle = application.getString(R.string.notify_new_bg_requests_title);
        final String contentText = buildCountText(application);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application, "Chat Notifications (Sound)")
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setContentTitle((CharSequence) contentTitle)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setContentIntent(launchPendingIntent);

        // A null text means there are no pending events, so the notification keeps lights only.
        // Otherwise the sound is set, and vibration joins lights unless a native or app call is
        // active.
        if (!TextUtils.isEmpty(contentText)) {
            boolean isSilent = application.getCallController().isNativeCallInProgress() || application.getCallController().isCurrentlyCalling();
            String str = "android.resource://" + application.getPackageName() + "/2131165189";
            Uri notifyRingToneStr = Uri.parse(str);
            mBuilder.setSound(notifyRingToneStr);
            if (!isSilent) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        }

        return mBuilder.build();
    }

    /**
     * Returns null for a zero or negative count. Otherwise it formats the count into the plural
     * string, falling back to the unformatted string if formatting throws, and a count of exactly
     * 1 replaces that with the singular string. For example, count 4 gives the plural text with 4,
     * and count 1 gives the singular text.
     */
    private static String buildCountText(ClientCommonApplication application) {
        int count = application.getChatNotifier().getPendingEventCount();
        if (count <= 0) {
            return null;
        }
        String result;
        try {
            result = application.getString(R.string.notify_new_bg_events_counts, count);
        } catch (Exception e) {
            result = application.getString(R.string.notify_new_bg_events_counts);
        }
        if (count == 1) {
            result = application.getString(R.string.notify_new_bg_event_count);
        }
        return result;
    }
}
