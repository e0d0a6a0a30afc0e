/*
 * Routes call audio between speakerphone, handset and Bluetooth through the platform AudioManager,
 * and reacts to wired headset plug events during calls. switchSpeakerphone is where the speaker
 * state changes and the listener is told; the routing helpers, the headset receiver and the
 * background route thread all go through it. The Bluetooth manager exists only after initBluetooth
 * finds hardware, so setBluetoothListener and the Bluetooth helpers do nothing before that.
 * release undoes initBluetooth, audio focus, the speaker state and registerHeadsetPlugReceiver.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.bluetooth.BluetoothButtonListener;
import com.belrito.android.common.bluetooth.BluetoothDeviceManager;
import com.belrito.android.common.bluetooth.BluetoothHeadsetReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.logging.Logger;

class AudioController {
    
    private static final String TAG = Logger.getTag(AudioController.class);

    private Context mContext;

    private SipCallManager sipCallManager;

    private AudioManager audioManager;

    private WiredHeadsetBroadcastReceiver wiredHeadsetBroadcastIntentReceiver;

    private SpeakerphoneListener speakerphoneListener;

    private BluetoothDeviceManager bluetoothManager;
    private BluetoothHeadsetReceiver bluetoothIntentReceiver;
    private ComponentName commandBluetoothDevice;

    /**
     * Only logs focus changes; abandonAudioFocus passes this same instance so the platform can
     * match it to the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.debug(TAG, "[audioFocus] onAudioFocusChange: " + focusChange); 
        }
    };

    public AudioController(Context context, SipCallManager sipCallManager, AudioManager audioManager,
            SpeakerphoneListener speakerphoneListener) {
        this.mContext = context;
        this.sipCallManager = sipCallManager;
        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    public void setBluetoothListener( BluetoothButtonListener bluetoothListener )
    {
        if( bluetoothManager != null ) {
            bluetoothManager.setButtonListener( bluetoothListener );
        }
    }

    /**
     * Requests transient focus on STREAM_MUSIC; the result is logged but not acted on.
     */
    public void requestAudioFocus() {
        int result = audioManager.requestAudioFocus( afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT );
        Logger.debug(TAG, "[audioFocus] result from request: " + result);
    }

    private void abandonAudioFocus() {
        if(audioManager != null) {
            int result = audioManager.abandonAudioFocus(afChangeListener);
            Logger.debug(TAG, "[audioFocus] result from request: " + result);
        }
    }

    public void registerHeadsetPlugReceiver() {
        wiredHeadsetBroadcastIntentReceiver = new WiredHeadsetBroadcastReceiver();

        IntentFilter wiredHeadsetFilte = new IntentFilter();
        wiredHeadsetFilte.addAction(Intent.ACTION_HEADSET_PLUG);

        mContext.registerReceiver(wiredHeadsetBroadcastIntentReceiver, wiredHeadsetFilte);
    }

    /**
     * Exceptions are swallowed, for example when the receiver was never registered or an earlier
     * release already removed it.
     */
    private void unregisterHeadsetPlugReceiver()
    {
        try {
            if(wiredHeadsetBroadcastIntentReceiver != null) {
                mContext.unregisterReceiver(wiredHeadsetBroadcastIntentReceiver);
            }
        } catch(Exception ex) {}
    }

    /**
     * AudioManager is touched only when the state differs, but the listener hears every call, even
     * for an unchanged state; onMobileCallEnded relies on this to re-announce the current state.
     * It can run on a background thread via RouteAudioToDeviceThread.
     */
    public void switchSpeakerphone(boolean speakerOn) {
        if (speakerOn != getSpeakerOn()) {
            Logger.debug(TAG, "[bluetoothDevice] switchSpeakerphone " + speakerOn);
            
            setSpeakerOn(speakerOn);
        }

        if (speakerphoneListener != null) {
            speakerphoneListener.onSpeakerPhoneSwitched(speakerOn);
        }
    }

    public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug(TAG, "[bluetoothDevice] wiredheadset broadcast" );
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // State 1 or 2 counts as a plugged headset; any other value is treated as
                // unplugged.
                int state = intent.getExtras().getInt("state");

                if (state == 1 || state == 2) {  // headset
                    Logger.info(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
                    if (sipCallManager.hasCalls()) { // only while a call is active
                        switchSpeakerphone(false);
                    }
                } else {
                    Logger.info(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
                    // On unplug, audio stays put while an available Bluetooth device carries it;
                    // otherwise video calls and the handset-less model go to speaker and voice
                    // calls to the handset.
                    if (sipCallManager.hasCalls() && !(isBluetoothDeviceAvailable() && isAudioThroughBluetooth())) {
                        if( sipCallManager.isCurrentCallVideo() || isHandsetDisabledModel() ) {
                            switchSpeakerphone( true );
                        } else {
                            switchSpeakerphone( false );
                        }
                    }
                }
            }
        }
    }

    /**
     * Later calls do nothing while the manager exists. Registers the Bluetooth headset receiver
     * and, by component name within the controller's package, the media button receiver.
     */
    public void initBluetooth() {
        CallController controller = CallController.getInstance();
        if(bluetoothManager == null) {
            if(controller.hasBluetoothHardware()) { 
                this.bluetoothManager = new BluetoothDeviceManager(mContext, audioManager);
                this.bluetoothIntentReceiver = new BluetoothHeadsetReceiver(bluetoothManager);
                IntentFilter buttonFilter = BluetoothHeadsetReceiver.buildIntentFilter();
                mContext.registerReceiver(bluetoothIntentReceiver, buttonFilter);

                commandBluetoothDevice = new ComponentName((controller.getContext().getPackageName()),
                        BluetoothHeadsetReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(commandBluetoothDevice);
            }
        }
    }

    /**
     * The mode reset and media-button unregistration share one try, and the receiver
     * unregistration has its own, so one failure does not skip the other.
     */
    private void resetBluetooth() {
        if (bluetoothManager != null) {
            bluetoothManager.release();
            bluetoothManager = null;

            try {
                Logger.debug(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Logger.debug(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());

                audioManager.unregisterMediaButtonEventReceiver(commandBluetoothDevice);
            } catch (Exception ex) {
                Logger.error(TAG, "BT", ex);
            }

            try {
                mContext.unregisterReceiver(bluetoothIntentReceiver);
            } catch (Exception ex) {
                Logger.error(TAG, "BT", ex);
            }
        }
    }

    public boolean isBluetoothDeviceAvailable() {
        return bluetoothManager != null && bluetoothManager.isDeviceAvailable();
    }

    public boolean isWaitingForAudioRouteChange() {
        return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
    }

    public boolean isAudioThroughBluetooth() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    public void notifyBluetoothRingtoneStarted() {
        if (bluetoothManager != null) {
            bluetoothManager.onRingtoneStarted();
        }
    }

    public void notifyBluetoothRingtoneStopped() {
        if (bluetoothManager != null) {
            bluetoothManager.onRingtoneStopped();
        }
    }
    private void setSpeakerOn(boolean speakerOn) {
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    private void resetAudioManager() {
        if(audioManager != null) {
            switchSpeakerphone(false);
        }
    }

    public void audioThroughSpeaker() {
        Logger.debug(TAG, "[bluetoothDevice] audioThroughSpeaker " );
        new RouteAudioToDeviceThread(true).start();
    }

    public void audioThroughHandset() {
        Logger.debug(TAG, "[bluetoothDevice] audioThroughHandset " );
        new RouteAudioToDeviceThread(false).start();
    }

    public void audioThroughBluetooth() {
        Logger.debug(TAG, "[bluetoothDevice] audioThroughBluetooth " );
        switchSpeakerphone(false);
        if (bluetoothManager != null) {
            bluetoothManager.routeAudioToBluetooth();
        }
    }

    /**
     * Stops Bluetooth audio, refreshes its state, then sets the speaker on its own thread; on the
     * handset-less model the target is always speaker.
     */
    private class RouteAudioToDeviceThread extends Thread {
        private boolean switchSpeakerOn = false;

        public RouteAudioToDeviceThread(boolean on) {
            this.switchSpeakerOn = on || isHandsetDisabledModel() ;
        }

        @Override
        public void run() {
            // Copies the field into a local so a concurrent resetBluetooth nulling it cannot cause
            // a null dereference between the check and the calls.
            BluetoothDeviceManager manager = bluetoothManager;
            if (manager != null) {
                manager.stopBluetoothAudio();
                manager.refreshAudioState();
            }
            switchSpeakerphone(switchSpeakerOn);
        }
    }

    /**
     * Refreshes Bluetooth state first so the checks below read current values. Bluetooth is left
     * alone when a device is available and either already carries audio or a route change is
     * pending; otherwise a wired headset selects the handset route and no headset selects speaker.
     */
    public void tuneAudioForVideoCall() {
        if (bluetoothManager != null) {
            bluetoothManager.refreshAudioState();
        }

        if (!isBluetoothDeviceAvailable() || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
            Logger.debug(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if" );
            if( audioManager.isWiredHeadsetOn() ) {
                audioThroughHandset();
            } else {
                audioThroughSpeaker();
            }
        }
    }

    /**
     * Bluetooth is torn down before focus is dropped and the speaker is switched off, and the
     * headset receiver goes last.
     */
    public void release() {
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    /**
     * Re-announces the current speaker state, then, if Bluetooth is set up, waits about one second
     * on a new thread before restoring Bluetooth audio; an interrupt only ends the wait early.
     */
    public void onMobileCallEnded() {
        switchSpeakerphone(audioManager.isSpeakerphoneOn());
        if (bluetoothManager != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    BluetoothDeviceManager manager = bluetoothManager;
                    if (manager != null) {
                        manager.restoreBluetoothAudio();
                    }
                }
            }.start();
        }
    }

    /**
     * Told the requested speaker state after every switchSpeakerphone call, possibly from a
     * background thread.
     */
    public interface SpeakerphoneListener {
        public void onSpeakerPhoneSwitched( boolean switchedOn );
    }
    
    /**
     * Matches Build.MODEL against one fixed model string; for that model the handset route is
     * replaced by speaker.
     */
    public boolean isHandsetDisabledModel() {
        return Build.MODEL.equals("Lenovo TB3-X70L");
    }
}
