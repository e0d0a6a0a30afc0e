/*
 * Prepares alice's account outside the app by assigning her a tablet video service and adding bob
 * to her roster over a direct XMPP connection. It then signs in through the app and opens the chat
 * with bob. Once the communication fragment is visible, bob sends a chat message whose body
 * describes a screen-sharing room. The test then waits until ShadowUnifiedScreenSharing reports
 * that room as started and checks that the sharing view is visible.
 */
package com.belrito.android.common.screensharing;

import static org.junit.Assert.*;

import android.view.View;

import com.belrito.android.common.activity.MainActivity;

import nz.co.spark.cloudphone.android.R;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.ShadowUnifiedScreenSharing;
import testsupport.Servers;
import testsupport.Session;

/** L4: a buddy shares a screen into the open chat; a licensed tablet shows it on the sharing page. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingJobsTest {

    @Test
    // AppConfig reads the form factor once a process: a sandbox of its own stands for a tablet's process (as B10).
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "com.belrito.android.common.config")
    public void l4_viewASharedScreen() throws Exception {
        // The service assignment on the test server gives alice the licence that allows screen
        // sharing on a tablet.
        Servers.xsi().assignService("alice@127.0.0.1", "BroadTouch Business Communicator Tablet - Video");
        XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234");
        aliceAccount.getRoster().createEntry("bob@127.0.0.1", "Bob", null);
        // The direct connection is closed before the app signs in with the same account, so only
        // the roster entry it created carries over.
        aliceAccount.disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> org.belrito.common.application.ClientCommonApplication.getInstance().getXmppContactManager().getContact("bob@127.0.0.1") != null, 10);
        main.openChat(org.belrito.common.application.ClientCommonApplication.getInstance().getXmppContactManager().getContact("bob@127.0.0.1"));
        // The fragment must be both present and visible, which means the chat is in front when the
        // share arrives.
        Session.until(() -> main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG") != null
                && main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible(), 5);
        XMPPConnection bob = Servers.xmppUser("bob", "bob1234");
        Message share = new Message("alice@127.0.0.1", Message.Type.chat);
        // The body gives the room's IP, port and id in tags that the app reads to start viewing
        // the share.
        share.setBody("<uss-share><room-ip>127.0.0.1</room-ip><room-port>5443</room-port><room-id>l4room</room-id></uss-share>");
        bob.sendPacket(share);
        // The shadow records the room id it was asked to start, so a match proves the message was
        // parsed and acted on.
        Session.until(() -> "l4room".equals(ShadowUnifiedScreenSharing.startedRoom()), 10);
        View sharing = main.findViewById(R.id.screen_sharing);
        assertEquals(View.VISIBLE, sharing.getVisibility());
        bob.disconnect();
    }
}
