package com.belrito.voipclient;

import android.widget.RelativeLayout;

import java.util.Date;

/**
 * Contract for one call. Native results are compared with these constants by value, so renumbering
 * one changes what BSVoIPCall does.
 */
public interface IVoIPCall {
    // Call states
    public static final int BS_CALL_STATE_REQUESTING = 1;
    /**
     * Of the call states, holdCall and resumeCall branch only on 6, 7 and 8.
     */
    public static final int BS_CALL_STATE_WAITING_FOR_THEM = 2;
    public static final int BS_CALL_STATE_WAITING_FOR_US = 3;
    public static final int BS_CALL_STATE_RESPONDING = 4;
    public static final int BS_CALL_STATE_OPEN = 5;
    public static final int BS_CALL_STATE_ON_HOLD = 6; // on hold by us
    /**
     * 7 and 8 are the in-progress states. While in one, holdCall and resumeCall queue handlers for
     * the same request and fail the opposite one.
     */
    public static final int BS_CALL_STATE_PUTTING_ON_HOLD = 7; // we are currently trying to start holding the call
    public static final int BS_CALL_STATE_RELEASING_HOLD = 8; // we are currently trying to resume after hold

    /**
     * INVALID is -1 and CLOSED is 0, outside the run of states from 1 to 10.
     */
    public static final int BS_CALL_STATE_INVALID = -1;
    public static final int BS_CALL_STATE_CLOSED = 0;
    public static final int BS_CALL_STATE_UPDATING_VIDEO = 9;
    /**
     * Differs from ON_HOLD. resumeCall does not treat a peer hold as held, and reports it as
     * already done.
     */
    public static final int BS_CALL_STATE_ON_HOLD_BY_PEER = 10;                             // on hold by peer

    // Call Type possible values
    public static final int BS_CALL_TYPE_INVALID = -1;
    public static final int BS_CALL_TYPE_AUDIO = 0;
    public static final int BS_CALL_TYPE_VIDEO = 1;

    // Call Recording State possible values
    public static final int BS_CALL_RECORDING_STATE_NONE = 0;
    public static final int BS_CALL_RECORDING_STATE_ERROR = 1;
    public static final int BS_CALL_RECORDING_STATE_STOPPED = 2;
    public static final int BS_CALL_RECORDING_STATE_STARTED = 3;
    public static final int BS_CALL_RECORDING_STATE_PAUSED = 4;

    // Camera rotation possible values.
    public static final int BS_CAMERA_ROTATION_0 = 0;
    /**
     * These are indexes, not degrees. A 270 degree rotation is passed to rotateCamera as 3.
     */
    public static final int BS_CAMERA_ROTATION_90 = 1;
    public static final int BS_CAMERA_ROTATION_180 = 2;
    public static final int BS_CAMERA_ROTATION_270 = 3;

    // Possible values for launching an accept call: audio only or as requested (either audio or video).
    public static final int BS_CALL_ACCEPT_AUDIO_ONLY = 0;
    public static final int BS_CALL_ACCEPT_AS_REQUESTED = 1;

    // HoldCall, ResumeCall status
    public static final int BS_STATUS_SUCCESS = 0;
    /**
     * Passed to HoldResumeFinish.Complete. ALREADY_DONE is sent when no request was needed.
     */
    public static final int BS_STATUS_SUCCESS_ALREADY_DONE = 1;
    /**
     * FAILED covers both a failed request and a request refused because the opposite one is in
     * progress.
     */
    public static final int BS_STATUS_FAILED = 2;

    // Call Rejection possible values
    public static final int BS_REASON_UNKNOWN = 0;
    /**
     * Names share values in pairs at 0, 1 and 2. A reason code maps back to two names, and a
     * switch can list only one name of each pair.
     */
    public static final int BS_REASON_USE_CONFIG = 0; // based on configuration
    public static final int BS_REASON_TERMINATE = 1;
    public static final int BS_REASON_TERMINATED = 1;
    public static final int BS_REASON_OUTGOING_CALL_REJECTED = 2;
    public static final int BS_REASON_DECLINE = 2;
    public static final int BS_REASON_OUTGOING_CALL_BUSY_HERE = 3;
    public static final int BS_REASON_COMPLETED_ELSEWHERE = 4;
    public static final int BS_REASON_RING_SPLASH = 5;
    public static final int BS_REASON_HANDOVER = 6;

    // An invalid call ID
    public static final int INVALID_CALL_ID = -1;

    /**
     * Accepts an incoming call.
     *
     * @param acceptMode BS_CALL_ACCEPT_AS_REQUESTED or BS_CALL_ACCEPT_AUDIO_ONLY.
     *
     * @return false in case of error.
     */
    public boolean acceptCall(int acceptMode);

    /**
     * @return uri of the call
     */
    public URI callUri();

    /**
     * Downgrades an video call to an audio call.
     *
     * @return false in case of error.
     */
    public boolean downgradeCallToAudio();

    /**
     * Ends a call.
     *
     * @return false in case of error.
     */
    public boolean endCall();

    /**
     * Gets the duration of the call.
     *
     * @return the call duration.
     */
    public long getCallDuration();

    /**
     * Get the Call start time as Date object
     *
     * @return the call start time in Date object. Date object can be null in case call is not started yet.
     */
    public Date getCallStartTime();

    /**
     * Gets the call recording mode supported by the call.
     *
     * @return mode of the call recording.
     */
    public int getCallRecordingMode();

    /**
     * Gets the recording state of the call.
     *
     * @return recording state of the call:
     * - BS_CALL_RECORDING_STATE_NONE
     * - BS_CALL_RECORDING_STATE_ERROR
     * - BS_CALL_RECORDING_STATE_STOPPED
     * - BS_CALL_RECORDING_STATE_STARTED
     * - BS_CALL_RECORDING_STATE_PAUSED
     */
    public int getCallRecordingState();

    /**
     * Gets the type of the call.
     *
     * @return Returns the call type.
     */
    public int getCallType();

    /**
     * Gets the state of the call.
     *
     * @return Returns the call state.
     */
    public int getCallState();

    /**
     * @return true if the call is a video call or was ever promoted to a video call. False otherwise.
     */
    public boolean isStartedVideo();
    
    /**
     * @return true if the the user placed the call on hold.
     */
    public boolean isHeld();
    
    /**
     * @return true if we're on hold by the remote party.
     */
    public boolean isHeldByTheRemote();

    /**
     * Holds the call.
     *
     * If we try to call holdCall and the state is already BS_CALL_STATE_ON_HOLD,
     * the completion handlers will be called immediately with BS_STATUS_SUCCESS_ALREADY_DONE.
     *
     * If holdCall() was already called before and has not ended yet,
     * calling it again only adds an additional completion handler.
     * If the same completion handler is passed more than once it will be executed only once.
     *
     * Note: you can pass null as completionHandler and nothing will be triggered.
     *
     * If you call holdCall() while a resume is in process, completionHandler will be called with BS_STATUS_FAILED.
     * In case the request is sent, the completion handlers are called when the hold succeeds or fails.
     *
     * @return true if the call put on hold.
     */
    public boolean holdCall(final HoldResumeFinish completionHandler);
    
    /**
     * Resumes a call.
     *
     * If the call is not on hold, the completion handlers will be called immediately
     * with BS_STATUS_SUCCESS_ALREADY_DONE.
     *
     * If resumeCall() was already called before and has not ended yet,
     * calling it again only adds an additional completion handler.
     * If the same completion handler is passed more than once it will be executed only once.
     *
     * Note: you can pass null as completionHandler and nothing will be triggered.
     *
     * If you call resumeCall() while a hold is in process, completionHandler will be called with BS_STATUS_FAILED.
     * In case the request is sent, the completion handlers are called when the resume succeeds or fails.
     *
     * @return true if the call put off hold.
     */
    public boolean resumeCall(final HoldResumeFinish completionHandler);

    /**
     * @return true if the call was created for outgoing call. False if incoming.
     */
    public boolean isOutgoingCall();

    /**
     * Mutes the audio in call.
     *
     * @return true on success. False in case of error.
     */
    public boolean muteAudio();

    /**
     * @return true if the audio stream for the call was muted.
     */
    public boolean isMutedAudio();

    /**
     * Mutes the video in call.
     *
     * @return true on success. False in case of error.
     */
    public boolean muteVideo();

    /**
     * @return true if the video stream for the call was muted.
     */
    public boolean isMutedVideo();

    /**
     * Puts on hold local video renderer.
     *
     * @return true on success.
     */
    public boolean holdLocalRenderer();

    /**
     * Takes local video renderer off hold.
     *
     * @return true on success. False otherwise.
     */
    public boolean unholdLocalRenderer();

    /**
     * Checks, if local video renderer is on hold.
     *
     * @return true if local video renderer is on hold. False otherwise.
     */
    public boolean isHeldLocalRenderer();

    /**
     * Puts on hold remote video renderer.
     *
     * @return true on success. False otherwise.
     */
    public boolean holdRemoteRenderer();

    /**
     * Takes remote video renderer off hold.
     *
     * @return true on success. False otherwise.
     */
    public boolean unholdRemoteRenderer();

    /**
     * Checks, if remote video renderer is on hold.
     *
     * @return true if remote video renderer is on hold. False otherwise.
     */
    public boolean isHeldRemoteRenderer();

    /**
     * Swaps camera that is used in call.
     *
     * @return true if swap was called.
     */
    public boolean swapCamera();

    /**
     * Unmutes the audio in call.
     *
     * @return true on success. False in case of error.
     */
    public boolean unmuteAudio();

    /**
     * Unmutes the video in call.
     *
     * @return true on success. False in case of error.
     */
    public boolean unmuteVideo();

    /**
     * Upgrades an audio call to a video call.
     *
     * @return true on success. False in case of error.
     */
    public boolean upgradeCallToVideo();


    /**
     * Rejects an incoming call with the given reason.
     * @return true on success. False in case of error.
     */
    public boolean rejectCallWithReason(int reason);


    /**
     * Rejects an incoming call.
     */
    public boolean rejectCall();

    /**
     * Sends a symbol for playing a Dtmf tone.
     *
     * @return true on success.
     */
    public boolean sendDtmfSymbol(char symbol);

    /**
     * Transfers the current call to a call.
     *
     * @return true on success. False in case of an error.
     */
    public boolean transferCallToCall(IVoIPCall call);

    /**
     * Transfers the current call to a URI address.
     *
     * @return true on success. False in case of an error.
     */
    public boolean transferCallToUri(URI uri);

    /**
     * Rotates the camera.
     *
     * @return true on success. False in case of an error.
     */
    public boolean rotateCamera(int cameraRotation);

    /**
     * Starts a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public boolean startCallRecording();

    /**
     * Stops a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public boolean stopCallRecording();

    /**
     * Pauses a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public boolean pauseCallRecording();

    /**
     * Resumes a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public boolean resumeCallRecording();

    /**
     * True while a native handle exists. BSVoIPCall checks that its handle is nonzero.
     */
    public boolean isValid();

    /**
     * Gets the current call security level
     *
     * @return the security level as String object
     */
    public String getSecurityLevel();
    /**
     * An id of the call.
     *
     * @return Returns the call id.
     */
    public int getCallID();

    /**
     * BSVoIPCall starts both ratios at 1.0. Their setters are on BSVoIPCall, not on this
     * interface.
     */
    public float getLocalRatio();

    public float getRemoteRatio();
    /**
     * Stored as given. BSVoIPCall does not check for null.
     */
    public void setLocalViewHolder(RelativeLayout value);
    public RelativeLayout getLocalViewHolder();
    public void setRemoteViewHolder(RelativeLayout value);
    public RelativeLayout getRemoteViewHolder();

    /**
     * Called once per queued handler with one of the BS_STATUS_ values, while the call's lock is
     * held.
     */
    interface HoldResumeFinish {
        void Complete(int callback_status);
    }
}
