/*
 * Tracks the app's SIP calls in a CallInfoHolder keyed by call id, with currentCallId naming the
 * foreground call and -1 meaning none. User actions such as dialing, accepting, holding, swapping,
 * transferring, conferencing, muting and video changes go out through VoIPManager. Many of them
 * first hold the current call and continue on a new thread once an IVoIPCall.HoldResumeFinish
 * callback reports the result. Engine events come back through the on* methods, which update the
 * stored Call objects and report to the SipEventsListener. A nested listener registered with
 * PhoneCallStateHandler holds, terminates or drops SIP calls as a mobile call rings, goes off-hook
 * or ends. Much of the shared state is read and written under the instance monitor through
 * synchronized methods.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.TestNumber;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.invite.CallInfoLoader;
import com.belrito.android.common.invite.CallSessionMonitor;
import com.belrito.android.common.invite.SecurityClassificationManager;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.URI;

import org.belrito.app.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SipCallManager {

    public static final String TAG = Logger.getTag(SipCallManager.class);

    private CallController callController;
    private Context context;
    private CallInfoLoader callInfoLoader;
    /**
     * Owns every Call this manager knows. The order of getCallsList decides which call becomes
     * current in updateCurrentCallId, and which call isCurrentCallVideo reads when no call is
     * current.
     */
    private CallInfoHolder callHolder = new CallInfoHolder();

    /**
     * Id of the foreground call, or -1 when there is none. Hold, resume, mute, DTMF, transfer and
     * video actions all target this id.
     */
    private int currentCallId = -1;
    private VoIPManager voipManager;

    private SipEventsListener eventsListener;
    private AudioManager audioManager;

    /**
     * Set by setRejectOnNativeCallAnswered and not cleared anywhere in this class. While true, an
     * off-hook mobile call terminates the current SIP call instead of holding it.
     */
    private boolean rejectOnNativeCallAnswered = false;
    /**
     * True when Build.MODEL is in the constructor's list. It makes the idle mobile state cycle the
     * audio mode.
     */
    private boolean isResetDevice = false;
    private VideoViewsAspectRatioListener videoListener;
    /**
     * Call ids announced by pushes, appended by addPushCallId under the instance lock.
     */
    private final ArrayList<String> pushCallIds = new ArrayList<String>();


    /**
     * Registers a CallStateListener with phoneStateHandler, so mobile call state changes reach
     * this manager from construction on. The AudioManager obtained here drives every audio mode
     * change for SIP calls.
     */
    public SipCallManager(Context contextP, CallController callController, VoIPManager voipManager,
                          PhoneCallStateHandler phoneStateHandler, CallInfoLoader callInfoLoader) {

        context = contextP;
        this.callController = callController;
        this.callInfoLoader = callInfoLoader;
        this.voipManager = voipManager;
        audioManager = (AudioManager) contextP.getSystemService(Context.AUDIO_SERVICE);

        phoneStateHandler.addListener(new CallStateListener());

        // Devices whose audio mode is reset after a mobile call ends
        String[] models = {"SM-G870A", "SM-G900A", "SM-G900F", "SM-G900FD", "SM-G900H", "SM-G900P", "SM-G900T",
                "SM-G900V", "SM-G900W8", "SM-G900S", "SM-G906S", "SM-G900K", "SM-G906K", "SM-G900L", "SM-G906L", "SM-G903F"};
        List<String> deviceModels = Arrays.asList(models);
        // List.contains uses equals, so this is an exact, case-sensitive match. Any other model
        // leaves isResetDevice false.
        isResetDevice = deviceModels.contains(Build.MODEL);
    }

    public synchronized boolean hasCalls() {
        return !callHolder.getCallsList().isEmpty();
    }

    /**
     * Notes the SIP call id a push announced; the call itself arrives through the engine.
     */
    public synchronized void addPushCallId(String callId) {
        pushCallIds.add(callId);
    }

    public void setEventsListener(SipEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Removes a call from the holder. When it was the current call, this also clears any video
     * invite and promotes the first remaining call. A missing or not yet accepted call is simply
     * removed. An accepted or handed-over call is terminated and removed unless it is pending a
     * conference, in which case it stays stored. Example: ending current call 5 with calls [5, 8]
     * leaves currentCallId at 8.
     */
    private synchronized void endCall(int removedCallId) {
        Call removedCall = getCall(removedCallId);
        if (removedCall == null || !removedCall.isAcceptedOrHandover()) {
            callHolder.removeCall(removedCallId);
        } else if (!removedCall.isPendingConference()) {
            removedCall.terminateCall();
            callHolder.removeCall(removedCallId);
        }

        // This check runs whichever branch above was taken. With an empty holder,
        // updateCurrentCallId sets -1.
        if (currentCallId == removedCallId) {
            if (eventsListener != null) {
                eventsListener.onClearVideoInvite();
            }

            updateCurrentCallId();
        }
    }

    /**
     * transfer call to the specified destination
     *
     * @param destination - new number
     */
    public void transferCall(String destination) {
        // Asks the engine to transfer the current call to destination as given. No local Call
        // state is changed here.
        voipManager.transferCallToUri(currentCallId, destination);
    }


    /**
     * Rejects on the engine first, then calls terminateCall on the local Call and drops it through
     * endCall. For an id the holder does not know, only the engine request and endCall's
     * bookkeeping run.
     */
    public void rejectCall(int callId) {
        Logger.debug(TAG, "2call rejectCall");
        voipManager.rejectCall(callId);
        Call call = getCall(callId);
        if (call != null) {
            call.terminateCall();
        }
        endCall(callId);
    }

    /**
     * Only the engine is asked here. The local video flag is set by onVideoUpgraded when that
     * event is delivered.
     */
    public void upgradeCurrentCallToVideo() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.upgradeCallToVideo(call.getId());
        }
    }

    /**
     * The local audio-only flag changes before the engine downgrade request is sent.
     */
    public void acceptCallAsAudio() {
        Call call = getCurrentCall();
        if (call != null) {
            setCallAudioOnly(currentCallId);
            voipManager.downgradeCallToAudio(call.getId());
        }
    }

    /**
     * The isTerminated check stops a repeated tap from sending another endCall to the engine. The
     * Call stays in the holder until an ending event such as onCallTerminated removes it.
     */
    public void terminateCurrentCall() {
        Call call = getCurrentCall();
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            voipManager.endCall(call.getId());
        }
    }

    /**
     * Works like terminateCurrentCall for any call id. Unknown or already terminated calls are
     * ignored.
     */
    public void terminateCall(int callId) {
        Call call = getCall(callId);
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            voipManager.endCall(callId);
        }
    }

    /**
     * Chooses resume or hold from the local on-hold flag. The flag itself changes only after the
     * engine reports a result.
     */
    public void toggleHold() {
        Call call = getCurrentCall();
        if (call != null) {
            if (call.isOnHold()) {
                resumeCurrentCall();
            } else {
                holdCurrentCall();
            }
        }
    }

    /**
     * Asks the engine to hold the current call and updates the local Call only when the result
     * arrives. Codes 0 and 1 mark the call held and notify onExecuteCurrentCallHold. Code 2 marks
     * it resumed and notifies onExecuteCurrentCallResume. Other codes are ignored. The follow-up
     * runs on a new thread and looks up the current call again, so it acts on whichever call is
     * current at that moment.
     */
    private void holdCurrentCall() {
        IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {
            @Override
            public void Complete(int i) {
                // 0 and 1 report success, 2 reports failure
                switch (i) {
                    case 0:
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                Call call = getCurrentCall();
                            if (call != null) {
                                call.holdCall();
                                if (eventsListener != null) {
                                    eventsListener.onExecuteCurrentCallHold();
                                }
                            }
                        }
                    }.start();
                    break;
                case 2:
                    new Thread("ExplicitHoldOperationFailedThread") {
                        @Override
                        public void run() {
                            Call call = getCurrentCall();
                            if (call != null) {
                                call.resumeCall();
                                if (eventsListener != null) {
                                    eventsListener.onExecuteCurrentCallResume();
                                }
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        }
    };

    // With no current call, no engine request is made and this listener is never invoked.
    runHoldOperation(listener);
    }

    /**
     * Resumes the current call on the engine unless a mobile call is in progress, in which case
     * only a toast is shown. On success, the audio mode returns to MODE_IN_COMMUNICATION before
     * the call is marked resumed. On failure code 2, the call is marked held again and listeners
     * hear onExecuteCurrentCallHold.
     */
    private void resumeCurrentCall() {
        if (CallController.getInstance().isNativeCallInProgress()) {
            Toaster.show(context, context.getString(R.string.autohold_by_mobile_call_in_progress));
            return;
        }
        IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {
            @Override
            public void Complete(int i) {
                switch (i) {
                    case 0:
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                Call call = getCurrentCall();
                                if (call != null) {
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    call.resumeCall();
                                    if (eventsListener != null) {
                                        eventsListener.onExecuteCurrentCallResume();
                                    }
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run() {
                                Call call = getCurrentCall();
                                if (call != null) {
                                    call.holdCall();
                                    if (eventsListener != null) {
                                        eventsListener.onExecuteCurrentCallHold();
                                    }
                                }
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        };


        // The resume request goes straight to voipManager rather than through runHoldOperation.
        // Without a current call, nothing is sent.
        if (getCurrentCall() != null) {
            voipManager.resumeCall(currentCallId, listener);
        }
    }

    /**
     * Sets the local mute flag, then asks the engine to mute audio on currentCallId. Nothing
     * happens without a current call.
     */
    public void muteCurrentCall() {
        Call call = getCurrentCall();
        if (call != null) {
            call.muteCall();
            voipManager.muteAudio(currentCallId);
        }
    }

    public void unmuteCurrentCall() {
        Call call = getCurrentCall();
        if (call != null) {
            call.unmuteCall();
            voipManager.unmuteAudio(currentCallId);
        }
    }

    /**
     * Looks up currentCallId in the holder. Callers in this class check the result for null before
     * using it.
     */
    public synchronized Call getCurrentCall() {
        return callHolder.getCall(currentCallId);
    }

    public synchronized boolean hasMultipleCalls() {
        return callHolder.getCallsList().size() > 1;
    }

    /**
     * Any id other than currentCallId counts as background, including ids the holder does not
     * know.
     */
    public synchronized boolean isBackgroundCall(int callId) {
        return (currentCallId != callId);
    }

    public synchronized ArrayList<Call> getCallsList() {
        return callHolder.getCallsList();
    }

    /**
     * Returns every call except the current one, and every call when none is current. Example:
     * calls [3, 5, 9] with current 5 give [3, 9].
     */
    public synchronized ArrayList<Call> getBackgroundCalls() {
        ArrayList<Call> backgroundCalls = new ArrayList<Call>();

        ArrayList<Call> allCalls = callHolder.getCallsList();
        Call currentCall = getCurrentCall();

        for (Call c : allCalls) {
            if (currentCall != null && currentCall.getId() == c.getId()) {
                continue;
            }
            backgroundCalls.add(c);
        }

        return backgroundCalls;
    }

    /**
     * Checks whether one of the background calls is a conference.
     */
    public synchronized boolean hasConference() {
        ArrayList<Call> calls = callHolder.getCallsList();
        int size = calls.size();

        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.getId() != currentCallId && call.isConference()) {
                return true;

            }
        }
        return false;
    }

    /**
     * True when the current call waits for a talk-first transfer, or when any background call
     * does. Background calls are scanned only when at least two calls exist.
     */
    public synchronized boolean hasPendingTransfer() {
        if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
            return true;
        }
        if (hasMultipleCalls()) {
            ArrayList<Call> calls = callHolder.getCallsList();
            int size = calls.size();

            for (int i = 0; i < size; i++) {
                Call call = calls.get(i);
                if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first conference call in list order, whether current or not, or null when there
     * is none.
     */
    public synchronized Call getConferenceCall() {
        ArrayList<Call> calls = callHolder.getCallsList();
        int size = calls.size();

        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.isConference()) {
                return call;
            }
        }
        return null;
    }

    /**
     * Accepts callId as an audio call and makes it current. currentCallId is set before
     * getCurrentCall, so the video check reads the call being accepted. A video invite is marked
     * audio-only locally before the engine accepts audio.
     */
    public void acceptIncomingCall(int callId) {
        Logger.warn(TAG, "[videocall] 2call acceptIncoming " + callId);
        CallController.getInstance().notifyInCall();
        this.currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Call call = getCurrentCall();
        if (call != null && call.isVideo()) {
            setCallAudioOnly(callId);
        }
        voipManager.acceptIncomingAudioCall(callId);
        Logger.warn(TAG, "[videocall] 2call after acceptIncoming ");
    }

    /**
     * Like acceptIncomingCall, but keeps the call's video flag and accepts with video on the
     * engine.
     */
    public void acceptIncomingVideoCall(int callId) {
        Logger.debug(TAG, "[videocall] acceptIncomingVideoCall");
        CallController.getInstance().notifyInCall();
        this.currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        voipManager.acceptIncomingVideoCall(callId);
    }

    /**
     * Sends one DTMF digit on the current call and is ignored when no call is current. The
     * pin-dial thread in onOutgoingCallAccepted calls this once per digit.
     */
    public synchronized void sendDtmf(char digit) {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.sendDtmf(call.getId(), digit);
        }
    }

    /**
     * Integer division turns degrees into quarter turns before the engine is asked to rotate: 270
     * gives 3, 90 gives 1 and 45 gives 0. Without a current call this returns false; otherwise it
     * returns the engine's result.
     */
    public boolean setVideoRotation(int orientationDegree) {
        return hasCurrentCall() && voipManager.rotateCamera(getCurrentCall().getId(), orientationDegree / 90);
    }

    /**
     * Holds the current call, then accepts the waiting call callId once the hold succeeds. Code 0
     * marks the old call held and falls through to code 1, which starts the accept thread. Code 2
     * reports onAcceptWaitingCallFailed. With no current call, runHoldOperation makes no request,
     * so nothing is accepted.
     */
    public void acceptWaitingCall(final boolean wasVideoInvite, final int callId) {
        Logger.debug(TAG, "[videocall] acceptWaitingCall");
        IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {
            @Override
            public void Complete(int i) {
                switch (i) {
                    case 0:
                        Call call = getCurrentCall();
                        if (call != null) {
                            call.holdCall();
                        }
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                // Read before the accept below changes currentCallId, so this is
                                // still the call that was just held. It is passed as the old call
                                // to onAcceptWaitingCallSuccess.
                                Call call = getCurrentCall();
                                Logger.debug(TAG, "[videocall] operationSuccessed");
                                if (wasVideoInvite) {
                                    acceptIncomingVideoCall(callId);
                                } else {
                                    acceptIncomingCall(callId);
                                }
                                Call acceptedCall = getCurrentCall();
                                if (acceptedCall != null) {
                                    eventsListener.onAcceptWaitingCallSuccess(call, acceptedCall);
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run() {
                                eventsListener.onAcceptWaitingCallFailed();
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        };

        runHoldOperation(listener);
    }

    /**
     * Common entry for hold requests. The engine hold is sent only when a current call exists, and
     * always for currentCallId as read at this moment.
     */
    private void runHoldOperation(IVoIPCall.HoldResumeFinish listener) {
        if (getCurrentCall() != null) {
            voipManager.holdCall(currentCallId, listener);
        }
    }

    /**
     * Holds the current call, then makes newCall current once the hold succeeds. Code 0 marks the
     * old call held locally and falls through to code 1. The success thread switches
     * currentCallId, resumes newCall unless the remote side holds it, reports onSwapSuccess and
     * pushes newCall's security level when classification is enabled. If newCall is null or no
     * longer stored, nothing follows the hold. Code 2 reports onSwapFailed.
     */
    public void swapCalls(final Call newCall) {
        IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {

            @Override
            public void Complete(int i) {
                switch (i) {
                    case 0:
                        Call call = getCurrentCall();
                        if (call != null) {
                            call.holdCall();
                        }
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "[videocall] operationSuccessed is called holdListener");
                                if (newCall != null && getCall(newCall.getId()) != null) {
                                    Call oldCall = getCurrentCall();
                                    currentCallId = newCall.getId();
                                    // A call held by the remote party is not resumed here. The
                                    // swap still completes and is reported.
                                    if (!getCurrentCall().isRemoteHold()) {
                                        resumeCurrentCall();
                                    }
                                    eventsListener.onSwapSuccess(oldCall, newCall);

                                    SecurityClassificationManager classificationManager = callController.getSecurityClassificationManager();
                                    if (classificationManager.isSecurityEnabled()) {
                                        classificationManager.notifyLevelChanged(newCall.getSecurityLevel());
                                    }
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "[videocall] onExplicitHoldFail is called");
                                eventsListener.onSwapFailed();
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        };

        runHoldOperation(listener);
    }

    /**
     * Handles an engine invite in one of three ways. When SIP is not active, only a missed-call
     * notification is raised. When another call is incoming or held, a mobile or XSI call is
     * active, two calls already exist, or audio permission is missing, the invite is rejected and
     * also reported as missed. Otherwise a Call is created, stored, filled with the invite's
     * display data and reported through onNewIncomingCall.
     */
    public void onIncomingCall(IVoIPCall call, boolean isVideoInitial) {
        URI inviteUri = call.callUri();
        // A null URI ends handling with no missed-call notification and no reject.
        if (inviteUri == null) {
            // no meaningful information can be presented
            Logger.debug(TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
            return;
        }
        int callId = call.getCallID();
        Logger.debug(TAG, "[videocall] onIncomingCall " + callId);
        String displayName = inviteUri.getDisplayName();
        String userName = inviteUri.getUserName();
        String domain = inviteUri.getDomain();

        Call newCall;

        if (!CallController.getInstance().isSipActive()) {
            // The missed-call label uses the display name and falls back to the user name when the
            // display name is empty.
            callController.getAppNotificationManager().notifyMissedCall(TextUtils.isEmpty(displayName) ? userName : displayName);
        } else if (hasIncomingCall() || hasOnHoldCall()
                || CallController.getInstance().isNativeCallInProgress() || CallController.getInstance().getXsiCallManager().hasCall()
                || hasAtLeastTwoCalls() || !DeviceCapabilities.hasAudioPermission()) {

            if (!DeviceCapabilities.hasAudioPermission()) {
                Toaster.show(context, String.format(context.getString(R.string.permission_error), context.getString(R.string.permission_group_audio)));
            }
            rejectCall(callId);
            callController.getAppNotificationManager().notifyMissedCall(TextUtils.isEmpty(displayName) ? userName : displayName);
        } else {
            if (CallController.getInstance().shouldShowVoipCallWarning()) {
                Toaster.show(context, context.getString(R.string.voip_over_celluar_warn));
            }
            // Create new call
            Contact contactInfo = new Contact();

            // With a current call present, the new Call gets the state hasOnHoldCall looks for;
            // otherwise it gets the state hasIncomingCall looks for. Only the second case starts
            // the session monitor.
            if (hasCurrentCall()) {
                // on hold state
                newCall = new Call(callId, contactInfo, 4, isVideoInitial, callController.getSecurityClassificationManager().getHighestLevel());
            } else {
                // incoming state
                newCall = new Call(callId, contactInfo, 2, isVideoInitial, callController.getSecurityClassificationManager().getHighestLevel());
                CallSessionMonitor.getInstance().onCallStarted();
            }


            // The add is the one step here that takes the instance lock directly. The new Call is
            // changed afterwards without it.
            synchronized (this) {
                callHolder.addCall(newCall);
            }

            newCall.setPaiName(displayName);
            newCall.setPaiNumber(userName);
            newCall.updateDisplayInformation();

            // Example: user name u with domain d gives lookup address u@d, and an empty domain
            // gives just u. An empty user name skips the lookup entirely.
            if (!TextUtils.isEmpty(userName)) {
                String paiAddress;
                if (TextUtils.isEmpty(domain)) {
                    paiAddress = userName;
                } else {
                    paiAddress = userName + "@" + domain;
                }
                lookupContact(paiAddress, contactInfo, callId);
            }
            eventsListener.onNewIncomingCall(newCall);

            Logger.info(TAG, "onIncomingCall()#finished");
        }

    }


    /**
     * Updates the remote party information of a call.
     *
     * @param callId      - id of the call
     * @param remoteParty - remote user name
     * @param paiName     - display name
     */
    public void updateCallParty(int callId, String remoteParty, String paiName) {

        // The call is read under the lock and then changed without holding it.
        Call call;
        synchronized (this) {
            call = callHolder.getCall(callId);
        }
        if (call == null) {
            return;
        }

        boolean hasRemoteParty = !TextUtils.isEmpty(remoteParty);
        boolean hasPaiName = !TextUtils.isEmpty(paiName);

        // A non-empty remoteParty replaces both PAI fields, even when paiName is empty, and fires
        // onCallUpdated and onCallEstablished. A non-empty paiName alone replaces only the name
        // and fires onCallInfoGathered. When both are empty, the call is left unchanged.
        if (hasRemoteParty) {
            call.setPaiName(paiName);
            call.setPaiNumber(remoteParty);
            Contact callContact = null;

            // Only a call with a single remote contact gets its contact updated
            if (call.getRemoteContactInfosList().size() == 1) {
                callContact = call.getCallContactInfo();
                callContact.setName(""); // clear the previous name
            }

            call.updateDisplayInformation();
            if (eventsListener != null) {
                eventsListener.onCallUpdated(call);
                eventsListener.onCallEstablished(call);
            }

            // The lookup starts after listeners have seen the update, and it refreshes the call
            // again when its result arrives.
            if (callContact != null) {
                lookupContact(remoteParty, callContact, callId);
            }
        } else if (hasPaiName) {
            call.setPaiName(paiName);
            call.updateDisplayInformation();

            if (eventsListener != null) {
                eventsListener.onCallInfoGathered(call);
            }
        }
    }

    /**
     * Looks up the contact information for the given address.
     */
    private void lookupContact(String paiAddress, final Contact contactInfo, final int callId) {

        // The address is reduced by ContactUtils.toIdentity. The result becomes the contact's
        // number and decides which branch below runs.
        final String number = ContactUtils.toIdentity(paiAddress);
        Logger.verbose(TAG, "[lookup] extract info for number: " + number);

        boolean isEmptyNumber = TextUtils.isEmpty(number);
        contactInfo.setNumber(number);
        // An empty identity sets the localized unknown label as both number and name, and no
        // lookup is made. FAC numbers keep their number but skip callInfoLoader. Any other number
        // starts an asynchronous lookup whose callback fills the three name fields and refreshes
        // the call.
        if (isEmptyNumber) {
            String callUnknown = context.getString(R.string.call_unknown);
            contactInfo.setNumber(callUnknown);
            contactInfo.setName(callUnknown);
        } else if (!CallHelper.isFACNumber(number)) {
            // The lookup is keyed by the full paiAddress, not by the reduced number.
            callInfoLoader.lookup(paiAddress, new CallInfoUpdateListener() {
                @Override
                public void onCallInfoUpdated(String displayName, String firstName, String lastName) {
                    contactInfo.setName(displayName);
                    contactInfo.setFirstName(firstName);
                    contactInfo.setLastName(lastName);
                    refreshCallInfo(callId);
                }
            });
        }

        // Refreshes immediately so the number shows before any lookup result. The lookup callback
        // refreshes the call again later.
        refreshCallInfo(callId);
    }

    /**
     * Rebuilds the call's display data under the lock and notifies onCallInfoGathered outside it.
     * A call removed in the meantime, for example before a lookup callback arrives, is skipped
     * without any notification.
     */
    private void refreshCallInfo(int callId) {
        Call call;
        synchronized (this) {
            call = callHolder.getCall(callId);
            if (call == null) {
                return;
            }
            call.updateDisplayInformation();
        }

        if (eventsListener != null) {
            eventsListener.onCallInfoGathered(call);
        }
    }

    public synchronized HashMap<Integer, Call> getCallsMap() {
        return callHolder.getCallsMap();
    }

    public synchronized Call getCall(int callId) {
        return callHolder.getCall(callId);
    }

    public synchronized boolean hasIncomingCall() {
        return hasCallInState(2);
    }

    public synchronized boolean hasOnHoldCall() {
        return hasCallInState(4);
    }

    /**
     * Scans the calls in list order for any call whose state equals the given code. This class
     * uses 2 for incoming calls and 4 for held calls.
     */
    private synchronized boolean hasCallInState(int state) {
        ArrayList<Call> calls = callHolder.getCallsList();
        int size = calls.size();
        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == state) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns only the first match, so each drop in CallStateListener removes at most one call per
     * state and event.
     */
    private synchronized Call getCallInState(int state) {
        ArrayList<Call> calls = callHolder.getCallsList();
        int size = calls.size();
        for (int i = 0; i < size; i++) {
            Call call = calls.get(i);
            if (call != null && call.getState() == state) {
                return call;
            }
        }

        return null;
    }

    /**
     * Performs the same test as hasMultipleCalls.
     */
    public synchronized boolean hasAtLeastTwoCalls() {
        ArrayList<Call> calls = callHolder.getCallsList();
        if (calls.size() >= 2) {
            return true;
        }
        return false;
    }

    private boolean hasCurrentCall() {
        return getCurrentCall() != null;
    }

    /**
     * Passes -1 as the transfer-talk-first id, the value completeTransfer treats as none set.
     */
    public void makeCall(boolean isVideo, String contact, boolean isFAC, ArrayList<String> waitingDTMFs, boolean isTestNumber, String originalNumber) {
        makeCallWithTransfer(isVideo, contact, -1, isFAC, waitingDTMFs, isTestNumber, originalNumber);
    }

    /**
     * Places a new call, first holding the current call when there is one. In the hold callback,
     * code 0 marks the old call held and falls through to code 1, which places the call on a new
     * thread. Code 2 shows a failure toast and places nothing. With no current call, the call is
     * placed directly on the caller's thread.
     */
    public void makeCallWithTransfer(final boolean isVideo, final String contact,
                                     final int transferTalkFirstCallId, final boolean isFAC, final ArrayList<String> waitingDTMFs, final boolean isTestNumber, final String originalNumber) {
        // Show a warning to inform the user the a VoIP call is used instead of a regular cellular call only if this is enabled
        if (CallController.getInstance().shouldShowVoipCallWarning()) {
            Toaster.show(context, context.getString(R.string.voip_over_celluar_warn));
        }

        // Captured before the hold, so placeCall can report the held call to onCallAdded.
        final Call oldCall = getCurrentCall();

        // Put the current call on hold before placing the new one
        if (oldCall != null) {
            IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {

                @Override
                public void Complete(int i) {
                    switch (i) {
                        case 0:
                            Call call = getCurrentCall();
                            if (call != null) {
                                call.holdCall();
                            }
                        case 1:
                            new Thread("ExplicitHoldOperationSuccessThread") {
                                @Override
                                public void run() {
                                    Logger.debug(TAG, "[videocall] operationSuccessed is called holdListener");
                                    placeCall(isVideo, contact, oldCall, transferTalkFirstCallId, isFAC, waitingDTMFs, isTestNumber, originalNumber);
                                }
                            }.start();
                            break;
                        case 2:
                            new Thread("ExplicitHoldOperationFailedThread") {
                                @Override
                                public void run() {
                                    Logger.debug(TAG, "[videocall] onExplicitHoldFail is called");
                                    Toaster.show(context, context.getString(R.string.call_establish_failure));
                                }
                            }.start();
                            break;
                        default:
                            break;
                    }
                }
            };

            runHoldOperation(listener);
        } else {
            placeCall(isVideo, contact, null, transferTalkFirstCallId, isFAC, waitingDTMFs, isTestNumber, originalNumber);
        }
    }


    /**
     * Starts the engine call and records it, all under the instance lock. notifyInCall and
     * onCallRinging fire before the engine is asked. When the engine returns null, notifyNoCall
     * follows only if no current call remains, so an existing call keeps the in-call state.
     */
    private synchronized void placeCall(boolean isVideo, String contact,
                                        Call oldCall, int transferActiveCallId, boolean isFAC, ArrayList<String> waitingDTMFs, final boolean isTestNumber, final String originalNumber) {
        CallController.getInstance().notifyInCall();

        if (eventsListener != null) {
            eventsListener.onCallRinging();
        }

        // The contact is turned into a SIP URI before dialing, and lookupContact later receives
        // that same URI.
        contact = ContactUtils.toSipUri(contact);
        IVoIPCall call = voipManager.startCall(contact, isVideo);

        if (call == null) {
            Toaster.show(context, context.getString(R.string.call_establish_failure));

            if (!hasCurrentCall()) {
                CallController.getInstance().notifyNoCall();
            }

        } else {

            Contact contactInfo = new Contact();
            int callId = call.getCallID();
            // The new call becomes current immediately, before the remote side accepts it.
            currentCallId = callId;
            // outgoing state
            Call newCall = new Call(callId, contactInfo, 1, isVideo, transferActiveCallId, isFAC, callController.getSecurityClassificationManager().getHighestLevel(),
                    waitingDTMFs, isTestNumber, originalNumber);

            callHolder.addCall(newCall);
            // When an old call was held, listeners hear onCallAdded, except for FAC calls. A first
            // call instead sets the communication audio mode, starts the session monitor and fires
            // onNewOutgoingCall.
            if (oldCall != null) {
                if (!newCall.isFAC() && eventsListener != null) {
                    eventsListener.onCallAdded(oldCall, newCall);
                }
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                CallSessionMonitor.getInstance().onCallStarted();
                if (eventsListener != null) {
                    eventsListener.onNewOutgoingCall(newCall);
                }
            }
            lookupContact(contact, contactInfo, callId);
        }

    }


    /**
     * Joins two calls by transfer, with the current call as the secondary side. The primary side
     * is the current call's own transfer-talk-first id. When that id is -1, the first background
     * call whose transfer-talk-first id points at the current call is used instead. Example:
     * current call 8 with id -1 and background call 3 pointing at 8 sends transferCallToCall(3,
     * 8).
     */
    public synchronized void completeTransfer() {
        Call primary = getCurrentCall();
        if (primary != null) {
            int primaryCallId = primary.getTransferTalkFirstId();
            int secondaryCallId = currentCallId;

            // Find the background call that waits to be transferred to the current call
            if (primaryCallId == -1) {
                ArrayList<Call> calls = callHolder.getCallsList();
                int size = calls.size();
                for (int i = 0; i < size; i++) {
                    Call call = calls.get(i);
                    if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst() && call.getTransferTalkFirstId() == currentCallId) {
                        primaryCallId = call.getId();
                        break;
                    }
                }
            }

            // The current call is marked transfer-completed before the engine request, and the
            // request's result is not checked here.
            primary.transferCompleted();
            voipManager.transferCallToCall(primaryCallId, secondaryCallId);
        }
    }


    /**
     * Picks the first non-current call in list order as the primary side and transfers it to the
     * current call. With no other call, nothing is sent. Example: calls [4, 7] with current 7 send
     * transferCallToCall(4, 7).
     */
    public synchronized void startTransfer() {
        Call secondaryCall = getCurrentCall();
        if (secondaryCall != null) {
            int primaryCallId = -1;
            int secondaryCallId = secondaryCall.getId();
            ArrayList<Call> calls = callHolder.getCallsList();
            int size = calls.size();

            for (int i = 0; i < size; i++) {
                Call call = calls.get(i);
                if (call != null && call.getId() != currentCallId) {
                    primaryCallId = call.getId();
                    break;
                }
            }

            if (primaryCallId != -1) {
                voipManager.transferCallToCall(primaryCallId, secondaryCallId);
            }
        }
    }

    /**
     * Changes only the local video flag. Callers send any engine request separately.
     */
    private synchronized void setCallAudioOnly(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.setVideo(false);
        }
    }

    private synchronized void setCallVideo(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.setVideo(true);
        }
    }

    private synchronized boolean isOutgoingCall(int callId) {
        Call call = callHolder.getCall(callId);
        return call != null && call.isOutgoing();
    }

    /**
     * With no current call, the first call in the list decides, and an empty list gives false.
     * Otherwise the current call's own flag is used, or false when that call is no longer stored.
     */
    public synchronized boolean isCurrentCallVideo() {
        boolean callVideo = false;

        if (currentCallId == -1) {
            ArrayList<Call> calls = callHolder.getCallsList();
            if (!calls.isEmpty()) {
                callVideo = calls.get(0).isVideo();
            }
        } else {
            callVideo = isCallVideo(currentCallId);
        }
        return callVideo;
    }

    /**
     * Turns the current call into a conference with one new party. The contact joins the call's
     * remote list and the call enters conference setup before the engine is asked. Nothing happens
     * without a current call.
     */
    public void addConferenceParticipant(Contact contact, boolean malformedURI) {
        Logger.debug(TAG, "conf: addConfParticipant");
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        String number = contact.getDisplayNumber();
        String uri = ContactUtils.toSipUri(number);
        URI[] destinations = {new URI(uri)};
        call.addRemoteContactInfo(contact);
        call.initConference();
        voipManager.startConferenceCallWithUris(currentCallId, destinations, malformedURI);
    }

    /**
     * Merges every background call into a conference with the current call, and needs at least two
     * calls plus a current call. Each background call is marked as a pending participant, its id
     * is collected in list order and its contact is added to the current call before the engine
     * request. onConferenceFailed clears those pending marks.
     */
    public void addBackgroundCallsToConference(boolean malformedURI) {
        Logger.debug(TAG, "conf: addConfParticipant");
        Call call = getCurrentCall();
        if (!hasMultipleCalls() || call == null) {
            return;
        }
        ArrayList<Call> calls = getBackgroundCalls();
        int[] callIds = new int[calls.size()];
        for (int i = 0; i < callIds.length; i++) {
            Call bgCall = calls.get(i);
            bgCall.setPendingParticipant();
            callIds[i] = bgCall.getId();
            call.addRemoteContactInfo(bgCall.getCallContactInfo());
        }
        call.initConference();
        voipManager.startConferenceCallWithCalls(currentCallId, callIds, malformedURI);
    }

    /**
     * Adds one more party to an existing conference. The contact lookup is tied to the conference
     * call's id, so its result refreshes that call. The engine request is sent on currentCallId.
     */
    public void addConfParticipant(Contact participant) {
        Logger.debug(TAG, "conf: addConfParticipant");
        Call confCall = getConferenceCall();
        if (confCall == null) {
            return;
        }
        String number = participant.getDisplayNumber();

        lookupContact(number, participant, confCall.getId());
        URI[] destinations = {new URI(ContactUtils.toSipUri(number))};
        Logger.debug(TAG, "Trying to conference: " + destinations[0]);
        voipManager.addParticipantsWithUris(currentCallId, destinations);
    }

    /**
     * Adds background calls to the conference by id. Each call's contact is looked up against the
     * conference call, then all ids go to the engine in one request.
     */
    public void addConfParticipantsById(int[] bgCallIds) {
        Logger.debug(TAG, "conf: addConfParticipantWithID");
        Call confCall = getConferenceCall();
        if (confCall == null) {
            return;
        }
        final int confCallId = confCall.getId();
        for (int id : bgCallIds) {
            Contact participant = getCall(id).getCallContactInfo();
            String number = participant.getDisplayNumber();
            lookupContact(number, participant, confCallId);
        }

        voipManager.addParticipantsWithCalls(confCallId, bgCallIds);
    }

    private synchronized boolean isCallVideo(int callId) {
        Call call = callHolder.getCall(callId);
        return call != null && call.isVideo();
    }

    /**
     * Promotes the first call in list order, or sets -1 when no calls remain. The promoted call is
     * not resumed or otherwise changed.
     */
    private synchronized void updateCurrentCallId() {
        ArrayList<Call> calls = callHolder.getCallsList();
        if (calls.isEmpty()) {
            currentCallId = -1;
        } else {
            currentCallId = calls.get(0).getId();
        }
    }

    /**
     * Starts early media only for outgoing calls that are not yet accepted. Events for accepted or
     * incoming calls are ignored.
     */
    public synchronized void onEarlyMedia(int callId) {
        final Call call = callHolder.getCall(callId);
        if (call != null && call.isOutgoing() && !call.isAccepted()) {
            call.startEarlyMedia();

            if (eventsListener != null) {
                eventsListener.onEarlyMediaReceived(call);
            }
        }
    }

    /**
     * Marks the call started and reports it, ignoring unknown ids. The listener runs while the
     * instance lock is held.
     */
    public synchronized void onCallEstablished(IVoIPCall rcall) {
        int callId = rcall.getCallID();
        final Call call = getCall(callId);
        if (call == null) {
            return;
        }
        call.startCall();

        if (eventsListener != null) {
            eventsListener.onCallEstablished(call);
        }
    }

    /**
     * Finishes setup of an outgoing call the remote side accepted. It refreshes the remote party
     * from the engine URI, starts the call and reports it, then settles the video state. If DTMF
     * groups were queued at dial time, it sends them from a background thread.
     */
    public synchronized void onOutgoingCallAccepted(IVoIPCall call) {
        int callId = call.getCallID();
        Logger.verbose(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
        final Call callEntry = callHolder.getCall(callId);

        if (callEntry == null) {
            return;
        }
        // Read from the engine before any local change, so the video decision below reflects the
        // engine's view.
        boolean isVideoStarted = call.isStartedVideo();


        // Updates callEntry using the server info
        URI callUri = call.callUri();
        if (callUri != null) {
            String remoteParty = callUri.getUserName();
            String paiName = callUri.getDisplayName();

            updateCallParty(callId, remoteParty, paiName);
        }

        callEntry.startCall();
        if (eventsListener != null) {
            eventsListener.onCallEstablished(callEntry);
        }

        boolean isOutgoing = isOutgoingCall(callId);
        boolean isVideo = isCallVideo(callId);

        // Example: a video call answered without started video becomes audio-only locally, and
        // onVideoInviteAnswered gets false. With video started, the call keeps video and the
        // listener gets true. Audio calls skip this block.
        if (isOutgoing && isVideo) {
            if (!isVideoStarted) {
                setCallAudioOnly(callId);
            }
            if (eventsListener != null) {
                eventsListener.onVideoInviteAnswered(callEntry, isVideoStarted);
            }
        }

        if (callEntry.hasWaitingDTMFs()) {
            final ArrayList<String> waitingDTMFs = callEntry.getWaitingDTMFs();

            // Sends each queued group after a 3000 ms pause. Groups ["1234#", "99"] therefore take
            // about six seconds: a wait, five digits, another wait, two digits. The loop stops
            // when no call is current or another call has become current. An interrupt only cuts a
            // pause short.
            new Thread("DialPinsThread") {
                public void run() {
                    for (String pins : waitingDTMFs) {
                        // Wait before sending each group of pins
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            // ignore
                        }

                        if (getCurrentCall() == null) {
                            break; // User dropped this call
                        }
                        if (callEntry.getId() != currentCallId) {
                            break; // User has switched away
                        }

                        int nDigits = pins.length();
                        for (int k = 0; k < nDigits; k++) {
                            sendDtmf(pins.charAt(k));
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * Ends the call and reports onCallTerminated with true, ignoring unknown ids. Listeners
     * receive the Call object after it has left the holder.
     */
    public void onOutgoingCallRejected(int callId) {
        Logger.verbose(TAG, "onOutgoingCallRejected#");

        Call call = getCall(callId);

        if (call != null) {
            endCall(callId);
            if (eventsListener != null) {
                eventsListener.onCallTerminated(true, call);
            }
        }
    }


    /**
     * Shows the busy toast, even for an unknown id, then handles the id like a rejection.
     */
    public void onOutgoingCallBusy(int callId) {
        Logger.verbose(TAG, "onOutgoingCallRejected#");
        Toaster.show(context, context.getString(R.string.user_busy));

        onOutgoingCallRejected(callId);
    }

    /**
     * Removes the call first and then marks it completed elsewhere. Listeners therefore receive a
     * call that is already out of the holder and carries that mark.
     */
    public void onCallCompletedElsewhere(int id) {
        Logger.verbose(TAG, "onCallCompletedElsewhere#");

        Call call = getCall(id);

        if (call != null) {
            endCall(id);
            call.completeElsewhere();
            if (eventsListener != null) {
                eventsListener.onCallTerminated(true, call);
            }
            Toaster.show(context, context.getString(R.string.call_completed_elsewhere));
        }
    }

    /**
     * Behaves like onCallCompletedElsewhere, without the toast.
     */
    public void onCallRingSplash(int id) {
        Logger.verbose(TAG, "onCallRingSplash#");
        Call call = getCall(id);

        if (call != null) {
            endCall(id);
            call.completeElsewhere();
            if (eventsListener != null) {
                eventsListener.onCallTerminated(true, call);
            }
        }
    }

    /**
     * Handles termination reported by the engine and reports onCallTerminated with false. The
     * reject, busy, completed-elsewhere and drop paths pass true instead. terminateAllCalls also
     * reaches this method for each stored call.
     */
    public synchronized void onCallTerminated(int remoteCallId) {
        Logger.verbose(TAG, "[videocall] onCallTerminated " + remoteCallId);
        Call call = callHolder.getCall(remoteCallId);
        if (call != null) {
            endCall(remoteCallId);
            if (eventsListener != null) {
                eventsListener.onCallTerminated(false, call);
            }
        }
    }

    /**
     * Re-applies hold after a remote hold or resume when the call must not be active. A background
     * call is only marked held locally, while the current call gets an engine hold through
     * holdCurrentCall. Example: the remote side resumes background call 7 while 5 is current, so
     * call 7 is marked held with no engine request. During a mobile call, the current call is held
     * on the engine and a toast explains why.
     */
    private void onCallHoldUpdated(final int callId) {
        Logger.debug(TAG, "onCallHoldUpdated#" + callId);
        Call call = getCall(callId);

        if (call == null) {
            return;
        }

        // A call that is not on hold is put on hold when it is in the background
        // or when a mobile call is in progress
        boolean isGSMCallInProgress = CallController.getInstance().isNativeCallInProgress();
        if (call.isOnHold() == false && (isGSMCallInProgress || callId != currentCallId)) {
            Logger.debug(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
            Logger.debug(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);

            if (callId != currentCallId) {
                call.holdCall();
            } else {
                holdCurrentCall();
            }

            if (isGSMCallInProgress) {
                Toaster.show(context, context.getString(R.string.autohold_by_mobile_call_in_progress));
            }
        }
    }

    public void setRejectOnNativeCallAnswered() {
        rejectOnNativeCallAnswered = true; // An accepted call is terminated when a mobile call goes off-hook
    }

    /**
     * Rejects the call on the engine, removes it and reports onCallTerminated with true; null is
     * ignored. Unlike rejectCall, it does not call terminateCall on the Call first.
     */
    private void dropCall(Call call) {
        if (call == null) {
            return;
        }
        final int callId = call.getId();
        voipManager.rejectCall(callId);

        endCall(callId);
        if (eventsListener != null) {
            eventsListener.onCallTerminated(true, call);
        }
    }

    /**
     * Sets the local video flag and reports the invite as answered with video. onCallUpdated fires
     * only when this is the current call.
     */
    public void onVideoUpgraded(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            setCallVideo(callId);
            if (eventsListener != null) {
                eventsListener.onVideoInviteAnswered(call, true);
            }
            if (eventsListener != null && callId == currentCallId) {
                eventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * Acts as a toggle on the local flag. A video call becomes audio-only and fires
     * onDowngradedToAudio. An audio call keeps its flag and fires onVideoInviteAnswered with
     * false.
     */
    public void onCallVideoChanged(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            if (call.isVideo()) {
                setCallAudioOnly(callId);
                if (eventsListener != null) {
                    eventsListener.onDowngradedToAudio();
                }
            } else {
                if (eventsListener != null) {
                    eventsListener.onVideoInviteAnswered(call, false);
                }
            }

            if (eventsListener != null && callId == currentCallId) {
                eventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * Handles a remote request to add video. With video disabled, the engine is told to stay on
     * audio without asking the user. Otherwise the listener asks the user, and the answer sets the
     * local flag before the matching engine request. With no listener set, this method sends no
     * reply.
     */
    public void onVideoUpgradeRequest(final int callId) {
        final Call call = getCall(callId);
        if (call == null) {
            return;
        }

        if (!CallController.getInstance().isVideoEnabled()) {
            // Video is disabled, reject the upgrade
            Logger.verbose(TAG, "reject upgrade to video");
            voipManager.downgradeCallToAudio(callId);

            return; // Can't and won't upgrade to video
        }

        if (eventsListener != null) {
            eventsListener.askForVideoUpgrade(call, new VideoUpgradeListener() {
                @Override
                public void onVideoUpgradeRejected() {
                    setCallAudioOnly(callId);
                    voipManager.downgradeCallToAudio(callId);
                }

                @Override
                public void onVideoUpgradeAccepted() {
                    setCallVideo(callId);
                    voipManager.upgradeCallToVideo(callId);
                }
            });
        }
    }

    /**
     * Marks the call as held by the remote side and notifies. It then runs onCallHoldUpdated while
     * still holding the instance lock.
     */
    public synchronized void onRemoteHold(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.remoteHoldCall();
            if (eventsListener != null) {
                eventsListener.onRemoteHold();
            }
            onCallHoldUpdated(callId);
        }
    }

    /**
     * Marks the call resumed. The UI hears onRemoteResume only for the current call, and only
     * while no mobile call is active. onCallHoldUpdated then holds the call again if it is in the
     * background or a mobile call is active.
     */
    public synchronized void onRemoteResume(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.resumeCall();
            if (eventsListener != null && callId == currentCallId &&
                    !CallController.getInstance().isNativeCallInProgress()) {
                eventsListener.onRemoteResume();
            }

            onCallHoldUpdated(callId);
        }
    }

    /**
     * Moves the current call to the id of the created conference.
     *
     * @param newCallId - id of the conference call
     */
    public synchronized void onConferenceCreated(int newCallId) {
        Logger.debug(TAG, "[videocall] onConferenceCreateSuccess()");
        Call call = getCurrentCall();
        if (call != null) {

            // Removal uses the id the call has before startConference. The call is stored again
            // only after currentCallId has moved to newCallId.
            callHolder.removeCall(call.getId());
            call.startConference(newCallId);
            currentCallId = newCallId;
            callHolder.addCall(call);

            // The conference starts unmuted, and the most recently added contact is looked up
            // against the new conference id.
            call.unmuteCall();
            String number = call.getLastConferenceContact().getDisplayNumber();
            lookupContact(number, call.getLastConferenceContact(), currentCallId);
            if (eventsListener != null) {
                eventsListener.onCreateConferenceSuccess();
            }
        }
    }

    /**
     * Clears pending-participant marks on background calls, ends conference setup on the current
     * call and resumes it. While a mobile call is active, the resume is refused with a toast, but
     * the failure is still reported.
     */
    public synchronized void onConferenceFailed() {
        ArrayList<Call> calls = getBackgroundCalls();
        for (Call c : calls) {
            c.resetPendingParticipant();
        }
        Call call = getCurrentCall();
        if (call != null) {
            call.initConferenceFailed();
            resumeCurrentCall();
            if (eventsListener != null) {
                eventsListener.onCreateConferenceFailed();
            }
        }
    }

    /**
     * Reports success only when a conference call exists.
     */
    public void onConferenceParticipantAdded() {
        Call call = getConferenceCall();
        if (call != null) {
            if (eventsListener != null) {
                eventsListener.onAddConferenceParticipantSuccess();
            }
        }
    }

    /**
     * Clears pending marks, removes the failed party from the conference's contacts by remoteParty
     * and refreshes the display before notifying.
     */
    public void onConferenceParticipantFailed(String remoteParty) {
        ArrayList<Call> calls = getBackgroundCalls();
        for (Call c : calls) {
            c.resetPendingParticipant();
        }

        Call call = getConferenceCall();
        if (call != null) {
            call.removeRemoteContactInfo(remoteParty);
            call.updateDisplayInformation();
            if (eventsListener != null) {
                eventsListener.onAddConferenceParticipantFailed();
                eventsListener.onCallInfoGathered(call);
            }
        }
    }

    public void onTransferFailed() {
        if (hasCurrentCall() && eventsListener != null) {
            eventsListener.onTransferFailed();
        }
    }

    /**
     * Static and only logs; no call state changes on success.
     */
    public static void onTransferSuccess() {
        Logger.debug(TAG, "transfer is successful");
    }

    /**
     * Walks a clone taken before any call ends, so removals made by onCallTerminated through
     * endCall cannot change the list being walked. Each stored call goes through onCallTerminated,
     * which reports it with false when a listener is set.
     */
    public synchronized void terminateAllCalls() {
        ArrayList<Call> callsList = (ArrayList<Call>) callHolder.getCallsList().clone();
        int size = callsList.size();
        for (int i = 0; i < size; i++) {
            Call call = callsList.get(i);
            if (call != null) {
                onCallTerminated(call.getId());
            }
        }
    }

    public void sendVideoDebugText(String entry) {
        if (eventsListener != null) {
            eventsListener.onVideoCallChangeDebugText(entry);
        }

    }

    /**
     * Stores the level on the call if it exists. The classification manager is told whenever
     * sessionId equals the current id, even when no call is stored under it.
     */
    public void setCallSecurityLevel(int sessionId, String securityLevel) {
        Call call = getCall(sessionId);
        if (call != null) {
            call.setSecurityLevel(securityLevel);
        }

        if (currentCallId == sessionId) {
            CallController.getInstance().getSecurityClassificationManager().notifyLevelChanged(securityLevel);
        }
    }

    public void onCallQualityChanged(int quality) {
        if (eventsListener != null) {
            eventsListener.onCallQualityChanged(quality);
        }
    }

    /**
     * Compares number with each configured test number through StringUtils.isSamePhoneNumber.
     * Returns false when none match or none are configured.
     */
    public boolean isConfiguredNumber(String number) {
        for (TestNumber n : callController.getUCConfiguration().getTestNumbers()) {
            if (StringUtils.isSamePhoneNumber(n.getNumber(), number)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Reacts to mobile call states. On ringing, if a current SIP call exists, one held call is
     * dropped and a current call that is not yet accepted is terminated; one incoming call is
     * dropped in any case. On off-hook, the same drops happen and the current call is held or
     * terminated as described below. On idle, listed devices cycle the audio mode and the listener
     * hears onMobileCallEnded.
     */
    private final class CallStateListener implements TelephonyStateListener {
        @Override
        public void onCallStateChanged(int state, String ignore) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (hasCurrentCall()) {
                    if (hasOnHoldCall()) {
                        Call call = getCallInState(4);
                        SipCallManager.this.dropCall(call);
                    }

                    // hasCurrentCall is checked again because the drop above can promote or clear
                    // the current call through endCall.
                    if (hasCurrentCall() && !getCurrentCall().isAcceptedOrHandover()) {
                        terminateCurrentCall();
                    }
                }
                if (hasIncomingCall()) {
                    Call call = getCallInState(2);
                    SipCallManager.this.dropCall(call);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (hasCurrentCall()) {


                    if (hasOnHoldCall()) {
                        Call call = getCallInState(4);
                        SipCallManager.this.dropCall(call);
                    }
                    Call accepted = getCurrentCall();

                    // Only an accepted or handed-over call, and only while rejectOnNativeCallAnswered is
                    // unset, gets MODE_NORMAL and is put on hold so the mobile call can use the
                    // audio path. Any other current call, including an accepted one once
                    // setRejectOnNativeCallAnswered has run, is terminated instead.
                    if (accepted != null && accepted.isAcceptedOrHandover() && !rejectOnNativeCallAnswered) {

                        // The audio mode goes to MODE_NORMAL before the hold request.
                        // resumeCurrentCall sets MODE_IN_COMMUNICATION again once a resume
                        // succeeds.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        if (accepted.isOnHold() != true) {
                            holdCurrentCall();
                        }

                    } else {
                        terminateCurrentCall();
                    }
                }

                if (hasIncomingCall()) {
                    Call call = getCallInState(2);
                    SipCallManager.this.dropCall(call);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Runs only on listed models with a current call. onMobileCallEnded fires on every
                // idle transition, with or without SIP calls.
                if (isResetDevice && getCurrentCall() != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL); // Force to release something
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); // Set MODE
                }
                // Notify that the mobile call has ended
                if (eventsListener != null) {
                    eventsListener.onMobileCallEnded();
                }
            }
        }

    }

    public void clearVideoListener() {
        videoListener = null;
    }

    /**
     * Stores the aspect-ratio listener and detaches both video views from the current call on the
     * engine. setVideoViews attaches new views.
     */
    public void setVideoListener(VideoViewsAspectRatioListener listener) {
        videoListener = listener;
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.setViewHolders(call.getId(), null, null);
        }
    }

    /**
     * Without a current call, the views are not passed to the engine.
     */
    public void setVideoViews(RelativeLayout localView, RelativeLayout remoteView) {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        voipManager.setViewHolders(call.getId(), localView, remoteView);
    }

    /**
     * Aspect-ratio updates are dropped while no listener is set.
     */
    public void setLocalAspectRatio(float ratio) {
        if (videoListener != null) {
            videoListener.setLocalVideoViewAspectRatio(ratio);
        }
    }

    public void setRemoteAspectRatio(float ratio) {
        if (videoListener != null) {
            videoListener.setRemoteVideoViewAspectRatio(ratio);
        }
    }

    /**
     * Hands the push payload to the engine and returns the engine's result.
     */
    public boolean sendCallData(HashMap<String, String> entries) {
        return voipManager.handlePushNotification(entries);
    }

    /**
     * A held current call blocks the handover with an error toast. When background calls exist, a
     * warning toast is shown, but the handover still starts and listeners hear onStartHandover.
     */
    public void startHandover() {
        Call call = getCurrentCall();
        if (call != null) {
            if (call.isOnHold()) {
                Toaster.show(context, context.getString(R.string.handover_error_all_calls));
                return;
            } else if (hasMultipleCalls()) {
                Toaster.show(context, context.getString(R.string.handover_error_bg_call));
            }

            call.startHandover();

            if (eventsListener != null) {
                eventsListener.onStartHandover();
            }
        }
    }

    /**
     * Failure only adds a toast. The listener is notified of completion either way.
     */
    public void onHandoverCompleted(boolean success) {
        if (!success) {
            Toaster.show(context, context.getString(R.string.handover_error_failed));
        }

        if (eventsListener != null) {
            eventsListener.onHandoverCompleted();
        }
    }
}
