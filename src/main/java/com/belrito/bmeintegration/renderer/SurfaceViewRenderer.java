package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;

/**
 * Stand-in for the video engine's renderer view, for running the app here: a plain SurfaceView
 * that keeps its settings and draws no video frames.
 */
public class SurfaceViewRenderer extends SurfaceView {
	private RendererCommon.ScalingType m_scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
	private boolean m_mirror;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
		m_scalingType = scalingType;
	}

	public void setMirror(boolean mirror) {
		m_mirror = mirror;
	}

	public void release() {
	}
}
