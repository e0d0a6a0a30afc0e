/*
 * Manages call notifications and the in-call foreground service for a given context, call
 * controller and activity class, and tells Notifiable listeners about voicemail and missed-call
 * changes. On Android O and later the constructor sets up the two call channels; the post methods
 * name them by id, so those strings must match. Each show or notify method posts under a fixed id,
 * and its matching read or cancel method removes that id. The service and ongoing-call methods are
 * synchronized with one another.
 */
package com.belrito.android.common.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.common.R;

/**
 * Posts call-related notifications (voicemail id 7, missed call id 8, ongoing call id 12, ring
 * splash id 10), runs the in-call foreground service and tells Notifiable listeners.
 */
public class CallNotificationManager {

    private static final String TAG = Logger.getTag(CallNotificationManager.class);

    private CallController callController;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * A plain ArrayList, unlike the chat manager's copy-on-write list, so a listener that adds or
     * removes listeners inside a callback would make the loop throw
     * ConcurrentModificationException.
     */
    private List<Notifiable> listeners = new ArrayList<Notifiable>();
    /**
     * Passed to the voicemail and missed-call builders and opened by the ring-splash notification;
     * the ongoing-call notification uses the controller's call intent instead.
     */
    private Class<?> activityClass;

    public CallNotificationManager(Context context, CallController callController, Class<?> activityClass) {
        Logger.debug(TAG, "CallNotificationManager()#");
        this.context = context;
        this.callController = callController;
        this.activityClass = activityClass;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shared call channel has high importance and plays the raw message sound. The ongoing
        // channel has low importance, with lights, vibration, sound and badge all off, so the
        // persistent notification stays quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(
                notificationManager,
                "Call (Missed, VM, RingSplash)",
                context.getString(R.string.text_call),
                "android.resource://" + context.getPackageName() + "/" + R.raw.message
            );
            NotificationChannel notificationChannel = new NotificationChannel(
                "Ongoing call",
                context.getString(R.string.ongoing_call),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public final void addListener(Notifiable listener) {
        listeners.add(listener);
    }

    public final void removeListener(Notifiable listener) {
        listeners.remove(listener);
    }

    /**
     * Builds the notification before listeners run and posts it after them under id 7, so a newer
     * count replaces the old notification.
     */
    public final void notifyVoicemailArrived(int messageCount) {
        Notification notification = VoicemailNotificationBuilder.build(context, messageCount, activityClass);

        Logger.info(TAG, "notifyVoicemailArrived# ");
        for (Notifiable listener : listeners) {
            listener.onVoicemailArrived(messageCount);
        }

        notificationManager.notify(7, notification);
    }

    /**
     * Cancels first and then tells listeners, the reverse of the arrival order.
     */
    public final void notifyVoicemailRead() {
        notificationManager.cancel(7);

        Logger.info(TAG, "notifyVoicemailRead#started");
        for (Notifiable listener : listeners) {
            listener.onVoicemailRead();
        }
        Logger.info(TAG, "notifyVoicemailRead#finished");
    }

    /**
     * Hands the call id to the service as call_id_extra. On Android O and later, a service started
     * with startForegroundService must call startForeground soon after, so the service has to post
     * its own notification.
     */
    public final synchronized void startIncallService(Call call) {
        Logger.info(TAG, "showCallingNotify#started");
        Intent serviceIntent = new Intent(context, IncallStateNotificationForegroundService.class);
        serviceIntent.putExtra("call_id_extra", call.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Stopping a service that is not running has no effect, so repeated calls are harmless.
     */
    public final synchronized void stopIncallService() {
        Intent stopIntent = new Intent(context, IncallStateNotificationForegroundService.class);
        context.stopService(stopIntent);
    }

    /**
     * setOngoing keeps the user from swiping the notification away. Tapping it opens the call
     * intent from the CallController singleton, not from the callController field.
     */
    public final synchronized void showOngoingCallNotification() {
        Logger.info(TAG, "showCallingNotify#started");
        // Fixed id 12 (9 is the background-event notification). cancelOngoingCallNotification
        // removes it.
        notificationManager.notify(12, new NotificationCompat.Builder(context, "Ongoing call")
                        .setSmallIcon(R.drawable.status_icon)
                        .setContentTitle((CharSequence) context.getString(R.string.accessibility_showcallcontrol))
                        .setContentText(context.getString(R.string.ongoing_call))
                        .setContentIntent(PendingIntent.getActivity(
                                context,
                                0,
                                CallController.getInstance().getCallIntentHelper().createXsiCallIntent(),
                                PendingIntent.FLAG_UPDATE_CURRENT
                        ))
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build()
        );
    }

    public final synchronized void cancelOngoingCallNotification() {
        Logger.info(TAG, "showCallingNotify#started");
        notificationManager.cancel(12);
    }

    /**
     * Removes every notification of the app, chat and guest ones included.
     */
    public final void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * The controller singleton is told of the new missed call first, then the field controller's
     * count is read for the builder. Id 8 is reused, so the latest build replaces the earlier one.
     */
    public final void notifyMissedCall(String contactUri) {
        Logger.info(TAG, "showCallingNotify#started");
        CallController.getInstance().notifyNewMissedCall();
        notificationManager.notify(8,
                MissedCallNotificationBuilder.build(context, contactUri, callController.getNewMissedCallsCount(), activityClass));

        Logger.info(TAG, "notifyMissedCall# ");
        for (Notifiable listener : listeners) {
            listener.onMissedCall();
        }
    }

    /**
     * Marks missed calls as resolved on the controller before cancelling id 8 and telling
     * listeners.
     */
    public final void notifyMissedCallRead() {
        CallController.getInstance().notifyNewMissedCallsResolved();
        notificationManager.cancel(8);

        Logger.info(TAG, "notifyMissedCallRead#started");
        for (Notifiable listener : listeners) {
            listener.onMissedCallRead();
        }
        Logger.info(TAG, "notifyMissedCallRead#finished");
    }

    /**
     * setDefaults(6) combines DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4), and priority 1 is
     * PRIORITY_HIGH; on Android O the high-importance call channel governs instead. Auto-cancel
     * removes the notification when it is tapped.
     */
    public final void showRingSplashNotification() {
        int notificationId = 10;

        String title = context.getString(R.string.ring_splash_notification_title);
        String contentText = context.getString(R.string.ring_splash_notification_content);

        final Intent intent = IntentFactory.createIntent(context, activityClass);
        intent.setAction("action_ring_splash");

        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager.notify(notificationId,
                new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
                        .setSmallIcon(R.drawable.status_icon)
                        .setContentText(contentText)
                        .setContentTitle((CharSequence) title)
                        .setContentIntent(clickIntent)
                        .setDefaults(6)
                        .setSound(ContextHelper.getNotificationSoundUri(context))
                        .setAutoCancel(true)
                        .setPriority(1)
                        .build());
    }

    /**
     * Callers must check for Android O first, as both constructors do. Re-creating an existing
     * channel id keeps the sound, vibration and importance it already has, so edits here reach
     * only new channel ids or fresh installs.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(NotificationManager notificationManager, String channelId, String channelName, String soundUrl) {
        final NotificationChannel notificationChannel = new NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        notificationChannel.setSound(Uri.parse(soundUrl), audioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

}
