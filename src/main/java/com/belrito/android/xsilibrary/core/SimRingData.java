/*
 * Simultaneous ring settings that buildSimRingBody sends: the active flag, the incoming-call
 * choice and one simRingLocation element per location.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class SimRingData {
	private ArrayList<SimRingLocation> locations;
	private boolean active;
	/**
	 * When true, the incomingCalls element reads "Do not Ring if on a Call"; when false, "Ring for
	 * all Incoming Calls".
	 */
	private boolean doNotRingIfOnCall;

	public void setLocations(ArrayList<SimRingLocation> locations) {
		this.locations = locations;
	}

	public ArrayList<SimRingLocation> getLocations() {
		return locations;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setDoNotRingIfOnCall(boolean doNotRingIfOnCall) {
		this.doNotRingIfOnCall = doNotRingIfOnCall;
	}

	public boolean isDoNotRingIfOnCall() {
		return doNotRingIfOnCall;
	}
}
