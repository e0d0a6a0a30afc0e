/*
 * A phone number, URL and enabled flag fixed at construction, plus a calling-line-id flag that
 * only its setter changes.
 */
package com.belrito.android.xsilibrary.core;

public class MobileIdentity {
	private String phoneNumber;
	private String url;
	private boolean enabled;
	/**
	 * Starts false and has no getter; setUseMobilityCallingLineId is its only writer.
	 */
	private boolean useMobilityCallingLineId;

	public MobileIdentity(String phoneNumber, String url, boolean enabled) {
		this.phoneNumber = phoneNumber;
		this.url = url;
		this.enabled = enabled;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getUrl() {
		return url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setUseMobilityCallingLineId(boolean useMobilityCallingLineId) {
		this.useMobilityCallingLineId = useMobilityCallingLineId;
	}

}
