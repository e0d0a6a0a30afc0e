package com.belrito.bmeintegration.renderer;

/**
 * Stand-in for the video engine's link from a media stream to a renderer view, for running the
 * app here: no frames arrive, so it only keeps the view it was given.
 */
public class VideoRenderer {
	private SurfaceViewRenderer m_view;

	public void init(SurfaceViewRenderer view, long voe) {
		m_view = view;
	}

	public void dispose() {
		m_view = null;
	}
}
