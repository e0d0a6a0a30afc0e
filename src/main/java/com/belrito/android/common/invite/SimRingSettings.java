package com.belrito.android.common.invite;

import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * The user's simultaneous ring service as the settings screen edits it: on or off, whether to
 * ring while on a call, and the numbers to ring. Loaded from and saved to XSI; load and save
 * block, so they run off the main thread.
 */
public class SimRingSettings {
	private static final String TAG = Logger.getTag(SimRingSettings.class);

	private SimRingData data = new SimRingData();
	private boolean loaded;

	public boolean load(Context context) {
		try {
			SimRingData fetched = CallController.getInstance().getXsiRequestManager().getRoutingSettings();
			if (fetched.getLocations() == null) {
				fetched.setLocations(new ArrayList<SimRingLocation>());
			}
			data = fetched;
			loaded = true;
			return true;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot load simultaneous ring", e);
			return false;
		}
	}

	public boolean save(Context context) {
		try {
			CallController.getInstance().getXsiRequestManager().setRoutingSettings(data);
			return true;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot save simultaneous ring", e);
			return false;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isEnabled() {
		return data.isActive();
	}

	public void setEnabled(boolean enabled) {
		data.setActive(enabled);
	}

	public boolean isDoNotRingWhileOnCall() {
		return data.isDoNotRingIfOnCall();
	}

	public void setDoNotRingWhileOnCall(boolean doNotRing) {
		data.setDoNotRingIfOnCall(doNotRing);
	}

	public ArrayList<SimRingLocation> getLocations() {
		if (data.getLocations() == null) {
			data.setLocations(new ArrayList<SimRingLocation>());
		}
		return data.getLocations();
	}
}
