/*
 * Posts and cancels the app's chat, share-started, background-event and pending-guest
 * notifications, and passes chat events to registered ChatNotifiable listeners.
 * ChatNotificationBuilder builds the chat notifications, which are posted under the hash of the
 * chat's jid; those ids are remembered so they can be cancelled one chat at a time or all
 * together. BackgroundEventNotifier builds the background-event notification, posted under fixed
 * id 9, and the guest request uses fixed id 11. On Android O and later the constructor first
 * creates the sound and silent chat channels, and every builder must name those channel ids
 * exactly. Listener callbacks run synchronously on the caller's thread.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.IntentFactory;
import com.belrito.xmpp.android.service.Guest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ApplicationNotificationManager {
    /**
     * Callbacks for chat events: the two post methods call onMessageArrived before posting,
     * onTabletMessageArrived runs only on tablets, and onMessageRead runs after one chat
     * notification or all of them are cleared.
     */
    public interface ChatNotifiable extends Notifiable {
        void onMessageArrived();
        void onTabletMessageArrived(ChatBean chatBean);
        void onMessageRead();
    }

    private static final String TAG = Logger.getTag(ApplicationNotificationManager.class);

    /** Carried by the guest notification's answers, so that only they admit or reject a guest. */
    public static final String GUEST_ACTION_TOKEN = java.util.UUID.randomUUID().toString();

    /**
     * Read from the singleton when the object is created, so ClientCommonApplication must already
     * exist; the constructor uses it at once to reach the system notification service.
     */
    private ClientCommonApplication application = ClientCommonApplication.getInstance();
    private NotificationManager notificationManager;
    /**
     * Copy-on-write, so a listener may add or remove listeners inside a callback, because each
     * loop iterates a snapshot.
     */
    private List<ChatNotifiable> listeners = new CopyOnWriteArrayList<ChatNotifiable>();
    /**
     * Ids of chat notifications posted by this object, appended on every post and so possibly
     * repeated. notifyAllMessagesRead cancels from this list rather than calling cancelAll, which
     * would also remove the guest, background-event and call notifications.
     */
    private List<Integer> notificationIds = new CopyOnWriteArrayList<Integer>();

    public ApplicationNotificationManager() {
        Logger.debug(TAG, "ApplicationNotificationManager()#");
        this.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions take sound and vibration from each
        // builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound channel gets the high-importance settings of
            // CallNotificationManager.createChannel, with a sound URI built from the package name
            // and a fixed resource id.
            CallNotificationManager.createChannel(
                notificationManager,
                "Chat Notifications (Sound)",
                application.getString(R.string.notification_channel_sound),
                "android.resource://" + application.getPackageName() + "/2131165189"
            );
            // The silent channel has low importance and no sound or vibration; createChatBuilder
            // picks it while the app is muted or a call is active.
            NotificationChannel silentChannel = new NotificationChannel(
                "Chat Notifications (Silent)",
                application.getString(R.string.notification_channel_silent),
                NotificationManager.IMPORTANCE_LOW
            );
            silentChannel.enableLights(true);
            silentChannel.enableVibration(false);
            silentChannel.setShowBadge(false);
            silentChannel.setSound(null, null);
            silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(silentChannel);
        }
    }

    public final void addListener(ChatNotifiable listener) {
        listeners.add(listener);
    }

    public final void removeListener(ChatNotifiable listener) {
        listeners.remove(listener);
    }

    /**
     * Builds first, which also registers the jid as a pending read through createChatBuilder, then
     * tells listeners, then posts. The id is the jid's hashCode, so a second message in the same
     * chat replaces that chat's notification instead of adding another.
     */
    public final void showXMPPMessageNotification(ChatBean chatBean) {
        Logger.info(TAG, "showXMPPMessageNotify#started");

        Notification notification = ChatNotificationBuilder.buildChatNotification(application, chatBean);

        notifyMessageArrived();

        int id = chatBean.getJid().hashCode();
        notificationIds.add(id);
        notificationManager.notify(id, notification);
    }

    /**
     * Same path as a new message, but the text is the share-started string and the timestamp is
     * now instead of the last message's date.
     */
    public final void showShareStartedNotification(ChatBean chatBean) {
        Logger.info(TAG, "showXMPPMessageNotify#started");

        Notification notification = ChatNotificationBuilder.buildShareStartedNotification(application, chatBean);

        notifyMessageArrived();

        int id = chatBean.getJid().hashCode();
        notificationIds.add(id);
        notificationManager.notify(id, notification);
    }

    /**
     * Reposts a chat's notification under the same jid-hash id, replacing the shown one, without
     * calling listeners and without the sound and vibration defaults that the first post adds.
     */
    public final void rebuildXMPPMessageNotification(ChatBean chatBean) {
        Logger.info(TAG, "rebuildXMPPMessageNotification#started");

        Notification notification = ChatNotificationBuilder.rebuildChatNotification(application, chatBean);

        int id = chatBean.getJid().hashCode();
        notificationIds.add(id);
        notificationManager.notify(id, notification);
    }

    /**
     * Posts nothing: on a tablet it only passes the chat to each listener's
     * onTabletMessageArrived, and on a phone the call has no effect.
     */
    public final void showTabletXMPPMessageNotification(ChatBean chatBean) {
        Logger.info(TAG, "showTabletXMPPMessageNotify#started");
        if(application.isTablet()) {
            Logger.info(TAG, "notifyTabletMessageArrived# ");
            for (ChatNotifiable listener : listeners) {
                listener.onTabletMessageArrived(chatBean);
            }
        }
    }

    public final void showBackgroundEventNotification(){
        Logger.info(TAG, "showBackgroundEventNotify#started");

        Notification notification = BackgroundEventNotifier.buildBackgroundEventNotification(application);

        // Fixed id 9, so a repeat replaces the earlier notification with the current count;
        // notifyBackgroundEventRead cancels it.
        notificationManager.notify(9, notification);
    }

    /**
     * Shows the newest pending guest with Accept and Decline actions under fixed id 11. Each call
     * therefore replaces the previous request, and pendingCount tells how many are waiting:
     * pendingCount 3 gives the join-request string followed by (3). A null pendingGuest fails at
     * getName.
     */
    public final void showPendingGuestNotification(final Guest pendingGuest, int pendingCount, boolean notifyWithAudio) {
        Logger.info(TAG, "showCallingNotify#started");

        ClientCommonApplication application = ClientCommonApplication.getInstance();

        final String pendingGuestName = pendingGuest.getName();

        // The channel follows notifyWithAudio, because on Android O the channel, not the builder,
        // decides what plays.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application,
                notifyWithAudio ? "Chat Notifications (Sound)" : "Chat Notifications (Silent)");

        builder.setSmallIcon(R.drawable.ic_stat_guest_request);

        String contentTitle = application.getString(
                R.string.my_room_join_request) + " (" + pendingCount + ")";
        builder.setContentTitle((CharSequence) contentTitle);

        final String contentText = pendingGuestName + " " +
                application.getString(R.string.user_has_requested_to_join_your_room);

        builder.setContentText(contentText);

        // The three PendingIntents share request code 0 but differ in action, so Android keeps
        // them apart; FLAG_UPDATE_CURRENT then swaps the newest guest's extras into each one.
        final Intent gotoIntent = IntentFactory.createIntent(application, LauncherActivity.class);
        gotoIntent.setAction("view_pending_list");
        PendingIntent launchPendingIntent = PendingIntent.getActivity(application, 0,
                gotoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(launchPendingIntent);
        final Intent acceptIntent = new Intent(application, LauncherActivity.class);
        acceptIntent.setAction("ACTION_ACCEPT_PENDING_GUEST");
        acceptIntent.putExtra("EXTRA_PENDING_GUEST_IQ", pendingGuest);
        // The token is regenerated whenever the class is loaded, so it matches only answers from
        // notifications posted in the current process.
        acceptIntent.putExtra("EXTRA_GUEST_ACTION_TOKEN", GUEST_ACTION_TOKEN);
        PendingIntent acceptPendingIntent = PendingIntent.getActivity(application, 0,
                acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent declineIntent = new Intent(application, LauncherActivity.class);
        declineIntent.setAction("ACTION_DECLINE_PENDING_GUEST");
        declineIntent.putExtra("EXTRA_PENDING_GUEST_IQ", pendingGuest);
        declineIntent.putExtra("EXTRA_GUEST_ACTION_TOKEN", GUEST_ACTION_TOKEN);
        PendingIntent declinePendingIntent = PendingIntent.getActivity(application, 0,
                declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Expanded layout: the join-request title, the guest name and request text as two lines,
        // and the count again in the summary.
        NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
        bigTextStyle.setBigContentTitle(application.getString(R.string.my_room_join_request));
        bigTextStyle.addLine(pendingGuestName);
        bigTextStyle.addLine(application.getString(R.string.user_has_requested_to_join_your_room));
        bigTextStyle.setSummaryText(application.getString(R.string.pending_my_room_join_requests) + " (" + pendingCount + ")");
        builder.setStyle(bigTextStyle);

        //Create Round approve button
        builder.addAction(R.drawable.btn_round_accept_notification, application.getString(R.string.accept), acceptPendingIntent);
        //Create Round decline button
        builder.addAction(R.drawable.btn_round_decline_notification, application.getString(R.string.decline), declinePendingIntent);

        // On Android O the channel chosen above already decides sound and vibration, so these
        // builder settings act only on older versions. During a native or app call vibration is
        // left out, but the sound is still set.
        if (notifyWithAudio) {
            String str = "android.resource://" + application.getPackageName() + "/2131165189";
            Uri notifyRingToneStr = Uri.parse(str);
            builder.setSound(notifyRingToneStr);
            boolean isSilent =
                    application.getCallController().isNativeCallInProgress() ||
                            application.getCallController().isCurrentlyCalling();
            if (!isSilent) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }
        Notification notification = builder.build();
        notificationManager.notify(11, notification);
    }

    /**
     * Removes only the guest request notification, id 11; chat ids stay tracked.
     */
    public final void cancelPendingGuestNotification() {
        notificationManager.cancel(11);
    }

    /**
     * Cancels every notification of the app, including the call notifications posted by
     * CallNotificationManager, but leaves notificationIds unchanged.
     */
    public final void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Both post methods call this before posting; each listener's onMessageArrived runs on the
     * caller's thread.
     */
    public final void notifyMessageArrived() {
        Logger.info(TAG, "notifyMessageArrived# ");
        for (ChatNotifiable listener : listeners) {
            listener.onMessageArrived();
        }
    }

    public final void notifyBackgroundEventRead() {
        Logger.info(TAG, "notifyBackgroundEventRead#started");
        // Keeps id 9 while the chat notifier still reports pending events, and cancels it once
        // none remain.
        if(!ClientCommonApplication.getInstance().getChatNotifier().hasPendingEvents()){
            notificationManager.cancel(9);
        }
        Logger.info(TAG, "notifyBackgroundEvent#finished");
    }

    public final void notifyMessageRead(String jid) {
        Logger.info(TAG, "notifyMessageRead#started");

        // Uses the same jid hashCode as the post methods, so it finds that chat's notification.
        // Integer.valueOf makes remove drop the value instead of treating the int as a list index.
        int id = jid.hashCode();
        notificationIds.remove(Integer.valueOf(id));
        notificationManager.cancel(id);

        for (ChatNotifiable listener : listeners) {
            listener.onMessageRead();
        }
        Logger.info(TAG, "notifyMessageRead#finished");
    }

    public final void notifyAllMessagesRead() {
        Logger.info(TAG, "notifyMessageRead#started");

        int id;
        // Cancels only the tracked chat ids, so guest, background-event and call notifications
        // stay; cancelling an id that is repeated or already dismissed does nothing.
        for(Integer n : notificationIds){
            id = n;
            notificationManager.cancel(id);
        }
        // Emptied so the next post starts a fresh set of ids.
        notificationIds.clear();

        for (ChatNotifiable listener : listeners) {
            listener.onMessageRead();
        }
        Logger.info(TAG, "notifyMessageRead#finished");
    }

    /**
     * Background events are the subscription requests and room invitations still waiting in the
     * invitation queue.
     */
    public final int getPendingEventCount() {
        // Both queries go to the application's invitation queue; this class keeps no count of its
        // own.
        return application.getInvitationQueue().pendingCount();
    }

    public final boolean hasPendingEvents() {
        return application.getInvitationQueue().hasPending();
    }
}
