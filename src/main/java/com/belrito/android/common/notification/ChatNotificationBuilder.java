/*
 * Builds chat notifications without posting them. The three public entry points differ in text,
 * timestamp and whether sound and vibration defaults are added. All go through createChatBuilder,
 * which picks the silent or sound channel, links a tap to the chat, attaches a lockscreen public
 * version and the avatar, and records the jid as a pending read with ChatManager. getAvatar
 * supplies the large icon from the cache, from contact initials or from a room-type drawable.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.util.IntentFactory;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.Date;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class ChatNotificationBuilder {

    /**
     * Uses the last message's text and date; either may be null, and a null date falls back to now
     * in createChatBuilder.
     */
    public static Notification buildChatNotification(ClientCommonApplication application, ChatBean chatBean) {
        return buildNotification(application, chatBean, lastMessageText(chatBean), chatBean.getLastMessageDate());
    }

    public static Notification buildShareStartedNotification(ClientCommonApplication application, ChatBean chatBean) {
        return buildNotification(application, chatBean, application.getString(R.string.share_started), new Date());
    }

    /**
     * Uses the same builder as a first post but without the sound URI and defaults that
     * buildNotification adds; the channel still follows the current silent state.
     */
    public static Notification rebuildChatNotification(ClientCommonApplication application, ChatBean chatBean) {
        boolean isSilent = isSilentMode(application);
        NotificationCompat.Builder mBuilder = createChatBuilder(application, chatBean, lastMessageText(chatBean), chatBean.getLastMessageDate(), isSilent);
        return mBuilder.build();
    }

    /**
     * Order of choice: the default avatar for null, then the cached avatar for the jid, then
     * initials of the first address-book contact with that jid (empty text if there is none). Any
     * other bean gets a user, public or group room drawable. Every bean that is not a
     * ContactChatBean is cast, so it must be a GroupChatBean.
     */
    public static Bitmap getAvatar(ChatBean chatBean) {
        if (chatBean == null) {
            return AvatarHelper.getDefaultAvatar();
        }
        ClientCommonApplication.getInstance().getCachedAvatarLoader();
        Bitmap cachedAvatar = CachedAvatarLoader.loadCachedAvatar(chatBean.getJid());
        if(cachedAvatar != null) {
            return cachedAvatar;
        }
        if (chatBean instanceof ContactChatBean) {
            ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(chatBean.getJid());
            Contact contact = null;
            if (contacts != null && !contacts.isEmpty()) {
                contact = contacts.get(0);
            }
            return AvatarHelper.createInitialsBitmap((contact != null) ? ContactNames.getExtendedContactName(contact) : "");
        } else {
            GroupChatBean groupChatBean = (GroupChatBean) chatBean;
            int resId = R.drawable.room_type_group;
            // isSelfOrContact is checked first, so a room that is both self-or-contact and
            // persistent gets the user icon.
            if (groupChatBean.isSelfOrContact()) {
                resId = R.drawable.room_type_user;
            } else if (groupChatBean.isPersistentRoom()) {
                resId = R.drawable.room_type_public;
            }
            return BitmapFactory.decodeResource(ClientCommonApplication.getInstance().getResources(), resId);
        }
    }

    private static Notification buildNotification(ClientCommonApplication application, ChatBean chatBean, String text, Date latestMessageDate) {
        boolean isSilent = isSilentMode(application);
        NotificationCompat.Builder mBuilder = createChatBuilder(application, chatBean, text, latestMessageDate, isSilent);
        // In silent mode only lights remain; otherwise the sound URI and vibration are added, and
        // these take effect on versions before Android O, where no channel rules.
        int flags = Notification.DEFAULT_LIGHTS;
        if (!isSilent) {
            String str = "android.resource://" + application.getPackageName() + "/2131165189";
            Uri notifyRingToneStr = Uri.parse(str);
            mBuilder.setSound(notifyRingToneStr);
            flags = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        }
        mBuilder.setDefaults(flags);
        return mBuilder.build();
    }

    /**
     * The text of the chat's last message, or null when it has none.
     */
    private static String lastMessageText(ChatBean chatBean) {
        return chatBean.getLastMessage() == null ? null : chatBean.getLastMessage().getText();
    }

    /**
     * True while the app is muted or a native or app call is active; the result picks the channel
     * and whether sound is set.
     */
    private static boolean isSilentMode(ClientCommonApplication application) {
        return application.isMuted() ||
                application.getCallController().isNativeCallInProgress()
                || application.getCallController().isCurrentlyCalling();
    }

    private static NotificationCompat.Builder createChatBuilder(ClientCommonApplication application, ChatBean chatBean, String text, Date latestMessageDate, boolean isSilent) {

        String channelId;
        if (isSilent) {
            channelId = "Chat Notifications (Silent)";
        } else {
            channelId = "Chat Notifications (Sound)";
        }

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(application, channelId);

        final String jid = chatBean.getJid();

        final Intent gotoIntent = IntentFactory.createIntent(application, LauncherActivity.class);
        gotoIntent.setAction("action_xmpp_message");
        gotoIntent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", jid);
        // The request code is the jid hash because all chat intents share one action and differ
        // only in extras, which PendingIntent matching ignores. Without a per-chat code,
        // FLAG_UPDATE_CURRENT would point every chat notification at the latest jid.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(application, jid.hashCode(),
                gotoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Every build registers the jid as a pending read, rebuilds included.
        ChatManager.getInstance().addPendingRead(jid);

        final long eventTime;

        // A missing date shows the current time instead.
        if (latestMessageDate == null) {
            eventTime = new Date().getTime();
        } else {
            eventTime = latestMessageDate.getTime();
        }

        mBuilder.setContentIntent(launchPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle((CharSequence) chatBean.getTitle())
                .setAutoCancel(true)
                .setPriority(2)
                .setWhen(eventTime)
                .setContentText(text)
        ;

        //====== Public version of the notification ======
        Notification groupNotification = new NotificationCompat.Builder(application, channelId)
                .setContentIntent(launchPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle((CharSequence) application.getString(R.string.notify_new_messages_title))
                .setAutoCancel(true)
                .setWhen(eventTime)
                .setContentText(application.getString(R.string.notify_new_messages_count))
                .build();

        // On a lock screen that hides private content, this version is shown instead; it uses
        // generic strings, not the chat title or message.
        mBuilder.setPublicVersion(groupNotification);

        //set avatar
        mBuilder.setLargeIcon(getAvatar(chatBean));

        // A number badge appears only from two unread messages up; one or zero leaves the number
        // unset.
        if (chatBean.getUnreadCount() > 1) {
            mBuilder.setNumber(chatBean.getUnreadCount());
        }

        return mBuilder;
    }
}
