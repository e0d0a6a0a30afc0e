/*
 * Robolectric tests that drive MainActivity's call screens. They use the VoIP client's test hooks
 * (deliverIncomingCall, deliverUpgradeToVideoRequest, line) together with the test servers. Each
 * test signs in, dials or receives a call, works the call screen and its dialogs, and polls with
 * Session.until until the controller, the engine line and the UI agree. Session.deliver is run
 * inside the polls so MainActivity can act on what is waiting for it. New dialogs are told apart
 * from old ones by comparing ShadowDialog.getLatestDialog against the one seen before the action.
 * hangUpAll ends any call a test leaves behind, so the next test starts with none.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.view.WaitingCallView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.BSVoIPClient;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

/** G3, G5, G6, G7: the call screen of MainActivity, for a call the user places from the dialer. */
@RunWith(RobolectricTestRunner.class)
public class InCallJobsTest {
    static final String BOB = "+6495550102";
    ActivityController<MainActivity> main;
    CallController controller;

    @Before
    public void signIn() {
        // Signs in with calling enabled; the controller singleton is read only afterwards, once
        // the sign-in has made it available.
        main = Session.loginForCalls("alice@127.0.0.1", "alice1234");
        controller = CallController.getInstance();
    }

    @After
    public void hangUpAll() {
        // Each remaining call is ended by id, then the poll waits up to its limit of 5 for the
        // list to empty, so the next test starts clean.
        for (Call call : calls()) {
            controller.endCall(call.getId());
        }
        Session.until(() -> calls().isEmpty(), 5);
    }

    List<Call> calls() {
        return controller.getSipCallManager().getCallsList();
    }

    /** Dials from the call tab and returns the call screen once the far end answers. */
    CallFragment dial(String number) {
        MainActivity activity = main.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Session.until(() -> activity.findViewById(R.id.digitsText) != null && activity.findViewById(R.id.digitsText).isShown(), 5);
        ((TextView) activity.findViewById(R.id.digitsText)).setText(number);
        activity.findViewById(R.id.voice_button).performClick();
        // A one-element array lets the lambda hand back the fragment, because captured locals must
        // be effectively final.
        CallFragment[] shown = new CallFragment[1];
        Session.until(() -> {
            deliver();
            // Done only when the call screen fragment exists and the current call has been
            // accepted by the far end, not just placed.
            return (shown[0] = fragment(main.get().getSupportFragmentManager(), CallFragment.class)) != null
                    && controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted();
        }, 10);
        return shown[0];
    }

    void deliver() {
        Session.deliver(main);
    }

    /** A second call from the call screen: new call, the number chooser, a voice call to the number. */
    void secondCall(CallFragment screen, String number) {
        // The first call is remembered before the switch, so the poll can check that it was put on
        // hold and is no longer current.
        Call first = controller.getCurrentCall();
        screen.onFunctionSelected(5);
        deliver();
        Dialog before = ShadowDialog.getLatestDialog();
        main.get().onNumberChosen(number);
        // The number chooser opens a new list dialog; item 0 is the voice call the doc comment
        // names.
        shadowOf(Session.find(dialogAfter(before).getWindow().getDecorView(), ListView.class)).performItemClick(0);
        Session.until(() -> calls().size() == 2 && controller.getCurrentCall() != first
                && controller.getCurrentCall().isAccepted() && first.isOnHold(), 5);
    }

    /** A call comes in while one is connected; returns the waiting-call prompt MainActivity shows. */
    Dialog waiting(String number) {
        Dialog before = ShadowDialog.getLatestDialog();
        BSVoIPClient.deliverIncomingCall("sip:" + number + "@127.0.0.1", false);
        Dialog[] shown = new Dialog[1];
        Session.until(() -> {
            deliver();
            shown[0] = ShadowDialog.getLatestDialog();
            // A new, showing dialog with the reject control is taken to be the waiting-call
            // prompt, which tells it apart from other dialogs.
            return shown[0] != before && shown[0].isShowing() && shown[0].findViewById(R.id.call_reject_layout) != null;
        }, 5);
        return shown[0];
    }

    /** The latest dialog, once it differs from the given one. */
    static Dialog dialogAfter(Dialog before) {
        // Compares by identity with the dialog seen before the action, so a dialog still open from
        // earlier is not mistaken for the new one.
        Session.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void g3_waitingCallDeclineOrAnswerHoldingTheFirst() {
        CallFragment screen = dial(BOB);
        Call first = controller.getCurrentCall();
        waiting("+6495550103").findViewById(R.id.call_reject_layout).performClick();
        // After the decline, exactly one call is left; it must stay current and must not be on
        // hold.
        Session.until(() -> calls().size() == 1, 5);
        assertSame(first, controller.getCurrentCall());
        assertFalse(first.isOnHold());

        waiting("+6495550104").findViewById(R.id.audio_call_answer_layout).performClick();
        // Answering instead puts the first call on hold and makes the new call current and
        // accepted.
        Session.until(() -> calls().size() == 2 && controller.getCurrentCall() != first
                && controller.getCurrentCall().isAccepted() && first.isOnHold(), 5);
        WaitingCallView[] row = new WaitingCallView[1];
        Session.until(() -> (row[0] = Session.find(screen.getView(), WaitingCallView.class)) != null && row[0].isShown(), 5);
        // The waiting-call row is tagged with the held call's id, which ties the row to the first
        // call.
        assertEquals(first.getId(), row[0].getTag());
    }

    @Test
    public void g6_transferToHeldCall() {
        CallFragment screen = dial(BOB);
        Call first = controller.getCurrentCall();
        secondCall(screen, "+6495550103");

        Dialog before = ShadowDialog.getLatestDialog();
        screen.onFunctionSelected(9); // transfer: to the held call or to a new number
        ListView options = Session.find(dialogAfter(before).getWindow().getDecorView(), ListView.class);
        // Exactly two choices when another call exists: the held call or a new number.
        assertEquals(2, options.getAdapter().getCount());
        shadowOf(options).performItemClick(0);
        // Item 0 transfers to the held call; both calls end, and the engine no longer has a line
        // for the first call.
        Session.until(() -> calls().isEmpty() && BSVoIPClient.line(first.getId()) == null, 5);
    }

    @Test
    public void g5_conferenceParticipantsList() {
        CallFragment screen = dial(BOB);
        secondCall(screen, "+6495550103");
        screen.onFunctionSelected(7); // merge
        // After the merge, the controller holds a conference call and the call list shrinks to one
        // entry.
        Session.until(() -> controller.getConfCall() != null && calls().size() == 1, 5);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onFunctionSelected(11); // the participants
        ListView list = Session.find(dialogAfter(before).getWindow().getDecorView(), ListView.class);
        // The participants list has one row for each of the two parties that were merged.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void g6_transferToNewNumberAndToOwnMobile() {
        CallFragment screen = dial(BOB);
        Call call = controller.getCurrentCall();
        screen.onFunctionSelected(9); // no other call: the number chooser
        deliver();
        Dialog before = ShadowDialog.getLatestDialog();
        main.get().onNumberChosen("+6495550103");
        ListView kinds = Session.find(dialogAfter(before).getWindow().getDecorView(), ListView.class);
        // The last entry of the transfer-kind list is used, whatever the count, so it must stay
        // the "transfer without talking first" choice.
        shadowOf(kinds).performItemClick(kinds.getAdapter().getCount() - 1); // transfer without talking first
        Session.until(() -> calls().isEmpty() && BSVoIPClient.line(call.getId()) == null, 5);

        // The first call is gone by now, so dial starts a fresh call screen within the same test.
        CallFragment again = dial(BOB);
        Call second = controller.getCurrentCall();
        before = ShadowDialog.getLatestDialog();
        again.onFunctionSelected(16); // to own mobile
        Dialog mobile = dialogAfter(before);
        // The number is typed into the dialog's first EditText before the positive button confirms
        // the transfer.
        Session.find(mobile.getWindow().getDecorView(), EditText.class).setText("+6421550101");
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Session.until(() -> calls().isEmpty() && BSVoIPClient.line(second.getId()) == null, 5);
    }

    @Test
    public void g7_remoteUpgradeToVideoAcceptAndDecline() {
        dial(BOB);
        Call call = controller.getCurrentCall();
        Dialog before = ShadowDialog.getLatestDialog();
        BSVoIPClient.deliverUpgradeToVideoRequest(call.getId());
        dialogAfter(before);
        Session.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // A decline must leave both the app's call and the engine's line as audio.
        Session.until(() -> !call.isVideo() && BSVoIPClient.line(call.getId()).type == IVoIPCall.BS_CALL_TYPE_AUDIO, 5);
        long declined = System.currentTimeMillis(); // the engine's answer to the decline (100 ms) comes first
        // Waits about half a second, with a poll limit of 2, before the next request is sent.
        Session.until(() -> System.currentTimeMillis() - declined > 500, 2);

        before = ShadowDialog.getLatestDialog();
        BSVoIPClient.deliverUpgradeToVideoRequest(call.getId());
        dialogAfter(before);
        Session.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting must turn both the app's call and the engine's line into video.
        Session.until(() -> call.isVideo() && BSVoIPClient.line(call.getId()).type == IVoIPCall.BS_CALL_TYPE_VIDEO, 5);
    }

    /** An incoming call: returns the dialog of the incoming-call screen MainActivity opens. */
    Dialog incoming(String uri) {
        Session.deliver(main); // what the login left (its one-time dialogs)
        BSVoIPClient.deliverIncomingCall(uri, false);
        Intent[] shown = new Intent[1];
        // Session.deliver hands back the next intent MainActivity started; polling continues until
        // one targets IncomingCallActivity, which is then opened so its dialog becomes the latest.
        Session.until(() -> (shown[0] = Session.deliver(main)) != null
                && shown[0].getComponent().getClassName().equals(IncomingCallActivity.class.getName()), 5);
        Session.open(shown[0]);
        return ShadowDialog.getLatestDialog();
    }

    /** The caller's name on the incoming-call screen once looked up. */
    String callerName(String uri, String expected) {
        TextView name = (TextView) incoming(uri).findViewById(R.id.incoming_call_name);
        // A timeout is swallowed so the text actually shown is returned, letting the caller's
        // assertEquals report the real value.
        try {
            Session.until(() -> expected.equals(name.getText().toString()), 5);
        } catch (AssertionError timedOut) {
        }
        return name.getText().toString();
    }

    @Test
    public void c7_callerNameFromRosterThenDirectory() throws Exception {
        // A separate XMPP login adds the roster entry and disconnects; the app then learns of the
        // entry through the roster push.
        org.jivesoftware.smack.XMPPConnection alice = Servers.xmppUser("alice", "alice1234");
        alice.getRoster().createEntry("bob@127.0.0.1", "Bobby", null);
        alice.disconnect();
        Session.until(() -> org.belrito.common.application.ClientCommonApplication.getInstance().getXmppContactManager()
                .getContact("bob@127.0.0.1") != null, 5); // the roster push reached the app
        // A caller in the roster is shown under the roster nickname.
        assertEquals("Bobby", callerName("sip:bob@127.0.0.1", "Bobby"));
        ShadowDialog.getLatestDialog().findViewById(R.id.call_reject_layout).performClick();
        Session.until(() -> calls().isEmpty() && controller.getCurrentCall() == null, 5);
        // A number with no roster entry gets its name from the directory instead.
        assertEquals("Dave Davis", callerName("sip:+6495550104@127.0.0.1", "Dave Davis"));
    }

    /** The call screen, if MainActivity shows it. */
    CallFragment callScreen() {
        deliver();
        CallFragment screen = fragment(main.get().getSupportFragmentManager(), CallFragment.class);
        // The screen counts only if its view exists and is shown, so a fragment that is still
        // added but hidden returns null.
        return screen != null && screen.getView() != null && screen.getView().isShown() ? screen : null;
    }

    @Test
    public void g3_answeredCallOpensItsScreenAndTheCallsBarOpensIt() {
        incoming("sip:" + BOB + "@127.0.0.1").findViewById(R.id.audio_call_answer_layout).performClick();
        Session.until(() -> callScreen() != null && controller.getCurrentCall().isAccepted(), 5);
        main.get().onBackPressed(); // back to the tabs, the call in the current-calls bar
        // Back leaves the call running: the call screen goes away, and the current-calls bar shows
        // the call.
        Session.until(() -> callScreen() == null && Session.visible(main.get(), R.id.current_calls_layout), 5);
        shadowOf((ListView) main.get().findViewById(R.id.current_calls)).performItemClick(0);
        Session.until(() -> callScreen() != null, 5);
    }

    /** The video controls of the call screen, if they show. */
    static View videoControls(CallFragment screen) {
        Fragment controls = screen.getFragmentManager().findFragmentByTag("CALL_CONTROL_FRAGMENT");
        // Null unless the controls fragment exists and its view is on screen; the hide-and-tap
        // steps rely on this.
        return controls != null && controls.getView() != null && controls.getView().isShown() ? controls.getView() : null;
    }

    static void clickControl(CallFragment screen, int description) {
        ArrayList<View> found = new ArrayList<View>();
        // Finds controls by their content description; found.get(0) throws if no view matches.
        videoControls(screen).findViewsWithText(found, screen.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    @Test
    public void g7_videoScreenHideVideoSwapCameraVoiceOnly() {
        // Adds a camera at index 1 so the swap control has a second camera to switch to.
        ShadowCamera.addCameraInfo(1, new android.hardware.Camera.CameraInfo()); // a second camera to swap to
        CallFragment screen = dial("+6495550104"); // dave, no one's buddy: the call page shows, not a chat
        Call call = controller.getCurrentCall();
        screen.onFunctionSelected(3); // add video
        Session.until(() -> call.isVideo() && screen.getView().findViewById(R.id.localVideoView).isShown()
                && screen.getView().findViewById(R.id.remoteVideoView).isShown() && videoControls(screen) != null, 5);
        clickControl(screen, R.string.swap);
        Session.until(() -> BSVoIPClient.line(call.getId()).backCamera, 5);
        clickControl(screen, R.string.video_menu_title_hide);
        Session.until(() -> videoControls(screen) == null, 5);
        screen.getView().findViewById(R.id.videoViews).performClick(); // a tap on the video shows them again
        Session.until(() -> videoControls(screen) != null, 5);
        clickControl(screen, R.string.video_menu_title_voiceonly);
        Session.until(() -> !call.isVideo() && BSVoIPClient.line(call.getId()).type == IVoIPCall.BS_CALL_TYPE_AUDIO, 5);
    }

    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        // Searches depth-first: each fragment is checked first, then the child fragments of any
        // added fragment. The first match wins, and null means none was found.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T found = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
