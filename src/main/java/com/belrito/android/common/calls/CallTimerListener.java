package com.belrito.android.common.calls;

/**
 * Receives the running time of a call, formatted, once a second.
 */
public interface CallTimerListener {
	void onTimeChanged(String time);
}
