/*
 * A callback contract with no default methods, so every implementer must handle all of these
 * events. They cover the call lifecycle from a new call to its termination, hold and resume,
 * waiting-call accept and swap, transfer, conference, video upgrade and downgrade, quality changes
 * and handover.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Events of the SIP calls that SipCallManager reports to the call controller.
 */
public interface SipEventsListener {
	void onNewIncomingCall(Call call);
	void onNewOutgoingCall(Call call);
	void onCallEstablished(Call call);
	void onVideoInviteAnswered(Call call, boolean accepted);
	void onCallTerminated(boolean rejected, Call call);
	void onEarlyMediaReceived(Call call);
	void onCallUpdated(Call call);
	void onExecuteCurrentCallHold();
	void onExecuteCurrentCallResume();
	void onCallRinging();
	/**
	 * The implementer receives a VideoUpgradeListener and reports the user's accept or reject
	 * answer back through it.
	 */
	void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener);
	void onDowngradedToAudio();
	void onRemoteHold();
	void onRemoteResume();
	void onCallInfoGathered(Call call);
	/**
	 * Events about two calls pass the background call first, then the foreground one.
	 */
	void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall);
	void onAcceptWaitingCallFailed();
	void onMobileCallEnded();
	void onCallAdded(Call backgroundCall, Call foregroundCall);
	void onSwapFailed();
	void onSwapSuccess(Call backgroundCall, Call foregroundCall);
	void onTransferFailed();
	void onVideoCallChangeDebugText(String text);
	void onCreateConferenceSuccess();
	void onCreateConferenceFailed();
	void onAddConferenceParticipantSuccess();
	void onAddConferenceParticipantFailed();
	void onCallQualityChanged(int callQuality);
	void onClearVideoInvite();
	void onStartHandover();
	void onHandoverCompleted();
}
