/*
 * Robolectric tests drive the app's chat and room features against a local XMPP server. alice is
 * the app's user, signed in through the login screens or connected directly through the app's XMPP
 * manager, while bob and erin are plain Smack clients that send messages, join rooms, invite,
 * knock and observe what the server shows them. Each test gives its rooms and texts a random UUID
 * part so that leftovers on the shared server don't match, then checks the app's ChatManager,
 * views, dialogs, notifications and clipboard. The static app singleton is reset to logged out
 * before each test, and bob's connection is closed after it.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.SingleChatChooserActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.groupchat.ChatListener;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.voipclient.BSVoIPClient;
import com.belrito.xmpp.android.sync.PrivateXml;
import com.belrito.xmpp.android.chat.ChatMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ListView;
import android.preference.PreferenceFragment;

import com.welmelin.android.common.ui.setting.MyRoomCallBridgeCredentialsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nz.co.spark.cloudphone.android.R;

import testsupport.Servers;
import testsupport.Session;

/**
 * The Robolectric runner supplies Android framework shadows, so activities, dialogs,
 * notifications, the clipboard and the main looper run inside the JVM and can be inspected through
 * shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * bob's own XMPP connection, set by connectBob or Servers.xmppUser. It stays null in tests
     * that never connect bob, which is why tearDown checks it.
     */
    private XMPPConnection bob;
    /**
     * Every Message packet bob receives is added here by the listener that connectBob installs.
     * JUnit 4 makes a new instance for each test, so the queue starts empty in every test.
     * sendToBob and the smiley test read from it with timeouts.
     */
    private final LinkedBlockingQueue<Message> toBob = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // the login flag and the chat manager are static: each test's app starts logged out with
        // no chat (setLoggedIn(false) clears them), as a new process would
        ClientCommonApplication.getInstance().setLoggedIn(false);
    }

    @After
    public void tearDown() {
        // Only bob's connection is closed here. erin's connections and the aliceAccount helper
        // connections are disconnected inside the tests that open them.
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** alice's app connected to XMPP with the config file the XSI server hands out. */
    private static void connectAlice() throws Exception {
        // Returns early when the app's XMPP session is already up, so a second call in one test
        // doesn't fetch the config again or open a second connection.
        if (ClientCommonApplication.getInstance().getXmppManager().isSessionActive()) {
            return;
        }
        // The Authorization header follows the HTTP Basic scheme, which is the Base64 of
        // "user:password". getBytes uses the platform charset, which is fine for these ASCII
        // credentials.
        HttpURLConnection http = (HttpURLConnection) new URL(Servers.xsiUrl() + "/dms/bc/mobile-config.xml").openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@127.0.0.1:alice1234".getBytes()));
        // try-with-resources closes the response stream. The whole body is read, decoded as UTF-8
        // and stored as the app's config data before connect is called, which is the order this
        // method keeps.
        try (InputStream in = http.getInputStream()) {
            ClientCommonApplication.getInstance().setConfigData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The result of connect is not used. Readiness is judged only by isSessionActive in the
        // next line, which is checked with a limit of 10.
        ClientCommonApplication.getInstance().getXmppManager().connect(null, 10000, false, false);
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
    }

    private void connectBob() throws Exception {
        bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
        bob.connect();
        // The resource gets a random UUID, so each test logs bob in under a resource of its own.
        bob.login("bob", "bob1234", "test" + UUID.randomUUID());
        // The PacketTypeFilter passes only Message packets, so the cast to Message holds for each
        // packet that reaches the lambda. Packets that arrive before this line are not queued.
        bob.addPacketListener(p -> toBob.add((Message) p), new PacketTypeFilter(Message.class));
    }

    /** erin, a user of the server's second domain (xmpp.localhost), as a plain Smack client. */
    private static XMPPConnection connectErin() throws Exception {
        // Same host and port as bob, but the service name xmpp.localhost puts erin in the server's
        // second domain. The caller owns the returned connection and has to disconnect it.
        XMPPConnection erin = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "xmpp.localhost"));
        erin.connect();
        erin.login("erin", "erin1234", "test" + UUID.randomUUID());
        return erin;
    }

    @Test
    public void e5_typingNotificationsFromAChatThePartnerOpened() throws Exception {
        connectAlice();
        connectBob();
        LinkedBlockingQueue<String> typing = new LinkedBlockingQueue<>();
        // Both callbacks write to one queue, with stop events marked by the "stopped " prefix, so
        // the test reads start and stop events in the order they arrived.
        ClientCommonApplication.getInstance().getXmppManager().setTypingNotificationListener(new ChatListener() {
            @Override
            public void onUserTyping(String participant) {
                typing.add(participant);
            }

            @Override
            public void onUserStoppedTyping(String participant) {
                typing.add("stopped " + participant);
            }
        });
        // bob types, then pauses once alice has seen him typing (as a person does, not in the same instant)
        for (ChatState state : new ChatState[] { ChatState.composing, ChatState.paused }) {
            // A chat message with no body that carries only the chat-state extension.
            Message m = new Message("alice@127.0.0.1", Message.Type.chat);
            m.addExtension(new ChatStateExtension(state));
            bob.sendPacket(m);
            if (state == ChatState.composing) {
                // Polls up to 5 seconds for the composing event. Only then is the paused state
                // sent, so the two events can't be merged or reordered on the app side.
                assertEquals("bob@127.0.0.1", typing.poll(5, TimeUnit.SECONDS));
            }
        }
        String event;
        while ((event = typing.poll(5, TimeUnit.SECONDS)) != null && !event.startsWith("stopped")) {
        }
        assertEquals("stopped bob@127.0.0.1", event);
    }

    @Test
    public void e7_e8_createGroupChatAndTalkInIt() throws Exception {
        connectAlice();
        connectBob();
        LinkedBlockingQueue<String> invites = new LinkedBlockingQueue<>();
        // The listener keeps only the room JID of each invitation that reaches bob's connection.
        MultiUserChat.addInvitationListener(bob, (conn, room, inviter, reason, password, message) -> invites.add(room));
        // The invitee list is a mutable ArrayList copy rather than the fixed-size list that
        // Arrays.asList returns.
        ClientCommonApplication.getInstance().getXmppManager().createRoom("", new ArrayList<>(Arrays.asList("bob@127.0.0.1")));
        // Gives null if no invitation comes within 10 seconds, and assertNotNull then fails the
        // test.
        String room = invites.poll(10, TimeUnit.SECONDS);
        assertNotNull(room);
        // The invitation can reach bob before the app has registered the room in ChatManager, so
        // the test waits for the group chat bean before using it.
        Session.until(() -> ChatManager.getInstance().getGroupChat(room) != null, 5);
        GroupChatBean chat = ChatManager.getInstance().getGroupChat(room);

        MultiUserChat bobRoom = new MultiUserChat(bob, room);
        // bob joins with his bare JID as nickname, which is the form the app's participant check
        // in the next line looks for.
        bobRoom.join("bob@127.0.0.1");
        Session.until(() -> chat.getParticipants().contains("bob@127.0.0.1"), 5);
        String text = "room " + UUID.randomUUID();
        bobRoom.sendMessage(text);
        // The random text makes sure the match is bob's message from this run and not an older one
        // in the room history.
        Session.until(() -> ChatManager.getInstance().getChatHistory(chat).stream().anyMatch(m -> text.equals(m.getText())), 5);

        String reply = "reply " + UUID.randomUUID();
        // The reply is sent through the app's GroupChatBean, not the XMPP manager.
        chat.sendMessage(reply);
        Message got;
        // Reads bob's room messages for up to 5000 ms each, skipping any other message (such as
        // bob's own earlier one) until the reply arrives or a read times out with null.
        while ((got = bobRoom.nextMessage(5000)) != null && !reply.equals(got.getBody())) {
        }
        assertNotNull(got);
    }

    @Test
    public void f2_searchChatRoomsAndOpenOne() throws Exception {
        bob = Servers.xmppUser("bob", "bob1234");
        // "f2" plus the first 8 characters of a UUID serves as a search term that only this run's
        // two rooms contain.
        String name = "f2" + UUID.randomUUID().toString().substring(0, 8);
        // bob joins each new room and configures it as public. Only the room whose name ends in
        // "named" gets a display name, "Team " plus the term. Both room node names contain the
        // search term.
        for (String room : new String[] { name + "named", name + "bare" }) { // public rooms, one with a name and one without
            MultiUserChat bobRoom = new MultiUserChat(bob, room + "@conference.127.0.0.1");
            bobRoom.join("bob@127.0.0.1");
            // The answer form is built from the room's configuration form, and only the fields set
            // below are changed.
            Form form = bobRoom.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_publicroom", true);
            if (room.endsWith("named")) {
                form.setAnswer("muc#roomconfig_roomname", "Team " + name);
            }
            bobRoom.sendConfigurationForm(form);
        }
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.selectTab(main, "rooms");
        // The rooms button switches the rooms tab to its search view, and the search field is then
        // expected to appear.
        main.findViewById(R.id.btn_rooms).performClick();
        Session.until(() -> main.findViewById(R.id.search_chat_rooms_editfield) != null, 5);
        ((EditText) main.findViewById(R.id.search_chat_rooms_editfield)).setText(name);
        ListView found = main.findViewById(R.id.roomsList);
        // Both rooms should match: the named one through its node and display name, the bare one
        // through its node.
        Session.until(() -> found.getAdapter() != null && found.getCount() == 2, 10);
        for (int i = 0; i < found.getCount(); i++) {
            // getView with a null convert view builds a fresh row just to read its name text. The
            // test expects the unnamed room's row to show its node name. Each matching row is
            // clicked.
            if ((name + "bare").contentEquals(((TextView) found.getAdapter().getView(i, null, found).findViewById(R.id.search_room_name)).getText().toString())) {
                found.performItemClick(null, i, i);
            }
        }
        // Opening the bare room from the search result has to make it ChatManager's active group
        // chat.
        Session.until(() -> ChatManager.getInstance().isActiveGroupChat(ChatManager.getInstance().getGroupChat(name + "bare@conference.127.0.0.1")), 5);
    }

    @Test
    public void f4_guestAcceptedIntoLockedRoom() throws Exception {
        connectAlice();
        connectBob();
        XmppManager xmpp = ClientCommonApplication.getInstance().getXmppManager();
        // The chat list is recorded before the room is created, so the new room can be found as
        // the difference afterwards.
        List<ChatBean> before = ChatManager.getInstance().getChatList();
        xmpp.createRoom("", new ArrayList<>());
        Session.until(() -> ChatManager.getInstance().getChatList().size() > before.size(), 5);
        List<ChatBean> now = ChatManager.getInstance().getChatList();
        // What is left after removeAll is what the creation added. The next line takes the first
        // entry, so only one new chat is expected.
        now.removeAll(before);
        GroupChatBean chat = (GroupChatBean) now.get(0);
        // The locked state is read back through the bean's isRestricted before bob tries to enter.
        xmpp.lockRoom(chat.getJid());
        Session.until(chat::isRestricted, 5);
        MultiUserChat bobRoom = new MultiUserChat(bob, chat.getJid());
        // Joining a locked room makes bob a waiting guest. The join's XMPPException is ignored,
        // because the test only needs the app to see the knock.
        try {
            bobRoom.join("bob@127.0.0.1");
        } catch (XMPPException held) {
        }
        Session.until(() -> !xmpp.getPendingGuests().isEmpty(), 5);
        // peek leaves the guest in the queue, so the assertion that follows checks that
        // acceptGuest itself removes it.
        xmpp.acceptGuest(xmpp.getPendingGuests().peek());
        assertTrue(xmpp.getPendingGuests().isEmpty());
        // A fixed 300 ms pause comes before the second join. That join has to succeed, since any
        // XMPPException fails the test.
        Thread.sleep(300);
        bobRoom.join("bob@127.0.0.1");
    }

    @Test
    public void f5_myRoomBridgeCredentialsStoredOnServer() throws Exception {
        connectAlice();
        // nanoTime modulo 100000 adds up to five digits that change between runs. A remainder of
        // 12345 gives "+649512345", a remainder of 42 gives "+649542".
        String dial = "+6495" + (System.nanoTime() % 100000);
        // setup() runs the activity through create, start and resume, so its credentials fragment
        // and preferences exist.
        MyRoomCallBridgeCredentialsActivity screen = Robolectric.buildActivity(MyRoomCallBridgeCredentialsActivity.class).setup().get();
        PreferenceFragment fragment = screen.credentialsFragment;
        ((EditTextPreference) fragment.findPreference("my_room_bridge_dial_number")).setText(dial);
        ((EditTextPreference) fragment.findPreference("my_room_bridge_conference_id")).setText("4321");
        // Pressing back on the credentials screen is the step expected to send the values to the
        // server.
        screen.onBackPressed();
        // The local copy is cleared, so the check below can pass only from data read back from the
        // server.
        ChatManager.getInstance().setMyRoomInfoData(null);
        // read back from the server, as the app does at login
        Session.until(() -> {
            // Each check registers the MyRoom manager as bridge listener again before comparing
            // the stored room number with the dial number.
            ClientCommonApplication.getInstance().getXmppManager().addBridgeListener(ClientCommonApplication.getInstance().getMyRoomManager());
            return dial.equals(ChatManager.getInstance().getMyRoomData().getRoomNumber());
        }, 5);
    }

    @Test
    public void e8_roomInvitationsDeclinedAndAcceptedThenTalkSeeParticipantsAndLeave() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        // Session.login returns the main screen, but the XMPP session is checked separately before
        // bob sends any invitations.
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        // The room gets a random node so that no earlier run's room or invitation can match.
        MultiUserChat declined = new MultiUserChat(bob, "e8d" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        declined.join("bob@127.0.0.1");
        LinkedBlockingQueue<String> declines = new LinkedBlockingQueue<>();
        // The rejection listener on bob's side shows that the app's decline reached the server.
        declined.addInvitationRejectionListener((invitee, reason) -> declines.add(invitee));
        declined.invite("alice@127.0.0.1", "");
        // The clickButton call is itself the condition. It is retried until a button with the
        // decline label exists and is clicked.
        Session.until(() -> Session.clickButton(main.getString(R.string.group_chat_decline)), 10);
        assertNotNull(declines.poll(5, TimeUnit.SECONDS));
        // A declined invitation must leave no group chat in ChatManager.
        assertEquals(null, ChatManager.getInstance().getGroupChat(declined.getRoom()));

        MultiUserChat room = new MultiUserChat(bob, "e8a" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        room.join("bob@127.0.0.1");
        LinkedBlockingQueue<String> left = new LinkedBlockingQueue<>();
        // Records each occupant that leaves the accepted room, for the leave check at the end.
        room.addParticipantStatusListener(new DefaultParticipantStatusListener() {
            @Override
            public void left(String participant) {
                left.add(participant);
            }
        });
        room.invite("alice@127.0.0.1", "");
        Session.until(() -> Session.clickButton(main.getString(R.string.accept)), 10);
        // Accepting opens the room's chat page, which is known to be there when the message field
        // is shown.
        Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 10);
        // Two occupants means alice has actually joined on the server, not only in the app.
        Session.until(() -> room.getOccupantsCount() == 2, 5);
        String text = "to alice " + UUID.randomUUID();
        room.sendMessage(text);
        ListView history = main.findViewById(R.id.list);
        // The adapter's items are ChatMessage objects, and any position may hold the random text.
        Session.until(() -> history.getAdapter() != null && java.util.stream.IntStream.range(0, history.getAdapter().getCount())
                .anyMatch(i -> text.equals(((ChatMessage) history.getAdapter().getItem(i)).getText())), 5);
        ((EditText) main.findViewById(R.id.edit_chat_msg)).setText("to bob");
        main.findViewById(R.id.btn_chat_send).performClick();
        Message got;
        // Skips room messages other than the app's "to bob" until it arrives or a read times out
        // with null.
        while ((got = room.nextMessage(5000)) != null && !"to bob".equals(got.getBody())) {
        }
        assertNotNull(got);

        shadowOf(main).clickMenuItem(R.id.action_participants_view);
        // The participants dialog's list is found by searching its window's view tree.
        ListView participants = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Only bob is listed, so alice is not shown among the room's participants.
        assertEquals(1, participants.getCount());
        assertEquals("bob@127.0.0.1", ((Participant) participants.getItemAtPosition(0)).getUri());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.leave_conversation);
        Session.clickButton(main.getString(R.string.call_ok)); // the confirmation, where one is asked
        // bob's room sees alice leave within 10 seconds of the confirmed leave.
        assertNotNull(left.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void e3_e4_e9_notificationTapOpensChatAndReplyWithSmileySends() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        String text = "ping " + UUID.randomUUID();
        Message m = new Message("alice@127.0.0.1", Message.Type.chat);
        m.setBody(text);
        bob.sendPacket(m);
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification for a one-to-one chat is looked up under the hash code of the
        // sender's JID.
        Session.until(() -> shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()) != null, 10);
        // Calls Session.next until it gives null, so intents queued earlier can't be mistaken for
        // the one the notification starts.
        while (Session.next() != null) {
        }
        // Sending the notification's content intent is what a tap does. The intents it causes are
        // opened in the next two lines.
        shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()).contentIntent.send();
        Session.open(Session.next());
        main.onNewIntent(Session.next()); // MainActivity is singleTask
        Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 5);
        ListView history = main.findViewById(R.id.list);
        // The newest history row has to be bob's message, so the page shows the chat the
        // notification belongs to.
        Session.until(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0
                && text.equals(((ChatMessage) history.getAdapter().getItem(history.getAdapter().getCount() - 1)).getText()), 5);
        Session.until(() -> shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()) == null, 5); // read

        ((EditText) main.findViewById(R.id.edit_chat_msg)).setText("pong ");
        // Opens the smiley panel. Its first child is a GridView, and position 0 is the first
        // smiley.
        main.findViewById(R.id.chat_smileys).performClick();
        GridView smileys = (GridView) ((ViewGroup) main.findViewById(R.id.smileysLayout)).getChildAt(0);
        smileys.performItemClick(null, 0, 0);
        main.findViewById(R.id.btn_chat_send).performClick();
        Message got;
        // Messages with a null body, such as chat-state packets, are skipped. Between polls the
        // main looper is idled so that work the send button queued can run.
        while ((got = toBob.poll(5, TimeUnit.SECONDS)) != null && got.getBody() == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got);
        // The typed "pong " plus the first smiley has to arrive as "pong :-)", so the smiley
        // travels as text.
        assertEquals("pong :-)", got.getBody());
        sendToBob(main, "bye \uD83D\uDC4B"); // an emoji goes as it was typed
    }

    @Test
    public void f1_f3_roomsTabJoinsMyRoomWithDialInAndSwitches() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.selectTab(main, "rooms");
        // The room label reads leave_room while alice is in her own room, so its text shows
        // whether she has joined.
        TextView room = main.findViewById(R.id.roomLabel);
        Session.until(() -> room != null && room.isShown() && main.getString(R.string.leave_room).contentEquals(room.getText()), 10);
        assertTrue(main.findViewById(R.id.chatLabel).isEnabled());
        // The dial-in number is loaded after the room, so it gets its own wait.
        Session.until(() -> ((TextView) main.findViewById(R.id.dial_in_number_value)).getText().length() > 0, 5);

        main.findViewById(R.id.btn_rooms).performClick();
        // The rooms button switches away from My Room, and the label is then either gone or
        // hidden.
        Session.until(() -> main.findViewById(R.id.roomLabel) == null || !main.findViewById(R.id.roomLabel).isShown(), 5);
        main.findViewById(R.id.btn_myroom).performClick();
        Session.until(() -> main.findViewById(R.id.roomLabel) != null && main.findViewById(R.id.roomLabel).isShown(), 5);
    }

    @Test
    public void f3_myRoomOfAFirstSignInFollowsTheUserWhenAParticipantIsDismissed() throws Exception {
        XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234");
        // alice's vCard is loaded and saved with an empty ROOMID, which gives the app no own room
        // at sign-in.
        VCard card = new VCard();
        card.load(aliceAccount);
        card.setField("ROOMID", ""); // no own room yet, as on a first sign-in
        card.save(aliceAccount);
        aliceAccount.disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.selectTab(main, "rooms");
        TextView room = main.findViewById(R.id.roomLabel);
        String leave = main.getString(R.string.leave_room);
        // The longer limit of 20 covers the app creating and joining a new own room on top of the
        // sign-in.
        Session.until(() -> room.isShown() && leave.contentEquals(room.getText()), 20);
        // The own room's JID as ChatManager now holds it. bob and erin join that room directly
        // below.
        String own = ChatManager.getInstance().getOwnRoomId();
        connectBob();
        MultiUserChat bobRoom = new MultiUserChat(bob, own);
        bobRoom.join("bob@127.0.0.1");
        XMPPConnection erin = connectErin();
        MultiUserChat erinRoom = new MultiUserChat(erin, own);
        // erin's nickname is her full address in the second domain, which the occupant lookup
        // below uses as "room/nick".
        erinRoom.join("erin@xmpp.localhost");
        ListView people = main.findViewById(R.id.participantList);
        // Two rows mean bob and erin. alice herself is not in this list.
        Session.until(() -> people.getAdapter() != null && people.getAdapter().getCount() == 2, 10);
        // The order of the two rows is not fixed, so erin's row is chosen by her URI: 0 if the
        // first row is hers, otherwise 1.
        int row = ((Participant) people.getItemAtPosition(0)).getUri().startsWith("erin@") ? 0 : 1;
        // The long-click listener is called directly with a null view, which opens the
        // participant's options dialog.
        people.getOnItemLongClickListener().onItemLongClick(people, null, row, row);
        listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0); // Dismiss
        // bob's view of the room no longer holds erin's occupant presence once the dismissal takes
        // effect.
        Session.until(() -> bobRoom.getOccupantPresence(own + "/erin@xmpp.localhost") == null, 10);
        erin.disconnect();
        Session.until(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1, 10);
        // Dismissing erin must leave bob in the room and alice still joined, as the unchanged
        // leave label shows.
        assertTrue(bobRoom.isJoined());
        assertEquals(leave, room.getText().toString());

        room.performClick(); // Leave
        Session.clickButton(main.getString(R.string.call_ok)); // the confirmation, where one is asked
        Session.until(() -> main.getString(R.string.join_room).contentEquals(room.getText()), 10);
        // bob no longer sees alice's occupant presence, so the leave reached the server.
        Session.until(() -> bobRoom.getOccupantPresence(own + "/alice@127.0.0.1") == null, 5);
        GroupChatBean mine = (GroupChatBean) ChatManager.getInstance().findChat(own);
        Session.until(() -> mine.getRoom().getMultiUserChat() == null || !mine.getRoom().getMultiUserChat().isJoined(), 5); // alice's side is out too
        room.performClick(); // Join
        // The same label joins again, and bob sees alice's presence once more.
        Session.until(() -> leave.contentEquals(room.getText()) && bobRoom.getOccupantPresence(own + "/alice@127.0.0.1") != null, 10);
        main.findViewById(R.id.chatLabel).performClick();
        // The chat label opens the own room as ChatManager's current chat.
        Session.until(() -> ChatManager.getInstance().findChat(own).equals(ChatManager.getInstance().getCurrentChat()), 5);
    }

    @Test
    public void f3_myRoomJoinedAgainAfterSignOutAndInAndAKnockingGuestAcceptedFromTheNotification() throws Exception {
        // The controller is kept because the first screen is signed out further on.
        ActivityController<MainActivity> first = Session.login("alice@127.0.0.1", "alice1234");
        Session.selectTab(first.get(), "rooms"); // My Room joins the own room
        // Selecting the rooms tab starts joining the own room, and isOwnRoomJoined turns true when
        // that is done.
        Session.until(() -> ChatManager.getInstance().isOwnRoomJoined(), 20);
        // The current dialog is kept so the next wait can spot the sign-out confirmation by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        first.get().findViewById(R.id.left_drawer_sigout_view).performClick();
        Session.until(() -> ShadowDialog.getLatestDialog() != before, 10);
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        // Sign-out leads to LoginActivity, which has to finish on its own.
        ActivityController<LoginActivity> logout = Session.open(Session.next(LoginActivity.class));
        Session.until(() -> logout.get().isFinishing(), 10);
        assertFalse(ChatManager.getInstance().isSharing()); // My Room reads this before the room is joined again
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.selectTab(main, "rooms");
        TextView room = main.findViewById(R.id.roomLabel);
        Session.until(() -> room.isShown() && main.getString(R.string.leave_room).contentEquals(room.getText()), 20);
        String own = ChatManager.getInstance().getOwnRoomId();
        ClientCommonApplication.getInstance().getXmppManager().lockRoom(own);
        // findChat runs once here, and the method reference binds the bean found at that moment.
        Session.until(((GroupChatBean) ChatManager.getInstance().findChat(own))::isRestricted, 5);

        XMPPConnection erin = connectErin();
        MultiUserChat erinRoom = new MultiUserChat(erin, own);
        try {
            // erin's join of the locked room fails with an XMPPException that is ignored. Her
            // knock is what makes the app post the guest notification.
            erinRoom.join("erin@xmpp.localhost");
        } catch (XMPPException held) {
        }
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the pending-guest notification under id 11.
        Session.until(() -> shadowOf(notifications).getNotification(11) != null, 10);
        // The test builds this intent itself with the decline action and the head pending guest as
        // extra, instead of taking it from the notification.
        Intent outside = new Intent(main, LauncherActivity.class).setAction("ACTION_DECLINE_PENDING_GUEST")
                .putExtra("EXTRA_PENDING_GUEST_IQ", ClientCommonApplication.getInstance().getXmppManager().getPendingGuests().peek());
        Session.open(outside); // another app's intent answers no guest
        assertFalse(ClientCommonApplication.getInstance().getXmppManager().getPendingGuests().isEmpty());
        shadowOf(notifications).getNotification(11).actions[0].actionIntent.send(); // Accept
        // Accepting through the notification action leads to LauncherActivity, which is opened
        // here to handle it.
        Session.open(Session.next(LauncherActivity.class));
        assertTrue(ClientCommonApplication.getInstance().getXmppManager().getPendingGuests().isEmpty());
        Thread.sleep(300);
        // After the guest is accepted, erin's second join has to succeed.
        erinRoom.join("erin@xmpp.localhost");
        erin.disconnect();
    }

    @Test
    public void f3_copyGuestLinkAfterResetGivesTheNewLink() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.selectTab(main, "rooms");
        TextView room = main.findViewById(R.id.roomLabel);
        Session.until(() -> room.isShown() && main.getString(R.string.leave_room).contentEquals(room.getText()), 20);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is emptied so the wait below can only pass on a freshly copied link.
        clipboard.setText("");
        shadowOf(main).clickMenuItem(R.id.copy_guest_link);
        Session.until(() -> clipboard.getText().length() > 0, 5);
        // The decoded link data before the reset, compared below with the server's token.
        String old = guestData(clipboard);
        shadowOf(main).clickMenuItem(R.id.reset_guest_link);
        connectBob(); // the token the server now holds, as anyone reads it from the room's info
        String own = ChatManager.getInstance().getOwnRoomId();
        // The wait ends once the old data no longer ends with ",<token>" for the token bob now
        // reads, so the server holds a new token.
        Session.until(() -> !old.endsWith("," + guestToken(own)), 5);
        clipboard.setText("");
        shadowOf(main).clickMenuItem(R.id.copy_guest_link);
        Session.until(() -> clipboard.getText().length() > 0, 5);
        // The link copied after the reset has to carry the server's current token as its last
        // field.
        assertTrue(guestData(clipboard).endsWith("," + guestToken(own)));
    }

    /** What the copied link carries after "?join=": "name,device,guest URL,token". */
    private static String guestData(android.content.ClipboardManager clipboard) {
        // The link has to contain "?join=". What follows it is Base64 text.
        String link = clipboard.getText().toString();
        // indexOf plus 6, the length of "?join=", gives the start of the Base64 part. It is
        // decoded as UTF-8.
        return new String(Base64.getDecoder().decode(link.substring(link.indexOf("?join=") + 6)), StandardCharsets.UTF_8);
    }

    /** The guest token the room's info now shows bob. */
    private String guestToken(String room) {
        try {
            // The room's disco#info reply, read over bob's connection, is parsed as a data form.
            Form info = Form.getFormFrom(org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(bob).discoverInfo(room));
            // The field's first value is the token.
            return info.getField("muc#roominfo_guesttoken").getValues().next();
        } catch (XMPPException e) {
            // The checked XMPPException is wrapped in an unchecked one, so guestToken can be
            // called inside the lambda given to Session.until.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void e1_chatListMarkAllReadAndDeleteChat() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        Message m = new Message("alice@127.0.0.1", Message.Type.chat);
        m.setBody("unread " + UUID.randomUUID());
        bob.sendPacket(m);
        ListView list = chatList(main);
        // The new chat has to exist and be marked unread before the list is checked.
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") != null && ChatManager.getInstance().findChat("bob@127.0.0.1").hasUnread(), 10);
        ChatBean chat = ChatManager.getInstance().findChat("bob@127.0.0.1");
        // The row is taken from ChatManager's list, so the test expects the view to list chats in
        // the same order.
        int row = ChatManager.getInstance().getChatList().indexOf(chat);
        // The list has to hold the very same bean at that position, compared by identity.
        Session.until(() -> list.getCount() > row && list.getItemAtPosition(row) == chat, 2);

        shadowOf(main).clickMenuItem(R.id.mark_all_read);
        // Marking all read has to take effect at once, because the check comes right after the
        // click with no wait.
        assertFalse(chat.hasUnread());

        chatMenu(main, list, chat, R.string.delete_chat);
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") == null, 5);
        // After the delete, the list view and ChatManager have to agree on the number of chats.
        Session.until(() -> list.getCount() == ChatManager.getInstance().getChatList().size(), 2);
    }

    @Test
    public void e1_chatListLeavesRejoinsAndDeletesARoom() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        LinkedBlockingQueue<String> invites = new LinkedBlockingQueue<>();
        MultiUserChat.addInvitationListener(bob, (conn, r, inviter, reason, password, message) -> invites.add(r));
        // alice's app creates the room and invites bob. bob joins the room named in that
        // invitation.
        ClientCommonApplication.getInstance().getXmppManager().createRoom("", new ArrayList<>(Arrays.asList("bob@127.0.0.1")));
        MultiUserChat room = new MultiUserChat(bob, invites.poll(10, TimeUnit.SECONDS));
        room.join("bob@127.0.0.1");
        LinkedBlockingQueue<String> left = new LinkedBlockingQueue<>();
        room.addParticipantStatusListener(new DefaultParticipantStatusListener() {
            @Override
            public void left(String participant) {
                left.add(participant);
            }
        });
        // Two occupants and a registered group chat show that both sides are in the room.
        Session.until(() -> room.getOccupantsCount() == 2 && ChatManager.getInstance().getGroupChat(room.getRoom()) != null, 10);
        Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 5);
        // Back leaves the chat page for the chat list.
        main.onBackPressed();
        ListView list = chatList(main);
        GroupChatBean chat = ChatManager.getInstance().getGroupChat(room.getRoom());

        // Leaving from the list's menu has to make alice leave on the server, as bob's listener
        // and the occupant count show.
        chatMenu(main, list, chat, R.string.leave_conversation);
        assertNotNull(left.poll(10, TimeUnit.SECONDS));
        Session.until(() -> room.getOccupantsCount() == 1, 5);

        // a tap on the dead room's row joins it again
        int row = rowOf(list, chat);
        list.performItemClick(null, row, row);
        Session.until(() -> room.getOccupantsCount() == 2, 10);

        // The bean is looked up again after the rejoin, and the room is then deleted from its
        // menu.
        chatMenu(main, list, ChatManager.getInstance().getGroupChat(room.getRoom()), R.string.delete_chat);
        assertNotNull(left.poll(10, TimeUnit.SECONDS));
        // Deleting removes the room's chat from ChatManager and, as the second left event shows,
        // leaves the room.
        Session.until(() -> ChatManager.getInstance().findChat(room.getRoom()) == null, 5);
    }

    @Test
    public void c3_e1_joinTheRoomABuddyPublishedFromHisCardAndTheChatList() throws Exception {
        bob = Servers.xmppUser("bob", "bob1234");
        MultiUserChat room = new MultiUserChat(bob, "c3" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        room.join("bob@127.0.0.1");
        org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
        card.load(bob);
        // The ROOMID field holds the Base64 of the room JID, the form the test treats as a
        // published room.
        card.setField("ROOMID", Base64.getEncoder().encodeToString(room.getRoom().getBytes())); // published as the app publishes its own room
        card.save(bob);
        XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234");
        // The roster entry is made over a separate alice connection that is closed before the app
        // signs in.
        aliceAccount.getRoster().createEntry("bob@127.0.0.1", "Bob", null); // bob is alice's buddy
        aliceAccount.disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        Message m = new Message("alice@127.0.0.1", Message.Type.chat);
        m.setBody("hello " + UUID.randomUUID());
        bob.sendPacket(m);
        ListView list = chatList(main);
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") != null, 10);
        ChatBean chat = ChatManager.getInstance().findChat("bob@127.0.0.1");
        // The index given to getChildAt is relative to the first visible position, so this waits
        // until the chat's row is laid out.
        Session.until(() -> list.getChildAt(rowOf(list, chat) - list.getFirstVisiblePosition()) != null, 5);

        chatMenu(main, list, chat, R.string.view_profile); // bob's card: Join room
        // The one-element array lets the lambda store the view it finds, since a lambda can't
        // assign a local variable.
        View[] join = { null };
        Session.until(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContactCardFragment && f.getView() != null
                && (join[0] = f.getView().findViewById(R.id.roomLabel)).isShown()), 10);
        join[0].performClick();
        // Joining from the card opens the room's chat page, and the room then has two occupants.
        Session.until(() -> room.getOccupantsCount() == 2 && main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 10);
        shadowOf(main).clickMenuItem(R.id.leave_conversation);
        Session.clickButton(main.getString(R.string.call_ok)); // the confirmation, where one is asked
        Session.until(() -> room.getOccupantsCount() == 1, 10);
        main.onBackPressed();

        // The same chat row now offers join_room, and choosing it brings alice back into bob's
        // room.
        chatMenu(main, list, chat, R.string.join_room);
        Session.until(() -> room.getOccupantsCount() == 2, 10);
    }

    /** bob sends alice a chat message as a plain XMPP client. */
    private void say(String text) {
        // Sends a body-only chat message over bob's connection, so bob has to be connected first.
        Message m = new Message("alice@127.0.0.1", Message.Type.chat);
        m.setBody(text);
        bob.sendPacket(m);
    }

    /** The chat tab's list, with the tab selected. */
    private static ListView chatList(MainActivity main) {
        // The "im" tab is selected before the lookup, so the chat tab's list is the one found.
        Session.selectTab(main, "im");
        return main.findViewById(R.id.chat_tab_listview);
    }

    /** Taps the chat's row in the chat tab and waits for its page. */
    private static void openFromList(MainActivity main, ChatBean chat) {
        ListView list = chatList(main);
        // rowOf finds the row by the bean's identity and waits until it is listed.
        int row = rowOf(list, chat);
        // The item click uses a null view. The chat page counts as open once its message field is
        // shown.
        list.performItemClick(null, row, row);
        Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 5);
    }

    /** Types the text in the chat page on screen, sends it and waits until bob has it. */
    private void sendToBob(MainActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.edit_chat_msg)).setText(text);
        // The sent text is compared with each body bob receives. Null bodies from chat states and
        // other texts are skipped.
        main.findViewById(R.id.btn_chat_send).performClick();
        Message got;
        while ((got = toBob.poll(5, TimeUnit.SECONDS)) != null && !text.equals(got.getBody())) {
            // Idling the main looper between polls lets the app's queued send work run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // got is null only if a 5-second poll ends with nothing, meaning the text never reached
        // bob.
        assertNotNull(got);
    }

    @Test
    public void e3_afterSignOutAndInMessagesGoBothWaysAndCountAsUnread() throws Exception {
        MainActivity first = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        say("before " + UUID.randomUUID());
        // bob's first message creates the one-to-one chat, which is then opened from the list.
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") != null, 10);
        openFromList(first, ChatManager.getInstance().findChat("bob@127.0.0.1"));
        Session.until(() -> CallController.getInstance().isSipConnected(), 5); // the session is up
        // The logout intent is opened as an outside caller would send it. The reason extra is
        // passed as given.
        Session.open(new Intent(Session.app(), LauncherActivity.class).setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT")
                .putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", 10)); // signed out by the server
        LoginActivity login = Session.<LoginActivity>open(Session.next(LoginActivity.class)).get();
        // The sign-in form being visible shows that the logout brought up the login screen.
        Session.until(() -> Session.visible(login, R.id.login_credentials_layout), 10);
        // The result of the click is not checked, so a missing dialog does not fail the test.
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Session.signIn(login, "alice@127.0.0.1", "alice1234");
        // The new main screen comes from the second sign-in and replaces the first one in the rest
        // of the test.
        MainActivity main = Session.awaitMain(login).get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        say("after " + UUID.randomUUID());
        // A message after the new sign-in has to arrive and make the chat unread.
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") != null && ChatManager.getInstance().findChat("bob@127.0.0.1").hasUnread(), 10);
        openFromList(main, ChatManager.getInstance().findChat("bob@127.0.0.1"));
        // Sending from the new session has to reach bob.
        sendToBob(main, "reply " + UUID.randomUUID());
    }

    @Test
    public void e1_e9_chatOpenedFromTheListIsReadAndItsNotificationGoneUntilLeft() throws Exception {
        ActivityController<MainActivity> screen = Session.login("alice@127.0.0.1", "alice1234");
        MainActivity main = screen.get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        screen.pause(); // Preferences opens and is left again, each screen resuming before the other stops
        // Preferences is built and started while the main screen is paused but not yet stopped.
        ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class).setup();
        screen.stop();
        preferences.pause();
        // main resumes before Preferences stops, in the order a return from Preferences produces.
        screen.restart().resume();
        preferences.stop();
        connectBob();
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        say("one " + UUID.randomUUID());
        Session.until(() -> shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()) != null, 10);
        ChatBean chat = ChatManager.getInstance().findChat("bob@127.0.0.1");
        openFromList(main, chat);
        Session.until(() -> shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()) == null, 5);
        // Opening the chat from the list leaves nothing waiting to be marked read.
        assertEquals(0, ChatManager.getInstance().getPendingReadCount());

        main.onBackPressed(); // the chat page leaves the screen
        // Idling runs the work queued by the back press before the next message arrives.
        shadowOf(Looper.getMainLooper()).idle();
        String text = "two " + UUID.randomUUID();
        say(text);
        Session.until(() -> ChatManager.getInstance().getChatHistory(chat).stream().anyMatch(m -> text.equals(m.getText())), 5);
        shadowOf(Looper.getMainLooper()).idle();
        // With the chat page gone, the new message counts as one pending read.
        assertEquals(1, ChatManager.getInstance().getPendingReadCount());
    }

    @Test
    public void e9_messageReceivedInTheBackgroundStaysUnreadWithItsNotification() throws Exception {
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        main.pause(); // the app goes to the background
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        say("away " + UUID.randomUUID());
        // The chat bean and its notification both have to appear while the activity is paused.
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") != null
                && shadowOf(notifications).getNotification("bob@127.0.0.1".hashCode()) != null, 10);
        // One message received in the background gives an unread count of exactly 1.
        assertEquals(1, ChatManager.getInstance().findChat("bob@127.0.0.1").getUnreadCount());
    }

    @Test
    public void e8_secondRoomInvitationShownAfterTheFirstIsAccepted() throws Exception {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Session.until(() -> ClientCommonApplication.getInstance().getXmppManager().isSessionActive(), 10);
        connectBob();
        MultiUserChat first = new MultiUserChat(bob, "e8f" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        MultiUserChat second = new MultiUserChat(bob, "e8s" + UUID.randomUUID().toString().substring(0, 8) + "@conference.127.0.0.1");
        first.join("bob@127.0.0.1");
        second.join("bob@127.0.0.1");
        LinkedBlockingQueue<String> declines = new LinkedBlockingQueue<>();
        // The rejection listener is only on the second room, so a decline event can only come from
        // it.
        second.addInvitationRejectionListener((invitee, reason) -> declines.add(invitee));
        first.invite("alice@127.0.0.1", "");
        // The wait ends once the latest dialog is showing and contains a button with the accept
        // label.
        Session.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.accept)) != null, 10);
        second.invite("alice@127.0.0.1", ""); // arrives while the first dialog shows
        // The app's invitation queue has to hold the second invitation as pending while the first
        // dialog is up.
        Session.until(() -> ClientCommonApplication.getInstance().getInvitationQueue().pendingCount() == 1, 10);
        assertTrue(Session.clickButton(main.getString(R.string.accept)));
        // Accepting the first invitation puts alice into the first room.
        Session.until(() -> first.getOccupantsCount() == 2, 10);
        // The second invitation's dialog shows after the first is accepted, and it is declined
        // here.
        Session.until(() -> Session.clickButton(main.getString(R.string.group_chat_decline)), 5);
        assertNotNull(declines.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void e6_chatMenuCallsErinAtTheSipAddressOfHerVCardAndBobAtHisNumber() throws Exception {
        XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234"); // with an empty address book
        // The empty address book is saved as private XML under the given element and namespace, so
        // the app has no stored numbers for these buddies.
        PrivateXml.save(aliceAccount, "addressbook", "urn:xmpp:belrito:addressbook", "<addressbook xmlns=\"urn:xmpp:belrito:addressbook\"/>");
        // Both buddies are added to alice's roster before the app signs in.
        aliceAccount.getRoster().createEntry("erin@xmpp.localhost", "Erin", null);
        aliceAccount.getRoster().createEntry("bob@127.0.0.1", "Bob", null);
        aliceAccount.disconnect();
        XMPPConnection erin = connectErin();
        VCard card = new VCard();
        card.load(erin);
        card.setField("SIPURI", "erin.evans@127.0.0.1"); // her only number
        card.save(erin);
        erin.disconnect();
        // loginForCalls is used instead of login because these checks place calls.
        MainActivity main = Session.loginForCalls("alice@127.0.0.1", "alice1234").get();
        XmppContactManager contacts = ClientCommonApplication.getInstance().getXmppContactManager();
        // erin's contact has to carry the SIP URI from her vCard before her chat is opened.
        Session.until(() -> contacts.getContact("erin@xmpp.localhost") != null && contacts.getContact("erin@xmpp.localhost").getSipUri() != null, 10);
        // Each pair holds a buddy JID and a string the placed call's URI has to contain.
        for (String[] buddy : new String[][] { { "erin@xmpp.localhost", "erin.evans@127.0.0.1" }, { "bob@127.0.0.1", "6495550102" } }) {
            main.openChat(contacts.getContact(buddy[0]));
            Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 5);
            Menu menu = ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu();
            // Voice and video call items both have to be visible in the chat toolbar.
            assertTrue(menu.findItem(R.id.action_call_voice).isVisible() && menu.findItem(R.id.action_call_video).isVisible());
            for (int item : new int[] { R.id.action_call_voice, R.id.action_call_video }) {
                shadowOf(main).clickMenuItem(item);
                CallController calls = CallController.getInstance();
                // The call has to be accepted before its line's URI is read.
                Session.until(() -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted(), 10);
                // The URI is read from the VoIP client's line for the current call's id.
                String uri = BSVoIPClient.line(calls.getCurrentCall().getId()).uri.getUriString();
                // The URI itself is the failure message, so a failure shows the address that was
                // dialled.
                assertTrue(uri, uri.contains(buddy[1]));
                calls.endCall(calls.getCurrentCall().getId());
                // The next call starts only after the previous one is gone from the SIP call list.
                Session.until(() -> calls.getSipCallManager().getCallsList().isEmpty(), 5);
            }
            main.onBackPressed();
            // Idling runs the back press before the next buddy's chat is opened.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses the chat's row in the chat list and picks the option. */
    private static void chatMenu(MainActivity main, ListView list, ChatBean chat, int option) {
        // rowOf waits until the bean is in the list.
        int row = rowOf(list, chat);
        // getChildAt takes a position relative to the first visible row. With row 7 and first
        // visible position 3, it asks for child 4.
        Session.until(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null, 5); // the row laid out
        // The context menu opens as a dialog, and its list of options is found through the
        // window's view tree.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        ListView options = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < options.getCount(); i++) {
            // Each option item is an OptionItem, and the first whose label equals the given string
            // is clicked.
            if (main.getString(option).equals(((OptionItem) options.getItemAtPosition(i)).getLabel())) {
                options.performItemClick(null, i, i);
                return;
            }
        }
        // The error names the option label that was not found.
        throw new AssertionError("no option " + main.getString(option));
    }

    @Test
    public void e2_e6_startChatWithBuddyThenDeleteItFromChatMenu() throws Exception {
        // bob is connected first so his presence is on the server when alice's app signs in.
        connectBob();
        XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234");
        aliceAccount.getRoster().createEntry("bob@127.0.0.1", "Bob", null); // bob is alice's buddy
        aliceAccount.disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        // The app has to know bob as a contact before the chooser is opened.
        Session.until(() -> ClientCommonApplication.getInstance().getXmppContactManager().getContact("bob@127.0.0.1") != null, 10);
        // Calls Session.next until it gives null, so the next intent taken is the chooser's.
        while (Session.next() != null) {
        }
        shadowOf(main).clickMenuItem(R.id.new_chat_single);
        // The chooser intent is kept so it can be used as the request in receiveResult.
        Intent choose = Session.next();
        SingleChatChooserActivity chooser = Session.<SingleChatChooserActivity>open(choose).get();
        ListView buddies = listIn(chooser.getWindow().getDecorView());
        // The chooser's buddy list fills in later, so the test waits for at least one row.
        Session.until(() -> buddies.getCount() > 0, 5);
        for (int i = 0; i < buddies.getCount(); i++) {
            // Each row item is a Participant, and bob's row is found by his URI.
            if ("bob@127.0.0.1".equals(((Participant) buddies.getItemAtPosition(i)).getUri())) {
                buddies.performItemClick(null, i, i);
            }
        }
        // The chooser's result code and intent are passed back to main as the reply to the
        // original intent.
        shadowOf(main).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Session.until(() -> main.findViewById(R.id.edit_chat_msg) != null && main.findViewById(R.id.edit_chat_msg).isShown(), 5);
        // The opened chat has to be the one with bob.
        assertEquals("bob@127.0.0.1", ChatManager.getInstance().getCurrentChat().getJid());

        shadowOf(main).clickMenuItem(R.id.delete_chat);
        // Deleting from the chat page asks for a confirmation, which the positive button gives.
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Session.until(() -> ChatManager.getInstance().findChat("bob@127.0.0.1") == null, 5);
    }

    private static int rowOf(ListView list, ChatBean chat) {
        // Waits until some position holds this exact bean, compared by reference, so an equal but
        // different bean does not count.
        Session.until(() -> java.util.stream.IntStream.range(0, list.getCount()).anyMatch(i -> list.getItemAtPosition(i) == chat), 5);
        // Returns the first position that holds the bean. getAsInt throws if the list has changed
        // since the wait and the bean is gone.
        return java.util.stream.IntStream.range(0, list.getCount()).filter(i -> list.getItemAtPosition(i) == chat).findFirst().getAsInt();
    }

    private static ListView listIn(View view) {
        // Depth-first search. The loop only runs on a ViewGroup that is not itself a ListView, and
        // it visits children in order.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
            // For a decor view holding a FrameLayout that holds a ListView, the search returns
            // that ListView from two levels down.
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Returns the view itself when it is a ListView, otherwise null, so the search gives null
        // when no list is found.
        return view instanceof ListView ? (ListView) view : null;
    }
}
