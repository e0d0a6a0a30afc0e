/*
 * Plays call progress tones through one ToneGenerator and remembers which tone it started last, so
 * stopTone only stops the tone a caller asks for. The static ringtone helper builds a separate
 * MediaPlayer and shares no state with the tone methods.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.belrito.android.logging.Logger;

/**
 * Plays the call progress tones on the voice-call stream. Tones: 0 busy, 1 handover,
 * 2 ringback (outgoing), 3 call waiting; stopTone(-1) stops whichever plays.
 */
public class CallTonePlayer {
	private static final String TAG = Logger.getTag(CallTonePlayer.class);

	private static final int TONE_BUSY = 0;
	private static final int TONE_HANDOVER = 1;
	private static final int TONE_OUTGOING = 2;
	private static final int TONE_WAITING = 3;

	private ToneGenerator toneGenerator;
	private int playingTone = -1;

	/**
	 * If the generator cannot be created, toneGenerator stays null, and from then on every play
	 * and stop call on this player does nothing.
	 */
	public CallTonePlayer(Context context) {
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
		} catch (RuntimeException e) {
			Logger.logException(TAG, "No tone generator", e);
		}
	}

	/**
	 * A player for the phone's ringtone, its data source set and not yet prepared.
	 */
	public static MediaPlayer getRingToneTypePhone(Context context) {
		MediaPlayer player = new MediaPlayer();
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (uri == null) {
			// With no default ringtone set, the URI points at a resource of the app's own package
			// instead.
			uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + 2131165189);
		}
		try {
			player.setDataSource(context, uri);
		} catch (Exception e) {
			Logger.logException(TAG, "Cannot set ringtone " + uri, e);
		}
		player.setLooping(true);
		return player;
	}

	public synchronized void playBusyTone() {
		play(TONE_BUSY, ToneGenerator.TONE_SUP_BUSY);
	}

	public synchronized void playHandoverTone() {
		play(TONE_HANDOVER, ToneGenerator.TONE_PROP_BEEP2);
	}

	public synchronized void playOutgoingTone() {
		play(TONE_OUTGOING, ToneGenerator.TONE_SUP_RINGTONE);
	}

	public synchronized void playWaitingTone() {
		play(TONE_WAITING, ToneGenerator.TONE_SUP_CALL_WAITING);
	}

	/**
	 * play is private and called only from the synchronized play methods, so playingTone always
	 * names the last tone started.
	 */
	private void play(int tone, int toneType) {
		if (toneGenerator != null) {
			toneGenerator.startTone(toneType);
			playingTone = tone;
		}
	}

	public synchronized void stopTone(int tone) {
		// Stops only while a tone is recorded and the request is -1 or names that tone. With
		// ringback (2) playing, stopTone(3) leaves it on, while stopTone(2) or stopTone(-1) stops
		// it and resets playingTone to -1.
		if (toneGenerator != null && playingTone != -1 && (tone == -1 || tone == playingTone)) {
			toneGenerator.stopTone();
			playingTone = -1;
		}
	}
}
