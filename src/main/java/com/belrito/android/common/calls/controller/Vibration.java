package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * Vibrates for a ringing call (on for one second, off for one second, repeated) unless the
 * ringer is silent.
 */
public class Vibration {
	private static final long[] PATTERN = { 0, 1000, 1000 };

	private final Vibrator vibrator;
	private final AudioManager audioManager;

	public Vibration(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void initVibration() {
		if (vibrator != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			vibrator.vibrate(PATTERN, 1);
		}
	}

	public void cancelVibrate() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
}
