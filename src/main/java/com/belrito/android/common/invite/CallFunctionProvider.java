package com.belrito.android.common.invite;

import java.util.TreeMap;

/**
 * The in-call functions a button grid shows: every function by position (position to function
 * id) and those available now, under the same positions. The in-call manager names them voice
 * functions and voice menu functions; an implementation overrides one of the two pairs.
 */
public interface CallFunctionProvider {
	default TreeMap<Integer, Integer> getAllFunctions() {
		return getVoiceFunctions();
	}

	default TreeMap<Integer, Integer> getAvailableFunctions() {
		return getVoiceMenuFunctions();
	}

	default TreeMap<Integer, Integer> getVoiceFunctions() {
		return getAllFunctions();
	}

	default TreeMap<Integer, Integer> getVoiceMenuFunctions() {
		return getAvailableFunctions();
	}
}
