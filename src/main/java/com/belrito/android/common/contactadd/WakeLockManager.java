package com.belrito.android.common.contactadd;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.logging.Logger;

/**
 * The wake locks of a call: a partial lock that keeps the CPU running while calls exist, and the
 * proximity lock that turns the screen off while the phone is held to the ear.
 */
public final class WakeLockManager {

	private static final String TAG = Logger.getTag(WakeLockManager.class);

	private final PowerManager.WakeLock wakeLock;
	private final PowerManager.WakeLock proximityLock;

	public WakeLockManager(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uc:call");
		wakeLock.setReferenceCounted(false);
		if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "uc:proximity");
			proximityLock.setReferenceCounted(false);
		} else {
			proximityLock = null;
		}
	}

	public synchronized void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			Logger.log(TAG, "acquireWakeLock");
			wakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			Logger.log(TAG, "releaseWakeLock");
			wakeLock.release();
		}
	}

	public synchronized void acquireProximityLock() {
		if (proximityLock != null && !proximityLock.isHeld()) {
			proximityLock.acquire();
		}
	}

	public synchronized void releaseProximityLock() {
		if (proximityLock != null && proximityLock.isHeld()) {
			proximityLock.release();
		}
	}
}
