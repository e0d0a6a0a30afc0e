package com.belrito.bmeintegration.common;

/**
 * Types shared by the video renderers.
 */
public class RendererCommon {

	/** Listener for renderer events. */
	public interface RendererEvents {
	}

	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
	}
}
