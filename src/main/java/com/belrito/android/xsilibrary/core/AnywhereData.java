/*
 * Holds the anywhere locations list and two flags. setAlertAllLocations and
 * setAlertAllLocationsForClickToDialCalls write the same field, so whichever runs last decides
 * isAlertAllLocations.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class AnywhereData {
	private ArrayList<AnywhereLocation> locations;
	private boolean alertAllLocations;
	private boolean enabled;

	public void setLocations(ArrayList<AnywhereLocation> locations) {
		this.locations = locations;
	}

	/**
	 * Returns the stored list itself, which is null until setLocations runs.
	 */
	public ArrayList<AnywhereLocation> getLocations() {
		return locations;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocations) {
		this.alertAllLocations = alertAllLocations;
	}

	public void setAlertAllLocations(boolean alertAllLocations) {
		this.alertAllLocations = alertAllLocations;
	}

	public boolean isAlertAllLocations() {
		return alertAllLocations;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
