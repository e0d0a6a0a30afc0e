/*
 * Tracks the cellular call state from phone-state broadcasts and forwards each recognized change,
 * with the incoming number, to the registered listeners. The last state is kept in a volatile
 * field, so isPhoneCallInProgress can read it from any thread. Listeners sit in a copy-on-write
 * list, so adding or removing one during a broadcast does not disturb the running loop.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the state of cellular calls (TelephonyManager.ACTION_PHONE_STATE_CHANGED, registered by
 * the call controller) and tells its listeners each change.
 */
public class PhoneCallStateHandler extends BroadcastReceiver {
	private final CopyOnWriteArrayList<TelephonyStateListener> listeners = new CopyOnWriteArrayList<TelephonyStateListener>();
	private final TelephonyManager telephonyManager;
	/**
	 * Starts idle, so before the first broadcast no call is reported in progress.
	 */
	private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

	public PhoneCallStateHandler(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void addListener(TelephonyStateListener listener) {
		// Adding the same listener twice keeps one entry, so it hears each change once.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(TelephonyStateListener listener) {
		listeners.remove(listener);
	}

	public boolean isPhoneCallInProgress() {
		return callState != TelephonyManager.CALL_STATE_IDLE;
	}

	/** True when the device has a cellular radio to place emergency calls with. */
	public boolean canCallEmergencyNumbers() {
		return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			callState = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			callState = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			callState = TelephonyManager.CALL_STATE_IDLE;
		} else {
			// A missing or unknown state extra leaves callState unchanged and notifies no one.
			return;
		}
		// getStringExtra returns null when the broadcast carries no number, and listeners receive
		// that null as it is.
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		for (TelephonyStateListener listener : listeners) {
			listener.onCallStateChanged(callState, number);
		}
	}
}
