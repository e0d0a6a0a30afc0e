/*
 * Declares the callback contract between the VoIP client and whoever listens to it. IBaseHandler
 * is an empty supertype of every handler interface nested here, so one pair of methods,
 * registerHandler and unregisterHandler, accepts any of them. Each nested interface groups the
 * callbacks for one kind of event: network and connectivity, sign-in and sign-out, ringing, the
 * call lifecycle, video, hold and resume, security classification, recording, conference and
 * transfer, and debug output. Several of them carry int constants that name the codes passed to
 * their callback. A listener implements only the interfaces it needs.
 */
package com.belrito.voipclient;

public interface IVoIPDelegate {

	/**
	 * Has no methods. It only marks a type as something the register and unregister methods take,
	 * so one parameter type covers every handler interface below.
	 */
	public interface IBaseHandler
	{}

	/**
	 * Declared with the marker type so one method serves every handler interface. What the
	 * returned boolean reports is left to the implementing class.
	 */
	public boolean registerHandler(IBaseHandler handler);
	public boolean unregisterHandler(IBaseHandler handler);

	public interface NetworkChangeHandler extends IBaseHandler
	{
		/**
		 * NETWORK_ codes are declared beside the int array networkTypes of the callback below.
		 */
		public static final int NETWORK_WIFI = 0;
		public static final int NETWORK_MOBILE = 1;
		public static final int NETWORK_OTHER = 2;

		public void onNetworkAvailabilityChanged(final int[] networkTypes, final String[] networkNames);
	}

	public interface ConnectivityChangedHandler extends IBaseHandler
	{
		/**
		 * Receives the client together with a single online flag, unlike NetworkChangeHandler,
		 * which receives arrays describing networks.
		 */
		public void onConnectivityChanged(IVoIPClient client, boolean appIsOnline);
	}

	/**
	 * Combines four interfaces, so an implementing class must provide onSignIn, onForcedSignOut,
	 * onSignOut and onSignInFailed, and one object then satisfies all four types.
	 */
	public interface AllSignInOutHandler extends SignInHandler, ForcedSignOutHandler, SignOutHandler, SignInFailedHandler
	{}

	public interface SignInHandler extends IBaseHandler
	{
		public void onSignIn(IVoIPClient client);
	}

	public interface SignInFailedHandler extends IBaseHandler
	{
		/**
		 * Codes for signInFailedReason, numbered 0 to 5. UNKNOWN is 0, which is also the default
		 * value of an int.
		 */
		public static final int UNKNOWN = 0;
		public static final int OUT_OF_MEMORY = 1;
		public static final int NO_SIP_HOST = 2;
		public static final int NULL_CREDENTIALS = 3;
		public static final int USER_NOT_FOUND = 4;
		public static final int SIGN_IN_ABORTED = 5;

		public void onSignInFailed(IVoIPClient client, int signInFailedReason);
	}

	public interface SignOutHandler extends IBaseHandler
	{
		public void onSignOut(IVoIPClient client);
	}

	public interface ForcedSignOutHandler extends IBaseHandler
	{
		/**
		 * Codes for forcedSignOutReason.
		 */
		public static final int REASON_FORCED_LOGOUT = 0;
		public static final int RESON_FORCED_PN_DEREGISTRATION = 1;

		public void onForcedSignOut(IVoIPClient client, int forcedSignOutReason);
	}

	public interface MessageWaitingIndicationHandler extends IBaseHandler
	{
		/**
		 * Codes for indicatorTypeMWI, numbered 0 to 6 with MWI_UNKNOWN last.
		 */
		public static final int MWI_VOICE_MESSAGE = 0;
		public static final int MWI_VIDEO_MESSAGE = 1;
		public static final int MWI_FAX_MESSAGE = 2;
		public static final int MWI_PAGER_MESSAGE = 3;
		public static final int MWI_MULTIMEDIA_MESSAGE = 4;
		public static final int MWI_TEXT_MESSAGE = 5;
		public static final int MWI_UNKNOWN = 6;

		public void onMessageWaitingIndication(IVoIPClient client, int indicatorTypeMWI, MWIMessagesInfo mwiMessagesInfo);
	}

	public interface CallHandoverHandler extends IBaseHandler
	{
		public void onCallHandoverStarted(IVoIPClient client);
		public void onCallHandoverCompleted(IVoIPClient client, boolean wasSuccessful);
	}

	public interface RingHandler extends IBaseHandler
	{
		public void onStartRing(IVoIPClient client);
		public void onStopRing(IVoIPClient client);
	}

	public interface RingBackHandler extends IBaseHandler
	{
		public void onStartRingBack(IVoIPClient client);
		public void onStopRingBack(IVoIPClient client);
	}

	public interface CallReceivedHandler extends IBaseHandler
	{
		/**
		 * The isRinging flag travels with the call, so a handler learns in the same callback
		 * whether this call rings.
		 */
		public void onCallReceived(IVoIPCall voipCall, boolean isRinging);


	}

	public interface CallStartedHandler extends IBaseHandler
	{
		/**
		 * Direction-specific acceptance has its own callback, so a handler that cares about
		 * direction need not inspect the call.
		 */
		public void onCallStarted(IVoIPCall voipCall);
		public void onIncomingCallAccepted(IVoIPCall voipCall);
		public void onOutgoingCallAccepted(IVoIPCall voipCall);
	}

	public interface CallClosedHandler extends IBaseHandler
	{
		/**
		 * Codes for the reason of onCallClosed, numbered 0 to 6. REASON_UNKNOWN is 0.
		 */
		public static final int REASON_UNKNOWN = 0;
		public static final int REASON_TERMINATED = 1;
		public static final int REASON_OUTGOING_CALL_REJECTED = 2;
		public static final int REASON_OUTGOING_CALL_BUSY_HERE = 3;
		public static final int REASON_COMPLETED_ELSEWHERE = 4;

		public static final int REASON_RING_SPLASH = 5;

		public static final int REASON_HANDOVER = 6;

		public void onCallClosed(IVoIPCall call, int reason);
	}

	public interface EarlyMediaHandler extends IBaseHandler
	{
		public void onEarlyMediaReceived(IVoIPCall voipCall);
	}

	public interface CallInfoUpdatedHandler extends IBaseHandler
	{
		public void onCallInfoUpdated(IVoIPCall call, String infoRender, String infoCompanyName, String infoCustomData);
	}

	public interface MissedCallHandler extends IBaseHandler
	{
		/**
		 * The only call-related callback here that receives a URI instead of a call object. Though
		 * written without public, it is public like every interface method.
		 */
		void onMissedCall(URI replacesCallId);
	}

	public interface VideoRatioChangedHandler extends IBaseHandler
    {
        /**
         * incomingStream tells whether newVideoRatio applies to the incoming stream.
         */
        public void onVideoRatioChanged(IVoIPCall voipCall, boolean incomingStream, float newVideoRatio);
    }

	public interface UpgradeToVideoRequestedHandler extends IBaseHandler
	{
		public void onUpgradeToVideoRequested(IVoIPCall call);
	}

	public interface UpgradedToVideoHandler extends IBaseHandler
	{
		public void onUpgradedToVideo(IVoIPCall call);
	}

	public interface DowngradedToAudioHandler extends IBaseHandler
	{
		public void onDowngradedToAudio(IVoIPCall call);
	}

	public interface CallHoldStatusHandler extends IBaseHandler
	{
		/**
		 * Unlike CallHasBeenHeldByTheOtherSideHandler, this callback carries a success flag.
		 */
		public void onCallHoldStatus(IVoIPCall call, boolean success);
	}

	public interface CallResumeStatusHandler extends IBaseHandler
	{
		public void onCallResumeStatus(IVoIPCall call, boolean success);
	}

	public interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler
	{
		public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
	}

	public interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler
	{
		public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
	}

	public interface SecurityClassificationUpdatedHandler extends IBaseHandler
	{
		/**
		 * The three security-classification callbacks below take no arguments, so a handler
		 * receives neither a client nor a call from them.
		 */
		public void onSecurityClassificationUpdated();
	}

    public interface SecurityClassificationDisabledHandler extends IBaseHandler
    {
        public void onSecurityClassificationDisabled();
    }

    public interface SecurityClassificationIndicationFailedHandler extends IBaseHandler
    {
        public void onSecurityClassificationIndicationFailed();
    }

	public interface InCallSecurityClassificationChangedHandler extends IBaseHandler
	{
		public void onInCallSecurityClassificationChanged(IVoIPCall call);
	}

	public interface CallRecordingModeChangedHandler extends IBaseHandler
	{
		/**
		 * Codes for newState of onCallRecordingModeChanged, numbered 0 to 4. That callback, like
		 * the security-classification ones, receives no client or call.
		 */
		public static final int BS_CALL_RECORDING_MODE_NEVER = 0;
		public static final int BS_CALL_RECORDING_MODE_ALWAYS = 1;
		public static final int BS_CALL_RECORDING_MODE_ALWAYS_CONTROLS = 2;
		public static final int BS_CALL_RECORDING_MODE_ON_DEMAND = 3;
		public static final int BS_CALL_RECORDING_MODE_ON_DEMAND_USER_START = 4;

		public void onCallRecordingModeChanged(int newState);
	}

	public interface InCallRecordingStateChangedHandler extends IBaseHandler
	{
		public void onInCallRecordingStateChanged(IVoIPCall call);
	}

	public interface RingSplashHandler extends IBaseHandler
	{
		public void onRingSplashReceived(IVoIPClient voipClient, RingSplashInfo ringSplashInfo);
	}

	public interface UpdatePushRegistrationHandler extends IBaseHandler
	{
		public void onUpdatePushRegistration(IVoIPClient voipClient);
	}

	public interface ConferenceHandler extends IBaseHandler
	{
		public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);
		public void onConferenceCallHasFailed(IVoIPConferenceCall call);
		/**
		 * Participants are identified by URI, alongside the conference call they belong to.
		 */
		public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, URI participant);
		public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, URI participant);
	}

	public interface TransferHandler extends IBaseHandler
	{
		public void onVoipCallHasBeenTransferred(IVoIPCall call);
		public void onVoipCallHasNotBeenTransferred(IVoIPCall call);
	}

	public interface IncomingVideoStreamHandler extends IBaseHandler
	{
		public void onIncomingVideoStreamStarted(IVoIPCall call);
		public void onIncomingVideoStreamStopped(IVoIPCall call);
	}

	public interface DebugHandler extends IBaseHandler
	{
		public void onVideoCallDebugTextChanged(String text);

		/**
		 * Codes for newSignalLevel, ordered from worst to best, so a higher number means a better
		 * signal.
		 */
		public static final int SIGNAL_BAD = 0;
		public static final int SIGNAL_MIDLE = 1;
		public static final int SIGNAL_GOOD = 2;
		public void onSignalLevelChanged(IVoIPCall call, int newSignalLevel);
	}
}
