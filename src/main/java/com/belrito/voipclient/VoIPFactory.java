package com.belrito.voipclient;

import android.content.Context;
import android.os.Looper;

/**
 * Creates the VoIP delegate and client. Part of the stand-in for the native VoIP engine: there is
 * no native library to load, so the environment needs no setup and FIPS mode is never on.
 */
public final class VoIPFactory {

	private VoIPFactory() {
	}

	public static void initEnvironment(Context context) {
	}

	public static boolean enableFIPS(boolean enable) {
		return false;
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static IVoIPDelegate createDelegate(Looper looper) {
		return new BSVoIPDelegate(looper);
	}

	public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean pushSupport, IVoIPDelegate delegate,
			IExternalStorage storage) {
		return new BSVoIPClient(config, delegate, storage);
	}
}
