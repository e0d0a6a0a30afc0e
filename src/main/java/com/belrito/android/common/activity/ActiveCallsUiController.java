/*
 * Drives the call-related screens of a host activity, which must implement CallActivityHost
 * because it is cast to that type throughout. onNewIntent turns incoming intents into an
 * incoming-call screen, a waiting-call dialog, an ongoing or XSI call view, or a tab switch. Calls
 * to show an ongoing call, dismiss a waiting dialog or show existing XSI calls are sent as
 * messages to a PausableHandler that onPause pauses and onResume resumes. The single waitingDialog
 * field is shared by the intent paths, the handler, the Bluetooth callbacks and orientation
 * changes. The class also adds and clears in-call window flags and toggles VoIP mode.
 */
package com.belrito.android.common.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.phone.PhoneNumberFormatter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.PausableHandler;

import org.belrito.app.common.R;

import java.util.ArrayList;

/**
 * Registered with CallController as an ActiveCallsUpdateListener, it translates call events into
 * UI changes on the wrapped activity.
 */
public class ActiveCallsUiController implements ActiveCallsUpdateListener {
    private static final String logTag = Logger.getTag(ActiveCallsUiController.class);

    /**
     * The incoming/waiting-call dialog currently held; each new dialog replaces it, and it is set
     * to null only after a WHAT_WAITING_CALL_TERMINATED message dismisses it.
     */
    private Dialog waitingDialog;

    /**
     * Every UI change triggered by call events goes through this handler, so it is paused and
     * resumed together with the activity in onPause and onResume.
     */
    private PausableHandler callHandler = new PausableHandler() {

        @Override
        protected final boolean shouldQueue(Message msg) {
            // Answers true for every message, so no message kind is exempted from the handler's
            // queueing decision.
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // arg1 carries the call id; the call is looked up again when the message runs, so a
            // call that ended in the meantime yields null and nothing is shown.
            if (msg.what == WHAT_HANDLE_ONGOING_CALL) {
                int callId = msg.arg1;
                Logger.debug(logTag, "[surfaces] handleOngoingCallHandler " + callId);
                Call call = CallController.getInstance().getCall(callId);
                if (call != null) {
                    setInCallFlags();
                    ((CallActivityHost) activity).showCall(call, false);
                }
            } else if (msg.what == WHAT_WAITING_CALL_TERMINATED) {
                // Dismisses the waiting dialog whether or not it is still showing, then drops the
                // reference so later Bluetooth or orientation callbacks see no dialog.
                Logger.debug(logTag, "[surfaces] onWaitingCallTerminated");
                if (waitingDialog != null) {
                    Logger.debug(logTag, "[surfaces] has waiting dialog");
                    if (waitingDialog.isShowing()) {
                        Logger.debug(logTag, "[surfaces] is showing dialog");
                    }
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
            } else if (msg.what == WHAT_XSI_EXISTING_CALLS
                    && CallController.getInstance().getXsiCallManager().hasCall()) {
                ((CallActivityHost) activity).showXsiCall();
            }
        }
    };

    /**
     * The host activity; it is cast to CallActivityHost wherever host callbacks are needed, so any
     * other Activity would throw ClassCastException there.
     */
    Activity activity;

    /**
     * Registers for call updates immediately, so callbacks can arrive before the first onResume;
     * the messages they post still go through the handler.
     */
    public ActiveCallsUiController(Activity activity) {
        this.activity = activity;
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    /**
     * Resumes the handler first so queued messages can run, then hands the XSI trigger listener to
     * the XSI manager and initialises its logic, and finally refreshes the in-call flags.
     */
    public final void onResume() {
        callHandler.resume();

        XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
        if (xsiCallManager != null) {
            xsiCallManager.setTriggerUIListener(triggerUiListener);
            xsiCallManager.initXsiCallLogic();
        }

        updateCurrentCalls();
    }

    /**
     * Pauses the handler and detaches the XSI trigger listener, so XSI notifications no longer
     * reach this controller until the next onResume.
     */
    public final void onPause() {
        callHandler.pause();
        XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
        if (xsiCallManager != null) {
            xsiCallManager.removeTriggerUIListener();
        }
    }

    /**
     * Dispatches on the intent action; a null or empty action is ignored, and an unknown action
     * does nothing.
     */
    public final void onNewIntent(Intent intent) {
        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            Logger.info(logTag, "MainActivity onNewIntent this=" + this.toString() + ";action="
                    + action);

            if ("action_voice_call".equals(action)) {
                // -1 marks a missing call id extra, in which case only the ongoing-call
                // notification is cancelled.
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
                if (callId != -1) {
                    // Stores the intent so later getIntent calls on the activity return this one.
                    activity.setIntent(intent);
                    Call call = CallController.getInstance().getCall(callId);
                    if (call != null) {
                        int callState = call.getState();
                        // Video is offered only when the call is video and video is enabled; for
                        // example a video call with video disabled gets the plain incoming-call
                        // text and a hidden video button.
                        boolean isVideoCall = call.isVideo()
                                && CallController.getInstance().isVideoEnabled();

                        // State 2 starts IncomingCallActivity with the same action and call id,
                        // after the in-call flags are set.
                        if (callState == 2) {
                            // show the incoming call screen
                            setInCallFlags();

                            Intent incomingCallIntent = IntentFactory.createIntent(activity,
                                    IncomingCallActivity.class);
                            incomingCallIntent
                                    .setAction("action_voice_call");
                            incomingCallIntent.putExtra(
                                    "EXTRA_CALL_ID", callId);
                            activity.startActivity(incomingCallIntent);
                        } else if (callState == 4) {
                            // show incoming call dialog
                            View dlgView = inflateIncomingCallView();
                            // State 4 builds a new dialog and stores it in waitingDialog,
                            // replacing any earlier reference.
                            waitingDialog = createIncomingCallDialog(dlgView);
                            final ButtonDialog dialog = (ButtonDialog) waitingDialog;

                            OnClickListener audioListener;
                            OnClickListener videoListener;
                            OnClickListener declineListener;

                            {
                                // Both accept listeners dismiss the dialog, accept the waiting
                                // call with or without video, then queue the ongoing-call display
                                // through the handler.
                                audioListener = new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        CallController.getInstance().acceptWaitingCall(false,
                                                callId);

                                        handleOngoingCall(callId);
                                    }
                                };

                                videoListener = new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        CallController.getInstance().acceptWaitingCall(true,
                                                callId);

                                        handleOngoingCall(callId);
                                    }
                                };

                                // Declining passes no call id to the controller.
                                declineListener = new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        CallController.getInstance().declineIncomingCall();
                                    }
                                };
                            }

                            populateIncomingCallView(isVideoCall, call.getDisplayName(),
                                    call.getDisplayNumber(), dlgView, audioListener, videoListener,
                                    declineListener);

                            waitingDialog.show();
                        } else {
                            // Any other state goes straight to the queued ongoing-call display.
                            handleOngoingCall(callId);
                        }
                    } else {
                        // no related call found: clear the call notification
                        CallController.getInstance().getAppNotificationManager().cancelOngoingCallNotification();
                    }
                } else {
                    // No call id extra: only the notification is cancelled.
                    CallController.getInstance().getAppNotificationManager().cancelOngoingCallNotification();
                }

            } else if ("action_voice_call_update"
                    .equals(action)) {
                // Updates to a call reuse the queued ongoing-call path.
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
                if (callId != -1) {
                    activity.setIntent(intent);
                    handleOngoingCall(callId);
                } else {
                    CallController.getInstance().getAppNotificationManager().cancelOngoingCallNotification();
                }
            } else if ("action_voice_call_selected".equals(action)) {
                // A selected call is shown at once, not through the handler, and with true as the
                // second argument, whereas the handler path passes false.
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
                if (callId != -1) {
                    activity.setIntent(intent);
                    Call ongoingCall = CallController.getInstance().getCall(callId);
                    if (ongoingCall != null) {
                        setInCallFlags();
                        ((CallActivityHost) activity).showCall(ongoingCall, true);
                    }
                }
            } else if ("action_xsi_call".equals(action)) {
                // With no call_info_extra list the XSI call screen is shown; otherwise the list
                // must hold at least three entries: identifier, display name and raw number.
                activity.setIntent(intent);
                ArrayList<String> callParams = intent
                        .getStringArrayListExtra("call_info_extra");
                if (callParams == null) {
                    ((CallActivityHost) activity).showXsiCall();
                } else {
                    // show incoming call dialog
                    final String callIdentifier = callParams.get(0);
                    String displayName = callParams.get(1);
                    // Only the number is passed through PhoneNumberFormatter before display.
                    String number = PhoneNumberFormatter.format(callParams.get(2));

                    View dlgView = inflateIncomingCallView();
                    waitingDialog = createIncomingCallDialog(dlgView);
                    final ButtonDialog dialog = (ButtonDialog) waitingDialog;

                    OnClickListener audioListener;
                    OnClickListener videoListener;
                    OnClickListener declineListener;

                    // Accepting goes through the XSI manager with the activity, then shows the XSI
                    // call screen directly.
                    audioListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CallController.getInstance().getXsiCallManager()
                                    .acceptWaitingCall(activity, callIdentifier);
                            ((CallActivityHost) activity).showXsiCall();
                        }
                    };

                    // No Video acceptance is possible in this mode.
                    videoListener = null;

                    declineListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CallController.getInstance().getXsiCallManager()
                                    .declineIncomingCall(callIdentifier);
                        }
                    };

                    // isVideoCall is false here, so the video button is made invisible and its
                    // null listener is never reached by a tap.
                    populateIncomingCallView(false, displayName, number, dlgView, audioListener,
                            videoListener, declineListener);

                    waitingDialog.show();
                }
            } else if ("action_voicemail".equals(action)) {
                // A voicemail intent only opens the dialpad.
                showDialpadTab();
            } else if ("action_missed_calls".equals(action)) {
                ((CallActivityHost) activity).showHistoryTab();
                // The history tab is shown first, then missed calls are marked read.
                CallController.getInstance().getAppNotificationManager().notifyMissedCallRead();
            }
        }
    }

    /**
     * Only on non-tablets, the call layout of a showing dialog is turned horizontal in landscape
     * and vertical in portrait; other orientation values change nothing.
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        if (!CallController.getInstance().isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setDialogOrientation(waitingDialog, LinearLayout.HORIZONTAL);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setDialogOrientation(waitingDialog, LinearLayout.VERTICAL);
            }
        }
    }

    /**
     * Does nothing when the dialog is null or not showing.
     */
    private static void setDialogOrientation(Dialog dialog, int orientation) {
        if (dialog != null && dialog.isShowing()) {
            View call_layout = dialog.findViewById(R.id.incomingcall_call_layout);
            ((LinearLayout) call_layout).setOrientation(orientation);
        }
    }

    private View inflateIncomingCallView() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; on a phone already in landscape the call layout starts
        // horizontal, matching what onConfigurationChanged would set.
        View dlgView = inflater.inflate(R.layout.incoming_call, null);
        if (!CallController.getInstance().isTablet()
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout call_layout = (LinearLayout) dlgView
                    .findViewById(R.id.incomingcall_call_layout);
            call_layout.setOrientation(LinearLayout.HORIZONTAL);
        }
        return dlgView;
    }

    /**
     * Applies the incoming-call theme and the given view; the caller shows the dialog after wiring
     * its buttons.
     */
    private ButtonDialog createIncomingCallDialog(View dlgView) {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.useIncomingCallTheme().setCustomView(dlgView);
        ButtonDialog dlg = builder.create();

        return dlg;
    }

    /**
     * Posts rather than showing directly, so the call appears only when the handler processes the
     * message, after the dismiss and accept steps in the click listeners.
     */
    private void handleOngoingCall(int callId) {
        Logger.debug(logTag, "[surfaces] handleOngoingCall " + callId);

        Message msg = callHandler.obtainMessage(WHAT_HANDLE_ONGOING_CALL);
        msg.arg1 = callId;
        callHandler.sendMessage(msg);
    }

    /**
     * Fills avatar, name, number and headline, then wires the three buttons; the audio button
     * reads as accept-audio for video calls and as plain accept otherwise.
     */
    private static void populateIncomingCallView(boolean isVideoCall, String callerDISPLAYNAME,
            String callerNumber, View dlgView, OnClickListener audioListener,
            OnClickListener videoListener, OnClickListener declineListener) {

        ImageView imgView = (ImageView) dlgView.findViewById(R.id.incoming_call_avatar);
        CallController.getInstance().displayProfileImage(callerDISPLAYNAME, callerNumber, imgView);

        TextView txtView = (TextView) dlgView.findViewById(R.id.incoming_call_name);
        txtView.setText(callerDISPLAYNAME);
        txtView = (TextView) dlgView.findViewById(R.id.incoming_call_number);
        txtView.setText(callerNumber);

        txtView = (TextView) dlgView.findViewById(R.id.incoming_call_text);
        if (isVideoCall) {
            txtView.setText(R.string.incoming_video_call);
        } else {
            txtView.setText(R.string.incoming_call);
        }

        // Voice
        RelativeLayout audioAnswerLayout = (RelativeLayout) dlgView
                .findViewById(R.id.audio_call_answer_layout);
        // Both answer layouts reuse the same child ids, so each lookup is scoped to its own
        // layout.
        ImageView answerIcon = (ImageView) audioAnswerLayout
                .findViewById(R.id.incoming_call_button_image);
        answerIcon.setImageResource(R.drawable.incomingcall_voice_regular);
        txtView = (TextView) audioAnswerLayout.findViewById(R.id.incoming_call_button_text);
        if (isVideoCall) {
            txtView.setText(R.string.btn_call_accept_audio_value);
        } else {
            txtView.setText(R.string.accept);
        }

        audioAnswerLayout.setOnClickListener(audioListener);

        // Video
        RelativeLayout videoAnswerLayout = (RelativeLayout) dlgView
                .findViewById(R.id.video_call_answer_layout);
        // The video button is always filled and wired, even when it is hidden below.
        answerIcon = (ImageView) videoAnswerLayout.findViewById(R.id.incoming_call_button_image);
        answerIcon.setImageResource(R.drawable.incomingcall_video_regular);
        txtView = (TextView) videoAnswerLayout.findViewById(R.id.incoming_call_button_text);
        txtView.setText(R.string.btn_call_accept_video_value);

        videoAnswerLayout.setOnClickListener(videoListener);

        // Decline
        RelativeLayout declineLayout = (RelativeLayout) dlgView
                .findViewById(R.id.call_reject_layout);
        declineLayout.setOnClickListener(declineListener);

        // When video is not expected, hide the video button but keep its place
        // in the layout.
        if (!isVideoCall) {
            videoAnswerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs the toggle on a new thread when called on the main thread, and inline otherwise.
     */
    public final void switchVoipMode() {
        if (ContactUtils.isMainThread()) {
            Thread thread = new Thread("handleSwitchVoipMode") {
                @Override
                public void run() {
                    applyVoipMode();
                }
            };
            thread.start();
        } else {
            applyVoipMode();
        }
    }

    /**
     * Flips the stored VoIP preference: stored false becomes true, sets outgoing option 3 and
     * resumes SIP; stored true becomes false, sets option 0 when telephony, call-through and the
     * configuration all allow it, else option 1, then logs out of SIP keeping push.
     */
    private static void applyVoipMode() {
        boolean isVoipModeActive = !BasePreferences.isVoipModeEnabled();
        BasePreferences.setVoipModeEnabled(isVoipModeActive);
        Logger.debug(logTag, "VoIP mode enabled: " + isVoipModeActive);
        // Called after the new preference value has been written.
        PushLocationManager.syncLocationStatus();
        CallSettings accountProperties = CallSettings.getInstance();
        if (isVoipModeActive) {
            accountProperties.setOutgoingCallOption(3);
            CallController.getInstance().getSipConnectionManager().resumeSip();
        } else {
            if (DeviceCapabilities.hasTelephony() && accountProperties.canCallThrough()
                    && CallController.getInstance().getUCConfiguration().isCallThroughEnabled()) {
                accountProperties.setOutgoingCallOption(0);
            } else {
                accountProperties.setOutgoingCallOption(1);
            }
            CallController.getInstance().getSipConnectionManager().logoutSipKeepingPush();
        }
    }

    /**
     * Existing XSI calls are reported through the handler, and the XSI screen is shown only if the
     * manager still has a call when the message runs.
     */
    private TriggerXsiCallControlUiListener triggerUiListener = new TriggerXsiCallControlUiListener() {
        @Override
        public final void onExistingXsiCalls() {
            Message msg = callHandler.obtainMessage(WHAT_XSI_EXISTING_CALLS);
            callHandler.sendMessage(msg);
        }
    };

    /**
     * Call info updates need no UI change here.
     */
    @Override
    public void onCallInfoUpdated(Call call) {
    }

    /**
     * Dismissal is queued so it runs in order with other handler messages rather than on the
     * caller's thread.
     */
    @Override
    public void onWaitingCallTerminated() {
        Message msg = callHandler.obtainMessage(WHAT_WAITING_CALL_TERMINATED);
        callHandler.sendMessage(msg);
    }

    /**
     * Incoming-call termination needs no UI change here.
     */
    @Override
    public void onIncomingCallTerminated() {
    }

    @Override
    public void onAnswerCallViaBluetooth() {
        // Simulates a tap on the audio answer button, so Bluetooth answering always accepts
        // without video, through the same listener as a tap.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            View answerButton = waitingDialog.findViewById(R.id.audio_call_answer_layout);
            clickView(answerButton);
        }
    }

    @Override
    public void onDeclineCallViaBluetooth() {
        // Simulates a tap on the decline button of the showing dialog; without a showing dialog
        // the event is ignored.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            View declineButton = waitingDialog.findViewById(R.id.call_reject_layout);
            clickView(declineButton);
        }
    }

    @Override
    public void updateCurrentCalls() {
        // In-call flags are cleared only when no call is in progress, but the host is told its
        // chooser mode changed in every case.
        if (!CallController.getInstance().isCurrentlyCalling()) {
            Logger.debug(logTag, "clearInCallFlags()");

            activity.runOnUiThread(new Runnable() {

                @SuppressLint("MissingPermission") @TargetApi(27)
                @Override
                public void run() {
                    // API 27 and later use the Activity methods for screen-on and lock-screen
                    // display, and older releases use the window flags. This must stay the exact
                    // reverse of setInCallFlags.
                    if (android.os.Build.VERSION.SDK_INT >= 27) {
                        activity.setTurnScreenOn(false);
                        activity.setShowWhenLocked(false);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                    } else {
                        activity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }

                }
            });
        }
        ((CallActivityHost) activity).onChooserModeChanged();
    }

    @Override
    public void showChatTab() {
        ((CallActivityHost) activity).selectChatTab();
    }

    @Override
    public void showDialpadTab() {
        ((CallActivityHost) activity).showDialpad();
    }

    /**
     * Hiding the dialpad needs no UI change here.
     */
    @Override
    public void hideDialpadTab() {

    }

    /**
     * Message codes for callHandler; they only need to be distinct from one another.
     */
    private static final int WHAT_HANDLE_ONGOING_CALL = 17;
    private static final int WHAT_XSI_EXISTING_CALLS = 23;
    private static final int WHAT_WAITING_CALL_TERMINATED = 21;

    /**
     * Posted to the UI thread because it is called from both the handler and the intent paths;
     * updateCurrentCalls removes exactly the state added here.
     */
    public final void setInCallFlags() {
        Logger.debug(logTag, "setInCallFlags()");

        activity.runOnUiThread(new Runnable() {

            @SuppressLint("MissingPermission") @TargetApi(27)
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= 27) {
                    activity.setTurnScreenOn(true);
                    activity.setShowWhenLocked(true);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } else {
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }

            }
        });
    }

    /**
     * Posts the click to the view so it runs on the view's thread after the current work; a null
     * view is skipped.
     */
    private void clickView(final View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.performClick();
                }
            });
        }
    }
}
