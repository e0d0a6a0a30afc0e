/*
 * Applies the outcome of an aggregated status-message change on its own thread. With a non-null
 * result whose code equals "0200001", it stores the message through setStatusMessage, which cuts
 * it to 160 characters, and notifies the listeners. Otherwise it shows the status error.
 */
package com.belrito.android.groupchat;

import nz.co.spark.cloudphone.android.R;

import com.belrito.services.StatusService;

final class StatusMessageUpdateThread extends Thread
{
	private final StatusService.StatusResult status;
	private final PresenceManager manager;
	private final String newMessage;
	
	StatusMessageUpdateThread(PresenceManager manager, String newMessage, StatusService.StatusResult statusResult)
	{
		super();
		this.manager = manager;
		this.newMessage = newMessage;
		this.status = statusResult;
	}

	public final void run()
	{
		if (status != null && "0200001".equals(status.code))
		{
			manager.setStatusMessage(newMessage);
			manager.notifyListeners();
		}
		else
			manager.showError(R.string.aggregated_status_set_error);
	}
}
