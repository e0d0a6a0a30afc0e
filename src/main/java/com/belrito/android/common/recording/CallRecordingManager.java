/*
 * A process-wide singleton that records the engine's recording mode and the shown state in fields
 * and writes each change to the debug log. The public methods are synchronized on the instance, so
 * both fields change under one lock. The three show methods each map to one of the state constants
 * through setState.
 */
package com.belrito.android.common.recording;

import com.belrito.android.logging.Logger;

/**
 * Recording mode and recording state of the current call, as the VoIP engine reports them.
 */
public final class CallRecordingManager {

    private static final String TAG = Logger.getTag(CallRecordingManager.class);

    /** Shown states. */
    private static final int STOPPED = 0;
    private static final int PAUSED = 1;
    private static final int ACTIVE = 2;

    private static final CallRecordingManager instance = new CallRecordingManager();

    private int recordingMode;
    private int recordingState = STOPPED;

    private CallRecordingManager() {
    }

    public static CallRecordingManager getInstance() {
        return instance;
    }

    public synchronized void setRecordingMode(int mode) {
        Logger.debug(TAG, "setRecordingMode " + mode);
        recordingMode = mode;
    }

    public synchronized void showRecordingStopped() {
        setState(STOPPED);
    }

    public synchronized void showRecordingPaused() {
        setState(PAUSED);
    }

    public synchronized void showRecordingActive() {
        setState(ACTIVE);
    }

    /**
     * Not synchronized itself, because its callers are the synchronized show methods, which
     * already hold the lock. The log gives the old and new state, for example "recording state 0
     * -> 2, mode 1".
     */
    private void setState(int state) {
        Logger.debug(TAG, "recording state " + recordingState + " -> " + state + ", mode " + recordingMode);
        recordingState = state;
    }
}
