/*
 * Keeps a local copy of the user's presence code, status message and geolocation, and tells every
 * registered ConnectionErrorListener after each change or failure. With aggregated sign-in,
 * setStatus goes through StatusService, and the callback starts a worker thread that updates the
 * fields only when the result succeeds. Otherwise the XMPP manager is updated directly and the
 * fields change at once. Incoming presence packets overwrite the state through onPresenceChanged.
 * Code -1000 marks the status as unset, and -500 and -1000 both block reapplyStatus, setAway and
 * setOffline.
 */
package com.belrito.android.groupchat;

import android.text.TextUtils;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.services.StatusService;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.ContextHelper;
import com.welmelin.android.common.helpers.PresenceUi;

public class PresenceManager
{
	/**
	 * Package-private so that PresenceUpdateThread can write it; -1000 means unset, as isUnset and
	 * clearStatus show.
	 */
	int status = -1000;
	private String statusMessage = "";

	private GeoLocation geolocation;

	/**
	 * Listeners are notified in the order they were added.
	 */
	private ArrayList<ConnectionErrorListener> listeners = new ArrayList<ConnectionErrorListener>();

	private ClientCommonApplication app;

	/**
	 * When not logged in, nothing is loaded and the status stays -1000.
	 */
	public PresenceManager()
	{
		app = ClientCommonApplication.getInstance();
		if (app.isLoggedIn())
			loadFromManager();
	}

	public final void reapplyStatus()
	{
		// Reloads the status and message from the XMPP manager, then pushes those same values back
		// out as presence.
		if (status != -500 && status != -1000 && app.isLoggedIn())
		{
			loadFromManager();
			notifyListeners();
			pushStatus(status, statusMessage);
		}
	}

	public final void setAway()
	{
		// Skipped for aggregated sign-in and while the status is -500 or -1000; code 80 is one of
		// the codes isInCall accepts.
		if (!ClientCommonApplication.getInstance().getXmppManager().isAggregatedSignIn() && status != -500 && status != -1000)
			applyStatus(80, statusMessage);
	}

	public final void restoreAway()
	{
		// Undoes setAway by reloading the stored state and pushing it again through reapplyStatus.
		if (!ClientCommonApplication.getInstance().getXmppManager().isAggregatedSignIn() && app.isLoggedIn())
			reapplyStatus();
	}

	public final void setOffline()
	{
		if (status != -500 && status != -1000)
			applyStatus(-5, statusMessage);
	}

	public final void addListener(ConnectionErrorListener listener)
	{
		listeners.add(listener);
		// A new listener is called once immediately, so it can read the current state without
		// waiting for a change.
		listener.onStatusChanged();
	}

	public final void removeListener(ConnectionErrorListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * On the aggregated path, changePresence chooses between changing the presence and changing
	 * the message, and no field changes here; the worker threads apply the change on success.
	 * Codes 0 and -10 reset the presence, 100 sets it with 1, and -30 sets it with 0. Any other
	 * code sends nothing and shows no error. A false return or an exception shows a toast and
	 * notifies the listeners.
	 */
	public final void setStatus(int status, String statusMessage, boolean changePresence)
	{
		// Copied into finals so the anonymous callbacks can capture them.
		final int newStatus = status;
		final String newMessage = statusMessage;
		if (app.getXmppManager().isAggregatedSignIn())
		{
			// Aggregated sign-in: presence and status message go through the status service
			if (changePresence)
			{
				try
				{
					StatusService statusService = new StatusService();
					String login = ContextHelper.getUserId();
					StatusService.Callback callback = new StatusService.Callback()
					{
						public void onResult(StatusService.StatusResult result)
						{
							new PresenceUpdateThread(PresenceManager.this, newStatus, result).start();
						}
					};
					if (newStatus == 0 || newStatus == -10)
					{
						if (!statusService.resetPresence(login, callback))
							showError(R.string.aggregated_presence_set_error);
					}
					else if (newStatus == 100)
					{
						if (!statusService.setPresence(login, 1, newStatus, callback))
							showError(R.string.aggregated_presence_set_error);
					}
					else if (newStatus == -30)
					{
						if (!statusService.setPresence(login, 0, newStatus, callback))
							showError(R.string.aggregated_presence_set_error);
					}
				}
				catch (Exception xec)
				{
					showError(R.string.aggregated_presence_set_error);
				}
			}
			else
			{
				try
				{
					StatusService statusService = new StatusService();
					String login = ContextHelper.getUserId();
					StatusService.Callback callback = new StatusService.Callback()
					{
						public void onResult(StatusService.StatusResult result)
						{
							new StatusMessageUpdateThread(PresenceManager.this, newMessage, result).start();
						}
					};
					// A null or empty message clears the status message instead of setting an
					// empty one.
					if (TextUtils.isEmpty(newMessage))
					{
						if (!statusService.clearStatusMessage(login, callback))
							showError(R.string.aggregated_status_set_error);
					}
					else
					{
						if (!statusService.setStatusMessage(login, newMessage, callback))
							showError(R.string.aggregated_status_set_error);
					}
				}
				catch (Exception xec)
				{
					showError(R.string.aggregated_status_set_error);
				}
			}
		}
		else
		{
			// On this path the local status and message are updated even when XMPP is unavailable,
			// after the toast is shown.
			if (ClientCommonApplication.isXmppAvailable())
				app.getXmppManager().setPresence(status, statusMessage);
			else
				Toaster.show(app, app.getString(R.string.xmpp_not_available));
			this.status = status;
			setStatusMessage(statusMessage);
			notifyListeners();
		}
	}
	
	void showError(int messageResId)
	{
		Toaster.show(app, app.getString(messageResId));
		// Listeners are told even on failure, and they then read fields that have not changed.
		notifyListeners();		
	}

	/**
	 * A null mode counts as the ordinal of available, and a null type gives a null name;
	 * mapPresenceType derives the status code from the priority, the type name and the mode index.
	 * The first extension named "geoloc" becomes the location, and with none the location is
	 * cleared.
	 */
	public final void onPresenceChanged(org.jivesoftware.smack.packet.Presence presence)
	{
		int presenceModeIndex;
		// A null mode is taken as the ordinal of available.
		if (presence.getMode() == null)
			presenceModeIndex = org.jivesoftware.smack.packet.Presence.Mode.available.ordinal();
		else
			presenceModeIndex = presence.getMode().ordinal();

		String presenceModeName = presence.getType() == null ? null : presence.getType().name();

		setStatusMessage(presence.getStatus());
		status = PresenceUi.mapPresenceType(presence.getPriority(), presenceModeName, presenceModeIndex);

		GeoLocation newGeolocation = null;
		for (org.jivesoftware.smack.packet.PacketExtension ext : presence.getExtensions())
		{
			if (ext.getElementName().equals("geoloc"))
			{
				newGeolocation = new GeoLocation((org.jivesoftware.smack.packet.DefaultPacketExtension)ext);
				break;
			}
		}

		geolocation = newGeolocation;

		notifyListeners();
	}

	private void applyStatus(int status, String statusMessage)
	{
		// Pushed before the fields are stored; pushStatus sends only when logged in, but the local
		// fields are set either way.
		pushStatus(status, statusMessage);
		this.status = status;
		setStatusMessage(statusMessage);
		notifyListeners();
	}

	public final int getStatus()
	{
		return status;
	}

	public final boolean isBusy()
	{
		// isBusy, isOnline and isInCall test fixed sets of codes that do not overlap, and -1000
		// and -500 fall in none of them.
		return status == -30 || status == -100;
	}

	public final boolean isOnline()
	{
		return status == 0 || status == -20 || status == -10 || status == -5;
	}

	public final boolean isUnset()
	{
		return status == -1000;
	}

	public final boolean isInCall()
	{
		return status == 100 || status == 98 || status == 110 || status == 108 || status == 80 || status == 78 || status == 60 || status == 58 || status == -75;
	}

	public final String getStatusMessage()
	{
		return statusMessage;
	}

	public final String getLocation()
	{
		// Returns an empty string rather than null when no geolocation has been received.
		return geolocation != null ? geolocation.getText() : "";
	}

	public final void reload()
	{
		loadFromManager();
		notifyListeners();
	}

	public final void clearStatus()
	{
		status = -1000;
		notifyListeners();
	}

	private void loadFromManager()
	{
		// Does nothing when XMPP is unavailable, so the previous values stay.
		if (ClientCommonApplication.isXmppAvailable())
		{
			final XmppManager manager = app.getXmppManager();
			status = manager.getPresenceState();
			setStatusMessage(manager.getStatusText());
		}
	}

	private void pushStatus(int status, String statusMessage)
	{
		if (app.isLoggedIn())
			app.getXmppManager().updatePresence(status, statusMessage);
	}

	
	final void notifyListeners()
	{
		for (ConnectionErrorListener listener : listeners)
			listener.onStatusChanged();
	}
	
	// Status messages are cut to 160 characters
	void setStatusMessage(String statusMessage)
	{
		// A message of 200 characters keeps its first 160. Null is stored as null, so
		// getStatusMessage can return null even though the field starts as "".
		if (statusMessage != null && statusMessage.length() > 160)
			this.statusMessage = statusMessage.substring(0, 160);
		else
			this.statusMessage = statusMessage;
	}
}
