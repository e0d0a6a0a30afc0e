package com.belrito.android.common.calls;

/**
 * A video screen, told the aspect ratios of the local and remote video.
 */
public interface VideoViewsAspectRatioListener {
	void setLocalVideoViewAspectRatio(float ratio);
	void setRemoteVideoViewAspectRatio(float ratio);
}
