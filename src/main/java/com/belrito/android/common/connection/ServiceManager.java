/*
 * Tracks the chat login through four states, together with a connecting flag and an abandoned
 * flag, and runs each XMPP connect on its own thread with this object as the callback. The XMPP
 * manager's callbacks move the state and fan out to a snapshot of the XmppConnectionListeners. The
 * ConnectionEventListener hears of a login end only when the state was logging in, and of a logout
 * end only when it was logging out. prepareLogin sets logging in ahead of connect. abandoned marks
 * a connect that cancel or logout overtook, so a late onConnected closes the connection instead of
 * logging in.
 */
package com.belrito.android.common.connection;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.common.listeners.LoginListener;
import com.belrito.android.logging.Logger;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat (XMPP) side of the login, next to the SIP connection: connects the XMPP manager when
 * chat is enabled, tells the XmppConnectionListeners about the connection and the
 * ConnectionManager (its ConnectionEventListener) when logging in or out has finished. With chat
 * disabled the service login completes at once, logged out.
 */
public class ServiceManager implements ConnectionListener {
	private static final String TAG = Logger.getTag(ServiceManager.class);

	/**
	 * Timeout in milliseconds handed to the XMPP manager's connect, 30 seconds.
	 */
	private static final int XMPP_TIMEOUT_MS = 30000;

	/**
	 * The values of state; no other value is ever assigned to it.
	 */
	private static final int LOGGED_OUT = 0;
	private static final int LOGGING_IN = 1;
	private static final int LOGGED_IN = 2;
	private static final int LOGGING_OUT = 3;

	/**
	 * The caller's list; snapshot copies it while holding the list's own lock.
	 */
	private final ArrayList<XmppConnectionListener> listeners;
	private volatile ConnectionEventListener connectionListener;
	private volatile int state = LOGGED_OUT;
	/**
	 * True from the start of a connect until a callback, cancel or logout clears it; it keeps
	 * connect and resumeChat from starting a second connect thread.
	 */
	private volatile boolean connecting;
	/**
	 * Set by cancel and logout so that a connect finishing after them is closed rather than
	 * counted as a login.
	 */
	private volatile boolean abandoned;
	private volatile boolean running;

	public ServiceManager(ArrayList<XmppConnectionListener> listeners, CopyOnWriteArrayList<LoginListener> loginListeners) {
		this.listeners = listeners;
	}

	public void setConnectionListener(ConnectionEventListener listener) {
		connectionListener = listener;
	}

	/** A login starts: the service counts as logging in until connect has an outcome. */
	public void prepareLogin() {
		state = LOGGING_IN;
		connecting = false;
	}

	public synchronized void connect() {
		// A connect under way or a finished login makes this call a no-op, and the
		// ConnectionEventListener is not notified.
		if (connecting || state == LOGGED_IN) {
			return;
		}
		if (!ClientCommonApplication.isChatEnabled()) {
			state = LOGGED_OUT;
			notifyLoginCompleted();
			return;
		}
		state = LOGGING_IN;
		abandoned = false;
		connecting = true;
		startXmpp(false);
	}

	private void startXmpp(final boolean reconnecting) {
		new Thread("XmppConnectThread") {
			@Override
			public void run() {
				try {
					// The outcome arrives later through this object's ConnectionListener methods;
					// an exception from the call itself goes through onConnectionFailed, which
					// resets the state and reports a login end if one was pending.
					ClientCommonApplication.getInstance().getXmppManager().connect(ServiceManager.this, XMPP_TIMEOUT_MS,
							reconnecting, false);
				} catch (Exception e) {
					Logger.logException(TAG, "XMPP connect failed", e);
					onConnectionFailed();
				}
			}
		}.start();
	}

	/** Stops a login under way. */
	public synchronized void cancel() {
		// Read before clearing, so the connection is closed only when a connect was running; the
		// ConnectionEventListener is not told.
		boolean wasConnecting = connecting;
		abandoned = true;
		connecting = false;
		state = LOGGED_OUT;
		if (wasConnecting) {
			ClientCommonApplication.getInstance().getXmppManager().closeConnection();
		}
	}

	public void logout() {
		// Nothing to close: the logout end is reported at once.
		if (state == LOGGED_OUT) {
			notifyLogoutCompleted();
			return;
		}
		// The connection is closed only if it is up or coming up; onDisconnected then runs
		// directly and, since the state is now logging out, reports the logout end.
		boolean open = state == LOGGED_IN || connecting;
		abandoned = true;
		state = LOGGING_OUT;
		connecting = false;
		if (open) {
			ClientCommonApplication.getInstance().getXmppManager().closeConnection();
		}
		onDisconnected();
	}

	public boolean isLoggingIn() {
		return state == LOGGING_IN;
	}

	public boolean isLoggedIn() {
		return state == LOGGED_IN;
	}

	public boolean isLoggedOut() {
		return state == LOGGED_OUT;
	}

	/** Reconnects chat after a connection loss, while the user is logged in. */
	public void resumeChat() {
		// Only after a connection loss has left the state logged out with no connect running; the
		// connect is made with reconnecting set to true.
		if (ClientCommonApplication.isChatEnabled() && ClientCommonApplication.getInstance().isLoggedIn()
				&& state == LOGGED_OUT && !connecting) {
			abandoned = false;
			connecting = true;
			state = LOGGING_IN;
			startXmpp(true);
		}
	}

	/** Chat pushes are off: the chat push registration is dropped. */
	public void disableChatPush() {
		PreferenceStore.setPushUmsRegistrationId(null);
	}

	public void startServices() {
		startServicesInternal();
	}

	public void stopServices() {
		stopServicesInternal();
	}

	public void startServicesInternal() {
		running = true;
		resumeChat();
	}

	public void stopServicesInternal() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return state == LOGGED_IN;
	}

	/** Calls come back: SIP registers again and the push registration is refreshed. */
	public void startCallServices() {
		CallController.getInstance().getSipConnectionManager().resumeSip();
	}

	/** Calls go quiet: SIP logs out, push stays registered. */
	public void stopCallServices() {
		CallController.getInstance().getSipConnectionManager().logoutSipKeepingPush();
	}

	private void notifyLoginCompleted() {
		// The volatile field is read once, so a concurrent change cannot swap it between the null
		// check and the call.
		ConnectionEventListener listener = connectionListener;
		if (listener != null) {
			listener.onServiceLoginCompleted();
		}
	}

	private void notifyLogoutCompleted() {
		ConnectionEventListener listener = connectionListener;
		if (listener != null) {
			listener.onServiceLogoutCompleted();
		}
	}

	private ArrayList<XmppConnectionListener> snapshot() {
		// Listeners are called on a copy, without holding the lock, so they may change the list
		// meanwhile.
		synchronized (listeners) {
			return new ArrayList<XmppConnectionListener>(listeners);
		}
	}

	@Override
	public void onConnected() {
		if (abandoned) {
			ClientCommonApplication.getInstance().getXmppManager().closeConnection();
			return;
		}
		// The state is logging in after connect, prepareLogin or resumeChat, so a reconnect made
		// by resumeChat also reports a login end.
		boolean wasLoggingIn = state == LOGGING_IN;
		connecting = false;
		state = LOGGED_IN;
		for (XmppConnectionListener listener : snapshot()) {
			listener.onXmppConnected();
		}
		if (wasLoggingIn) {
			notifyLoginCompleted();
		}
	}

	@Override
	public void onReconnected() {
		onConnected();
	}

	@Override
	public void onConnectionLost() {
		// Leaves connecting as it was and the state logged out, which is the condition resumeChat
		// checks before reconnecting.
		state = LOGGED_OUT;
		for (XmppConnectionListener listener : snapshot()) {
			listener.onXmppReconnecting();
		}
	}

	@Override
	public void onCertificateError() {
		// A certificate error is handled exactly as a failed connection.
		onConnectionFailed();
	}

	@Override
	public void onConnectionFailed() {
		boolean wasLoggingIn = state == LOGGING_IN;
		connecting = false;
		state = LOGGED_OUT;
		for (XmppConnectionListener listener : snapshot()) {
			listener.onXmppConnectionFailed();
		}
		if (wasLoggingIn) {
			notifyLoginCompleted();
		}
	}

	@Override
	public void onDisconnected() {
		boolean wasLoggingOut = state == LOGGING_OUT;
		connecting = false;
		state = LOGGED_OUT;
		for (XmppConnectionListener listener : snapshot()) {
			listener.onXmppDisconnected();
		}
		if (wasLoggingOut) {
			notifyLogoutCompleted();
		}
	}
}
