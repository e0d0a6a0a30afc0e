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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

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

import testsupport.Servers;
import testsupport.Session;

/** J: the call settings screen, and the requests its sub-screens send (Anywhere, Mobility, SimRing, PA), read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsJobsTest {

    private final XsiClient xsi = Servers.client("alice@127.0.0.1", "alice1234");

    private static String doc(String path) {
        return Servers.doc("alice@127.0.0.1", "alice1234", path);
    }

    /** As CallSettingsFragment.saveSetting: write the entered values, then read the server's back. */
    private CallForwardData save(int code, CallForwardData entered) throws Exception {
        xsi.setServiceSettings(code, entered);
        return xsi.getServiceSettings(code);
    }

    /** Opens the call settings screen of a logged-in alice and waits for its loads. */
    private static ListView openCallSettings() {
        Session.login("alice@127.0.0.1", "alice1234");
        CallSettingsActivity screen = Session.<CallSettingsActivity>open(new Intent(Session.app(), CallSettingsActivity.class)).get();
        Session.until(() -> screen.findViewById(R.id.progress_spinner).getVisibility() == View.GONE, 10);
        return screen.findViewById(android.R.id.list);
    }

    /** The row with this title: its title and summary as shown, after clicking it when click is set. */
    private static String row(ListView list, int title, boolean click) {
        String name = Session.app().getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(android.R.id.title)).getText().toString())) {
                if (click) {
                    list.performItemClick(v, i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return name + ": " + ((TextView) v.findViewById(android.R.id.summary)).getText();
            }
        }
        return null;
    }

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
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(enable);
        if (number != null) {
            ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        }
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void j2_doNotDisturbAndCallForwarding() throws Exception {
        ListView list = openCallSettings();
        edit(list, R.string.callsettings_dnd, true, null);
        Session.until(() -> doc("services/DoNotDisturb").contains("<active>true</active>"), 5);
        Session.until(() -> "Do not disturb: On".equals(row(list, R.string.callsettings_dnd, false)), 5);

        row(list, R.string.callsettings_call_forward_no_answer, true);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner)).setSelection(5);
        edit(list, R.string.callsettings_call_forward_no_answer, true, "+6421000202");
        Session.until(() -> doc("services/CallForwardingNoAnswer").contains("<forwardToPhoneNumber>+6421000202</forwardToPhoneNumber><numberOfRings>7<"), 5);
        Session.until(() -> "Forward when no answer: On".equals(row(list, R.string.callsettings_call_forward_no_answer, false)), 5);

        edit(list, R.string.callsettings_call_forward_always, true, "+6421000201");
        Session.until(() -> doc("services/CallForwardingAlways").contains("<active>true</active><forwardToPhoneNumber>+6421000201<"), 5);
        for (int code : new int[] { 200, 201, 202 }) {
            xsi.setServiceSettings(code, new CallForwardData(false, "+6495550102", false, 3));
        }
    }

    @Test
    public void j3_remoteOfficeHideNumberCallWaiting() throws Exception {
        assertEquals("+6493000222", save(205, new CallForwardData(true, "+6493000222", false, -1)).getNumber());
        assertTrue(doc("services/RemoteOffice").contains("<active>true</active><remoteOfficeNumber>+6493000222<"));
        assertTrue(save(206, new CallForwardData(true, null, false, -1)).isActive());
        assertTrue(doc("services/CallingLineIDDeliveryBlocking").contains("<active>true</active>"));
        assertFalse(save(212, new CallForwardData(false, null, false, -1)).isActive());
        assertFalse(xsi.getFeatureStatus());
        assertTrue(doc("services/CallWaiting").contains("<active>false</active>"));
        save(212, new CallForwardData(true, null, false, -1));
        save(206, new CallForwardData(false, null, false, -1));
        save(205, new CallForwardData(false, "+6493000101", false, -1));
    }

    @Test
    public void j4_ownNumberAndDualPersonaCallerId() throws Exception {
        ListView list = openCallSettings();
        assertEquals("Call as: Personal (not set)", row(list, R.string.callsettings_dual_persona_dialog_title, false));
        row(list, R.string.callsettings_this_phone_number, true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+64 21 550 101");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals("This phone number: +6421550101", row(list, R.string.callsettings_this_phone_number, false));

        row(list, R.string.callsettings_dual_persona_dialog_title, true);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.persona_management_personal)).performClick();
        Session.until(() -> doc("services/BroadWorksMobility/MobileIdentity/+6421550101").contains("<useMobilityCallingLineID>true<"), 5);
        Session.until(() -> "Call as: Personal (+6421550101)".equals(row(list, R.string.callsettings_dual_persona_dialog_title, false)), 5);
        xsi.setCallingLineIdEnabled(xsi.getMobileIdentities().get(0).getUrl(), false);
    }

    @Test
    public void j5_anywhereLocations() throws Exception {
        Session.login("alice@127.0.0.1", "alice1234");
        BroadWorksAnywhereActivity screen = Session.<BroadWorksAnywhereActivity>open(new Intent(Session.app(), BroadWorksAnywhereActivity.class)).get();
        ListView list = screen.findViewById(android.R.id.list);
        Session.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5);
        screen.findViewById(R.id.allalertlocenabled).performClick();
        Session.until(() -> doc("services/BroadWorksAnywhere").contains("<alertAllLocationsForClickToDialCalls>true<"), 5);
        list.getAdapter().getView(1, null, list).findViewById(R.id.featureenabled).performClick();
        Session.until(() -> doc("services/BroadWorksAnywhere/Location/+6493000101").contains("<active>true</active>"), 5);

        screen.findViewById(R.id.broadworksanywhereaddbutton).performClick();
        BroadWorksAnywhereLocActivity add = Session.<BroadWorksAnywhereLocActivity>open(Session.next()).get();
        android.preference.PreferenceFragment fields = (android.preference.PreferenceFragment) add.getFragmentManager().findFragmentById(android.R.id.content);
        ((android.preference.EditTextPreference) fields.findPreference("alertloc_tn")).setText("+6421550155");
        ((android.preference.EditTextPreference) fields.findPreference("alertloc_description")).setText("Car");
        shadowOf(add).clickMenuItem(1);
        Session.until(() -> doc("services/BroadWorksAnywhere").contains("<phoneNumber>+6421550155</phoneNumber><description>Car</description><active>true<"), 5);

        BroadWorksAnywhereLocActivity edit = Session.<BroadWorksAnywhereLocActivity>open(
                new Intent(Session.app(), BroadWorksAnywhereLocActivity.class).putExtra("alertloc_tn", "+6421550155")).get();
        shadowOf(edit).clickMenuItem(2);
        Session.until(() -> !doc("services/BroadWorksAnywhere").contains("+6421550155"), 5);
        xsi.setAnywhereData(new AnywhereData());
        AnywhereLocation home = xsi.getLocation("+6493000101");
        home.setActive(false);
        xsi.setLocation("+6493000101", home);
    }

    /** As MobilityManager on this server (above 21): the own number's mobile identity is read, changed and written back. */
    @Test
    public void j6_mobility() throws Exception {
        MobileIdentity own = xsi.getMobileIdentities().get(0);
        MobilityData mobility = xsi.getMobileIdentity(own.getUrl());
        mobility.setMobileIdentity(own);
        assertEquals("Both", mobility.getPhonesToRing());
        mobility.setDevicesToRing("Mobile");
        mobility.setAlertClickToDialCalls(true);
        xsi.updateMobilityIdentity(mobility);
        MobilityData read = xsi.getMobileIdentity(own.getUrl());
        assertEquals("Mobile", read.getPhonesToRing());
        assertTrue(read.isAlertClickToDial());
        assertTrue(doc("services/BroadWorksMobility/MobileIdentity/" + own.getPhoneNumber()).contains("<devicesToRing>Mobile<"));

        mobility.setDevicesToRing("Both");
        mobility.setAlertClickToDialCalls(false);
        xsi.updateMobilityIdentity(mobility);
        MobileIdentity personal = xsi.getMobileIdentities().get(1);
        xsi.setAlertingEnabled(personal.getUrl(), !personal.isEnabled());
        assertEquals(!personal.isEnabled(), xsi.getMobileIdentities().get(1).isEnabled());
        xsi.setAlertingEnabled(personal.getUrl(), personal.isEnabled());

        // older servers keep the settings on the service itself
        MobilityData service = xsi.getMobilityData(true);
        service.setDevicesToRing("Mobile");
        xsi.setMobilityData(service, true);
        assertEquals("Mobile", xsi.getMobilityData(true).getPhonesToRing());
        service.setDevicesToRing("Both");
        xsi.setMobilityData(service, true);
    }

    @Test
    public void j7_simultaneousRing() throws Exception {
        Session.login("alice@127.0.0.1", "alice1234");
        SimRingActivity screen = Session.<SimRingActivity>open(new Intent(Session.app(), SimRingActivity.class)).get();
        CheckBox enable = screen.findViewById(R.id.chkbox_enable);
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // after the screen's two loads
        Session.until(() -> loaded.getCount() == 0 && enable.isEnabled(), 5);
        screen.findViewById(R.id.add_button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.phone_or_sipuri)).setText("+6421550188");
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<address>+6421550188</address>"), 5);
        enable.performClick();
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<active>true</active>"), 5);
        screen.findViewById(R.id.chkbox_donotring).performClick();
        Session.until(() -> doc("services/SimultaneousRingPersonal").contains("<incomingCalls>Do not Ring if on a Call<"), 5);

        SimRingData ring = xsi.getRoutingSettings();
        ring.getLocations().remove(ring.getLocations().size() - 1);
        ring.setActive(false);
        ring.setDoNotRingIfOnCall(false);
        xsi.setRoutingSettings(ring);
    }

    @Test
    public void j8_personalAssistant() throws Exception {
        PersonalAssistantData pa = xsi.getCallPreferences();
        pa.setPresence("Business Trip");
        pa.setEnableExpirationTime(true);
        pa.setExpirationTime("2026-12-20T09:00:00");
        pa.setEnableTransferToAttendant(true);
        pa.setAttendantNumber("+6495550103");
        pa.setRingSplash(true);
        xsi.setCallPreferences(pa);
        PersonalAssistantData read = xsi.getCallPreferences();
        assertEquals("Business Trip", read.getPresence());
        assertEquals("+6495550103", read.getAttendantNumber());
        assertTrue(read.isEnableExpirationTime() && read.isEnableTransferToAttendant() && read.isRingSplash());
        assertTrue(doc("services/personalassistant").contains("<expirationTime>2026-12-20T09:00:00<"));
        pa.setPresence("None");
        xsi.setCallPreferences(pa);
    }

    @Test
    public void j9_voicemailSettings() throws Exception {
        VoiceMailData vm = xsi.getVoiceMailSettings();
        assertEquals("alice@example.com", vm.getDeliveryEmailAddress());
        vm.setAlwaysRedirectToVoiceMail(true);
        vm.setSendCarbonCopyVoiceMessage(true);
        vm.setCarbonCopyEmailAddress("boss@example.com");
        xsi.setVoiceMailData(vm);
        VoiceMailData read = xsi.getVoiceMailSettings();
        assertTrue(read.isAlwaysRedirectToVoiceMail() && read.isSendCarbonCopyVoiceMessage());
        assertTrue(doc("services/VoiceMessaging").contains("<voiceMessageCarbonCopyEmailAddress>boss@example.com<"));
        vm.setAlwaysRedirectToVoiceMail(false);
        vm.setSendCarbonCopyVoiceMessage(false);
        xsi.setVoiceMailData(vm);
    }
}
