/*
 * Tracks SIP registration and push-notification state in two volatile ints, and drives login,
 * logout and reconnect through the singleton CallController's VoIP manager. The login entry points
 * set a state and start a background connect. The VoIP layer then reports back through
 * onConnected, onDisconnected and onConnectionFailed. Each of these branches on the state held
 * before the callback to decide whether to notify listeners, sign out or start reconnecting. A
 * single ReconnectThread, started on disconnects, push loss or network changes, polls with a
 * growing delay until SIP and push are restored or it is stopped.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.config.SessionPreferences;
import com.belrito.android.common.invite.InviteController;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.app.common.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles SIP connection.
 */
public class SipConnectionManager implements SipConnection {

	private static final String TAG = Logger.getTag(SipConnectionManager.class);

	/**
	 * Values of sipState; the code only compares them for equality, so the gaps between the
	 * numbers carry no meaning here.
	 */
	private static final int SIP_CONNECTING = 0;
	private static final int SIP_CONNECTED = 1;
	private static final int SIP_DISCONNECTED = 3;
	private static final int SIP_LOGOUT = 7;
	private static final int SIP_RESUMING = 9;
	private static final int SIP_LOGOUT_KEEP_PUSH = 11;
	private static final int SIP_STOP_CONNECTING = 13;

	/**
	 * Values of pushState; PUSH_REGISTERING and PUSH_RECONNECTING count as neither available nor
	 * unavailable in isCallFunctionalityAvailable and isCallFunctionalityUnavailable.
	 */
	private static final int PUSH_REGISTERING = 0;
	private static final int PUSH_CONNECTED = 1;
	private static final int PUSH_DISCONNECTED = 3;
	private static final int PUSH_RECONNECTING = 5;

	/**
	 * A fresh ReconnectThread waits 5 s, then 10 s, 20 s and 40 s, then 60 s for every later pass.
	 */
	private static final int RECONNECT_DELAY_MIN_MS = 5000;
	private static final int RECONNECT_DELAY_MAX_MS = 60000;

	private ConnectivityManager connectivityManager;
	private Context context;

	/**
	 * Read by loginSip and passed to storeRestoreInfo after a connected login; set to null when a
	 * logout completes in onDisconnected.
	 */
	private String configurationXml;

	/**
	 * volatile because login, logout and reconnect threads and the VoIP callbacks all read and
	 * write these fields.
	 */
	private volatile int sipState = SIP_DISCONNECTED;
	private volatile int pushState = PUSH_DISCONNECTED;

	/**
	 * Starts null, while onNetworkStateChanged always builds a non-null ID, so its first call
	 * always counts as a change.
	 */
	private String previousNetworkId = null;
	private boolean previousNetworkConnected = false;
	/**
	 * Updated only when a connected network is seen; after a loss it keeps the last value.
	 */
	private boolean mobileNetwork;
	/**
	 * Lets the first onConnected after a login fire onSipQuickLoginCompleted; every connection
	 * callback clears it.
	 */
	private boolean quickLoginPending;

	/**
	 * Copy-on-write so callbacks fired from worker threads can iterate while listeners are added
	 * or removed.
	 */
	private final CopyOnWriteArrayList<SipConnectionListener> listeners = new CopyOnWriteArrayList<SipConnectionListener>();

	/**
	 * Null when no reconnect loop runs; only the synchronized start and stop methods assign it.
	 */
	private ReconnectThread reconnectThread;

	public SipConnectionManager(Context context, String configurationXml) {
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.context = context;
		this.configurationXml = configurationXml;
		this.quickLoginPending = !TextUtils.isEmpty(configurationXml);
	}

	@Override
	public final void addListener(final SipConnectionListener listener) {
		// Keeps the list free of duplicates so each listener gets each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public final void removeListener(final SipConnectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void initSip(final String configurationXml) {
		Logger.info(TAG, "[reconnectSip] initSIP with config");

		// Only a non-null value that differs from the stored one counts as a change: stored "A",
		// passed "A" or null gives false; passed "B" gives true.
		boolean isConfigChanged = (configurationXml == null || configurationXml.equals(this.configurationXml)) ? false : true;

		CallController callController = CallController.getInstance();
		boolean sipConnected = callController.getVoipManager().isSipConnected();

		// Already registered with the same configuration: report completion without touching the
		// connection.
		if (sipConnected && !isConfigChanged) {
			sipState = SIP_CONNECTED;
			notifySipLoginCompleted();

		} else {

			// Stored before loginSip, which reads this field rather than the parameter.
			this.configurationXml = configurationXml;

			callController.recreateXsiManager();

			// With push disabled, push is marked disconnected and any stored push token is
			// unregistered.
			boolean is1_9 = !callController.getUCConfiguration().isPushNotificationEnabled();
			if (is1_9) {
				pushState = PUSH_DISCONNECTED;
				if (!TextUtils.isEmpty(SessionPreferences.getPushToken())) {
					callController.unregisterPushToken();
				}
			}

			// An already connected session gets the new configuration in place; sipState is left
			// as it was.
			if (sipConnected) {
				Logger.info(TAG, "[reconnectSip] initSIP updateConfig");
				callController.getVoipManager().updateConfig(configurationXml, ContextHelper.getUserAgent(context), callController.getOwnLinePort());
			} else {
				loginSip();
			}

		}
	}

	/**
	 * Logs in with the stored configuration whatever the current state.
	 */
	public final void initSipFromPush() {
		Logger.info(TAG, "[reconnectSip] initSIPFromPush");
		loginSip();
	}

	/**
	 * Sets SIP_CONNECTING first so the later callbacks treat the result as a first login. Both
	 * early exits still report completion so listeners are not left waiting. Otherwise the outcome
	 * arrives through onConnected, onDisconnected or onConnectionFailed.
	 */
	private void loginSip() {
		sipState = SIP_CONNECTING;
		CallController callController = CallController.getInstance();
		boolean initialised = callController.getVoipManager().initSip(configurationXml, ContextHelper.getUserAgent(context), callController.getOwnLinePort());
		if (!initialised) {
			// SIP configuration failed
			sipState = SIP_DISCONNECTED;
			notifySipLoginCompleted();
		} else if (callController.getUCConfiguration().isLoginWithoutCs() && !BasePreferences.hasCsCredentials()) {
			// no connection is started for a login without CS
			sipState = SIP_DISCONNECTED;
			notifySipLoginCompleted();
		} else {
			startLoginThread();
		}
	}

	private void startLoginThread() {
		// A true result only means the connect was issued; the final state comes through the
		// callbacks. A false result reports a failed login at once.
		Thread loginSIPThread = new Thread("loginSIPThread") {
			@Override
			public void run() {
				Logger.info(TAG, "[reconnectSip] connectSip");
				boolean result = CallController.getInstance().getVoipManager().connectSip();
				if (result) {
					Logger.debug(TAG, "[reconnectSip] connectSip executed!");
				} else {
					sipState = SIP_DISCONNECTED;
					notifySipLoginCompleted();
				}
			}
		};
		loginSIPThread.start();
	}

	/**
	 * Does nothing while a logout, a login or a cancelled login is under way, so the reconnect
	 * loop does not compete with them. Otherwise it asks for a sign-in, ends all calls and tells
	 * listeners calls are unavailable.
	 */
	private void reconnectSip() {
		if (sipState != SIP_LOGOUT && sipState != SIP_CONNECTING && sipState != SIP_STOP_CONNECTING) {
			Logger.debug(TAG, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);
			sipState = SIP_DISCONNECTED;
			CallController.getInstance().getVoipManager().signInIfDisconnected();
			CallController.getInstance().getSipCallManager().terminateAllCalls();

			for (SipConnectionListener listener : listeners) {
				listener.onCallFunctionalityUnavailable();
			}
		}
	}

	/**
	 * Only a failure during a login reports completion, and reasons 3 and 4 also show the
	 * credentials message. In any other state the state just becomes disconnected, and no
	 * reconnect loop is started here.
	 */
	public final void onConnectionFailed(int reason) {
		Logger.info(TAG, "[reconnectSip] onConnectionFailed: oldSipState = " + sipState + " , error = " + reason);
		int oldSipState = sipState;
		sipState = SIP_DISCONNECTED;
		switch (oldSipState) {
		case SIP_CONNECTING:
			notifySipLoginCompleted();

			if (reason == 3 || reason == 4) {
				Toaster.show(context, context.getString(R.string.wrong_sip_credentials_message));
			}
			break;
		}
		quickLoginPending = false;
	}

	/**
	 * Example: cancelSipLogin during a connect sets SIP_STOP_CONNECTING. When that connect then
	 * succeeds, this signs straight out as SIP_LOGOUT, and the following onDisconnected completes
	 * the logout.
	 */
	public final void onConnected() {
		Logger.info(TAG, "[reconnectSip] onConnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = SIP_CONNECTED;
		switch (oldSipState) {
		case SIP_CONNECTING:
			if (quickLoginPending) {
				for (SipConnectionListener listener : listeners) {
					listener.onSipQuickLoginCompleted();
				}
			}
			Logger.info(TAG, "[reconnectSip] onConnected - SIP connected");
			notifySipLoginCompleted();
			break;
		case SIP_DISCONNECTED:
		case SIP_RESUMING:
			Logger.debug(TAG, "[reconnectSip] sip reconnected");
			for (SipConnectionListener listener : listeners) {
				listener.onCallFunctionalityAvailable();
			}
			break;
		case SIP_STOP_CONNECTING:
			sipState = SIP_LOGOUT;
			CallController.getInstance().getVoipManager().signOut();
			break;
		}
		quickLoginPending = false;
	}

	/**
	 * A drop during login starts reconnecting and reports a failed login. A drop after SIP_LOGOUT
	 * or SIP_STOP_CONNECTING completes the logout and releases the VoIP manager. A drop while
	 * connected reconnects and ends calls. A keep-push logout ends calls without reconnecting or
	 * releasing.
	 */
	public final void onDisconnected() {
		Logger.info(TAG, "[reconnectSip] onDisconnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = SIP_DISCONNECTED;
		switch (oldSipState) {
		case SIP_CONNECTING:
			startReconnectThread();
			notifySipLoginCompleted();
			break;
		case SIP_LOGOUT:
		case SIP_STOP_CONNECTING:
			for (SipConnectionListener listener : listeners) {
				listener.onSipLogoutCompleted();
			}
			stopReconnectThread();
			// With the configuration cleared, a later initSip with any non-null configuration
			// counts as changed and logs in again.
			configurationXml = null;
			CallController.getInstance().getVoipManager().release();
			break;
		case SIP_CONNECTED:
			startReconnectThread();
			CallController.getInstance().getSipCallManager().terminateAllCalls();

			for (SipConnectionListener listener : listeners) {
				listener.onCallFunctionalityUnavailable();
			}
			break;
		case SIP_LOGOUT_KEEP_PUSH:
			CallController.getInstance().getSipCallManager().terminateAllCalls();

			for (SipConnectionListener listener : listeners) {
				listener.onCallFunctionalityUnavailable();
			}
			break;
		}
		quickLoginPending = false;
	}

	/**
	 * Cancels the SIP login while connecting, or logs out when already connected.
	 */
	@Override
	public final void cancelSipLogin() {
		// A login in progress is only marked, and onConnected signs out once it succeeds. A
		// connected session signs out now, and its disconnect callback finishes the logout. In
		// other states nothing happens.
		if (sipState == SIP_CONNECTING) {
			sipState = SIP_STOP_CONNECTING;
		}
		if (sipState == SIP_CONNECTED) {
			sipState = SIP_LOGOUT;
			CallController.getInstance().getVoipManager().signOut();
		}
	}

	/**
	 * Fires the onLoginCompleted events.
	 */
	private synchronized void notifySipLoginCompleted() {
		if (sipState == SIP_CONNECTED) {
			if (CallController.getInstance().getUCConfiguration().isPushNotificationEnabled()) {
				if (!TextUtils.isEmpty(SessionPreferences.getXsiServer())) {
					try {
						CallController.getInstance().getXsiManager();
					} catch (Exception e) {
						// ignored
					}
				}
				CallController.getInstance().storeRestoreInfo(configurationXml);
				pushState = PUSH_REGISTERING;
				CallController.getInstance().refreshPushToken();

				CallController.getInstance().checkVoiceMail();
			}
		}
		for (SipConnectionListener listener : listeners) {
			listener.onSipLoginCompleted();
		}
	}

	/*
	 * sip connecting
	 */
	@Override
	public final boolean isSipConnecting() {
		return sipState == SIP_CONNECTING;
	}

	/*
	 * sip disconnected
	 */
	@Override
	public final boolean isSipDisconnected() {
		return sipState == SIP_DISCONNECTED;
	}

	public final boolean isSipConnected() {
		return sipState == SIP_CONNECTED;
	}

	public final boolean isMobileNetwork() {
		return mobileNetwork;
	}

	/**
	 * Initiates or reinitiates XSI settings.
	 */
	@Override
	public final void initXsi() {
		// On the main thread the XSI requests run on a new thread; on any other thread they run
		// inline and block the caller.
		if (ContactUtils.isMainThread()) {
			Thread initXSIThread = new Thread("InitXSIThread") {
				@Override
				public void run() {
					initXsiSettings();
				}
			};
			initXSIThread.start();
		} else {
			initXsiSettings();
		}
	}

	/**
	 * Prefers cached call settings and fetches them only on a miss. If the fetch fails, nothing is
	 * updated. Version info is requested only when feature 219 is provisioned, and its failure is
	 * ignored.
	 */
	private static void initXsiSettings() {
		CallController callController = CallController.getInstance();
		CallSettingsData callSettingsData = callController.getCachedCallSettingsData();

		if (callSettingsData == null) {
			try {
				callSettingsData = callController.getCallSettingsData();
			} catch (XsiException e) {
				// unable to get the call settings
			}
		}

		if (callSettingsData != null) {
			XsiClient xsiClient = callController.getXsiRequestManager();
			CallSettings.getInstance().setServiceInfo(xsiClient.getServiceInfo(callSettingsData, CallSettings.getInstance().isBroadWorksVersionAbove20()));

			if (callSettingsData.isFeatureProvisioned(219)) {
				try {
					InviteController.getInstance().setVersionInfo(xsiClient.getVersionInfo());
				} catch (XsiException e) {
					// unable to get the version information
				}
			}
		}

	}

	public final boolean hasNetwork() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = networkInfo != null && networkInfo.isConnected();
		Logger.info(TAG, "[reconnectSip] hasNetwork " + isConnected);
		return isConnected;

	}

	/**
	 * Synchronized with stopReconnectThread so at most one loop exists. Calls made while a loop
	 * runs do nothing, so its backoff continues instead of restarting at 5 s.
	 */
	private synchronized void startReconnectThread() {
		Logger.info(TAG, "[reconnectSip] startReconnectThread");

		if (reconnectThread == null) {
			reconnectThread = new ReconnectThread();
			reconnectThread.start();
		}
	}

	/**
	 * Once the reference is dropped, the next start creates a new loop with the delay back at its
	 * minimum.
	 */
	private synchronized void stopReconnectThread() {
		Logger.info(TAG, "[reconnectSip] stopReconnectThread");

		if (reconnectThread != null) {
			reconnectThread.requestStop();
			reconnectThread = null;
		}
	}

	public final void setCallFunctionalityAvailable() {
		pushState = PUSH_CONNECTED;
		for (SipConnectionListener listener : listeners) {
			listener.onCallFunctionalityAvailable();
		}
	}

	/**
	 * Starting the reconnect loop lets it retry push registration while pushState stays
	 * PUSH_DISCONNECTED.
	 */
	public final void setCallFunctionalityUnavailable() {
		pushState = PUSH_DISCONNECTED;
		startReconnectThread();
		for (SipConnectionListener listener : listeners) {
			listener.onCallFunctionalityUnavailable();
		}
	}

	@Override
	public final boolean isCallFunctionalityAvailable() {
		return pushState == PUSH_CONNECTED;
	}

	@Override
	public final boolean isCallFunctionalityUnavailable() {
		return pushState == PUSH_DISCONNECTED;
	}

	/**
	 * Method called to resume SIP - reconnects and refreshes the PN.
	 */
	public final void resumeSip() {
		// SIP_RESUMING makes a successful connect fire onCallFunctionalityAvailable rather than
		// login completion. No initSip is called, so the VoIP manager's current configuration is
		// reused.
		sipState = SIP_RESUMING;

		if (CallController.getInstance().getUCConfiguration().isPushNotificationEnabled()) {
			CallController.getInstance().refreshPushToken();
		}
		startLoginThread();
	}

	/**
	 * Method called to logout SIP, when PN configured - only logout SIP, PN is still kept.
	 */
	public final void logoutSipKeepingPush() {
		// Set before performLogout, which branches on it, and read again by onDisconnected when
		// the sign-out lands.
		sipState = SIP_LOGOUT_KEEP_PUSH;
		performLogout();
	}

	/**
	 * Method called to logout SIP.
	 */
	@Override
	public final void logoutSip() {
		sipState = SIP_LOGOUT;
		performLogout();
	}

	private void performLogout() {
		// Stopped first so the loop cannot sign back in during the logout.
		stopReconnectThread();

		if (CallController.getInstance().getUCConfiguration().isPushNotificationEnabled()) {
			if (sipState == SIP_LOGOUT_KEEP_PUSH) {
				CallController.getInstance().refreshPushToken();
			} else {
				CallController.getInstance().clearRestoreInfo();
				CallController.getInstance().unregisterPushToken();
				pushState = PUSH_DISCONNECTED;
			}
		} else {
			// a full logout clears the stored session whatever the push setting (see onLoginSucceeded)
			if (sipState != SIP_LOGOUT_KEEP_PUSH) {
				CallController.getInstance().clearRestoreInfo();
			}
			try {
				CallController.getInstance().clearXsiManager();
			} catch (Exception e) {
				// ignored
			}
		}

		// When SIP is not connected, no disconnect callback will come, so onDisconnected is called
		// directly to finish the logout.
		Thread logoutSIPThread = new Thread("logoutSIPThread") {
			@Override
			public void run() {
				Logger.debug(TAG, "[reconnectSip] logoutSIP");
				boolean isConnected = CallController.getInstance().getVoipManager().isSipConnected();
				if (isConnected) {
					CallController.getInstance().getVoipManager().signOut();
					CallController.getInstance().getSipCallManager().terminateAllCalls();
				} else {
					onDisconnected();
				}
			}
		};
		logoutSIPThread.start();
	}

	public final void refreshNetworkState() {
		synchronized (this) {
			// The run happens only when no loop is active, audio is enabled and this manager is
			// not connected. Holding the lock keeps a loop from starting between the check and the
			// call.
			boolean noSIPThreadRunning = reconnectThread == null;

			if (noSIPThreadRunning && CallController.getInstance().isAudioEnabled() && !isSipConnected()) {
				onNetworkStateChanged();
			}
			CallController.getInstance().getVoipManager().forceUpdateNetworkState();
		}
	}

	public final void onNetworkStateChanged() {
		Logger.info(TAG, "[reconnectSip] onNetwork State change Receive");
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = networkInfo != null && networkInfo.isConnected();

		// The ID is "" when no connected network exists, so going from no network to Wi-Fi changes
		// both the ID and the connected flag.
		String networkID = "";
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			networkID = activeNetwork.getTypeName() + ':' + activeNetwork.getExtraInfo();
		}

		boolean stateHasChanged = !networkID.equals(previousNetworkId) || isConnected != previousNetworkConnected;

		Logger.info(TAG, "[reconnectSip] updateNetworkState -> isConnected: " + isConnected + ", previousNetworkConnectedState: " + previousNetworkConnected
				+ ", networkID: " + networkID + ", previousNetworkID: " + previousNetworkId);

		if (stateHasChanged) {
			Logger.info(TAG, "[reconnectSip] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
			XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
			XsiClient xsiClient = CallController.getInstance().getXsiRequestManager();

			// XSI is told the internet is down and keep-alive stops on every change, then both
			// restart if connected, so a switch between networks restarts them.
			if (xsiCallManager != null) {
				xsiCallManager.internetUnavailable();
			}
			if (xsiClient != null) {
				xsiClient.stopKeepAlive();
			}
			if (isConnected) {
				if (xsiCallManager != null) {
					xsiCallManager.internetAvailable();
				}
				if (xsiClient != null) {
					xsiClient.startKeepAlive();
				}
				// networkInfo is non-null here because isConnected is true.
				mobileNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? true : false;
			}

			// Any change other than during a full logout starts the loop. On a network loss the
			// loop's first pass ends the calls.
			if (sipState != SIP_LOGOUT) {
				startReconnectThread();
			}

			previousNetworkId = networkID;
			previousNetworkConnected = isConnected;
		}
	}

	/**
	 * Each pass sleeps first, then checks connectivity, then grows the delay; the flag is
	 * rechecked after the sleep and after the checks.
	 */
	private final class ReconnectThread extends Thread {

		private volatile boolean stopRequested = false;
		private int reconnectDelayMs = RECONNECT_DELAY_MIN_MS;

		@Override
		public final void run() {
			while (!stopRequested) {
				Logger.info(TAG, "[reconnectSip] runReconnectThread loop");
				try {
					Thread.sleep(reconnectDelayMs);
				} catch (InterruptedException ie) {
					// interrupted
				}

				// skip next if thread should stop
				if (!stopRequested) {
					Logger.debug(TAG, "[reconnectSip] checkConnectivityState");
					if (hasNetwork()) {
						// SIP needs reconnecting only if the VoIP manager is not connected and
						// login is allowed, meaning not a login without CS that lacks CS
						// credentials. If neither SIP nor push needs work, the loop stops itself.
						boolean isSipDisconnected = !CallController.getInstance().getVoipManager().isSipConnected()
								&& (!CallController.getInstance().getUCConfiguration().isLoginWithoutCs() || BasePreferences.hasCsCredentials());
						boolean arePNDisconnected = CallController.getInstance().getUCConfiguration().isPushNotificationEnabled() && pushState == PUSH_DISCONNECTED;
						Logger.debug(TAG, "[reconnectSip] checkConnectivityState isSipDisconnected " + isSipDisconnected + " arePNDisconnected " + arePNDisconnected);
						if (isSipDisconnected || arePNDisconnected) {
							if (isSipDisconnected) {
								reconnectSip();
							}
							if (arePNDisconnected) {
								Logger.debug(TAG, "[reconnectSip] reconnectPN");
								pushState = PUSH_RECONNECTING;
								CallController.getInstance().refreshPushToken();
							}
						} else {
							stopReconnectThread();
						}
					} else if (!CallController.getInstance().getVoipManager().isHandoverInProgress()) {
						// no network: stop any call
						CallController.getInstance().getSipCallManager().terminateAllCalls();
						for (SipConnectionListener listener : listeners) {
							listener.onCallFunctionalityUnavailable();
						}
						stopReconnectThread();
					}
				}

				// skip next if thread should stop
				if (!stopRequested) {
					// Doubling from 40 s gives 80 s, which is clamped to 60 s; once there, the
					// delay stays.
					if (reconnectDelayMs < RECONNECT_DELAY_MAX_MS) {
						Logger.debug(TAG, "[reconnectSip] ReconnectThread - increment timeout");
						reconnectDelayMs *= 2;
						if (reconnectDelayMs > RECONNECT_DELAY_MAX_MS) {
							reconnectDelayMs = RECONNECT_DELAY_MAX_MS;
						}
					}
				}
				// run again if not interrupted
			}
		}

		/**
		 * The interrupt cuts the sleep short, and the flag checks after it skip any further
		 * reconnect work.
		 */
		public final void requestStop() {
			Logger.info(TAG, "[reconnectSip] stopReconnectThread");

			stopRequested = true;
			ReconnectThread.this.interrupt();
		}
	}
}
