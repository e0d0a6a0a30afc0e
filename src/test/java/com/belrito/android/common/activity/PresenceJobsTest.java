/*
 * Robolectric tests of the user's own presence and of buddy presence, checked from the other side.
 * The app logs in as alice while a plain XMPP connection as bob watches the presence packets and
 * roster changes the app causes. Helpers set up the buddy relation or a pending request before the
 * app logs in. The bob connection they open is closed after each test. Screens are reached by
 * clicking through the UI and opening each started intent with Session.open. Every server round
 * trip is awaited with Session.until.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.xmpp.android.sync.PrivateXml;

import nz.co.spark.cloudphone.android.R;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class PresenceJobsTest {

    /**
     * Set by buddies or answerBuddyRequest and closed in bobLeaves. It stays null in tests that
     * use neither helper, which is why bobLeaves checks for null.
     */
    private XMPPConnection bob;

    /** alice and bob are mutual buddies; bob watches alice's presence as a plain client. */
    private void buddies() throws Exception {
        XMPPConnection alice = Servers.xmppUser("alice", "alice1234");
        bob = Servers.xmppUser("bob", "bob1234");
        // alice's address book starts empty: an entry left by an earlier test would name bob its own way
        PrivateXml.save(alice, "addressbook", "urn:xmpp:belrito:addressbook", "<addressbook xmlns=\"urn:xmpp:belrito:addressbook\"/>");
        // accept_all on both rosters approves each createEntry subscription automatically, so the
        // two become mutual buddies without a dialog in the app.
        alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        alice.getRoster().createEntry("bob@127.0.0.1", "Bob Brown", null);
        bob.getRoster().createEntry("alice@127.0.0.1", "Alice Adams", null);
        // A short pause lets the server finish the subscription exchange before alice's helper
        // connection closes. bob's connection stays open to observe.
        Thread.sleep(300);
        alice.disconnect();
    }

    @After
    public void bobLeaves() {
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** From the drawer's own-presence row to the presence screen. */
    private Activity openPresence() {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        // Row 0 of the drawer list is the own-presence row. Clicking it starts
        // PresenceEditActivity, and Session.next(Class) returns that intent.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        return Session.open(Session.next(PresenceEditActivity.class)).get();
    }

    /** Whether bob sees one of alice's sessions with this presence. */
    private boolean seenByBob(java.util.function.Predicate<Presence> presence) {
        // getPresences gives one Presence for each of alice's sessions that bob's roster knows, so
        // a match on any one of them is enough.
        java.util.Iterator<Presence> all = bob.getRoster().getPresences("alice@127.0.0.1");
        while (all.hasNext()) {
            if (presence.test(all.next())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void d1_setOwnAvailabilityBusy() throws Exception {
        buddies();
        Activity presence = openPresence();
        // Busy is expected to reach bob as mode dnd, and Away as mode away.
        presence.findViewById(R.id.busy).performClick();
        Session.until(() -> seenByBob(p -> p.getMode() == Presence.Mode.dnd), 5);
        presence.findViewById(R.id.away).performClick();
        Session.until(() -> seenByBob(p -> p.getMode() == Presence.Mode.away), 5);
    }

    @Test
    public void d2_editStatusText() throws Exception {
        buddies();
        Activity presence = openPresence();
        presence.findViewById(R.id.message).performClick();
        // The test runs the edit screen itself and then hands its result code and intent to the
        // presence screen through receiveResult. That is how the presence screen gets the new
        // text.
        Intent asked = Session.next(EditIMMessageActivity.class);
        Activity edit = Session.open(asked).get();
        ((EditText) edit.findViewById(R.id.edit_im_message)).setText("In a meeting");
        edit.findViewById(R.id.ok).performClick();
        shadowOf(presence).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Session.until(() -> seenByBob(p -> "In a meeting".equals(p.getStatus())), 10);
    }

    /** bob, a plain client and no buddy of alice's, asks to see her presence; alice answers the app's dialog. */
    private void answerBuddyRequest(int answer) throws Exception {
        Servers.xmppUser("alice", "alice1234").disconnect();
        bob = Servers.xmppUser("bob", "bob1234");
        Session.login("alice@127.0.0.1", "alice1234");
        bob.getRoster().createEntry("alice@127.0.0.1", "Alice Adams", null);
        // A non-null entry status means bob's subscription request is pending, which is the
        // "asked" state. Only then can the app's dialog appear.
        Session.until(() -> bob.getRoster().getEntry("alice@127.0.0.1") != null && bob.getRoster().getEntry("alice@127.0.0.1").getStatus() != null, 5); // asked
        // Session.clickButton is retried for up to ten seconds until it finds and clicks a button
        // with the answer's text.
        Session.until(() -> Session.clickButton(Session.app().getString(answer)), 10);
    }

    @Test
    public void d5_acceptSubscriptionRequest() throws Exception {
        answerBuddyRequest(R.string.accept);
        // Accepting gives bob a "to" subscription: he sees alice's presence, while no subscription
        // runs the other way.
        Session.until(() -> bob.getRoster().getEntry("alice@127.0.0.1").getType() == RosterPacket.ItemType.to, 10);
    }

    @Test
    public void d5_rejectSubscriptionRequest() throws Exception {
        answerBuddyRequest(R.string.decline);
        // Declining clears the pending request and leaves bob's entry with subscription none.
        Session.until(() -> bob.getRoster().getEntry("alice@127.0.0.1").getStatus() == null, 10);
        assertEquals(RosterPacket.ItemType.none, bob.getRoster().getEntry("alice@127.0.0.1").getType());
    }

    /** From the presence screen's configure row to busy's rule, once it is loaded from the server. */
    private Activity openBusyRule(Activity presence) {
        presence.findViewById(R.id.configure).performClick();
        Activity rules = Session.open(Session.next(PresenceRulesActivity.class)).get();
        rules.findViewById(R.id.busy).performClick();
        // Polling for presence_configure to be visible is how the method detects that the rule has
        // loaded.
        Session.until(() -> Session.visible(rules, R.id.presence_configure), 10);
        return rules;
    }

    @Test
    public void d3_busyForwardedToANumberIsReadBackOnReopening() throws Exception {
        Activity presence = openPresence();
        Activity rules = openBusyRule(presence);
        // The low six digits of nanoTime make a number that differs between runs, so the read-back
        // cannot pass on a value saved earlier. For example, a nanoTime ending in 123456 gives
        // +6421123456.
        String number = "+6421" + System.nanoTime() % 1000000;
        // When a number is already set, the row's edit control opens the number dialog. Otherwise
        // the row itself does.
        PresenceRulesAction forward = rules.findViewById(R.id.forward_to_number);
        (forward.hasPhoneNumber() ? forward.findViewById(R.id.edit) : forward).performClick(); // the number dialog
        Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(number);
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The save is awaited in the same way as the load. Only then is the rules screen finished
        // and a fresh one opened from the presence screen.
        Session.until(() -> Session.visible(rules, R.id.presence_configure), 10);
        rules.finish();
        // The new rules screen loads the rule again from the server, so its checked state and
        // number show what was stored.
        PresenceRulesAction readBack = openBusyRule(presence).findViewById(R.id.forward_to_number);
        assertTrue(readBack.isChecked());
        assertEquals(number, readBack.getPhoneNumber());
    }

    /** Every text shown below a view. */
    private static String texts(View view) {
        // Joins the text of every TextView in a depth-first walk, each followed by "|". Other
        // views add nothing themselves. For example, a row with the labels "Bob Brown" and "Away"
        // gives "Bob Brown|Away|".
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The buddy list's row showing this text (its group opened), or null. */
    private static View buddyRow(ExpandableListView list, String text) {
        // A null list or adapter gives null at once, so the search can be polled before the
        // contact list exists.
        ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // The loop condition expands each collapsed group before reading its children. When
            // expandGroup reports false, that group's children are skipped. Rows are built by
            // getChildView with no view to reuse, so they are fresh views.
            for (int c = 0; (list.isGroupExpanded(g) || list.expandGroup(g)) && c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (texts(row).contains(text)) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void d4_buddysFullStatusFromTheContactCard() throws Exception {
        buddies();
        // A long status that is unique to the run checks that both the contact card and the
        // expanded screen show the whole text.
        String status = "At the conference in Wellington until Friday " + System.nanoTime() + ", text me for anything urgent";
        // bob announces himself as away with this status and priority 1 before the app logs in.
        bob.sendPacket(new Presence(Presence.Type.available, status, 1, Presence.Mode.away));
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        // The one-element array lets the polled lambda hand back the row it found, because a
        // lambda can only capture effectively final locals.
        View[] row = new View[1];
        Session.until(() -> (row[0] = buddyRow(main.findViewById(R.id.contactExpandableListView), "Bob Brown")) != null, 10);
        // Clicking the row opens the contact card, whose free_text view must show the status.
        // Tapping that view starts ExpandedIMStatusActivity.
        row[0].performClick();
        Session.until(() -> main.findViewById(R.id.free_text) != null && main.findViewById(R.id.free_text).isShown(), 5);
        TextView free = main.findViewById(R.id.free_text);
        assertEquals(status, free.getText().toString());
        free.performClick();
        Activity expanded = Session.open(Session.next(ExpandedIMStatusActivity.class)).get();
        assertEquals(status, ((TextView) expanded.findViewById(R.id.expanded_im_status)).getText().toString());
    }
}
