/*
 * Connects the app's call logic to a VoIP client library in both directions. Outgoing requests
 * such as sign-in, call control, conference, transfer and recording are routed to the current
 * client. Incoming library events arrive through a delegate that is registered for every handler
 * interface the class implements, and each event is passed to a part of the CallController
 * singleton. The constructor builds the delegate on a dedicated looper thread. initSip must then
 * create the client before the client-facing methods are used, and release or another initSip
 * discards that client.
 */
package com.belrito.android.common.sip;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.recording.CallRecordingManager;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;
import com.belrito.voipclient.URI;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

/**
 * One instance implements every delegate handler interface, so a single registerHandler call in
 * the constructor subscribes it to all of these callbacks.
 */
public final class VoIPManager
    implements
    IVoIPDelegate.AllSignInOutHandler,
    IVoIPDelegate.CallReceivedHandler,
    IVoIPDelegate.UpgradeToVideoRequestedHandler,
    IVoIPDelegate.UpgradedToVideoHandler,
    IVoIPDelegate.DowngradedToAudioHandler,
    IVoIPDelegate.VideoRatioChangedHandler,
    IVoIPDelegate.CallHandoverHandler,
    IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
    IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
    IVoIPDelegate.CallStartedHandler,
    IVoIPDelegate.MessageWaitingIndicationHandler,
    IVoIPDelegate.CallClosedHandler,
    IVoIPDelegate.ConferenceHandler,
    IVoIPDelegate.TransferHandler,
    IVoIPDelegate.DebugHandler,
    IVoIPDelegate.ConnectivityChangedHandler,
    IVoIPDelegate.MissedCallHandler,
    IVoIPDelegate.EarlyMediaHandler,
    IVoIPDelegate.CallInfoUpdatedHandler,
    IVoIPDelegate.RingBackHandler,
    IVoIPDelegate.RingHandler,
    IVoIPDelegate.NetworkChangeHandler,
    IVoIPDelegate.IncomingVideoStreamHandler,
    IVoIPDelegate.InCallRecordingStateChangedHandler,
    IVoIPDelegate.CallRecordingModeChangedHandler,
    IVoIPDelegate.InCallSecurityClassificationChangedHandler,
    IVoIPDelegate.SecurityClassificationUpdatedHandler,
    IVoIPDelegate.SecurityClassificationDisabledHandler,
    IVoIPDelegate.SecurityClassificationIndicationFailedHandler
{

    /**
     * Current VoIP client. It is created and replaced by initSip and set to null by release. Many
     * methods below check it for null first, and the others assume initSip has already succeeded.
     */
    private IVoIPClient client;

    /**
     * Set when a handover starts and cleared when it completes, whatever the outcome.
     * isHandoverInProgress reports it to callers.
     */
    private boolean handoverInProgress = false;

    /**
     * Delegate that receives library events. It is created once in the constructor and handed to
     * every client that initSip builds, so it survives client replacement.
     */
    private IVoIPDelegate delegate;

    private LooperThread looperThread;

    public VoIPManager() {
        // The thread must be running before getLooper is called, because getLooper blocks until
        // run has published the looper. Starting it afterwards would deadlock the constructor.
        looperThread = new LooperThread("VoIPManagerLooperThread");
        looperThread.start();
        delegate = VoIPFactory.createDelegate(looperThread.getLooper());
        delegate.registerHandler(this);
    }

    /**
     * Background thread that owns an Android Looper. It gives the delegate a message loop that is
     * separate from the caller's thread.
     */
    private static final class LooperThread extends Thread {
        private Looper looper;

        public LooperThread(String name) {
            super(name);
        }


        @Override
        public final void run() {
            // prepare attaches a Looper to this thread. myLooper can only return it after prepare
            // has run.
            Looper.prepare();
            // The looper is published under the same monitor that getLooper waits on. notifyAll
            // then wakes every caller blocked there.
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }
            // Runs this thread's message loop. The call does not return while the loop is running.
            Looper.loop();
        }

        /**
         * Blocks until the thread has prepared its looper.
         */
        public final Looper getLooper() {
            synchronized (this) {
                // The loop guards against spurious wakeups and against interrupts, which are
                // caught and ignored. The method returns only once run has set the looper.
                while (looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                return looper;
            }
        }
    }

    /**
     * Persistence callback handed to each VoIP client. The library's byte data is stored as UTF-8
     * strings in the app's preference manager under the key the library supplies.
     */
    private static final IExternalStorage storage = new IExternalStorage() {

        @Override
        public final boolean storeData(String key, byte[] value) {
            try {
                // The bytes are decoded as UTF-8 before being stored as a string. The data
                // round-trips only if it is valid UTF-8 text. Any exception is reported to the
                // library as false.
                CallController.getInstance().getPreferenceManager().putString(key, new String(value,
                    "utf-8"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public final byte[] restoreData(String key) {
            try {
                // The stored string is re-encoded as UTF-8 bytes. The empty-string default is
                // returned for a key that was never stored.
                return CallController.getInstance().getPreferenceManager().getString(key, "").getBytes
                    ("utf-8");
            } catch (Exception e) {
                Logger.error("VoIPManager", "Can't restoreData", e);
            }
            // Reached only when reading or encoding threw. The library then receives null instead
            // of data.
            return null;
        }
    };

    public final boolean isSipConnected() {
        boolean isSipConnected = false;
        if (null != client) {
            int conState = client.getConnectionState();
            // Only connection state 2 counts as connected. Every other state, and a null client,
            // yields false.
            isSipConnected = (2 == conState);
            Logger.info("VoIPManager", "[reconnectSip] isSipConnected " + isSipConnected + " " +
                "conState " + conState);
        }
        return isSipConnected;
    }

    public final String getPushNotificationRetrievalFac() {
        // Looks up the feature access code registered under this service name in the client's
        // configuration. Returns null when no client exists.
        return (null != client) ? client.getFACNumber("Push Notification Retrieval")
            : null;
    }

    public final String getCallRetrieveFac() {
        return (null != client) ? client.getFACNumber("Call Retrieve") : null;
    }

    public final String getCallParkFac() {
        return (null != client) ? client.getFACNumber("Call Park") : null;
    }

    public final String getCallParkRetrieveFac() {
        return (null != client) ? client.getFACNumber("Call Park Retrieve") : null;
    }

    public final void updateConfig(String configXml, String userAgent, String
        deviceLinePort) {
        try {
            // Settings are rebuilt for every call, so the new config always carries the current
            // XSI preferences.
            XsiSettings lpref = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(configXml, userAgent, deviceLinePort, lpref);
            // The existing client is reconfigured in place rather than recreated. If no client
            // exists yet, the failure happens inside the try and is only logged.
            client.updateConfig(config);
        } catch (Exception e) {
            Logger.error("VoIPManager", "Can't intit sip with new config", e);
        }
    }

    public final boolean initSip(String configXml, String userAgent, String
        deviceLinePort) {
        boolean result = false;
        try {
            XsiSettings lpref = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(configXml, userAgent, deviceLinePort, lpref);
            // The push flag comes from the parsed config and must be read before the client is
            // built, because it is a factory argument.
            boolean isPushSupport = config.isVoIPPushNotificationsEnabled();
            if (null != client) {
                // Any previous client is released before its replacement is created, so two
                // clients never coexist. If the parse above throws, the old client is kept
                // untouched.
                client.release();
                client = null;
            }
            client = VoIPFactory.createVoIPClient(config, isPushSupport, delegate, storage);
            // This runs after the client is assigned, because setVoipOverCellularEnabled
            // dereferences client. It applies the stored cellular preference to each new client.
            setVoipOverCellularEnabled(BasePreferences.isVoipOverCellularEnabled());
            // true only when every step succeeded. Any exception leaves result false, and client
            // may then be null if creation failed after the release.
            result = true;
        } catch (Exception e) {
            Logger.error("VoIPManager", "Error", e);
        }

        Logger.info("VoIPManager", "[reconnectSip] initSip " + result);
        return result;
    }

    public final boolean connectSip() {
        // Returns whatever signIn reports, or false when initSip has not produced a client.
        boolean result = (null != client) ? client.signIn() : false;
        Logger.info("VoIPManager", "[reconnectSip] connectSip " + result);
        return result;
    }

    public final void signInIfDisconnected() {
        if (null != client) {
            int conState = client.getConnectionState();
            // States 1, 2 and 4 suppress sign-in. Any other state starts a new signIn. For
            // example, state 2 is left alone and state 0 triggers sign-in. A null client does
            // nothing.
            if (!((1 == conState)
                || (2 == conState)
                || (4 == conState)
            )) {
                client.signIn();
            }
        }
    }

    public final void release() {
        // Nulling the field after release makes repeated calls harmless and makes the null-guarded
        // methods fall back to their defaults.
        if (null != client) {
            client.release();
            client = null;
        }
    }

    public final boolean signOut() {
        return (null != client) ? client.signOut() : false;
    }

    public final boolean handlePushNotification(HashMap<String, String> pushData) {
        // Push payloads are forwarded unchanged. false is returned when no client exists to
        // process them.
        return (null != client) ? client.handlePushNotification(pushData) : false;
    }

    @Override
    public final void onCallReceived(IVoIPCall incomingCall, boolean isVideo) {
        CallController.getInstance().getSipCallManager().onIncomingCall(incomingCall, isVideo);
    }

    @Override
    public final void onUpgradeToVideoRequested(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoUpgradeRequest(call.getCallID());
    }

    @Override
    public final void onUpgradedToVideo(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoUpgraded(call.getCallID());
    }

    @Override
    public final void onDowngradedToAudio(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onCallVideoChanged(call.getCallID());
    }

    @Override
    public final void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio) {
        // The ratio goes to the local or the remote aspect setting depending on which video stream
        // changed.
        if (isLocal) {
            CallController.getInstance().getSipCallManager().setLocalAspectRatio(ratio);
        } else {
            CallController.getInstance().getSipCallManager().setRemoteAspectRatio(ratio);
        }
    }

    @Override
    public final void onCallHandoverStarted(IVoIPClient sender) {
        // The flag is raised before the call manager is told, so anything querying
        // isHandoverInProgress during startHandover already sees true.
        handoverInProgress = true;
        CallController.getInstance().getSipCallManager().startHandover();
    }

    @Override
    public final void onCallHandoverCompleted(IVoIPClient sender, boolean succeeded) {
        // The flag is cleared on both success and failure. Only the succeeded value passed on
        // tells the outcome apart.
        handoverInProgress = false;
        CallController.getInstance().getSipCallManager().onHandoverCompleted(succeeded);
    }

    @Override
    public final void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteHold(call.getCallID());
    }

    @Override
    public final void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteResume(call.getCallID());
    }

    @Override
    public final void onIncomingCallAccepted(IVoIPCall call) {
        // An accepted incoming call is reported as established. Accepted outgoing calls use a
        // separate call-manager entry point.
        CallController.getInstance().getSipCallManager().onCallEstablished(call);
    }

    @Override
    public final void onOutgoingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    @Override
    public final void onCallStarted(IVoIPCall call) {
    }

    @Override
    public final void onMessageWaitingIndication(IVoIPClient sender, int mwiType,
                                                 MWIMessagesInfo messagesInfo) {
        // Only indication type 0 is forwarded, as a new-message count. Other types are ignored.
        if (0 == mwiType) {
            CallController.getInstance().notifyVoiceMailMessageCountChanged(messagesInfo
                .newMessages);
        }
    }

    @Override
    public final void onCallClosed(IVoIPCall callToClose, int reason) {
        // Reason 0 and 1 both end in onCallTerminated. 2 maps to rejected, 3 to busy, 4 to
        // completed elsewhere and 5 to ring splash. Any other reason value is ignored without
        // notifying anyone.
        switch (reason) {
            case 0:
            case 1:
                CallController.getInstance().getSipCallManager().onCallTerminated(callToClose.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager().onOutgoingCallRejected(callToClose.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager().onOutgoingCallBusy(callToClose.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager().onCallCompletedElsewhere(callToClose.getCallID());
                break;
            case 5:
                CallController.getInstance().getSipCallManager().onCallRingSplash(callToClose.getCallID());
                break;
        }
    }

    @Override
    public final void onConferenceCallHasBeenCreated(IVoIPConferenceCall createdCall) {
        CallController.getInstance().getSipCallManager().onConferenceCreated(createdCall.getCallID());
    }

    @Override
    public final void onConferenceCallHasFailed(IVoIPConferenceCall errorCall) {
        CallController.getInstance().getSipCallManager().onConferenceFailed();
    }

    @Override
    public final void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call,
                                                              URI addedParticipant) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAdded();
    }

    @Override
    public final void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall
                                                                        call, URI
                                                                        addedParticipant) {
        // Only the failed participant's user name is forwarded. The conference call object itself
        // is not passed on.
        CallController.getInstance().getSipCallManager().onConferenceParticipantFailed(addedParticipant.getUserName());
    }

    @Override
    public final void onVoipCallHasBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferSuccess();
    }

    @Override
    public final void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailed();
    }

    @Override
    public final void onSignIn(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onConnected();
    }

    @Override
    public final void onSignInFailed(IVoIPClient client, int reason) {
        CallController.getInstance().getSipConnectionManager().onConnectionFailed(reason);
    }

    @Override
    public final void onSignOut(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onDisconnected();
    }

    @Override
    public final void onConnectivityChanged(IVoIPClient sender, boolean connected) {
        if (connected) {
            CallController.getInstance().getSipConnectionManager().onConnected();
        } else {
            CallController.getInstance().getSipConnectionManager().onDisconnected();
        }
    }

    @Override
    public final void onForcedSignOut(IVoIPClient sender, int reason) {
        String message;

        // The reason only chooses the logged text. onForceLogout runs for every reason, including
        // unknown ones.
        switch (reason) {
            case 0:
                message = "Forced sign out";
                break;
            case 1:
                message =
                    "You have reached the maximum number of registered applications.This " +
                        "application will be unregistered.";
                break;
            default:
                message = "Forced sign out - reason uknknown";
                break;
        }
        Logger.info("VoIPManager", message);
        CallController.getInstance().onForceLogout();
    }

    @Override
    public final void onMissedCall(URI remoteUri) {
        // The display name is preferred. When it is null or empty, the user name is shown instead.
        CallController.getInstance().getAppNotificationManager().notifyMissedCall(TextUtils.isEmpty(remoteUri.getDisplayName()) ? remoteUri.getUserName() : remoteUri.getDisplayName());
    }

    @Override
    public final void onEarlyMediaReceived(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onEarlyMedia(call.getCallID());
    }

    @Override
    public final void onCallInfoUpdated(IVoIPCall call, String newName,
        String newDisplayName, String domain) {
        Logger.info("VoIPManager", String.format("[voipmanager] Call info updated for call with " +
                "ID=%d, newName=%s, newDisplayName=%s, domain=%s", call.getCallID(), newName,
            newDisplayName, domain));
        // Stays null when newName is empty, so updateCallParty receives no new URI. For example,
        // name "n" with domain "d" gives "n@d", and name "n" with no domain gives "n".
        String newSipUri = null;
        if (!TextUtils.isEmpty(newName)) {
            newSipUri = TextUtils.isEmpty(domain) ? newName : (newName + "@" + domain);
        }

        CallController.getInstance().getSipCallManager().updateCallParty(call.getCallID(), newSipUri,
            newDisplayName);
    }

    @Override
    public final void onVideoCallDebugTextChanged(String newDebugText) {
        CallController.getInstance().getSipCallManager().sendVideoDebugText(newDebugText);
    }

    @Override
    public final void onSignalLevelChanged(IVoIPCall call, int newLevel) {
        Logger.info("VoIPManager", "Signal level changed. " + "level=" + newLevel);
        // The level is passed through unchanged as the call-quality value.
        CallController.getInstance().getSipCallManager().onCallQualityChanged(newLevel);
    }

    /****************************************************************************************
     * Methods mapped on the client.
     ****************************************************************************************/
    public final void setLMAuthToken(String lmtoken) {
        // Like most methods in this block, this dereferences client directly and so depends on a
        // successful initSip.
        client.setLMAuthToken(lmtoken);
    }

    public final void setStartVideoCallMuted(boolean isStartWithMuteMyVideo) {
        client.setStartVideoCallMuted(isStartWithMuteMyVideo);
    }

    public final void setVideoMuted(int callId, boolean isMuted) {
        // The call is looked up once for the check and again for the action. An unknown id does
        // nothing.
        if (null != client.getCall(callId)) {
            if (isMuted) {
                client.getCall(callId).muteVideo();
            } else {
                client.getCall(callId).unmuteVideo();
            }
        }
    }

    public final void swapCamera(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.swapCamera();
        }
    }

    public final void transferCallToUri(int callId, String remoteUri) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            // The raw string is wrapped in the library's URI type before the transfer.
            call.transferCallToUri(new URI(remoteUri));
        }
    }

    public final void transferCallToCall(int callId, int destinationCallId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            // The destination call is looked up by id on the same client and passed along as
            // found.
            call.transferCallToCall(client.getCall(destinationCallId));
        }
    }

    public final void holdCall(int callId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.holdCall(listener);
        }
    }

    public final void rejectCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.rejectCall();
        }
    }

    public final void muteAudio(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.muteAudio();
        }
    }

    public final void unmuteAudio(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.unmuteAudio();
        }
    }

    public final void acceptIncomingAudioCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            // Accept mode 0 is the same value startCall uses for a non-video call. The video
            // variant below passes 1.
            call.acceptCall(0);
        }
    }

    public final void acceptIncomingVideoCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.acceptCall(1);
        }
    }

    public final void sendDtmf(int callId, char digit) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.sendDtmfSymbol(digit);
        }
    }

    public final boolean rotateCamera(int callId, int angle) {
        IVoIPCall call = client.getCall(callId);
        // Short-circuits to false for an unknown id. Otherwise it reports whatever rotateCamera
        // returns.
        return (null != call) && call.rotateCamera(angle);
    }

    public final IVoIPCall startCall(String phoneNumber, boolean isVideo) {
        // isVideo is translated to the same 1/0 mode used by the accept methods. The new call
        // object is returned to the caller.
        return client.startCallWithUri
            (phoneNumber, (isVideo) ? 1 : 0);
    }

    public final void answerAudioCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.acceptCall(0);
        }

    }

    public final void answerVideoCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.acceptCall(1);
        }
    }

    public final void downgradeCallToAudio(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.downgradeCallToAudio();
        }
    }

    public final void upgradeCallToVideo(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.upgradeCallToVideo();
        }
    }

    public final void resumeCall(int callId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.resumeCall(listener);
        }
    }

    public final void addParticipantsWithCalls(int conferenceCallId, int[] callListIds) {
        // Each id is mapped to a call in the same order. An id with no call leaves a null in that
        // slot.
        IVoIPCall[] calls = new IVoIPCall[callListIds.length];
        for (int index = 0; index < callListIds.length; ++index) {
            calls[index] = client.getCall(callListIds[index]);
        }

        ((IVoIPConferenceCall) client.getCall(conferenceCallId)).addParticipantToConferenceWithCalls(calls);
    }

    public final void endCall(int callId) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.endCall();
        }
    }

    /**
     * The id is cast to a conference call, so it must refer to a conference created through this
     * client.
     */
    public final void addParticipantsWithUris(int conferenceCallId, URI[] uriList) {
        ((IVoIPConferenceCall) client.getCall(conferenceCallId)).addParticipantToConferenceWithUris(uriList);
    }

    public final void changeSecurityClassificationLevel(String newSecurityClassificationLevel) {
        client.changeSecurityClassificationLevel(newSecurityClassificationLevel);
    }

    public final void setViewHolders(final int callId, RelativeLayout localViewHolder, RelativeLayout
        remoteViewHolder) {
        IVoIPCall call = client.getCall(callId);
        if (null != call) {
            call.setLocalViewHolder(localViewHolder);
            call.setRemoteViewHolder(remoteViewHolder);
            // After both view holders are attached, the client's renderers are refreshed so video
            // is drawn into the new layouts.
            client.refreshRenderers();
        }
    }

    public final void setNextCallIsEcho() {
        // Always passes true. This method offers no way to clear the echo setting.
        client.setNextCallIsEcho(true);
    }

    public final void setVoipOverCellularEnabled(boolean enabled) {
        // The setting is inverted: enabling VoIP over cellular means turning off the WiFi-only
        // restriction.
        client.setCallsOnWiFiOnly(!enabled);
    }

    @Override
    public final void onIncomingVideoStreamStarted(IVoIPCall sender) {
        CallController.getInstance().onVideoStarted();
    }

    @Override
    public final void onIncomingVideoStreamStopped(IVoIPCall sender) {
        CallController.getInstance().onVideoStopped();
    }

    @Override
    public final void onStartRingBack(IVoIPClient sender) {
        CallController.getInstance().startRingBack();
    }

    @Override
    public final void onStopRingBack(IVoIPClient sender) {
        CallController.getInstance().stopRingBack();
    }

    @Override
    public final void onStartRing(IVoIPClient sender) {
        CallController.getInstance().startRingtoneAndVibration();
    }

    @Override
    public final void onStopRing(IVoIPClient sender) {
        CallController.getInstance().stopRingtone();
    }

    public final IVoIPConferenceCall startConferenceCallWithUris(int initiatorCallId, URI[] uriList, boolean enableUvs) {
        // The initiator is resolved by id, and the URIs and enableUvs are passed through
        // unchanged. The new conference call is returned.
        return client.startConferenceCallWithUris(client.getCall(initiatorCallId), uriList,
            enableUvs);
    }

    public final IVoIPConferenceCall startConferenceCallWithCalls(int initiatorCallId, int[] callIdsList, boolean enableUvs) {
        // Ids become call objects in the same order before the conference is started, mirroring
        // addParticipantsWithCalls.
        IVoIPCall[] calls = new IVoIPCall[callIdsList.length];
        for (int index = 0; index < callIdsList.length; ++index) {
            calls[index] = client.getCall(callIdsList[index]);
        }

        return client.startConferenceCallWithCalls(client.getCall(initiatorCallId), calls,
            enableUvs);
    }

    public final boolean isHandoverInProgress() {
        return handoverInProgress;
    }

    @Override
    public final void onNetworkAvailabilityChanged(int[] networkTypes, String[] names) {
        // The network types and names are not used. Any availability change just triggers
        // onNetworkStateChanged.
        CallController.getInstance().getSipConnectionManager().onNetworkStateChanged();
    }

    /*******************************************************************************************
     * Media recording
     *******************************************************************************************/

    public final void startCallRecording(int callId) {
        // The recording methods check both the client and the call, so they do nothing before
        // initSip or after release.
        if (null != client) {
            IVoIPCall call = client.getCall(callId);
            if (null != call) {
                call.startCallRecording();
            }
        }
    }

    public final void stopCallRecording(int callId) {
        if (null != client) {
            IVoIPCall call = client.getCall(callId);
            if (null != call) {
                call.stopCallRecording();
            }
        }
    }

    public final void pauseCallRecording(int callId) {
        if (null != client) {
            IVoIPCall call = client.getCall(callId);
            if (null != call) {
                call.pauseCallRecording();
            }
        }

    }

    public final void resumeCallRecording(int callId) {
        if (null != client) {
            IVoIPCall call = client.getCall(callId);
            if (null != call) {
                call.resumeCallRecording();
            }
        }
    }

    public final void forceUpdateNetworkState() {
        if (null != client) {
            client.forceUpdateNetworkState();
        }
    }

    @Override
    public final void onInCallRecordingStateChanged(IVoIPCall sender) {
        // Events for calls other than the current one are dropped, so the recording indicator
        // always reflects the current call only.
        if (CallController.getInstance().isCurrentCall(sender.getCallID())) {
            int state = sender.getCallRecordingState();
            CallRecordingManager recordingManager = CallRecordingManager.getInstance();
            // States 0 to 2 all show as stopped, 3 shows as active and 4 as paused. Any other
            // state leaves the indicator unchanged.
            switch (state) {
                case 0:
                case 1:
                case 2:
                    recordingManager.showRecordingStopped();
                    break;
                case 3:
                    recordingManager.showRecordingActive();
                    break;
                case 4:
                    recordingManager.showRecordingPaused();
                    break;
            }
        }
    }

    @Override
    public final void onCallRecordingModeChanged(int newfMode) {
        CallRecordingManager.getInstance().setRecordingMode(newfMode);
    }

    @Override
    public final void onInCallSecurityClassificationChanged(IVoIPCall sender) {
        // The call's current level is read from the sender at the time of the event and stored
        // against its id.
        CallController.getInstance().getSipCallManager().setCallSecurityLevel(sender.getCallID(), sender
            .getSecurityLevel());
    }

    @Override
    public final void onSecurityClassificationUpdated() {
        // Both the allowed levels and the override level are read from the client at the time of
        // the event, then applied together.
        String[] availableLevels = client.getSecurityClassificationAllowedLevels();
        String overrideLevel = client.getSecurityClassificationLevel();
        CallController.getInstance().getSecurityClassificationManager().applyLevels(availableLevels,
            overrideLevel);
    }

    @Override
    public final void onSecurityClassificationDisabled() {
        // Clears every level when the library reports that security classification is disabled.
        CallController.getInstance().getSecurityClassificationManager().clearLevels();
    }

    @Override
    public final void onSecurityClassificationIndicationFailed() {
        // A failed indication only triggers a refresh in the classification manager. No levels are
        // changed here.
        CallController.getInstance().getSecurityClassificationManager().notifyRefresh();
    }
}
