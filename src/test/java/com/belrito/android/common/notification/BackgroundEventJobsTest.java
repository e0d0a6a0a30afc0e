/*
 * Signs alice in, then pauses the main activity and has bob, on a second XMPP connection, join a
 * new room and invite her. The test polls the notification manager until notification id 9
 * appears, then checks its text and that its content intent carries action_bg_event. It then sends
 * that intent, passes the resulting intent to the paused main activity and resumes it. After the
 * tap, the notification must be cleared and a dialog must be showing.
 */
package com.belrito.android.common.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.activity.MainActivity;

import java.util.UUID;

import nz.co.spark.cloudphone.android.R;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

/** L2: a room invitation while the app is in the background raises the background-event notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundEventJobsTest {

    @Test
    public void l2_roomInviteInBackgroundNotifiesAndTapShowsIt() throws Exception {
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        Session.until(() -> org.belrito.common.application.ClientCommonApplication.getInstance().isXmppConnected(), 10);
        main.pause(); // the user leaves the app
        XMPPConnection bob = Servers.xmppUser("bob", "bob1234");
        // A random eight-character suffix gives each run a room name of its own, so rooms left on
        // the server by earlier runs do not interfere.
        MultiUserChat room = new MultiUserChat(bob, "l2" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        room.join("bob");
        room.invite("alice@127.0.0.1", "join us");
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation arrives on the app's XMPP thread, so the test polls until the
        // notification is posted.
        Session.until(() -> shadowOf(notifications).getNotification(9) != null, 10);
        Notification notification = shadowOf(notifications).getNotification(9);
        assertEquals(Session.app().getString(R.string.notify_new_bg_event_count), shadowOf(notification).getContentText());
        assertEquals("action_bg_event", shadowOf(notification.contentIntent).getSavedIntent().getAction());

        notification.contentIntent.send(); // the tap: LauncherActivity hands it to MainActivity, which comes back
        // Passes the intent started by the tap on to the existing main activity, as a real return
        // to the app would.
        Session.deliver(main);
        main.resume();
        // Returning to the app clears notification id 9.
        Session.until(() -> shadowOf(notifications).getNotification(9) == null, 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the invitation to answer
        bob.disconnect();
    }
}
