/*
 * Applies the outcome of an aggregated presence change on its own thread. With a non-null result
 * whose code equals "0200001", it writes newStatus into the manager and notifies the listeners. A
 * null result or any other code shows the presence error instead.
 */
package com.belrito.android.groupchat;

import nz.co.spark.cloudphone.android.R;

import com.belrito.services.StatusService;

final class PresenceUpdateThread extends Thread
{
	private final StatusService.StatusResult status;
	private final PresenceManager manager;
	private final int newStatus;
	
	PresenceUpdateThread(PresenceManager manager, int newStatus, StatusService.StatusResult statusResult)
	{
		super();
		this.manager = manager;
		this.newStatus = newStatus;
		this.status = statusResult;
	}

	public final void run()
	{
		if (status != null && "0200001".equals(status.code))
		{
			manager.status = newStatus;
			manager.notifyListeners();
		}
		else
			manager.showError(R.string.aggregated_presence_set_error);
	}
}
