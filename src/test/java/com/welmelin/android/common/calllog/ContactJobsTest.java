/*
 * Runs the contact-tab jobs against the local XMPP server and the XSI directory, driving the app
 * through its views. Results are checked on the server over separate Smack connections. Setup
 * helpers reset alice's stored address book, make alice and bob mutual buddies, or open alice's
 * account as it stands. View helpers flatten the text a view shows into strings joined by "|", and
 * find rows, list items and fragments by that text. Each test first sets up server state, then
 * logs in through Session. The address book is private XML under one element name and namespace,
 * which savedBook reads back until a check passes.
 */
package com.welmelin.android.common.calllog;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatManager;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import com.belrito.xmpp.android.sync.PrivateXml;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DeviceContacts;
import testsupport.Servers;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /** alice's account on the server with no buddies and an empty address book (runs and tests before leave theirs). */
    static XMPPConnection freshAlice() throws Exception {
        // The connection stays open; callers disconnect it or, as buddies does, keep using it.
        XMPPConnection alice = Servers.xmppUser("alice", "alice1234");
        // Stored as private XML under this element name and namespace, the same pair that
        // savedBook and the tests read back.
        PrivateXml.save(alice, "addressbook", "urn:xmpp:belrito:addressbook", "<addressbook xmlns=\"urn:xmpp:belrito:addressbook\"/>");
        return alice;
    }

    /** alice and bob are mutual buddies on the server; bob stays online as a plain client. */
    static XMPPConnection buddies() throws Exception {
        XMPPConnection alice = freshAlice();
        XMPPConnection bob = Servers.xmppUser("bob", "bob1234");
        // Both sides accept every subscription request, so the two one-sided entries become a
        // mutual subscription with no prompt.
        alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Bob is filed under group Team, with the name the tests look for.
        alice.getRoster().createEntry("bob@127.0.0.1", "Bob Brown", new String[] {"Team"});
        bob.getRoster().createEntry("alice@127.0.0.1", "Alice Adams", null);
        // Half a second lets the subscription exchange pass through the server before alice
        // leaves.
        Thread.sleep(500);
        alice.disconnect();
        // bob stays connected and counts as online until the caller disconnects him.
        return bob;
    }

    /** alice's account on the server as a plain client, as it stands (roster and address book kept). */
    static XMPPConnection aliceOnServer() throws Exception {
        XMPPConnection alice = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
        alice.connect();
        // Logs in with resource "check" beside any session the app holds; the caller disconnects.
        alice.login("alice", "alice1234", "check");
        return alice;
    }

    static ContactsFragment contacts(MainActivity main) {
        // The first ContactsFragment among the support fragments is returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsFragment) {
                return (ContactsFragment) f;
            }
        }
        // An AssertionError makes a missing tab fail the test with a clear message.
        throw new AssertionError("no contacts tab");
    }

    /** Every text the view shows, below root. */
    static String texts(View root) {
        // A TextView ends the recursion with its text plus "|", so two labels read for example
        // "Bob Brown|Team|".
        if (root instanceof TextView) {
            return ((TextView) root).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // Children are walked only when root is a ViewGroup; any other non-text view gives "".
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            // Only VISIBLE children count. GONE and INVISIBLE ones, and everything below them, are
            // left out; root's own visibility is not checked.
            if (((ViewGroup) root).getChildAt(i).getVisibility() == View.VISIBLE) {
                all.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The rows an expandable list shows once the user has opened every group: each group and its children. */
    static String rows(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder all = new StringBuilder();
        // A null adapter, as before the list is filled, gives "".
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // Each group is expanded as it is read and stays expanded afterwards.
            list.expandGroup(g);
            // Rows are built from the adapter with no view to recycle, so each call inflates fresh
            // rows.
            all.append(texts(adapter.getGroupView(g, list.isGroupExpanded(g), null, list)));
            // Children are read only if the group really expanded.
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                all.append(texts(adapter.getChildView(g, c, false, null, list)));
            }
        }
        return all.toString();
    }

    /** The rows a list shows, drawn from its adapter. */
    static String listed(View list) {
        StringBuilder all = new StringBuilder();
        // Every adapter item is drawn, not only the rows on screen; a null adapter gives "".
        for (int i = 0; ((ListView) list).getAdapter() != null && i < ((ListView) list).getAdapter().getCount(); i++) {
            all.append(texts(((ListView) list).getAdapter().getView(i, null, (ListView) list)));
        }
        return all.toString();
    }

    /** Group and child position of the first row showing this text. */
    static int[] row(ExpandableListView list, String text) {
        // The adapter is not null-checked, so callers first wait for the text through rows.
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Reads the adapter directly, so children of collapsed groups are found too, in group
        // order and then child order.
        for (int g = 0; g < groups.getGroupCount(); g++) {
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                if (texts(groups.getChildView(g, c, false, null, list)).contains(text)) {
                    return new int[] {g, c};
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void c1_browseBuddyListAllAndOnline() throws Exception {
        XMPPConnection bob = buddies();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        // rows expands every group, so Bob's row in group Team is read even if it started
        // collapsed.
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        View tab = contacts(main).getView(); // a phone's tab: no "Loading contacts…", no tablet search or add bar
        // texts(tab) is the failure message, so a failing check prints everything the tab showed.
        assertTrue(texts(tab), !texts(tab).contains(main.getString(R.string.loadingcontacts)) && !tab.findViewById(R.id.add_contact_bottom_bar).isShown());
        Spinner filter = tab.findViewById(R.id.contactFilterSpinner);
        filter.setSelection(1); // Online: Bob is signed in
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        // bob's only connection drops, so the online filter must lose him.
        bob.disconnect();
        Session.until(() -> !rows(list).contains("Bob Brown"), 10);
        XMPPConnection back = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
        back.connect();
        back.login("bob", "bob1234", "back"); // Bob signs in again
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        // He leaves again, so the final check under All shows that offline buddies stay listed.
        back.disconnect();
        filter.setSelection(0); // All
        Session.until(() -> rows(list).contains("Bob Brown"), 5);
    }

    @Test
    public void c4_c5_addConferenceContactFromTheAddMenu() throws Exception {
        // Only the reset matters here, so the connection closes at once.
        freshAlice().disconnect();
        // nanoTime makes the name unique, so rows or stored entries left by earlier runs cannot
        // satisfy the checks.
        String name = "Sync " + System.nanoTime();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        shadowOf(main).clickMenuItem(R.id.addconferencecontact); // add menu: conference
        Activity add = Session.open(Session.next(ContactAddActivity.class)).get();
        ((EditText) add.findViewById(R.id.display_name_layout).findViewById(R.id.phone_number_edit)).setText(name);
        ((EditText) add.findViewById(R.id.conference_number_layout).findViewById(R.id.phone_number_edit)).setText("+6495550201");
        add.findViewById(R.id.ok).performClick();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        Session.until(() -> rows(list).contains(name), 10);
        int[] row = row(list, name);
        // Group and child positions from row are passed to the fragment's own click handler.
        contacts(main).onChildClick(row[0], row[1]); // its card, then Edit: a new dial-in number
        Session.until(() -> card(main) != null && texts(card(main).getView()).contains(name), 5);
        ((Toolbar) card(main).getView().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.edit, 0);
        Activity edit = Session.open(Session.next(ContactAddActivity.class)).get();
        ((EditText) edit.findViewById(R.id.conference_number_layout).findViewById(R.id.phone_number_edit)).setText("+6495550202");
        // Toasts are reset, so the count below covers only this save.
        org.robolectric.shadows.ShadowToast.reset();
        edit.findViewById(R.id.ok).performClick();
        // Waits until the stored book holds the new dial-in number.
        String book = savedBook(saved -> saved.contains("6495550202"));
        // indexOf equal to lastIndexOf means the name occurs once, so the edit replaced the entry
        // rather than adding a second one; the old number must be gone too.
        assertTrue(book, !book.contains("6495550201") && book.indexOf(name) == book.lastIndexOf(name));
        Session.until(edit::isFinishing, 5);
        assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount()); // an edit, not "… was added"
    }

    @Test
    public void c2_searchBuddiesDirectoryAndDeviceAddressBook() throws Exception {
        buddies().disconnect();
        // The device address book gets one local contact for the Local search below.
        DeviceContacts.with("Dora Local", "+6421550777");
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        View tab = contacts(main).getView();
        Session.until(() -> rows(tab.findViewById(R.id.contactExpandableListView)).contains("Bob Brown"), 10);
        MenuItem search = ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu().findItem(R.id.action_search);
        // Expanded as a tap on the search icon would expand it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bro", false); // buddies whose name matches
        // Results of a buddy search show in contactListView, not in the expandable list.
        Session.until(() -> listed(tab.findViewById(R.id.contactListView)).contains("Bob Brown"), 5);
        Spinner filter = tab.findViewById(R.id.contactFilterSpinner);
        filter.setSelection(3); // Directory: the enterprise directory of the XSI server
        // Under the earlier term "bro", the directory must list Bob and not Carol.
        Session.until(() -> listed(tab.findViewById(R.id.directoryListView)).contains("Bob Brown") && !listed(tab.findViewById(R.id.directoryListView)).contains("Carol Clark"), 10);
        ((SearchView) search.getActionView()).setQuery("carol", false); // a new term searches the directory again
        Session.until(() -> listed(tab.findViewById(R.id.directoryListView)).contains("Carol Clark") && !listed(tab.findViewById(R.id.directoryListView)).contains("Bob Brown"), 10);
        // Once results are in, neither the searching text nor the no-contacts text may still show.
        assertTrue(texts(tab), !texts(tab).contains(main.getString(R.string.searchingcontacts)) && !texts(tab).contains(main.getString(R.string.no_contacts)));
        filter.setSelection(2); // Local: the phone's address book
        ((SearchView) search.getActionView()).setQuery("dora", false);
        // The lower-case term "dora" must match "Dora Local".
        Session.until(() -> listed(tab.findViewById(R.id.localListView)).contains("Dora Local"), 10);
    }

    @Test
    public void c8_removeBuddyFromItsMenu() throws Exception {
        buddies().disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        int[] bob = row(list, "Bob Brown");
        contacts(main).onChildLongClick(bob[0], bob[1]); // a long press on Bob's row opens his menu
        ListView menu = Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // There is no break: every row whose text contains the remove string is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (texts(menu.getAdapter().getView(i, null, menu)).contains(main.getString(R.string.remove))) {
                menu.performItemClick(null, i, i);
            }
        }
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE); // confirm
        // A separate alice connection watches the roster on the server.
        XMPPConnection alice = aliceOnServer();
        // Both the server roster and the shown rows must lose Bob.
        Session.until(() -> alice.getRoster().getEntry("bob@127.0.0.1") == null && !rows(list).contains("Bob Brown"), 10);
        alice.disconnect();
    }

    @Test
    public void c8_removeBuddyFromItsCard() throws Exception {
        MainActivity main = bobsCard();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        ((Toolbar) card(main).getView().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.remove, 0);
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE); // confirm
        XMPPConnection alice = aliceOnServer();
        Session.until(() -> alice.getRoster().getEntry("bob@127.0.0.1") == null && !rows(list).contains("Bob Brown"), 10);
        alice.disconnect();
        // Removing from the card must also drop Bob's address from the stored book; only the wait
        // matters here, not the returned text.
        savedBook(book -> !book.contains("bob@127.0.0.1"));
    }

    /** alice and bob buddies, alice logged in and Bob's card opened from his row in the buddy list. */
    static MainActivity bobsCard() throws Exception {
        // bob is not left connected; only his roster entry is needed.
        buddies().disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        int[] bob = row(list, "Bob Brown");
        contacts(main).onChildClick(bob[0], bob[1]); // opens Bob's card
        // Waits until the card fragment exists and its view shows Bob's name.
        Session.until(() -> card(main) != null && texts(card(main).getView()).contains("Bob Brown"), 5);
        return main;
    }

    /** The contact card on top of the main screen. */
    static com.belrito.android.common.fragments.ContactCardFragment card(MainActivity main) {
        // Returns any ContactCardFragment among the support fragments, or null when there is none,
        // which the waits treat as not yet open.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.belrito.android.common.fragments.ContactCardFragment) {
                return (com.belrito.android.common.fragments.ContactCardFragment) f;
            }
        }
        return null;
    }

    @Test
    public void c3_contactCardFavouriteAndChat() throws Exception {
        MainActivity main = bobsCard();
        card(main).getView().findViewById(R.id.favorite_layout).findViewById(R.id.action_button).performClick();
        XMPPConnection alice = aliceOnServer();
        Session.until(() -> {
            try {
                String book = PrivateXml.load(alice, "addressbook", "urn:xmpp:belrito:addressbook");
                // The flag is looked for as the attribute text favorite="true" in the stored XML.
                return book.contains("favorite=\"true\"");
            } catch (Exception e) {
                // Rethrown unchecked, so a load failure ends the wait as an error.
                throw new IllegalStateException(e);
            }
        }, 10);
        alice.disconnect();
        // The chat row reuses the voice_call_button id for its action.
        card(main).getView().findViewById(R.id.chat_layout).findViewById(R.id.voice_call_button).performClick();
        Session.until(() -> ChatManager.getInstance().getCurrentChat() != null
                && "bob@127.0.0.1".equals(ChatManager.getInstance().getCurrentChat().getJid()), 5); // the conversation with Bob opens
    }

    /** Taps the row of a list showing this text. */
    static void pick(ListView list, String text) {
        // There is no break: each matching row is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Taps the voice or video button of a card row; returns the engine's line once the far end answers. */
    static com.belrito.voipclient.BSVoIPClient.Line dialFrom(View row, int button) {
        com.belrito.android.common.calls.controller.CallController calls = com.belrito.android.common.calls.controller.CallController.getInstance();
        row.findViewById(button).performClick();
        // Waits until a current call exists and the far end has accepted it.
        Session.until(() -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted(), 10);
        // The engine's line is read before hanging up, by the current call's id.
        com.belrito.voipclient.BSVoIPClient.Line line = com.belrito.voipclient.BSVoIPClient.line(calls.getCurrentCall().getId());
        calls.endCall(calls.getCurrentCall().getId());
        // Waits until no call remains, so the next dial starts alone.
        Session.until(() -> calls.getSipCallManager().getCallsList().isEmpty(), 5);
        return line;
    }

    @Test
    public void c3_contactCardCallsMessagesCopyDirectoryAndAddToIm() throws Exception {
        buddies().disconnect();
        XMPPConnection alice = aliceOnServer(); // alice's address book holds Bob with his name and chat address only
        // Version 1, with one contact of id 1 holding only a name and a jid. Numbers, title and
        // e-mail on the card must therefore come from the directory.
        PrivateXml.save(alice, "addressbook", "urn:xmpp:belrito:addressbook", "<addressbook xmlns=\"urn:xmpp:belrito:addressbook\" version=\"1\">"
                + "<contact id=\"1\" name=\"Bob Brown\"><jid>bob@127.0.0.1</jid></contact></addressbook>");
        DeviceContacts.with("Dora Local", "+6421550777"); // the phone's address book holds no Bob
        // loginForCalls rather than login, since this test dials.
        MainActivity main = Session.loginForCalls("alice@127.0.0.1", "alice1234").get();
        View tab = contacts(main).getView();
        ExpandableListView list = tab.findViewById(R.id.contactExpandableListView);
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        int[] bob = row(list, "Bob Brown");
        contacts(main).onChildClick(bob[0], bob[1]); // opens Bob's card
        // XSI directory enrichment: his e-mail, title and numbers come from the enterprise directory
        Session.until(() -> card(main) != null && texts(card(main).getView()).contains("bob@example.com"), 10);
        View card = card(main).getView();
        assertTrue(texts(card), texts(card).contains("Engineer") && texts(card).contains("+6421550102"));
        // voice and video calls to his numbers start on the VoIP engine
        com.belrito.voipclient.BSVoIPClient.Line voice = dialFrom(card.findViewById(R.id.work_layout), R.id.voice_call_button);
        // The work row's voice button dials the work number as an audio call.
        assertTrue(voice.uri.getUriString(), voice.uri.getUriString().contains("6495550102") && voice.type == com.belrito.voipclient.IVoIPCall.BS_CALL_TYPE_AUDIO);
        com.belrito.voipclient.BSVoIPClient.Line video = dialFrom(card.findViewById(R.id.mobile_layout), R.id.video_call_button);
        // The mobile row's video button dials the mobile number as a video call.
        assertTrue(video.uri.getUriString(), video.uri.getUriString().contains("6421550102") && video.type == com.belrito.voipclient.IVoIPCall.BS_CALL_TYPE_VIDEO);
        // SMS (a number from the chooser), e-mail and add to device contacts hand on to the phone's apps
        card.findViewById(R.id.send_sms_mms_layout).findViewById(R.id.action_button).performClick();
        // The SMS action opens a chooser dialog; the mobile number is picked from its list.
        pick(Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "+6421550102");
        // Uri.encode turns "+" into "%2B", so the expected data reads "smsto:%2B6421550102".
        assertEquals("smsto:" + Uri.encode("+6421550102"), Session.next().getDataString());
        card.findViewById(R.id.user_directory_info_layout).findViewById(R.id.email_layout).findViewById(R.id.voice_call_button).performClick();
        Uri mail = Session.next().getData();
        // The scheme and the decoded scheme-specific part are joined, so the check does not depend
        // on how the address is escaped.
        assertEquals("mailto:bob@example.com", mail.getScheme() + ":" + mail.getSchemeSpecificPart());
        card.findViewById(R.id.add_to_contacts_layout).findViewById(R.id.action_button).performClick();
        Intent insert = Session.next();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        // The insert intent carries the work number as its phone extra.
        assertEquals("+6495550102", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
        // a long press copies a field
        card.findViewById(R.id.mobile_layout).findViewById(R.id.phone_number_text).performLongClick();
        assertEquals("+6421550102", ((android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        // a directory-only user: Carol's card from a directory search adds her to the IM buddies
        main.onBackPressed();
        MenuItem search = ((Toolbar) main.findViewById(R.id.main_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((Spinner) tab.findViewById(R.id.contactFilterSpinner)).setSelection(3); // Directory
        ((SearchView) search.getActionView()).setQuery("carol", false);
        ListView directory = tab.findViewById(R.id.directoryListView);
        // The wait looks only for "Carol"; the tap below needs the full name.
        Session.until(() -> listed(directory).contains("Carol"), 10);
        pick(directory, "Carol Clark");
        Session.until(() -> card(main) != null && texts(card(main).getView()).contains("carol@example.com"), 10);
        card(main).getView().findViewById(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        // The alice connection opened at the start is still live, so the server roster is read
        // without a new login.
        Session.until(() -> alice.getRoster().getEntry("carol@127.0.0.1") != null, 10);
        alice.disconnect();
    }

    @Test
    public void c4_addImContactOfAnotherDomainFromTheAddMenu() throws Exception {
        freshAlice().disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        shadowOf(main).clickMenuItem(R.id.addimcontact); // add menu: IM contact
        Activity add = Session.open(Session.next(ContactAddActivity.class)).get();
        // An IM contact form must hide the conference number and PIN fields.
        assertTrue(!add.findViewById(R.id.conference_number_layout).isShown() && !add.findViewById(R.id.conference_pin1_layout).isShown());
        ((EditText) add.findViewById(R.id.display_name_layout).findViewById(R.id.phone_number_edit)).setText("Erin Evans");
        ((EditText) add.findViewById(R.id.chat_id_layout).findViewById(R.id.phone_number_edit)).setText("erin@xmpp.localhost");
        // The chat id is on a different domain from the server's, and the roster entry must still
        // appear.
        add.findViewById(R.id.ok).performClick();
        XMPPConnection alice = aliceOnServer();
        Session.until(() -> alice.getRoster().getEntry("erin@xmpp.localhost") != null, 10);
        alice.disconnect();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        // The new buddy must also show as a row in the list.
        Session.until(() -> rows(list).contains("Erin Evans"), 10);
    }

    @Test
    public void c4_addImContactWhileChatIsDisconnectedSaysItFailed() throws Exception {
        freshAlice().disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Waits for chat to connect first, so the close below is what drops it.
        Session.until(app::isXmppConnected, 10);
        app.getXmppManager().closeConnection(); // chat drops
        Session.until(() -> !app.isXmppConnected(), 10);
        shadowOf(main).clickMenuItem(R.id.addimcontact); // add menu: IM contact
        Activity add = Session.open(Session.next(ContactAddActivity.class)).get();
        ((EditText) add.findViewById(R.id.display_name_layout).findViewById(R.id.phone_number_edit)).setText("Erin Evans");
        ((EditText) add.findViewById(R.id.chat_id_layout).findViewById(R.id.phone_number_edit)).setText("erin@xmpp.localhost");
        // Reset so the latest toast can only come from this save.
        org.robolectric.shadows.ShadowToast.reset();
        add.findViewById(R.id.ok).performClick();
        // The toast is the contact_addfalse text formatted with the contact's name.
        Session.until(() -> add.getString(R.string.contact_addfalse, "Erin Evans").equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10);
    }

    /** alice's address book as the server holds it, once it passes the check. */
    static String savedBook(java.util.function.Predicate<String> check) throws Exception {
        XMPPConnection alice = aliceOnServer();
        // A one-element array lets the lambda keep the last loaded book.
        String[] book = new String[1];
        try {
            Session.until(() -> {
                try {
                    // The book is stored before the check runs, so the returned text is the one
                    // that passed.
                    return check.test(book[0] = PrivateXml.load(alice, "addressbook", "urn:xmpp:belrito:addressbook"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10);
        } finally {
            // The connection closes even when the wait fails.
            alice.disconnect();
        }
        return book[0];
    }

    /** Picks the group editor's buddy showing this text, names the group and presses Done. */
    static void saveGroup(Activity editor, String name, String buddy) {
        ListView buddies = editor.findViewById(R.id.list);
        // A null buddy skips the loop and saves a group with no members; otherwise every matching
        // row is clicked.
        for (int i = 0; buddy != null && i < buddies.getCount(); i++) {
            if (texts(buddies.getAdapter().getView(i, null, buddies)).contains(buddy)) {
                // The row view itself is passed as the clicked view.
                buddies.performItemClick(buddies.getAdapter().getView(i, null, buddies), i, i);
            }
        }
        ((EditText) editor.findViewById(R.id.groupName)).setText(name);
        ((Toolbar) editor.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.done, 0);
    }

    /** Opens the overflow of the group row showing this name and picks the option with this text. */
    static void groupOverflow(MainActivity main, ExpandableListView list, String group, int option) {
        // The overflow of each matching group row is clicked, on a row freshly built from the
        // adapter.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            if (texts(row).contains(group)) {
                row.findViewById(R.id.group_overflow).performClick();
            }
        }
        // Runs pending main-thread work, so the overflow dialog fragment is added before it is
        // looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The option list is the android.R.id.list view inside that fragment's dialog.
        ListView menu = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("GROUP_OVERFLOW_FRAGMENT_TAG")).getDialog().findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (texts(menu.getAdapter().getView(i, null, menu)).contains(main.getString(option))) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void c6_createEditDeleteGroupAndItsOverflow() throws Exception {
        // bob disconnects at once; only his roster entry is needed as a group member.
        buddies().disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ExpandableListView list = contacts(main).getView().findViewById(R.id.contactExpandableListView);
        Session.until(() -> rows(list).contains("Bob Brown"), 10);
        shadowOf(main).clickMenuItem(R.id.addgroup); // add menu: group
        saveGroup(Session.open(Session.next(com.belrito.android.common.activity.ContactGroupActivity.class)).get(), "Pals", "Bob Brown");
        // Waits until the stored book holds a group with this name.
        savedBook(book -> book.contains("name=\"Pals\""));
        shadowOf(main).clickMenuItem(R.id.addgroup); // a second new group stays beside the first
        saveGroup(Session.open(Session.next(com.belrito.android.common.activity.ContactGroupActivity.class)).get(), "Mates", null);
        // Both groups must be stored, so creating Mates did not replace Pals.
        savedBook(book -> book.contains("name=\"Pals\"") && book.contains("name=\"Mates\""));
        Session.until(() -> rows(list).contains("Pals") && rows(list).contains("Mates"), 5);
        shadowOf(main).clickMenuItem(R.id.addgroup); // a taken name is refused
        saveGroup(Session.open(Session.next(com.belrito.android.common.activity.ContactGroupActivity.class)).get(), "Pals", null);
        // Checked through the latest toast, which must be the group_exists text.
        assertEquals(main.getString(R.string.group_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        groupOverflow(main, list, "Pals", R.string.contact_start_chat_with_group); // a group chat with its members
        // Any GroupChatBean in the chat list counts as the started group chat.
        Session.until(() -> ChatManager.getInstance().getChatList().stream().anyMatch(c -> c instanceof com.belrito.android.common.chat.GroupChatBean), 10);
        groupOverflow(main, list, "Pals", R.string.contact_edit_group);
        saveGroup(Session.open(Session.next(com.belrito.android.common.activity.ContactGroupActivity.class)).get(), "Old Pals", null);
        savedBook(book -> book.contains("name=\"Old Pals\""));
        Session.until(() -> rows(list).contains("Old Pals"), 5);
        groupOverflow(main, list, "Old Pals", R.string.contact_remove_group);
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE); // confirm
        // "Pals" is also a substring of "Old Pals", so this check fails while either name is still
        // stored.
        savedBook(book -> !book.contains("Pals"));
        Session.until(() -> !rows(list).contains("Pals"), 5);
    }
}
