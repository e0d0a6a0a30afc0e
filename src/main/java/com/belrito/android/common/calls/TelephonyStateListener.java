package com.belrito.android.common.calls;

/**
 * Receives the state of the cellular phone (TelephonyManager.CALL_STATE_*).
 */
public interface TelephonyStateListener {
	void onCallStateChanged(int state, String incomingNumber);
}
