/*
 * Drives the app's call settings screens under Robolectric as a signed-in user would, then checks
 * each change in the server's service documents. openCallSettings signs in and stores the main
 * activity in a static field, which the drawer and overflow helpers read later, so those helpers
 * only work after that call in the same test. row renders each adapter view and matches its title;
 * edit, choose and ownNumber build on it to open a dialog, fill it and press OK. Server updates
 * arrive asynchronously, so checks poll the fetched document with Session.until. Most tests end by
 * writing fixed settings back through the client, so later tests find the server in a known state.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.VoiceMailData;

import nz.co.spark.cloudphone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Servers;
import testsupport.Session;

/** J: the call settings screen, and the requests its sub-screens send (Anywhere, Mobility, SimRing, PA), read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsJobsTest {

    /**
     * Direct server client with the same credentials the UI signs in with; tests use it to read or
     * reset settings without going through any screen.
     */
    private final XsiClient xsi = Servers.client("alice@127.0.0.1", "alice1234");

    /**
     * Set only by openCallSettings; drawer and toggleVoipMode read it, so they must not run before
     * that call in a test.
     */
    private static MainActivity main;

    /**
     * Tests match substrings of this raw document, so their checks depend on exact element order
     * and text, e.g. active directly followed by forwardToPhoneNumber.
     */
    private static String doc(String path) {
        return Servers.doc("alice@127.0.0.1", "alice1234", path);
    }

    /** Opens the call settings screen of a logged-in alice from the drawer and waits for its loads. */
    private static ListView openCallSettings() {
        // Blocks on the login result and keeps the main activity for later drawer and overflow
        // clicks.
        main = Session.login("alice@127.0.0.1", "alice1234").get();
        drawer(4);
        CallSettingsActivity screen = Session.<CallSettingsActivity>open(Session.next(CallSettingsActivity.class)).get();
        // Rows read after the spinner is gone reflect loaded server data rather than defaults.
        Session.until(() -> screen.findViewById(R.id.progress_spinner).getVisibility() == View.GONE, 10);
        return screen.findViewById(android.R.id.list);
    }

    /** Clicks the drawer entry of this item (4: call settings, 5: preferences). */
    private static void drawer(int item) {
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        // Starts past the header views so positions line up with adapter items.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
            // Matches only when the adapter's item is an Integer of the same value, e.g. 4 for
            // call settings; there is no break, so every matching position is clicked.
            if (Integer.valueOf(item).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
    }

    /** The row with this title: its title and summary as shown, after clicking it when click is set. */
    private static String row(ListView list, int title, boolean click) {
        // The title is resolved from resources here, so a renamed title string changes both the
        // search and the match.
        String name = Session.app().getString(title);
        // The adapter is checked on every pass, so a screen that has not loaded yet returns null
        // instead of throwing, and callers can poll on that null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position instead of reading an attached child, so rows
            // scrolled off screen are still found; a click passes this detached view.
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(android.R.id.title);
            if (t != null && name.equals(t.getText().toString())) {
                if (click) {
                    list.performItemClick(v, i, list.getAdapter().getItemId(i));
                    // Runs queued main-looper work so the dialog or activity started by the click
                    // exists before the caller looks for it.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // A Call waiting row with summary On gives "Call waiting: On"; the tests compare
                // against this exact form.
                return name + ": " + ((TextView) v.findViewById(android.R.id.summary)).getText();
            }
        }
        // Returned when no row has that title or there is no adapter yet.
        return null;
    }

    /**
     * Pins the exact summaries of two rows and only checks that the others exist; the resolved
     * title is the failure message, so a failure names the missing row.
     */
    @Test
    public void j1_viewProvisionedServices() {
        ListView list = openCallSettings();
        assertEquals("Call waiting: On", row(list, R.string.callsettings_call_waiting, false));
        assertEquals("Forward when no answer: Off", row(list, R.string.callsettings_call_forward_no_answer, false));
        for (int title : new int[] { R.string.callsettings_dnd, R.string.callsettings_call_forward_always, R.string.callsettings_remote_office,
                R.string.callsettings_broadworks_anywhere, R.string.mobility_enabled, R.string.callsettings_sim_ringing, R.string.personal_assitant }) {
            assertNotNull(Session.app().getString(title), row(list, title, false));
        }
    }

    /** Clicks a row, fills its settings dialog and presses OK, as a user does. */
    private static void edit(ListView list, int title, boolean enable, String number) {
        row(list, title, true);
        // row has already clicked and idled, so the latest dialog is the one this row opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(enable);
        // Null leaves the number field as loaded; it is used for on/off rows such as do not
        // disturb and call waiting.
        if (number != null) {
            ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        }
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Each change is confirmed on the server first, then in the row's summary.
     */
    @Test
    public void j2_doNotDisturbAndCallForwarding() throws Exception {
        ListView list = openCallSettings();
        edit(list, R.string.callsettings_dnd, true, null);
        Session.until(() -> doc("services/DoNotDisturb").contains("<active>true</active>"), 5);
        Session.until(() -> "Do not disturb: On".equals(row(list, R.string.callsettings_dnd, false)), 5);

        // Opens the forwarding dialog once to set the ring count; edit then clicks the row again
        // to fill and confirm it.
        row(list, R.string.callsettings_call_forward_no_answer, true);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner)).setSelection(5);
        // The document check below expects spinner index 5 to be stored as numberOfRings 7.
        edit(list, R.string.callsettings_call_forward_no_answer, true, "+6421000202");
        Session.until(() -> doc("services/CallForwardingNoAnswer").contains("<forwardToPhoneNumber>+6421000202</forwardToPhoneNumber><numberOfRings>7<"), 5);
        Session.until(() -> "Forward when no answer: On".equals(row(list, R.string.callsettings_call_forward_no_answer, false)), 5);

        edit(list, R.string.callsettings_call_forward_always, true, "+6421000201");
        Session.until(() -> doc("services/CallForwardingAlways").contains("<active>true</active><forwardToPhoneNumber>+6421000201<"), 5);
        // Puts each of the three service codes back to inactive with the same number and 3 rings.
        for (int code : new int[] { 200, 201, 202 }) {
            xsi.setServiceSettings(code, new CallForwardData(false, "+6495550102", false, 3));
        }
    }

    /** Enters the own number in its row's dialog. */
    private static void ownNumber(ListView list, String number) {
        row(list, R.string.callsettings_this_phone_number, true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText(number);
        // Fails the test if the dialog's positive button could not be pressed.
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void j3_remoteOfficeHideNumberCallWaiting() throws Exception {
        ListView list = openCallSettings();
        edit(list, R.string.callsettings_remote_office, true, "+6493000222");
        Session.until(() -> doc("services/RemoteOffice").contains("<active>true</active><remoteOfficeNumber>+6493000222<"), 5);
        // hide number: on this server (above 21, dual persona) it is the "Call as" row's hidden number
        ownNumber(list, "+6421550101");
        // The hidden-number radio is clicked without pressing OK, and the server is polled for the
        // change.
        row(list, R.string.callsettings_dual_persona_dialog_title, true);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.persona_management_hidden_number)).performClick();
        Session.until(() -> doc("services/CallingLineIDDeliveryBlocking").contains("<active>true</active>"), 5);
        // The expected summary is built from the resource string, so it follows the current
        // wording of that string.
        assertEquals("Call as: " + Session.app().getString(R.string.dual_persona_hidden_number), row(list, R.string.callsettings_dual_persona_dialog_title, false));
        edit(list, R.string.callsettings_call_waiting, false, null);
        Session.until(() -> doc("services/CallWaiting").contains("<active>false</active>"), 5);
        Session.until(() -> "Call waiting: Off".equals(row(list, R.string.callsettings_call_waiting, false)), 5);
        // Reset values for the three codes; null numbers and -1 rings are written where nothing
        // else is restored.
        xsi.setServiceSettings(212, new CallForwardData(true, null, false, -1));
        xsi.setServiceSettings(206, new CallForwardData(false, null, false, -1));
        xsi.setServiceSettings(205, new CallForwardData(false, "+6493000101", false, -1));
    }

    @Test
    public void j4_ownNumberAndDualPersonaCallerId() throws Exception {
        ListView list = openCallSettings();
        // Before any own number is saved, the personal persona shows as not set.
        assertEquals("Call as: Personal (not set)", row(list, R.string.callsettings_dual_persona_dialog_title, false));
        row(list, R.string.callsettings_this_phone_number, true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+64 21 550 101");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals("This phone number: +6421550101", row(list, R.string.callsettings_this_phone_number, false));

        row(list, R.string.callsettings_dual_persona_dialog_title, true);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.persona_management_personal)).performClick();
        // The saved own number becomes part of the mobile identity's document path.
        Session.until(() -> doc("services/BroadWorksMobility/MobileIdentity/+6421550101").contains("<useMobilityCallingLineID>true<"), 5);
        Session.until(() -> "Call as: Personal (+6421550101)".equals(row(list, R.string.callsettings_dual_persona_dialog_title, false)), 5);
        // Turns the calling line id flag back off on the first listed mobile identity.
        xsi.setCallingLineIdEnabled(xsi.getMobileIdentities().get(0).getUrl(), false);
    }

    @Test
    public void j5_anywhereLocations() throws Exception {
        // Unlike openCallSettings, the login result is not awaited, and the screen is opened
        // directly by intent rather than from call settings.
        Session.login("alice@127.0.0.1", "alice1234");
        BroadWorksAnywhereActivity screen = Session.<BroadWorksAnywhereActivity>open(new Intent(Session.app(), BroadWorksAnywhereActivity.class)).get();
        ListView list = screen.findViewById(android.R.id.list);
        // Two locations must be listed before anything is clicked.
        Session.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5);
        screen.findViewById(R.id.allalertlocenabled).performClick();
        Session.until(() -> doc("services/BroadWorksAnywhere").contains("<alertAllLocationsForClickToDialCalls>true<"), 5);
        // The document check that follows expects position 1 to be the +6493000101 location; the
        // click goes to that row's enable control.
        list.getAdapter().getView(1, null, list).findViewById(R.id.featureenabled).performClick();
        Session.until(() -> doc("services/BroadWorksAnywhere/Location/+6493000101").contains("<active>true</active>"), 5);

        screen.findViewById(R.id.broadworksanywhereaddbutton).performClick();
        BroadWorksAnywhereLocActivity add = Session.<BroadWorksAnywhereLocActivity>open(Session.next()).get();
        // The add screen keeps its fields in a framework PreferenceFragment in the content view;
        // setText stores the values without opening the edit dialogs.
        android.preference.PreferenceFragment fields = (android.preference.PreferenceFragment) add.getFragmentManager().findFragmentById(android.R.id.content);
        ((android.preference.EditTextPreference) fields.findPreference("alertloc_tn")).setText("+6421550155");
        ((android.preference.EditTextPreference) fields.findPreference("alertloc_description")).setText("Car");
        barItem(add, R.string.save);
        // The new location is expected to be saved active, with number and description in this
        // order.
        Session.until(() -> doc("services/BroadWorksAnywhere").contains("<phoneNumber>+6421550155</phoneNumber><description>Car</description><active>true<"), 5);

        // Reopened with the number as an extra to edit the location just added.
        BroadWorksAnywhereLocActivity edit = Session.<BroadWorksAnywhereLocActivity>open(
                new Intent(Session.app(), BroadWorksAnywhereLocActivity.class).putExtra("alertloc_tn", "+6421550155")).get();
        barItem(edit, R.string.remove);
        Session.until(() -> !doc("services/BroadWorksAnywhere").contains("+6421550155"), 5);
        // Writes a fresh AnywhereData and turns the home location back off.
        xsi.setAnywhereData(new AnywhereData());
        AnywhereLocation home = xsi.getLocation("+6493000101");
        home.setActive(false);
        xsi.setLocation("+6493000101", home);
    }

    /** Picks the item with this title from the screen's action bar, as a user does from the bar or its overflow. */
    private static void barItem(android.app.Activity screen, int title) {
        // Idles first so the action bar menu has been built.
        shadowOf(Looper.getMainLooper()).idle();
        // The ActionMenuView under the window's decor gives the menu that holds both visible and
        // overflow items.
        android.view.Menu menu = Session.find(screen.getWindow().getDecorView(), android.support.v7.widget.ActionMenuView.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence, hence contentEquals rather than equals.
            if (Session.app().getString(title).contentEquals(menu.getItem(i).getTitle())) {
                // Runs the item's action as if it were selected; there is no break, so every item
                // with this title runs.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    /** Clicks a row of a sub-screen's settings dialog list: its first check box or the radio button with this text, then OK. */
    private static void choose(ListView list, int title, Object text) {
        row(list, title, true);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A null text means the row's dialog holds a check box, which is ticked instead of
        // clicking a radio button.
        if (text == null) {
            Session.find(dialog, CheckBox.class).setChecked(true);
        } else {
            Session.find(dialog, text).performClick();
        }
        Session.find(dialog, Session.app().getString(R.string.call_ok)).performClick(); // the check box has no id either
        // Lets the OK handler and any request it queues run before the caller polls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j6_mobility() throws Exception {
        ListView list = openCallSettings();
        ownNumber(list, "+6421550101");
        // Waits until the mobility row exists after the own number is saved.
        Session.until(() -> row(list, R.string.mobility_enabled, false) != null, 5);
        row(list, R.string.mobility_enabled, true);
        MobilitySettingsActivity screen = Session.<MobilitySettingsActivity>open(Session.next(MobilitySettingsActivity.class)).get();
        ListView mobility = screen.findViewById(android.R.id.list);
        Session.until(() -> row(mobility, R.string.mobility_phones_to_ring, false) != null, 5);
        choose(mobility, R.string.mobility_phones_to_ring, Session.app().getString(R.string.mobility_phones_to_ring_mobile));
        String identity = "services/BroadWorksMobility/MobileIdentity/+6421550101";
        Session.until(() -> doc(identity).contains("<devicesToRing>Mobile<"), 5);
        String mobile = Session.app().getString(R.string.mobility_phones_to_ring) + ": " + Session.app().getString(R.string.mobility_phones_to_ring_mobile);
        Session.until(() -> mobile.equals(row(mobility, R.string.mobility_phones_to_ring, false)), 5); // read back
        // Null picks the dialog's check box, which becomes the click-to-dial alert flag checked
        // next.
        choose(mobility, R.string.mobility_click_to_dial, null);
        Session.until(() -> doc(identity).contains("<alertClickToDialCalls>true<"), 5);

        // Restores the first identity to ring Both devices with click-to-dial alerts off; the
        // identity object is set on the fetched data before the update.
        MobileIdentity own = xsi.getMobileIdentities().get(0);
        MobilityData mobilityData = xsi.getMobileIdentity(own.getUrl());
        mobilityData.setMobileIdentity(own);
        mobilityData.setDevicesToRing("Both");
        mobilityData.setAlertClickToDialCalls(false);
        xsi.updateMobilityIdentity(mobilityData);
    }

    @Test
    public void j7_simultaneousRing() throws Exception {
        Session.login("alice@127.0.0.1", "alice1234");
        SimRingActivity screen = Session.<SimRingActivity>open(new Intent(Session.app(), SimRingActivity.class)).get();
        CheckBox enable = screen.findViewById(R.id.chkbox_enable);
        // AsyncTask's serial executor runs tasks in order, so this latch counts down only after
        // every task queued before it has finished.
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // after the screen's two loads
        // The enabled check box also confirms the UI has applied the loaded data.
        Session.until(() -> loaded.getCount() == 0 && enable.isEnabled(), 5);
        screen.findViewById(R.id.add_button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.phone_or_sipuri)).setText("+6421550188");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        // Each step waits for its change on the server before the next click.
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<address>+6421550188</address>"), 5);
        enable.performClick();
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<active>true</active>"), 5);
        screen.findViewById(R.id.chkbox_donotring).performClick();
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<incomingCalls>Do not Ring if on a Call<"), 5);

        SimRingData ring = xsi.getRoutingSettings();
        // Drops the last location, which is expected to be the one added above, then turns both
        // flags back off.
        ring.getLocations().remove(ring.getLocations().size() - 1);
        ring.setActive(false);
        ring.setDoNotRingIfOnCall(false);
        xsi.setRoutingSettings(ring);
    }

    @Test
    public void j8_personalAssistant() throws Exception {
        row(openCallSettings(), R.string.personal_assitant, true);
        PersonalAssistantActivity screen = Session.<PersonalAssistantActivity>open(Session.next(PersonalAssistantActivity.class)).get();
        // The save control becoming visible marks the screen as loaded.
        Session.until(() -> Session.visible(screen, R.id.save), 5);
        ListView list = screen.findViewById(android.R.id.list);
        // Position 0 opens the presence chooser; position 2 opens the attendant number dialog.
        list.performItemClick(null, 0, 0);
        ListView presences = Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        presences.performItemClick(null, 1, 1); // Business Trip
        list.performItemClick(null, 2, 2);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+6495550103");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        screen.findViewById(R.id.save).performClick();
        // Save finishes the screen, and the server is read only after that.
        Session.until(screen::isFinishing, 5);
        PersonalAssistantData read = xsi.getCallPreferences();
        assertEquals("Business Trip", read.getPresence());
        assertEquals("+6495550103", read.getAttendantNumber());
        // Both flags must be on after saving, even though only presence and the attendant number
        // were edited here.
        assertTrue(read.isEnableExpirationTime() && read.isEnableTransferToAttendant());
        read.setPresence("None");
        read.setEnableTransferToAttendant(false);
        xsi.setCallPreferences(read);
    }

    @Test
    public void j9_voicemailSettings() throws Exception {
        // Uses the client only, with no screen.
        VoiceMailData vm = xsi.getVoiceMailSettings();
        assertEquals("alice@example.com", vm.getDeliveryEmailAddress());
        vm.setAlwaysRedirectToVoiceMail(true);
        vm.setSendCarbonCopyVoiceMessage(true);
        vm.setCarbonCopyEmailAddress("boss@example.com");
        xsi.setVoiceMailData(vm);
        VoiceMailData read = xsi.getVoiceMailSettings();
        assertTrue(read.isAlwaysRedirectToVoiceMail() && read.isSendCarbonCopyVoiceMessage());
        assertTrue(doc("services/VoiceMessaging").contains("<voiceMessageCarbonCopyEmailAddress>boss@example.com<"));
        // Turns both flags back off; the carbon copy address written above is left as set.
        vm.setAlwaysRedirectToVoiceMail(false);
        vm.setSendCarbonCopyVoiceMessage(false);
        xsi.setVoiceMailData(vm);
    }

    /** VoIP mode toggled from the dialpad's overflow menu. */
    private static void toggleVoipMode() {
        // Opens the dialpad overflow and idles so its list fragment is attached before looking it
        // up by tag.
        main.findViewById(R.id.menuOverflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD")).getListView();
        // Item 0 is the VoIP mode entry.
        menu.performItemClick(null, 0, 0);
    }

    /**
     * Push for calls on in alice's own config: VoIP mode toggled from the dialpad overflow turns on her own number's Anywhere location and
     * remote office; with "turn off my locations" ticked on the preferences screen, the next toggle turns them off.
     */
    @Test
    public void j10_pushLocationSyncFromVoipModeToggle() throws Exception {
        // %s takes true or false to switch push for calls on or off in the merged config.
        String push = "<config><services><push-notifications-for-calls enabled=\"%s\"/></services></config>";
        Servers.xsi().mergeDocument("alice@127.0.0.1", "dms/bc/mobile-config.xml", String.format(push, true));
        // finally switches push back off and restores the location and remote office even when a
        // wait times out.
        try {
            // The own number matches the home location's number, which is what the VoIP mode
            // toggle turns on below.
            ownNumber(openCallSettings(), "+6493000101");
            ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
            Session.until(() -> main.findViewById(R.id.menuOverflow) != null && main.findViewById(R.id.menuOverflow).isShown(), 5);
            toggleVoipMode();
            Session.until(() -> doc("services/BroadWorksAnywhere/Location/+6493000101").contains("<active>true</active>")
                    && doc("services/RemoteOffice").contains("<active>true</active><remoteOfficeNumber>+6493000101<"), 10);
            // The expected toast fills the format resource with both feature titles.
            Session.until(() -> Session.app().getString(R.string.push_notification_enable_both, Session.app().getString(R.string.callsettings_broadworks_anywhere),
                    Session.app().getString(R.string.callsettings_remote_office)).equals(ShadowToast.getTextOfLatestToast()), 5);
            // Another mobile identity is checked to have alerting off.
            assertTrue(doc("services/BroadWorksMobility/MobileIdentity/+6421550111").contains("<enableAlerting>false<"));

            // Uses the main activity stored by openCallSettings above.
            drawer(5);
            PreferencesActivity preferences = Session.<PreferencesActivity>open(Session.next(PreferencesActivity.class)).get();
            shadowOf(Looper.getMainLooper()).idle();
            // Clicking the row ticks the turn-off-locations preference before the second toggle.
            row(preferences.findViewById(android.R.id.list), R.string.deactivate_locations_on_push, true);
            toggleVoipMode();
            Session.until(() -> doc("services/BroadWorksAnywhere/Location/+6493000101").contains("<active>false</active>")
                    && doc("services/RemoteOffice").contains("<active>false</active>"), 10);
        } finally {
            // Push is switched back off, then the home location and remote office are turned off.
            Servers.xsi().mergeDocument("alice@127.0.0.1", "dms/bc/mobile-config.xml", String.format(push, false));
            AnywhereLocation home = xsi.getLocation("+6493000101");
            home.setActive(false);
            xsi.setLocation("+6493000101", home);
            xsi.setServiceSettings(205, new CallForwardData(false, "+6493000101", false, -1));
        }
    }
}
