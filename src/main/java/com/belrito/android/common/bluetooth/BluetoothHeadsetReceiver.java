/*
 * Turns Bluetooth headset broadcasts into calls on a BluetoothButtonListener. buildIntentFilter
 * supplies the filter to register the receiver with. onReceive aborts key broadcasts on the
 * calling thread, then passes each intent to a new worker thread. That thread parses vendor events
 * through VendorEventParser and reads key events, SCO audio state and connection changes, reducing
 * most of them to an integer action code. dispatchHeadsetAction maps that code to listener calls,
 * using lastCallDownTime and callPressTimer, which the worker threads share, to tell a press from
 * a long press.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.belrito.android.logging.Logger;

public class BluetoothHeadsetReceiver extends BroadcastReceiver {
    
    private static final String TAG = Logger.getTag(BluetoothHeadsetReceiver.class);

    /**
     * Receives every callback; it is set once by the constructor and is called only from worker
     * threads, never from onReceive itself.
     */
    private BluetoothButtonListener listener;
    /**
     * Wall-clock time of the last call-button down (code 6), read when the matching up (code 5)
     * arrives; volatile because each broadcast is handled on its own thread, and zero until the
     * first down.
     */
    private volatile long lastCallDownTime;
    /**
     * Pending delayed press started by code 7; each code 7 or 8 cancels it before anything else
     * happens.
     */
    private volatile CallPressTimer callPressTimer;
    
    /**
     * Registering with this filter delivers vendor events only for the three listed company-id
     * categories, plus connection changes, key broadcasts and SCO audio state.
     */
    @TargetApi(11)
    public static IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();

        // Company ids whose vendor specific headset events are received
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85");

        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".63");

        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".138");

        // Button press / settings from a headset
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

        // Headset profile connection state changes
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Key broadcasts; onReceive aborts these when they carry a KeyEvent.
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_CALL_BUTTON);

        // The state from this broadcast goes straight to onAudioStateChanged without an action
        // code.
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        return filter;
    }
    
    public BluetoothHeadsetReceiver(BluetoothButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
       // Key events are consumed here, while the broadcast is still pending.
       String receivedAction = intent.getAction();
       // Only key broadcasts that carry a KeyEvent are aborted, so other receivers still get
       // vendor, SCO and connection broadcasts and key broadcasts without one.
       if ((Intent.ACTION_MEDIA_BUTTON.equals(receivedAction) || Intent.ACTION_CALL_BUTTON.equals(receivedAction))
               && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
           // abortBroadcast only has an effect while onReceive is running, so it is called here
           // rather than on the worker thread started below.
           abortBroadcast();
       }
       // A new thread per broadcast lets onReceive return at once, so several broadcasts may be
       // dispatched at the same time.
       new Thread() {
           @Override
           public final void run() {
               // Stays -1 when no branch recognises the intent, which dispatchHeadsetAction logs
               // as not handled.
               int headsetAction = -1; // Not handled by default
               
               String intentAction = intent.getAction();
               Logger.e(TAG, "[bluetoothDevice] intentAction "+intentAction);
               
               if(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
                   BluetoothHeadsetEvent event;

                   VendorEventParser veParser = new VendorEventParser();
                   try{
                       // Any exception while parsing, such as a wrong argument type or too few
                       // arguments, is treated like an unknown event.
                       event = veParser.parseEvent(intent);
                   }catch(Exception e)
                   {
                       event = null;
                   }
                   
                   // The vendor event parser returns null if it was not able to process the event
                   if( event != null )
                   {
                       headsetAction = event.getHeadsetAction();
                       // A parsed vendor event ends processing here; an unparsed one falls through
                       // the checks below, matches none of them and is dispatched as -1.
                       dispatchHeadsetAction(headsetAction);
                       return;
                   }
               }
               
               if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction) ||
                  Intent.ACTION_CALL_BUTTON.equals(intentAction)) {

                   KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                   
                  Logger.e(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT"+key);
                   if (key != null) {
                       int action = key.getAction();
                       // Only call, hook and play keys are used: down dispatches 6 to record the
                       // time and up dispatches 5 to measure the hold. Other keys and actions
                       // dispatch nothing.
                       switch (key.getKeyCode()) {

                       case KeyEvent.KEYCODE_CALL:
                       case KeyEvent.KEYCODE_HEADSETHOOK:
                       case KeyEvent.KEYCODE_MEDIA_PLAY:
                           if (action == KeyEvent.ACTION_DOWN) {
                               // call button down
                               dispatchHeadsetAction(6);
                           } else if (action == KeyEvent.ACTION_UP) {
                               // call button up
                               dispatchHeadsetAction(5);
                           }
                           break;
                       }
                   }
                   // Key broadcasts never reach the fallback dispatch below, even when they carry
                   // no KeyEvent.
                   return;
               }
            
               
               if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction))
               {
                   int audioScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                   // -1 is the default for a missing extra, so the listener is only told about a
                   // state that was actually sent.
                   if( audioScoState != -1 )
                       listener.onAudioStateChanged(audioScoState);
           
                   return;
               }
               
               // ACL link events and headset profile states both map to 1 for connected and 2 for
               // disconnected.
               if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
                   headsetAction = 1; // headset connected
               }
               else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
                   headsetAction = 2; // headset disconnected
               }
               else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
                   // Intermediate profile states, such as connecting, leave the code at -1.
                   int profileState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                   if (profileState == BluetoothHeadset.STATE_CONNECTED) {
                       headsetAction = 1;
                   }
                   else if (profileState == BluetoothHeadset.STATE_DISCONNECTED) {
                       headsetAction = 2;
                   }
               }
            
               dispatchHeadsetAction(headsetAction);
           }
       }.start();
    }

    /**
     * Codes 3 and 4 are only logged, and 1 and 2 go straight to the listener. Codes 5 and 6 time a
     * press from its down and up, while 7 and 8 handle presses already classified by the headset.
     */
    private void dispatchHeadsetAction(int headsetAction) {
        switch (headsetAction) {
            case 3:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
                break;
            case 4:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
                break;
            case 5:
                {
                	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
                    // A hold under 2000 ms is a press and 2000 to 3999 ms is a long press.
                    // Longer holds fire nothing. An up with no recorded down also fires nothing,
                    // because diff is then the whole epoch time.
                    long now = System.currentTimeMillis();
                    // Example: a down at 10000 ms and an up at 11500 gives 1500, a press; an up at
                    // 12500 gives 2500, a long press; an up at 14500 gives 4500, nothing.
                    long diff = now - lastCallDownTime;
                    if (diff < 2000L) {
                        listener.onBluetoothCallButtonPressed();
                    } else if (diff < 4000L) {
                        listener.onBluetoothCallButtonLongPressed();
                    }
                }
                break;
            case 6:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
                lastCallDownTime = System.currentTimeMillis();
                break;
            case 7:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
                cancelCallPress();
                // The press is delayed 1200 ms so that a code 8 arriving in that window can cancel
                // it, and only the long press is reported.
                callPressTimer = new CallPressTimer();
                callPressTimer.start();
                break;
            case 8:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
                // Cancelling first keeps an earlier code 7 from also reporting a plain press.
                cancelCallPress();
                listener.onBluetoothCallButtonLongPressed();
                break;
            case 1:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
                listener.onBluetoothHeadsetConnected();
                break;
            case 2:
            	Logger.e(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
                listener.onBluetoothHeadsetDisconnected();
                break;
            default:
            	Logger.e(TAG, "[bluetoothDevice] Headset event not handled:" + headsetAction);
                break;
        }
    }

    /**
     * Only sets the flag; the sleeping thread is not interrupted, so it wakes after its full delay
     * and then checks the flag.
     */
    private void cancelCallPress() {
        if (callPressTimer != null) {
            callPressTimer.cancel();
        }
    }

    /**
     * One-shot thread that reports a call-button press after 1200 ms unless cancel was called
     * first.
     */
    private final class CallPressTimer extends Thread {
        
        /**
         * Volatile so that a cancel from another worker thread is seen when the timer wakes.
         */
        private volatile boolean cancelled;

        public final void cancel() {
            this.cancelled = true;
        }

        @Override
        public final void run() {
            try {
                // An interrupt only ends the wait early; the press is still reported unless it was
                // cancelled.
                Thread.sleep(1200L);
            } catch (InterruptedException e) {
                // So what
            } 
            if (!cancelled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }
}
