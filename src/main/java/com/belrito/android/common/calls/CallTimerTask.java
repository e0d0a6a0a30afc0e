package com.belrito.android.common.calls;

import android.text.format.DateUtils;

import java.util.TimerTask;

/**
 * Counts the seconds of a call; each run adds one and reports the time as "MM:SS" or "H:MM:SS".
 */
public class CallTimerTask extends TimerTask {
	private final CallTimerListener listener;
	private volatile int currentCount;

	public CallTimerTask(CallTimerListener listener) {
		this.listener = listener;
	}

	/** Restarts the count from the given number of seconds. */
	public void resetCurrentCount(int seconds) {
		currentCount = seconds;
	}

	@Override
	public void run() {
		listener.onTimeChanged(DateUtils.formatElapsedTime(currentCount++));
	}
}
