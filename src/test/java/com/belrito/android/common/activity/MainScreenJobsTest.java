/*
 * Robolectric tests drive the logged-in main screen and the screens it starts: tab order, the
 * stored token expiry, the connectivity bar, drawer navigation, the call-center agent screen, the
 * tablet dual-pane layout, stacked alert dialogs, the progress overlay and the about screen. Tests
 * that need the main screen start from Session.login. The dialog and progress tests open their
 * activity from an intent with Session.open. Private helpers build dialog intents, click dialog
 * buttons and drawer rows, search a view tree for a list, and read the server's state over HTTP. A
 * test can then wait with Session.until for changes the app sends there.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ListView;
import android.widget.TextView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import nz.co.spark.cloudphone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

/** Jobs B1-B10 and K1: the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Builds the explicit intent that DialogActivity receives for one alert. The action and the
     * dialog-type extra select the dialog, and setClass targets DialogActivity. The intent can go
     * to Session.open for a new screen or to newIntent on an open controller.
     */
    private static Intent alert(String type) {
        return new Intent("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG")
                .setClass(Session.app(), DialogActivity.class)
                .putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", type);
    }

    /**
     * Finds the button through Session.find, using the DialogInterface constant (BUTTON_POSITIVE
     * and so on), and clicks it. It then idles the main looper so dismiss handlers and any
     * finish() the click posts have run before the caller asserts.
     */
    private static void click(Dialog dialog, int which) {
        Session.find(dialog.getWindow().getDecorView(), which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the drawer entry with this key (DrawerAdapter's numbers) and gives the intent it started. */
    private static Intent drawer(MainActivity main, int key) {
        // Rows begin after the header views, so the loop starts at getHeaderViewsCount(). Each
        // row's item is compared with the key as an Integer.
        ListView list = main.findViewById(R.id.left_drawer_list_view);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (Integer.valueOf(key).equals(list.getItemAtPosition(i))) {
                // A click with a null view still fires the drawer's item listener, and
                // Session.next() hands back the intent that listener started.
                list.performItemClick(null, i, i);
                return Session.next();
            }
        }
        // Returns null when no row holds the key.
        return null;
    }

    /**
     * Covers the tab order, the initial selection, the token expiry stored at login, and how the
     * connectivity bar reacts to lost SIP and to a near expiry.
     */
    @Test
    public void b1_b3_tabsInConfiguredOrderAndTokenWarning() {
        // The controller is kept, not just the activity, so the test can pause and resume the
        // screen later.
        ActivityController<MainActivity> controller = Session.login("alice@127.0.0.1", "alice1234");
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab custom views carry these ids. The test expects exactly five tabs in this order, with
        // position 0 selected at start.
        int[] order = {R.id.id_tab_contact, R.id.id_tab_call, R.id.id_tab_chat, R.id.id_tab_history, R.id.id_tab_myroom};
        assertEquals(order.length, tabs.getTabCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], tabs.getTabAt(i).getCustomView().getId());
        }
        assertEquals(0, tabs.getSelectedTabPosition());
        // The long-lived token's expiry is kept in seconds, as the bar reads it (30 days from the server).
        long now = System.currentTimeMillis() / 1000;
        // The delta of 3600 seconds accepts any stored value within an hour of now + 2592000,
        // which is 30 × 86400 seconds.
        assertEquals(now + 30L * 86400, PreferenceStore.getLastTokenExpiration(), 3600);
        View bar = main.findViewById(R.id.connectivity_bar);
        TextView label = main.findViewById(R.id.connectivity_label);
        // The bar follows SIP and chat on the screen: hidden with both up, "calls unavailable" while SIP is lost.
        Session.until(() -> main.app.isSipRegistered() && main.app.isXmppConnected() && bar.getVisibility() == View.GONE, 10);
        // Signing the VoIP manager out drops SIP registration, which the bar must report with the
        // calls-unavailable text.
        CallController.getInstance().getVoipManager().signOut();
        Session.until(() -> bar.getVisibility() == View.VISIBLE
                && main.getString(R.string.calls_unavailable).equals(label.getText().toString()), 5);
        Session.until(() -> bar.getVisibility() == View.GONE, 15); // SIP registers again
        // Sets the expiry two days and one hour ahead, which the test expects to produce the
        // two-day warning. The assertions follow resume without any wait, so the test relies on
        // resume refreshing the bar.
        PreferenceStore.setLastTokenExpiration(now + 2 * 86400 + 3600);
        controller.pause().resume();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(main.getString(R.string.token_expiration_warning_two_days), label.getText().toString());
    }

    @Test
    public void b2_b9_drawerEntriesOpenTheirScreensAndHelp() {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        // Keys 4 to 7 are checked by the class name of the started component. Key 8 is checked by
        // its data string.
        assertEquals(CallSettingsActivity.class.getName(), drawer(main, 4).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), drawer(main, 5).getComponent().getClassName());
        assertEquals(CallCenterActivity.class.getName(), drawer(main, 6).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), drawer(main, 7).getComponent().getClassName());
        // Help opens the configured help base for a phone.
        assertEquals(Servers.xsiUrl() + "/help/android", drawer(main, 8).getDataString());
    }

    /** Whether what the XSI server now holds for alice at this path contains the text. */
    private static boolean xsiHas(String path, String text) {
        // GETs the account's resource under the actions path, with Basic credentials made from
        // "user:password" in UTF-8 and then Base64. The whole body is read and searched as plain
        // text, so callers must match exact XML fragments, including tag order.
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(Servers.xsiUrl()
                    + "/com.belrito.xsi-actions/v2.0/user/alice@127.0.0.1" + path).openConnection();
            http.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("alice@127.0.0.1:alice1234".getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text);
            }
        } catch (IOException e) {
            // Turns any IOException into an AssertionError that fails the test, including the one
            // HttpURLConnection throws for an error status.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null. A node that is
     * neither a ListView nor a ViewGroup ends the loop at once, because the instanceof check is
     * part of the loop condition.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void k1_callCenterAgentGoesUnavailableWithACodeAndJoinsAQueue() {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        Activity screen = Session.open(drawer(main, 6)).get();
        ListView queues = screen.findViewById(R.id.queues);
        // Waits for the queue list to hold two rows, which the later use of row 1 relies on.
        Session.until(() -> queues.getAdapter() != null && queues.getChildCount() == 2, 5);
        Spinner status = screen.findViewById(R.id.status_spinner);
        assertEquals(2, status.getSelectedItemPosition()); // Available
        // Choosing Unavailable opens the code dialog only after the looper idles, hence the idle
        // before reading the latest dialog.
        status.setSelection(3); // Unavailable: the codes are enabled, so one is asked for
        shadowOf(Looper.getMainLooper()).idle();
        // The code list is the first ListView in the latest dialog's window. Each item is an
        // OptionItem and is matched by its label.
        ListView codes = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < codes.getCount(); i++) {
            if ("Meeting".equals(((OptionItem) codes.getItemAtPosition(i)).getLabel())) {
                codes.performItemClick(null, i, i);
            }
        }
        // Both fragments must be present in the same poll, and each xsiHas call is a separate GET.
        Session.until(() -> xsiHas("/services/callcenter", "<agentUnavailableCode>200</agentUnavailableCode>")
                && xsiHas("/services/callcenter", "<agentACDState>Unavailable</agentACDState>"), 5);
        // Joining the support queue (the second row, not joined yet).
        ((Switch) queues.getChildAt(1).findViewById(R.id.toggle_queue)).performClick();
        // The expected fragment puts the queue id, extension and available=true side by side, so
        // the server's element order matters.
        Session.until(() -> xsiHas("/services/callcenter", "<serviceUserId>support@127.0.0.1</serviceUserId>"
                + "<extension>301</extension><available>true</available>"), 5);
    }

    @Test
    // AppConfig reads the form factor once a process: a sandbox of its own (other instrumentedPackages) stands for a tablet's process.
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "com.belrito.android.common.config")
    public void b10_tabletDualPaneFullScreenAndBackStack() throws Exception {
        // Assigns the tablet service to the account before login. Together with the xlarge-land
        // qualifiers, the test expects this to give the dual-pane layout.
        Servers.xsi().assignService("alice@127.0.0.1", "BroadTouch Business Communicator Tablet - Video");
        // The buddy is added through a separate XMPP connection, which is closed before the app
        // logs in as the same user.
        org.jivesoftware.smack.XMPPConnection aliceAccount = Servers.xmppUser("alice", "alice1234");
        aliceAccount.getRoster().createEntry("bob@127.0.0.1", "Bob", null); // bob is alice's buddy
        aliceAccount.disconnect();
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        View left = main.findViewById(R.id.left_panel);
        FragmentManager fragments = main.getSupportFragmentManager();
        // The welcome fragment is looked up once, so the later visibility checks apply to this
        // same instance after the chat is shown and dismissed.
        Fragment welcome = fragments.findFragmentByTag("WELCOME_FRAGMENT_TAG");
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.right_panel).getVisibility());
        assertTrue(welcome.isVisible());
        View fullScreen = main.findViewById(R.id.full_screen_button);
        // The full-screen button toggles: the first click hides the left panel and the second
        // restores it.
        fullScreen.performClick();
        assertEquals(View.GONE, left.getVisibility());
        fullScreen.performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
        // A chat opens in the right pane over the welcome page; Back goes back to it and stays.
        Session.until(() -> main.app.getXmppContactManager().getContact("bob@127.0.0.1") != null, 10);
        // openChat needs the contact the app's contact manager has loaded. The communication
        // fragment becomes visible only after the looper idles.
        main.openChat(main.app.getXmppContactManager().getContact("bob@127.0.0.1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isVisible());
        assertTrue(welcome.isHidden());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isVisible());
        // The communication fragment is still found by its tag after Back, so it is hidden rather
        // than removed.
        assertTrue(fragments.findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").isHidden());
        assertFalse(main.isFinishing());
    }

    @Test
    public void b4_oneTimeDialogsStayUntilEachIsAnswered() {
        // DialogActivity can hold several one-time dialogs. A newIntent with a different type adds
        // a second dialog while the first stays, and the activity finishes only when the last open
        // dialog is answered.
        ActivityController<DialogActivity> screen = Session.open(alert("WELCOME_DIALOG"));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // Only the buttons a dialog sets show: the welcome dialog has OK alone.
        assertNotEquals(View.VISIBLE, welcome.findViewById(R.id.button_neutral).getVisibility());
        screen.newIntent(alert("WIFI_DIALOG"));
        Dialog wifi = ShadowDialog.getLatestDialog();
        // Answering the Wi-Fi dialog with its negative button leaves the welcome dialog pending,
        // so the activity must not be finishing yet.
        click(wifi, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(wifi.isShowing());
        assertFalse(screen.get().isFinishing());
        click(welcome, DialogInterface.BUTTON_POSITIVE);
        // hasActiveDialogs is read statically on DialogActivity. It must be false once the
        // remaining dialog is answered.
        assertFalse(DialogActivity.hasActiveDialogs());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void b4_repeatedDialogTypeReplacesTheEarlierDialog() {
        ActivityController<DialogActivity> screen = Session.open(alert("WELCOME_DIALOG"));
        Dialog first = ShadowDialog.getLatestDialog();
        // A second intent of the same type closes the first dialog instead of adding one, so
        // answering the new dialog alone finishes the activity.
        screen.newIntent(alert("WELCOME_DIALOG"));
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
        assertFalse(DialogActivity.hasActiveDialogs());
        // Neither dialog may be left showing, so the replaced one was not shown again when the
        // second was answered.
        assertFalse(first.isShowing() || second.isShowing());
    }

    @Test
    public void b5_progressOverlayShowsAndHides() {
        Application app = Session.app();
        // showChatProgress starts ProgressActivity from the application context. Session.next
        // picks up that intent so the test can create the activity itself.
        ProgressActivity.showChatProgress(app);
        ActivityController<ProgressActivity> screen = Session.open(Session.next());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.preparing_room),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // hideProgress also goes out as an intent. It is delivered to the open screen through
        // newIntent, and only after the looper idles is the dialog gone and the activity
        // finishing.
        ProgressActivity.hideProgress(app);
        screen.newIntent(Session.next());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void b6_aboutTabsPrivacyLinkAndLicenceEmail() {
        // setup() runs the lifecycle through resume, so the view tree is ready for the clicks.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View info = about.findViewById(R.id.infoView);
        View email = about.findViewById(R.id.sendEmail);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The legal tab hides both the info view and the email button. The privacy tab brings the
        // email button back.
        about.findViewById(R.id.legal).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, email.getVisibility());
        about.findViewById(R.id.privacy).performClick();
        assertEquals(View.VISIBLE, email.getVisibility());
        email.performClick();
        // The started intent carries the ACTION_SEND message in EXTRA_INTENT, as
        // Intent.createChooser builds it. The test unwraps that message and checks the licence
        // text.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("licensed, not sold"));
        // Tapping the privacy text starts a view intent whose data string must equal the privacy
        // page address.
        about.findViewById(R.id.privacy_text_view).performClick();
        assertEquals("https://www.example.com/cloudphone/privacy-en.html",
                shadowOf(about).getNextStartedActivity().getDataString());
    }
}
