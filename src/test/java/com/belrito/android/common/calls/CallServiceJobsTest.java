/*
 * Robolectric tests place calls from the dialer with the dialing service chosen in call settings,
 * then check and end them on the server by reading its documents as text. The call helper grants
 * call permission and the telephony feature and logs in. It sets the phone number, an optional
 * persona and the dialing service through the settings dialogs, then dials. It keeps the
 * main-screen controller in the static screen field. Other helpers pull call ids and states out of
 * the calls document with regular expressions, answer a call through its Talk action, and tap
 * in-call controls found by view tag. The h4 tests switch call control on and turn it off again in
 * finally blocks.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.MobilitySettingsActivity;

import nz.co.spark.cloudphone.android.R;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

/** H: calls through XSI from the dialer, with the call type (and the persona) chosen in call settings as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceJobsTest {

    /**
     * A direct client for the same account, used to change and restore mobility and service
     * settings without the app's screens.
     */
    private final XsiClient xsi = Servers.client("alice@127.0.0.1", "alice1234");

    /** The main screen call() opened. */
    private static ActivityController<MainActivity> screen;

    /**
     * Fetches the account's server document at this relative path as text. Callers search it with
     * contains and regular expressions.
     */
    private static String doc(String path) {
        return Servers.doc("alice@127.0.0.1", "alice1234", path);
    }

    /** Clicks the call settings row with this title. */
    private static void row(ListView list, int title) {
        // Row views are built from the adapter instead of read from the list, so rows that are not
        // laid out are found too. A row matches when its android title equals the string resource.
        // Each match is clicked, and the looper is idled so the dialog it opens exists.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(android.R.id.title);
            if (t != null && Session.app().getString(title).equals(t.getText().toString())) {
                list.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** alice's phone: her own number, the persona (a radio of the Call as dialog, 0: as it is) and a dialing service set in call settings, then a call from the dialer. */
    private static MainActivity call(int callType, int persona, String number) {
        // Granting CALL_PHONE and reporting the telephony feature lets the app's permission and
        // feature checks pass in the sandbox.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(Session.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        screen = Session.login("alice@127.0.0.1", "alice1234");
        MainActivity main = screen.get();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        // Clicks the drawer row with key 4, which starts call settings. Session.next then returns
        // that intent as CallSettingsActivity.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
            if (Integer.valueOf(4).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        CallSettingsActivity settings = Session.<CallSettingsActivity>open(Session.next(CallSettingsActivity.class)).get();
        // The settings list is filled from the server. The spinner going away marks the end of
        // that load.
        Session.until(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE, 10);
        ListView list = settings.findViewById(android.R.id.list);
        // Sets +6421550101 as the phone's own number. The tests later match it as the calling
        // party and in the mobile identity path.
        row(list, R.string.callsettings_this_phone_number);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+6421550101");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        // A persona of 0 skips the persona dialog. Otherwise the given radio id is clicked and the
        // wait lasts until that dialog closes.
        if (persona != 0) {
            row(list, R.string.callsettings_dual_persona_dialog_title);
            ShadowDialog.getLatestDialog().findViewById(persona).performClick();
            Session.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5);
        }
        row(list, R.string.callsettings_broadworks_dialing_service);
        // The dialing-service dialog may gain its radios later, so the chosen radio is awaited
        // before it is checked and confirmed with the OK button found by its text.
        Session.until(() -> ShadowDialog.getLatestDialog().findViewById(callType) != null, 5);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(callType)).setChecked(true);
        Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Session.app().getString(R.string.call_ok)).performClick();
        settings.finish();

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The digits field exists only once the dialer tab's content has been created and shown.
        Session.until(() -> main.findViewById(R.id.digitsText) != null && main.findViewById(R.id.digitsText).isShown(), 5);
        ((TextView) main.findViewById(R.id.digitsText)).setText(number);
        // Idling after the voice button runs posted work, such as the persona prompt that h3 reads
        // next.
        main.findViewById(R.id.voice_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void h1_callThroughFromTheDialer() {
        call(R.id.mobility_callthrough, 0, "+6495550103");
        // Call-through appears with alice's number as calling party and the dialed number as
        // called party.
        Session.until(() -> doc("calls").contains("<callingPartyAddress>+6421550101</callingPartyAddress><calledPartyAddress>+6495550103<"), 5);
        // Extracts what follows the +6499000 prefix of the imrn in the entry with these parties.
        // For example, <imrn>+64990001234</imrn> followed by those parties gives 1234, which is
        // then the key for the DELETE that ends the call.
        String imrn = doc("calls").replaceFirst("(?s).*<imrn>\\+6499000([^<]*)</imrn><callingPartyAddress>\\+6421550101</callingPartyAddress><calledPartyAddress>\\+6495550103<.*", "$1");
        Servers.send("DELETE", "alice@127.0.0.1", "alice1234", "calls/imrn/" + imrn);
    }

    @Test
    public void h2_callbackFromTheDialer() {
        call(R.id.mobility_callback, 0, "+6495550104");
        // callId waits until the server lists the callback, then its id is used to delete the
        // call.
        Servers.send("DELETE", "alice@127.0.0.1", "alice1234", "calls/" + callId("+6495550104"));
    }

    /** Persona "always ask": the dialer asks, the personal number is picked, its calling line id is set before the callback. */
    @Test
    public void h3_dualPersonaCallAsksForThePersona() throws Exception {
        call(R.id.mobility_callback, R.id.persona_management_always_ask, "+6495550105");
        // Position 1 of the persona prompt's list is picked. The server is then expected to turn
        // on mobility calling line id for the identity and to place the call.
        ListView personas = Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        personas.performItemClick(null, 1, 1);
        Session.until(() -> doc("services/BroadWorksMobility/MobileIdentity/+6421550101").contains("<useMobilityCallingLineID>true<"), 5);
        Session.until(() -> doc("calls").contains("<address>+6495550105</address>"), 5);
        // Calling-line-id delivery blocking must stay inactive.
        assertTrue(doc("services/CallingLineIDDeliveryBlocking").contains("<active>false</active>"));
        String id = doc("calls").replaceFirst("(?s).*<callId>([^<]*)</callId>.*?<address>\\+6495550105</address>.*", "$1");
        Servers.send("DELETE", "alice@127.0.0.1", "alice1234", "calls/" + id);
        // Turns the identity's calling line id off again and writes service 206 back with
        // forwarding data that is off, undoing this test's changes on the server.
        xsi.setCallingLineIdEnabled(xsi.getMobileIdentities().get(0).getUrl(), false);
        xsi.setServiceSettings(206, new CallForwardData(false, null, false, -1));
    }

    /** The callback rings alice's mobile and she answers: the cellular call shows in the in-call screen; hold, resume and hang up reach the server. */
    @Test
    public void h4_cellularCallControlledFromTheInCallScreen() throws Exception {
        // Call control is switched on through the client, and the finally block switches it off
        // even if a later step fails.
        MobilityData mobility = xsi.getMobilityData(false);
        mobility.setCallControl(true);
        xsi.setMobilityData(mobility, false);
        try {
            MainActivity main = call(R.id.mobility_callback, 0, "+6495550106");
            String id = answer("+6495550106");
            // Broadcasts the phone going off hook, as the device does once the answered callback
            // rings through.
            Session.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            View[] hold = new View[1];
            // The in-call control tagged 1 is kept in hold[0]. It is clicked once, then again
            // after it re-enables, and the server must show Held and then Active in turn.
            Session.until(() -> (hold[0] = main.getWindow().getDecorView().findViewWithTag(1)) != null && hold[0].isEnabled(), 10);
            hold[0].performClick();
            Session.until(() -> doc("calls").contains(id + "</callId>") && doc("calls").contains("<state>Held</state>"), 5);
            Session.until(() -> hold[0].isEnabled(), 5);
            hold[0].performClick();
            Session.until(() -> doc("calls").contains("<state>Active</state>"), 5);
            main.findViewById(R.id.btn_call_hangup).performClick();
            // Hang-up is confirmed once the call's id is gone from the server's list.
            Session.until(() -> !doc("calls").contains(id + "</callId>"), 5);
        } finally {
            mobility.setCallControl(false);
            xsi.setMobilityData(mobility, false);
        }
    }

    /** The id of alice's call to this number once the server has it. */
    private static String callId(String number) {
        Session.until(() -> doc("calls").contains("<address>" + number + "</address>"), 5);
        // The greedy leading .* backtracks to the callId nearest before the last occurrence of
        // this address. The backslash prepended to the number escapes its leading "+" in the
        // pattern.
        return doc("calls").replaceFirst("(?s).*<callId>([^<]*)</callId>.*?<address>\\" + number + "</address>.*", "$1");
    }

    /** The id of alice's call to this number once the server has it, answered on her mobile. */
    private static String answer(String number) {
        String id = callId(number);
        // A PUT to the call's Talk action makes the server treat the call as answered.
        Servers.send("PUT", "alice@127.0.0.1", "alice1234", "calls/" + id + "/Talk");
        return id;
    }

    /** The server's state of alice's call with this id, "" once it is gone. */
    private static String state(String id) {
        String calls = doc("calls");
        // Pattern.quote keeps the id literal, and the lazy gaps take the first <state> after that
        // callId. For example, <callId>c1</callId><state>Held</state> gives "Held".
        return calls.contains(id + "</callId>") ? calls.replaceFirst("(?s).*?<callId>" + Pattern.quote(id) + "</callId>.*?<state>([^<]*)<.*", "$1") : "";
    }

    /** Taps the in-call screen's control for this function once it shows enabled. */
    private static void tap(MainActivity main, int function) {
        View[] button = new View[1];
        // Polls for up to ten seconds for an enabled view with this tag anywhere in the window. It
        // then clicks it and idles the looper so the click's work has run.
        Session.until(() -> (button[0] = main.getWindow().getDecorView().findViewWithTag(function)) != null && button[0].isEnabled(), 10);
        button[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With call control turned on in mobility settings, the in-call screen starts a second cellular call, swaps the two, merges them into a conference and hangs it up. */
    @Test
    public void h4_secondCellularCallSwappedAndMerged() throws Exception {
        MainActivity main = call(R.id.mobility_callback, 0, "+6495550107");
        // Mobility settings are opened directly by intent. Call control is switched on through the
        // checkbox in its dialog and then confirmed in the mobile identity document.
        MobilitySettingsActivity settings = Session.<MobilitySettingsActivity>open(new Intent(Session.app(), MobilitySettingsActivity.class)).get();
        ListView list = settings.findViewById(android.R.id.list);
        Session.until(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE, 10);
        row(list, R.string.mobility_call_controll); // call control on, as the user turns it on
        Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Session.app().getString(R.string.call_ok)).performClick();
        Session.until(() -> doc("services/BroadWorksMobility/MobileIdentity/+6421550101").contains("<broadworksCallControl>true<"), 5);
        settings.finish();
        try {
            String first = answer("+6495550107");
            Session.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            tap(main, 10); // conference: a new call from the number chooser
            // onNumberChosen passes the number straight to the main screen, as the number chooser
            // would.
            main.onNumberChosen("+6495550108");
            String second = answer("+6495550108");
            // After the second call is answered, the server should hold the first call and make
            // the second active.
            Session.until(() -> state(first).equals("Held") && state(second).equals("Active"), 5);
            tap(main, 6); // swap
            Session.until(() -> state(first).equals("Active") && state(second).equals("Held"), 5);
            tap(main, 7); // merge
            // The merge is checked as an active conference listing the first call id and then the
            // second, in that order, with the second call still Active.
            Session.until(() -> doc("calls").matches("(?s).*<conference><state>Active</state><conferenceParticipantList><conferenceParticipant><callId>"
                    + Pattern.quote(first) + "</callId></conferenceParticipant><conferenceParticipant><callId>" + Pattern.quote(second) + "<.*")
                    && state(second).equals("Active"), 5);
            main.findViewById(R.id.btn_call_hangup).performClick();
            Session.until(() -> !doc("calls").contains("<conference>") && state(first).isEmpty() && state(second).isEmpty(), 5);
        } finally {
            // Cleanup reads the first mobile identity's data, attaches the identity itself, and
            // writes call control back as off, since the UI switched it on for that identity.
            MobilityData mobility = xsi.getMobileIdentity(xsi.getMobileIdentities().get(0).getUrl());
            mobility.setMobileIdentity(xsi.getMobileIdentities().get(0));
            mobility.setCallControl(false);
            xsi.updateMobilityIdentity(mobility);
        }
    }

    /** With the call-control window on in alice's config, the in-call screen transfers her answered cellular call (unattended) to another number. */
    @Test
    public void h4_cellularCallTransferredFromTheInCallScreen() throws Exception {
        // Config template whose call-control-window value String.format fills in: true at the
        // start, false in the finally block.
        String window = "<config><services><calls><extended-call-control enabled=\"true\" call-control-window=\"%s\"/></calls></services></config>";
        Servers.xsi().mergeDocument("alice@127.0.0.1", "dms/bc/mobile-config.xml", String.format(window, true));
        MobilityData mobility = xsi.getMobilityData(false);
        mobility.setCallControl(true);
        xsi.setMobilityData(mobility, false);
        try {
            MainActivity main = call(R.id.mobility_callback, 0, "+6495550109");
            String id = answer("+6495550109");
            Session.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            tap(main, 9); // transfer: the number chooser, then the transfer type
            main.onNumberChosen("+6495550110");
            // Position 1 in the transfer-type dialog's list is chosen. The call then has to leave
            // the server's list.
            Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
            Session.until(() -> state(id).isEmpty(), 5);
        } finally {
            Servers.xsi().mergeDocument("alice@127.0.0.1", "dms/bc/mobile-config.xml", String.format(window, false));
            mobility.setCallControl(false);
            xsi.setMobilityData(mobility, false);
        }
    }

    /** During her controlled cellular call a second call reaches alice; she declines it from the incoming prompt and the server releases it. */
    @Test
    public void h4_incomingCellularCallDeclined() throws Exception {
        MobilityData mobility = xsi.getMobilityData(false);
        mobility.setCallControl(true);
        xsi.setMobilityData(mobility, false);
        try {
            MainActivity main = call(R.id.mobility_callback, 0, "+6495550111");
            String first = answer("+6495550111");
            Session.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            // Waits for the in-call control tagged 1, so the in-call screen is up before the
            // second call arrives.
            Session.until(() -> main.getWindow().getDecorView().findViewWithTag(1) != null, 10);
            // receiveCall returns the id of the new incoming call, which the state checks use.
            String incoming = Servers.xsi().receiveCall("alice@127.0.0.1", "+6495550112");
            // Each poll calls Session.deliver on the stored controller and needs a null result
            // before it looks for the reject control in the latest dialog.
            Session.until(() -> Session.deliver(screen) == null && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.call_reject_layout) != null, 10);
            ShadowDialog.getLatestDialog().findViewById(R.id.call_reject_layout).performClick();
            // Declining must release only the incoming call, while the first call stays Active.
            Session.until(() -> state(incoming).isEmpty() && state(first).equals("Active"), 5);
            main.findViewById(R.id.btn_call_hangup).performClick();
            Session.until(() -> state(first).isEmpty(), 5);
        } finally {
            mobility.setCallControl(false);
            xsi.setMobilityData(mobility, false);
        }
    }
}
