/*
 * Keeps an Android foreground service alive during a call, with an ongoing notification that opens
 * the VoIP call screen. onCreate posts a generic notification so the service is in the foreground
 * from the start. onStartCommand then replaces it with one carrying the call's name and image when
 * the intent names a known call. Both paths use the same notification ID, so each call to
 * startForeground replaces the previous notification instead of adding one.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.client.common.R;

public class IncallStateNotificationForegroundService extends Service
{
    private static final String tag = Logger.getTag(IncallStateNotificationForegroundService.class);

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        showForegroundNotification();
    }


    /**
     * Does nothing below Android O. The -1 passed to createVoipCallIntent is the same value used
     * when the call_id_extra extra is missing.
     */
    private void showForegroundNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String contentText = getString(R.string.callingnull);
            Intent notificationIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, "Ongoing call")
                            .setSmallIcon(R.drawable.status_icon)
                            .setContentTitle(contentText)
                            .setContentText(getString(R.string.ongoing_call))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .build();

            startForeground(8202213, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system can restart the service with a null intent. The generic notification keeps it
        // in the foreground in that case.
        if (intent == null)
        {
            showForegroundNotification();
        }
        else
        {
            // A missing extra yields -1. If getCall finds no call for the ID, the generic
            // notification is used.
            int callRecordId = intent.getIntExtra("call_id_extra", -1);

            Call call = CallController.getInstance().getCall(callRecordId);

            if (call == null)
            {
                showForegroundNotification();
            }
            else
            {
                String contentText = getString(R.string.callingnull);

                String notificationTitle = call.getDisplayName();
                // A null or empty display name falls back to the text used as the generic title.
                notificationTitle = TextUtils.isEmpty(notificationTitle) ? contentText : notificationTitle;

                Intent notificationIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new NotificationCompat.Builder(this, "Ongoing call")
                        .setSmallIcon(R.drawable.status_icon)
                        .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                        .setContentTitle(notificationTitle)
                        .setContentText(getString(R.string.ongoing_call))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build();
                // Unlike showForegroundNotification, this path calls startForeground without an
                // SDK version check.
                startForeground(8202213, notification);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Logger.error(tag, "[maintenance]  onDestroy");

        // Passing true also removes the ongoing notification when the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }
}
