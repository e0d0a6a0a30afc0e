package com.belrito.android.common.sip;

/**
 * The user's answer to the far end's request to add video to a call.
 */
public interface VideoUpgradeListener {
	void onVideoUpgradeAccepted();
	void onVideoUpgradeRejected();
}
