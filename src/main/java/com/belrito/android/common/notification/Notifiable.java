package com.belrito.android.common.notification;

/**
 * Told of voicemail and missed-call notification changes by CallNotificationManager.
 */
public interface Notifiable {

    void onVoicemailArrived(int unreadVoicemailsCount);

    void onVoicemailRead();

    void onMissedCall();

    void onMissedCallRead();
}
