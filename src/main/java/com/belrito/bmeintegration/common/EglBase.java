package com.belrito.bmeintegration.common;

/**
 * Stand-in for the video engine's shared EGL context, for running the app here: no video frames
 * are drawn, so the context holds no native EGL objects.
 */
public class EglBase {

	/** The context renderers are initialised with. */
	public interface Context {
	}

	private Context m_context = new Context() {
	};

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return m_context;
	}

	public void release() {
		m_context = null;
	}
}
