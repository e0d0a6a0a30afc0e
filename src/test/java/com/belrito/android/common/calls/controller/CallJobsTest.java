/*
 * Drives the call layer end to end under Robolectric against the test servers: every test starts
 * from the same sign-in, then places, receives, transfers, records or parks calls through
 * CallController and CallHelper and checks the outcome on the SIP call list and on the simulated
 * lines kept by BSVoIPClient. The controller and SIP manager fields are filled in setup and shared
 * by the tests and the teardown. Every test therefore begins with SIP connected and ends with all
 * calls ended and the VoIP manager released. Helpers place an answered outgoing call, ring an
 * incoming one, and send push payloads or headset broadcasts. Waits go through Session.until with
 * a limit of 5.
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrito.android.common.activity.ActiveCallsUiController;
import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.UrlCallRequest;
import com.belrito.android.common.sip.SipCallManager;

import com.belrito.android.service.IncallStateNotificationForegroundService;
import com.belrito.voipclient.BSVoIPClient;
import com.belrito.voipclient.IVoIPCall;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Remote number for most outgoing calls here; ring() also delivers incoming calls from it, as
     * a SIP URI on the local host.
     */
    static final String BOB = "+6495550102";
    /**
     * Set in signIn and read by the tests, the helpers and hangUpAll; it is refetched from the
     * singleton after any rebuild, so it matches the current application.
     */
    CallController controller;
    /**
     * Raw mobile-config.xml text; kept because g11_liveMeetingCallWithToken passes it to
     * startVoIPCall as well.
     */
    String config;
    SipCallManager sip;

    /** The call layer as the login leaves it: configured from the downloaded mobile-config.xml, SIP started. */
    @Before
    public void signIn() throws Exception {
        // The configuration is downloaded over HTTP with Basic authentication. getInputStream
        // throws on a failed connection or an error status, so setup stops before any call-layer
        // state is touched.
        HttpURLConnection c = (HttpURLConnection) new URL(Servers.xsiUrl() + "/dms/bc/mobile-config.xml").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@127.0.0.1:alice1234".getBytes()));
        try (InputStream in = c.getInputStream()) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Granted up front so the call, video and notification paths do not stop at permission
        // checks.
        org.robolectric.Shadows.shadowOf(Session.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS);
        // Registers a camera at index 0 so the video tests find a device.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo()); // the phone's camera
        LicenseManager.getInstance().setClientLicense(Servers.LICENCE); // the login's licence step for alice
        ClientCommonApplication app = (ClientCommonApplication) Session.app();
        // CallController is a singleton kept in a static field. When it was built for an earlier
        // test's application, the field is cleared by reflection and ensureInitialized builds a
        // new one bound to this app; otherwise the controller would keep the old context.
        if (CallController.getInstance().getContext() != app) { // the call layer outlives a test's application
            java.lang.reflect.Field instance = CallController.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            app.ensureInitialized();
        }
        PreferenceStore.setLastLoggedInUser("alice@127.0.0.1"); // and the XSI client it signed in with
        PreferenceStore.setPassword("alice1234");
        // Runs after the user and password are stored, so the rebuilt XSI client uses them.
        app.refreshXsiClient();
        app.setConfigData(config);
        controller = CallController.getInstance();
        sip = controller.getSipCallManager();
        // SIP is started from the same configuration the application got; the next line blocks
        // until it registers, because every test assumes a connected line.
        controller.getSipConnectionManager().initSip(config);
        Session.until(() -> controller.getVoipManager().isSipConnected(), 5);
    }

    /** End what a test left. */
    @After
    public void hangUpAll() throws Exception {
        // Ends whatever a test left, whether it was an answered, held, ringing or merged call.
        for (Call call : sip.getCallsList()) {
            controller.endCall(call.getId());
        }
        // The calls must be gone before signOut, so hang-up and sign-out do not overlap; then the
        // wait for disconnection precedes release.
        Session.until(() -> sip.getCallsList().isEmpty(), 5);
        controller.getVoipManager().signOut();
        Session.until(() -> !controller.getVoipManager().isSipConnected(), 5);
        controller.getVoipManager().release();
    }

    /** A voice call from the dialer (as DialerFragment places it); returns it once answered. */
    Call call(String number) {
        // The count taken before dialling lets the wait see the new call even when other calls
        // already exist.
        int before = sip.getCallsList().size();
        new CallHelper(Robolectric.setupActivity(android.app.Activity.class)).makeVoiceCall(number);
        // Both conditions are needed: a new entry in the list and an accepted current call. The
        // method returns the current call, which is the one just placed.
        Session.until(() -> sip.getCallsList().size() > before && controller.getCurrentCall().isAccepted(), 5);
        return controller.getCurrentCall();
    }

    /** An incoming call arrives and the app puts up its incoming-call screen. */
    android.app.Dialog ring(boolean video) {
        // The simulated client raises an incoming audio or video call; the app reacts by starting
        // an intent, which Session.next returns.
        BSVoIPClient.deliverIncomingCall("sip:" + BOB + "@127.0.0.1", video);
        Intent[] shown = new Intent[1];
        // A one-element array carries the intent out of the lambda, since a lambda cannot assign a
        // local variable.
        Session.until(() -> (shown[0] = Session.next()) != null, 5);
        assertEquals("action_voice_call", shown[0].getAction());
        // What ActiveCallsUiController (MainActivity) opens for a call in state 2.
        Session.open(new Intent(Session.app(), IncomingCallActivity.class).setAction("action_voice_call")
                .putExtra("EXTRA_CALL_ID", shown[0].getIntExtra("EXTRA_CALL_ID", -1)));
        // The dialog put up by IncomingCallActivity carries the answer view and receives the back
        // key used to decline.
        return ShadowDialog.getLatestDialog();
    }

    /** The answered call's screen opens: the app sends MainActivity to the call. */
    void answeredCallScreenOpens() {
        // Only after an answer; the next started intent must be the update for the call that is
        // now current.
        Intent screen = Session.next();
        assertEquals("action_voice_call_update", screen.getAction());
        assertEquals(controller.getCurrentCall().getId(), screen.getIntExtra("EXTRA_CALL_ID", -1));
    }

    @Test
    public void g3_incomingCallAnswerAndDecline() {
        // Answers the first ring by clicking the answer layout in the dialog.
        ring(false).findViewById(R.id.audio_call_answer_layout).performClick();
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        answeredCallScreenOpens();
        // A second call rings while the first is active; the back key declines it, so the list
        // settles at one entry, the call already answered.
        ring(false).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Session.until(() -> sip.getCallsList().size() == 1, 5);
    }

    @Test
    public void g4_inCallMuteHoldDtmfSpeakerHangUp() {
        Call call = call(BOB);
        // Mute is checked both on the app's Call and on the simulated line, so a flag set in only
        // one place fails.
        controller.executeMute();
        assertTrue(call.isMuted());
        assertTrue(BSVoIPClient.line(call.getId()).audioMuted);
        // Hold is toggled twice, and each toggle waits for the call's state to follow.
        controller.toggleHold();
        Session.until(call::isOnHold, 5);
        controller.toggleHold();
        Session.until(() -> !call.isOnHold(), 5);
        // DTMF is sent without an assertion; only the speaker state is then checked.
        controller.sendDTMF('5');
        controller.switchSpeakerphone(true);
        assertTrue(controller.getSpeakerOn());
        controller.endCall();
        // Hang-up counts as done only when the call is gone from both the app's list and the
        // simulated client.
        Session.until(() -> sip.getCallsList().isEmpty() && BSVoIPClient.line(call.getId()) == null, 5);
    }

    @Test
    public void g5_secondCallSwapAndMerge() {
        Call first = call(BOB);
        // requestNewSipCall must come before the number is chosen, so the choice is handled as a
        // new voice call rather than a transfer.
        controller.requestNewSipCall();
        controller.onNumberChosenNewVoiceCall(Robolectric.setupActivity(android.app.Activity.class), "+6495550103");
        Session.until(() -> sip.getCallsList().size() == 2 && controller.getCurrentCall().isAccepted(), 5);
        Call second = controller.getCurrentCall();
        assertNotEquals(first.getId(), second.getId());
        // Answering the second call puts the first on hold.
        Session.until(first::isOnHold, 5);
        // Swapping makes the first call current and resumed, and puts the second on hold.
        controller.swapCalls();
        Session.until(() -> controller.getCurrentCall() == first && !first.isOnHold() && second.isOnHold(), 5);
        controller.mergeCalls(Robolectric.setupActivity(android.app.Activity.class));
        // After the merge a conference call exists and the call list holds one entry.
        Session.until(() -> controller.getConfCall() != null && sip.getCallsList().size() == 1, 5);
    }

    @Test
    public void g6_directTransfer() {
        Call call = call(BOB);
        // A direct transfer hands the call over and removes it from both the app and the simulated
        // client.
        controller.startDirectTransfer(Robolectric.setupActivity(android.app.Activity.class), "+6495550103");
        Session.until(() -> sip.getCallsList().isEmpty() && BSVoIPClient.line(call.getId()) == null, 5);
    }

    @Test
    public void g6_talkFirstTransfer() {
        Call call = call(BOB);
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        // requestSipTransfer marks this call, so the number chosen next places a consultation
        // call; the original goes on hold while it is answered.
        controller.requestSipTransfer(call.getId());
        controller.onNumberChosenTransferTalkFirst(activity, "+6495550103");
        Session.until(() -> sip.getCallsList().size() == 2 && controller.getCurrentCall().isAccepted() && call.isOnHold(), 5);
        // Finalizing ends both legs, leaving no calls.
        controller.finalizeTransferTalkFirst(activity);
        Session.until(() -> sip.getCallsList().isEmpty() && BSVoIPClient.line(call.getId()) == null, 5);
    }

    @Test
    public void g9_ongoingCallNotificationInForegroundService() {
        call(BOB);
        // Placing a call starts the foreground service; its intent is replayed into a service
        // built by Robolectric.
        Intent start = shadowOf(Session.app()).getNextStartedService();
        assertEquals(IncallStateNotificationForegroundService.class.getName(), start.getComponent().getClassName());
        // startCommand is given flags 0 and start id 1; the service must then post a foreground
        // notification.
        IncallStateNotificationForegroundService service = Robolectric.buildService(IncallStateNotificationForegroundService.class, start)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void g10_voicemailCountBadgeAndCall() {
        BSVoIPClient.deliverMessageWaiting(3, 1);
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 7, then checks the application's unread count matches
        // the 3 delivered.
        Session.until(() -> shadowOf(notifications).getNotification(7) != null, 5);
        assertEquals(3, ((ClientCommonApplication) Session.app()).getUnreadVoicemailCount());
        new CallHelper(Robolectric.setupActivity(android.app.Activity.class)).makeVoicemailCall();
        Session.until(() -> controller.getCurrentCall() != null, 5);
        // The voicemail call must dial exactly this number.
        assertEquals("+6495559999", controller.getCurrentCall().getCallContactInfo().getNumber());
    }

    @Test
    public void g14_callFromExternalLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudphone://callvoipvideo/" + BOB))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(Session.app().getPackageName());
        // The handling activity is looked up through the package manager from the manifest
        // filters, not named by the test, so the link's routing is part of what is checked.
        ActivityInfo target = Session.app().getPackageManager().resolveActivity(link, 0).activityInfo;
        Session.open(link.setClassName(target.packageName, target.name));
        // The link opens LauncherActivity, which leaves the call request pending on the
        // application.
        assertEquals(LauncherActivity.class.getName(), Session.next().getComponent().getClassName());
        // MainActivity.onResume hands the pending request to CallHelper.
        UrlCallRequest request = ((ClientCommonApplication) Session.app()).getPendingUrlCallRequest();
        new CallHelper(Robolectric.setupActivity(android.app.Activity.class)).makeUrlSchemeCall(request.getAddress(), request.getCallType());
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        // The link's callvoipvideo path must produce a video call.
        assertTrue(controller.getCurrentCall().isVideo());
    }

    @Test
    public void g7_addAndRemoveVideo() {
        Call call = call(BOB);
        controller.addVideo();
        // Adding video is complete when the call is video and the controller no longer reports it
        // as in progress; the call must still be listed afterwards.
        Session.until(() -> call.isVideo() && !controller.isAddingVideo(), 5);
        assertFalse(sip.getCallsList().isEmpty());
        controller.executeRemoveVideo();
        // Removal is checked on the simulated line's type before the app's own video flag.
        Session.until(() -> BSVoIPClient.line(call.getId()).type == IVoIPCall.BS_CALL_TYPE_AUDIO, 5);
        assertFalse(call.isVideo());
    }

    @Test
    public void g8_callParkRetrieveAndPull() {
        call(BOB);
        CallHelper helper = new CallHelper(Robolectric.setupActivity(android.app.Activity.class));
        // Park, retrieve and pull each dial a code. serverEndsCalls between steps empties the
        // list, so dialled can only match the call the next step places.
        helper.handleCallPark();
        Session.until(() -> dialled("*68"), 5);
        serverEndsCalls();
        helper.handleCallParkRetrieve();
        Session.until(() -> dialled("*88"), 5);
        serverEndsCalls();
        helper.handleCallPull();
        Session.until(() -> dialled("*11"), 5);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none. The loop condition skips views that are not ViewGroups.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server ends the calls once a park code has done its work. */
    private void serverEndsCalls() {
        for (Call call : sip.getCallsList()) {
            // Each remaining call gets a remote hang-up from the simulated client, and the method
            // waits until the list is empty.
            BSVoIPClient.deliverRemoteHangUp(call.getId());
        }
        Session.until(() -> sip.getCallsList().isEmpty(), 5);
    }

    /**
     * True when any listed call's contact number equals the given string exactly; false on an
     * empty list.
     */
    private boolean dialled(String number) {
        for (Call call : sip.getCallsList()) {
            if (number.equals(call.getCallContactInfo().getNumber())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void g11_testCallFromDrawer() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        // handleTestCall shows a dialog with a list; clicking item 0 places the test call.
        new CallHelper(activity).handleTestCall();
        shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(0);
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        assertTrue(controller.getCurrentCall().isTestCall());
        assertEquals("+6495550998", controller.getCurrentCall().getCallContactInfo().getNumber());
    }

    @Test
    public void g11_liveMeetingCallWithToken() {
        // Starts a meeting call directly with the configuration, number and token; it must be
        // answered as a video call.
        controller.startVoIPCall(config, "+6495550500", "meeting-token", false);
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        assertTrue(controller.getCurrentCall().isVideo());
    }

    @Test
    public void g12_callRecordingStartPauseResumeStop() {
        Call call = call(BOB);
        // expected[i] is the line state after steps[i]; resuming returns the state to STARTED.
        int[] expected = { IVoIPCall.BS_CALL_RECORDING_STATE_STARTED, IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED,
                IVoIPCall.BS_CALL_RECORDING_STATE_STARTED, IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED };
        Runnable[] steps = { controller::startCallRecording, controller::pauseCallRecording,
                controller::resumeCallRecording, controller::stopCallRecording };
        for (int i = 0; i < steps.length; i++) {
            steps[i].run();
            // Copied into a local variable so the lambda captures a fixed value.
            int state = expected[i];
            Session.until(() -> BSVoIPClient.line(call.getId()).recordingState == state, 5);
        }
    }

    @Test
    public void g13_toggleVoipMode() {
        ActiveCallsUiController ui = new ActiveCallsUiController(Robolectric.setupActivity(android.app.Activity.class));
        // The first switch must disconnect SIP and clear isSipActive; the second must restore
        // both.
        ui.switchVoipMode();
        Session.until(() -> !controller.getVoipManager().isSipConnected(), 5);
        assertFalse(controller.isSipActive());
        ui.switchVoipMode();
        Session.until(() -> controller.getVoipManager().isSipConnected() && controller.isSipActive(), 5);
    }

    /**
     * Builds a push payload with the current registration id and type. Extras are key,value pairs,
     * so an odd count throws ArrayIndexOutOfBoundsException. The result is the controller's accept
     * or reject answer.
     */
    private boolean push(String type, String... extra) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("registrationId", PushPreferences.getRegistrationId());
        data.put("type", type);
        for (int i = 0; i < extra.length; i += 2) {
            data.put(extra[i], extra[i + 1]);
        }
        return controller.onNewPushNotification(data);
    }

    @Test
    public void l1_l2_pushesAndRingSplashNotification() {
        // Ensures a registration id exists before pushes are built with it.
        controller.refreshPushToken();
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // An MWI push sets the unread count and posts the notification with id 7.
        assertTrue(push("MWI", "newVM", "2"));
        assertEquals(2, ((ClientCommonApplication) Session.app()).getUnreadVoicemailCount());
        assertNotNull(shadowOf(notifications).getNotification(7));
        assertTrue(push("RngSplsh", "callingNumber", BOB));
        // The ring-splash push posts the notification with id 10, whose content intent carries the
        // ring-splash action.
        Notification splash = shadowOf(notifications).getNotification(10);
        assertEquals("action_ring_splash", shadowOf(splash.contentIntent).getSavedIntent().getAction());
        assertTrue(push("NewCall", "callId", "c1"));
        // NewText is rejected while NewCall is accepted.
        assertFalse(push("NewText"));
        String stale = PushPreferences.getRegistrationId();
        // A Dereg push leads to a fresh registration id.
        assertTrue(push("Dereg", "reason", "RegistrationFailed"));
        assertNotEquals(stale, PushPreferences.getRegistrationId()); // registered again
        HashMap<String, String> old = new HashMap<String, String>();
        old.put("registrationId", stale);
        old.put("type", "MWI");
        // A payload carrying the replaced id is rejected even with a type accepted earlier.
        assertFalse(controller.onNewPushNotification(old));
    }

    private static void headsetButton(int action) throws InterruptedException {
        // Defaults to a media-button broadcast with the headset hook key.
        headsetButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_HEADSETHOOK, action);
    }

    private static void headsetButton(String intentAction, int keyCode, int action) throws InterruptedException {
        Session.app().sendBroadcast(new Intent(intentAction).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // Idling the main looper delivers the broadcast; the sleep gives the handler thread time
        // to act before the next key.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(50); // each broadcast is handled on its own thread
    }

    @Test
    public void l3_headsetButtonAnswersAndHangsUp() throws Exception {
        ring(false);
        // A DOWN and UP press answers the ringing call; the same pair sent later ends it, emptying
        // the list.
        headsetButton(KeyEvent.ACTION_DOWN);
        headsetButton(KeyEvent.ACTION_UP);
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        answeredCallScreenOpens();
        headsetButton(KeyEvent.ACTION_DOWN);
        headsetButton(KeyEvent.ACTION_UP);
        Session.until(() -> sip.getCallsList().isEmpty(), 5);
    }

    @Test
    public void l3_headsetCallButtonAnswers() throws Exception {
        ring(false);
        // The call-button broadcast with KEYCODE_CALL answers a ringing call just as the headset
        // hook does.
        headsetButton(Intent.ACTION_CALL_BUTTON, KeyEvent.KEYCODE_CALL, KeyEvent.ACTION_DOWN);
        headsetButton(Intent.ACTION_CALL_BUTTON, KeyEvent.KEYCODE_CALL, KeyEvent.ACTION_UP);
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        answeredCallScreenOpens();
    }
}
