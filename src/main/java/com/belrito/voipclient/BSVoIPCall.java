package com.belrito.voipclient;

import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Java state for one call around a native handle. Hold and resume share one list of pending
 * completion handlers, guarded by this object's monitor.
 */
class BSVoIPCall implements IVoIPCall {
    private int m_callID;
    /**
     * Never assigned in Java code here. A value of 0 makes isValid return false.
     */
    private long m_handle;
    /**
     * Lock this object before touching the list. holdCall and resumeCall are synchronized, and the
     * status callbacks lock the same object.
     */
    private List<HoldResumeFinish> m_holdResumeCompletionBlockArr = new ArrayList<HoldResumeFinish>();
    private native long getCallStartTimeAsSecsFromEpoch();
    private native boolean resumeCallNative();
    private native boolean holdCallNative();

    private RelativeLayout m_localViewHolder; // the RelativeLayout holder for local view
    private RelativeLayout m_remoteViewHolder; // the RelativeLayout holder for remote view

    private float m_localRatio = 1.f; // the initial ratio for local view
    private float m_remoteRatio = 1.f; // the initial ratio for remote view

    // A tag to use in logs.
    private static final String TAG = "BSVoIPCall";

    /**
     * Constructor - set the ID of the call.
     *
     * @param callID The ID of the call.
     */
    public BSVoIPCall(int callID){
        m_callID = callID;
    }

    /**
     * Gets the Call ID
     *
     * @return The Call ID.
     */
    public int getCallID(){
        return m_callID;
    }

    public boolean isValid() {
        return ((0 != m_handle) ? true : false);
    }

    /**
     * Accepts an incoming call.
     *
     * @param acceptMode BS_CALL_ACCEPT_AS_REQUESTED or BS_CALL_ACCEPT_AUDIO_ONLY.
     *
     * @return false in case of error.
     */
    public native boolean acceptCall(int acceptMode);

    /**
     * @return uri of the call
     */
    public native URI callUri();

    /**
     * Downgrades an video call to an audio call.
     *
     * @return false in case of error.
     */
    public native boolean downgradeCallToAudio();

    /**
     * Ends a call.
     *
     * @return false in case of error.
     */
    public native boolean endCall();

    /**
     * Gets the duration of the call.
     *
     * @return the call duration.
     */
    public native long getCallDuration();

    /**
     * Get the Call start time as Date object
     *
     * @return the call start time in Date object, or null if the native start time is 0.
     */
    public Date getCallStartTime(){
        Date startTime = null;

        long startTimeSecs = getCallStartTimeAsSecsFromEpoch();
        // 0 means there is no start time yet, and null is returned.
        if (startTimeSecs != 0) {
            // Converts seconds to milliseconds in long arithmetic. For example, 1500000000 s
            // becomes 1500000000000 ms with no int overflow.
            startTime = new Date(startTimeSecs * 1000);
        }

        return startTime;
    }

    /**
     * Gets the call recording mode supported by the call.
     *
     * @return mode of the call recording.
     */
    public native int getCallRecordingMode();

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
    public native int getCallRecordingState();

    /**
     * Gets the type of the call.
     *
     * @return Returns the call type.
     */
    public native int getCallType();

    /**
     * Gets the state of the call.
     *
     * @return Returns the call state.
     */
    public native int getCallState();

    /**
     * @return true if the call is a video call or was ever promoted to a video call. False otherwise.
     */
    public native boolean isStartedVideo();
    
    /**
     * @return true if the the user placed the call on hold.
     */
    public native boolean isHeld();
    
    /**
     * @return true if we're on hold by the remote party.
     */
    public native boolean isHeldByTheRemote();

    /**
     * Holds the call.
     *
     * @return true if the call put on hold.
     */
    public synchronized boolean holdCall(final HoldResumeFinish completionHandler) {
        // Handlers completed here run on the caller's thread while this object is locked. Only the
        // status callbacks run them on the client handler.
        boolean result = false;

        int state = getCallState();

        // A resume is in progress. Only this handler fails, and pending ones are left queued.
        if (state == BSVoIPCall.BS_CALL_STATE_RELEASING_HOLD) {
            if (completionHandler != null) {
                completionHandler.Complete(IVoIPCall.BS_STATUS_FAILED);
            }
        } else {
            // contains uses equals, so a handler passed twice is queued and run only once.
            if (completionHandler != null && !m_holdResumeCompletionBlockArr.contains(completionHandler)) {
                m_holdResumeCompletionBlockArr.add(completionHandler);
            }

            // A hold is already under way. The handler waits in the list for onCallHoldStatus.
            if (state == BSVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD) {
                result = true;
            } else if (state == BSVoIPCall.BS_CALL_STATE_ON_HOLD) {
                // Completes every queued handler, not only this one, since the call is already
                // held.
                for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
                    block.Complete(IVoIPCall.BS_STATUS_SUCCESS_ALREADY_DONE);
                }
                m_holdResumeCompletionBlockArr.clear();
                result = true;
            } else {
                // If the request is sent, the handler stays queued until onCallHoldStatus reports
                // the outcome.
                result = holdCallNative();
                if (!result && completionHandler != null) {
                    m_holdResumeCompletionBlockArr.remove(completionHandler);
                    completionHandler.Complete(IVoIPCall.BS_STATUS_FAILED);
                }
            }
        }

        return result;
    }
    
    /**
     * Reports the result of a hold request to the pending completion handlers.
     */
    void onCallHoldStatus(final boolean status) {
        // Posted so handlers run on the client handler's thread. The lock in run waits for any
        // hold or resume call in progress.
        BSVoIPClient.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (BSVoIPCall.this) {
                    for (HoldResumeFinish finish : m_holdResumeCompletionBlockArr) {
                        finish.Complete(status ? IVoIPCall.BS_STATUS_SUCCESS : IVoIPCall.BS_STATUS_FAILED);
                    }

                    // Clears all pending handlers, including any queued by resumeCall, since both
                    // share the list.
                    m_holdResumeCompletionBlockArr.clear();
                }
            }
        });
    }

    /**
     * Resumes a held call.
     *
     * @return true if the call put off hold.
     */
    public synchronized boolean resumeCall(final HoldResumeFinish completionHandler) {
        boolean result = false;

        int state = getCallState();

        // A hold is in progress. Only this handler fails, and pending ones are left queued.
        if (state == BSVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD) {
            if (completionHandler != null) {
                completionHandler.Complete(IVoIPCall.BS_STATUS_FAILED);
            }
        } else {
            if (completionHandler != null && !m_holdResumeCompletionBlockArr.contains(completionHandler)) {
                m_holdResumeCompletionBlockArr.add(completionHandler);
            }

            // A resume is already under way. The handler waits in the list for onCallResumeStatus.
            if (state == BSVoIPCall.BS_CALL_STATE_RELEASING_HOLD) {
                result = true;
            } else if (state != BSVoIPCall.BS_CALL_STATE_ON_HOLD) {
                for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
                    block.Complete(IVoIPCall.BS_STATUS_SUCCESS_ALREADY_DONE);
                }
                m_holdResumeCompletionBlockArr.clear();

                result = true;
            } else {
                // If the request is sent, the handler stays queued until onCallResumeStatus reports
                // the outcome.
                result = resumeCallNative();
                if (!result && completionHandler != null) {
                    m_holdResumeCompletionBlockArr.remove(completionHandler);
                    completionHandler.Complete(IVoIPCall.BS_STATUS_FAILED);
                }
            }
        }

        return result;
    }

    /**
     * Reports the result of a resume request to the pending completion handlers.
     */
    void onCallResumeStatus(final boolean status) {
        BSVoIPClient.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (BSVoIPCall.this) {
                    for (HoldResumeFinish finish : m_holdResumeCompletionBlockArr) {
                        finish.Complete(status ? IVoIPCall.BS_STATUS_SUCCESS : IVoIPCall.BS_STATUS_FAILED);
                    }

                    // This is the same shared list, so handlers queued by holdCall are completed
                    // here too.
                    m_holdResumeCompletionBlockArr.clear();
                }
            }
        });
    }
    /**
     * @return true if the call was created for outgoing call. False if incoming.
     */
    public native boolean isOutgoingCall();

    /**
     * Mutes the audio in call.
     *
     * @return true on success. False in case of error.
     */
    public native boolean muteAudio();

    /**
     * @return true if the audio stream for the call was muted.
     */
    public native boolean isMutedAudio();

    /**
     * Mutes the video in call.
     *
     * @return true on success. False in case of error.
     */
    public native boolean muteVideo();

    /**
     * @return true if the video stream for the call was muted.
     */
    public native boolean isMutedVideo();

    /**
     * Puts on hold local video renderer.
     *
     * @return true on success.
     */
    public native boolean holdLocalRenderer();

    /**
     * Takes local video renderer off hold.
     *
     * @return true on success. False otherwise.
     */
    public native boolean unholdLocalRenderer();

    /**
     * Checks, if local video renderer is on hold.
     *
     * @return true if local video renderer is on hold. False otherwise.
     */
    public native boolean isHeldLocalRenderer();

    /**
     * Puts on hold remote video renderer.
     *
     * @return true on success. False otherwise.
     */
    public native boolean holdRemoteRenderer();

    /**
     * Takes remote video renderer off hold.
     *
     * @return true on success. False otherwise.
     */
    public native boolean unholdRemoteRenderer();

    /**
     * Checks, if remote video renderer is on hold.
     *
     * @return true if remote video renderer is on hold. False otherwise.
     */
    public native boolean isHeldRemoteRenderer();

    /**
     * Swaps camera that is used in call.
     *
     * @return true if swap was called.
     */
    public native boolean swapCamera();

    /**
     * Unmutes the audio in call.
     *
     * @return true on success. False in case of error.
     */
    public native boolean unmuteAudio();

    /**
     * Unmutes the video in call.
     *
     * @return true on success. False in case of error.
     */
    public native boolean unmuteVideo();

    /**
     * Upgrades an audio call to a video call.
     *
     * @return true on success. False in case of error.
     */
    public native boolean upgradeCallToVideo();


    /**
     * Rejects an incoming call with the given reason.
     * @return true on success. False in case of error.
     */
    public native boolean rejectCallWithReason(int reason);


    /**
     * Rejects an incoming call with reason 0.
     */
    public boolean rejectCall(){
        // 0 is both BS_REASON_UNKNOWN and BS_REASON_USE_CONFIG.
        return rejectCallWithReason(0);
    }

    /**
     * Sends a symbol for playing a Dtmf tone.
     *
     * @return true on success.
     */
    public native boolean sendDtmfSymbol(char symbol);

    /**
     * Transfers the current call to a call.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean transferCallToCall(IVoIPCall call);

    /**
     * Transfers the current call to a URI address.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean transferCallToUri(URI uri);

    /**
     * Rotates the camera.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean rotateCamera(int cameraRotation);

    /**
     * Starts a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean startCallRecording();

    /**
     * Stops a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean stopCallRecording();

    /**
     * Pauses a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean pauseCallRecording();

    /**
     * Resumes a call recording.
     *
     * @return true on success. False in case of an error.
     */
    public native boolean resumeCallRecording();

    /**
     * Gets the current call security level
     *
     * @return the security level as String object
     */
    public native String getSecurityLevel();

    /**
     * Ratios start at 1.0 and change only through the setters. This class does not read them
     * itself.
     */
    public float getLocalRatio()
    {
        return m_localRatio;
    }

    public float getRemoteRatio()
    {
        return m_remoteRatio;
    }

    /**
     * View holders are stored as given. A null value is kept and returned as is.
     */
    public void setLocalViewHolder(RelativeLayout localView)
    {
        m_localViewHolder = localView;
    }

    public RelativeLayout getLocalViewHolder()
    {
        return m_localViewHolder;
    }

    public void setRemoteViewHolder(RelativeLayout remoteView)
    {
        m_remoteViewHolder = remoteView;
    }

    public RelativeLayout getRemoteViewHolder()
    {
        return m_remoteViewHolder;
    }

    public void setLocalRatio(float ratio)
    {
        m_localRatio = ratio;
    }

    public void setRemoteRatio(float ratio)
    {
        m_remoteRatio = ratio;
    }

}
