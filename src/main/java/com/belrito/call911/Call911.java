package com.belrito.call911;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the emergency-location service client, for running the app here. The real client
 * opens a session at the configured URL, sends the user to the page the service redirects to and
 * waits for the service to confirm the location. Here the session request URL itself is the page,
 * and the location counts as confirmed once the user has been sent to it.
 */
public class Call911 {
	private final Call911Configuration m_configuration;
	private final CopyOnWriteArrayList<ICall911EventsListener> m_listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
	private volatile Thread m_verification;

	public Call911(Call911Configuration configuration) {
		m_configuration = configuration;
	}

	/** Nothing to set up for debugging in the stand-in. */
	public static void debugHelper() {
	}

	public void addEventsListener(ICall911EventsListener listener) {
		m_listeners.addIfAbsent(listener);
	}

	public boolean startVerifyLocation() {
		final String url = m_configuration.getSessionRequestURL();
		if (url == null || url.trim().isEmpty() || m_verification != null) {
			return false;
		}
		m_verification = new Thread("Call911") {
			@Override
			public void run() {
				for (ICall911EventsListener listener : m_listeners) {
					listener.onRedirectUrl(url);
				}
				for (ICall911EventsListener listener : m_listeners) {
					listener.onWaitingForStatus();
				}
				if (m_verification == this) {
					m_verification = null;
					for (ICall911EventsListener listener : m_listeners) {
						listener.onVerificationSuccessful();
					}
				}
			}
		};
		m_verification.start();
		return true;
	}

	public void stopVerifyLocation(int reason) {
		m_verification = null;
	}

	public void release() {
		m_verification = null;
		m_listeners.clear();
	}
}
