/*
 * Groups the remote office flag with the mobility and anywhere settings. The setters store
 * references, so a caller's later changes to those objects show here.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceInfoData {
	private boolean remoteOfficeEnabled;
	/**
	 * Null until setMobilityData is called.
	 */
	private MobilityData mobilityData;
	private AnywhereData anywhereData;

	public void setRemoteOfficeEnabled(boolean remoteOfficeEnabled) {
		this.remoteOfficeEnabled = remoteOfficeEnabled;
	}

	public boolean isRemoteOfficeEnabled() {
		return remoteOfficeEnabled;
	}

	public void setMobilityData(MobilityData mobilityData) {
		this.mobilityData = mobilityData;
	}

	public MobilityData getMobilityData() {
		return mobilityData;
	}

	public void setAnywhereData(AnywhereData anywhereData) {
		this.anywhereData = anywhereData;
	}

	public AnywhereData getAnywhereData() {
		return anywhereData;
	}
}
