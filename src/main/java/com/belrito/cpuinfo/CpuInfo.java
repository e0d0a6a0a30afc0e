/*
 * Loads the cpuinfo native library once, at class initialization, and records whether it loaded.
 * Any load failure is logged, not thrown, so callers check isLibraryLoaded before calling the two
 * native queries.
 */
package com.belrito.cpuinfo;

import com.belrito.android.logging.Logger;

public class CpuInfo {

	private static final boolean nativeLoaded;
	
	static {
		boolean temp = false;
		try {
			Logger.log("CpuInfo", "Load cpuinfo");
			System.loadLibrary("cpuinfo");
			temp = true;
		} catch (Throwable e) {
			Logger.logError("CpuInfo", "Error loading cpuinfo", e);
		}
		nativeLoaded = temp;
	}
	
	public static boolean isLibraryLoaded() {
		return nativeLoaded;
	}

	public static native long getCpuFeatures();

	public static native int getCpuFamily();
}
