/*
 * Holds the headset's connection and SCO audio state in volatile fields, which the headset
 * callbacks update and the call code reads. Each callback is passed on to the single registered
 * listener. routeAudioToBluetooth and stopBluetoothAudio set or clear the user's wish for headset
 * audio. The ringtone calls pause SCO, then restart it only if that wish still holds.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.logging.Logger;

/**
 * Tracks the Bluetooth headset (connected or not, SCO audio state) and routes call audio to it.
 * Receives the headset events from BluetoothHeadsetReceiver and passes them on to the button
 * listener.
 */
public class BluetoothDeviceManager implements BluetoothButtonListener {
    private static final String TAG = Logger.getTag(BluetoothDeviceManager.class);

    private final AudioManager audioManager;
    private volatile BluetoothButtonListener buttonListener;
    /**
     * Starts from the adapter's headset profile state, then follows the connected and disconnected
     * callbacks.
     */
    private volatile boolean deviceAvailable;
    private volatile int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /** The user wants call audio in the headset; restored after a ringtone or a mobile call. */
    private volatile boolean bluetoothAudioWanted;
    /**
     * Set when SCO is started; cleared by stopSco, a headset disconnect, or any audio state other
     * than connecting.
     */
    private volatile boolean waitingForRoute;

    public BluetoothDeviceManager(Context context, AudioManager audioManager) {
        this.audioManager = audioManager;
        // If the permission is missing, the query throws SecurityException. deviceAvailable then
        // stays false and startSco does nothing.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            deviceAvailable = adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Logger.logException(TAG, "No Bluetooth permission", e);
        }
    }

    public void setButtonListener(BluetoothButtonListener listener) {
        buttonListener = listener;
    }

    public boolean isDeviceAvailable() {
        return deviceAvailable;
    }

    public boolean isAudioThroughBluetooth() {
        return scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    public boolean isWaitingForAudioRouteChange() {
        return waitingForRoute;
    }

    public void routeAudioToBluetooth() {
        bluetoothAudioWanted = true;
        startSco();
    }

    private void startSco() {
        if (deviceAvailable && !isAudioThroughBluetooth()) {
            waitingForRoute = true;
            // Nothing is started when no headset is connected or SCO is already connected.
            // Otherwise the mode is switched to communication before SCO is requested.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    public void stopBluetoothAudio() {
        bluetoothAudioWanted = false;
        stopSco();
    }

    /**
     * Only the pending flag is reset here; scoState changes on the next onAudioStateChanged or
     * refreshAudioState.
     */
    private void stopSco() {
        waitingForRoute = false;
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public void restoreBluetoothAudio() {
        if (bluetoothAudioWanted) {
            startSco();
        }
    }

    public void refreshAudioState() {
        // While a route change is pending, the state is left to onAudioStateChanged, so a poll
        // cannot overwrite it.
        if (!waitingForRoute) {
            scoState = audioManager.isBluetoothScoOn() ? AudioManager.SCO_AUDIO_STATE_CONNECTED
                    : AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        }
    }

    /** The ringtone plays on the phone, so headset audio is paused while it rings. */
    public void onRingtoneStarted() {
        // A link that is still connecting is stopped too. bluetoothAudioWanted is kept, so
        // onRingtoneStopped restarts SCO.
        if (isAudioThroughBluetooth() || waitingForRoute) {
            stopSco();
        }
    }

    public void onRingtoneStopped() {
        restoreBluetoothAudio();
    }

    public void release() {
        stopBluetoothAudio();
        buttonListener = null;
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        // The volatile listener is read once, so a release on another thread between the check and
        // the call cannot null it.
        BluetoothButtonListener listener = buttonListener;
        if (listener != null) {
            listener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        BluetoothButtonListener listener = buttonListener;
        if (listener != null) {
            listener.onBluetoothCallButtonLongPressed();
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        deviceAvailable = true;
        BluetoothButtonListener listener = buttonListener;
        if (listener != null) {
            listener.onBluetoothHeadsetConnected();
        }
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        deviceAvailable = false;
        // Resetting both values makes isAudioThroughBluetooth false. A later startSco can then run
        // once a headset connects again.
        waitingForRoute = false;
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        BluetoothButtonListener listener = buttonListener;
        if (listener != null) {
            listener.onBluetoothHeadsetDisconnected();
        }
    }

    @Override
    public void onAudioStateChanged(int state) {
        scoState = state;
        // Connecting keeps the route pending; any other state ends the wait. For example,
        // CONNECTING then CONNECTED clears waitingForRoute on the second call.
        if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            waitingForRoute = false;
        }
        BluetoothButtonListener listener = buttonListener;
        if (listener != null) {
            listener.onAudioStateChanged(state);
        }
    }
}
