package com.belrito.android.common.invite;

/**
 * Receives the security classification levels and the current level.
 */
public interface SecurityClassificationListener {
	void onLevelsAvailable();
	void onLevelsCleared();
	void onRefresh();
	void onLevelChanged(String newLevel);
}
