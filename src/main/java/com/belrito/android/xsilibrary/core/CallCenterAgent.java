/*
 * One call center entry for an agent, whose getters have different names from their setters.
 * setAvailable feeds isLoggedIn, setLogOffAllowed feeds isEnabled, setPhoneNumber feeds getNumber,
 * and setServiceInstanceName feeds getName, so check the matching setter to know what a getter
 * holds.
 */
package com.belrito.android.xsilibrary.core;

public class CallCenterAgent {
	private String serviceUserId;
	private String phoneNumber;
	private boolean available;
	private boolean logOffAllowed;
	private String serviceInstanceName;

	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getNumber() {
		return phoneNumber;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isLoggedIn() {
		return available;
	}

	public void setLogOffAllowed(boolean logOffAllowed) {
		this.logOffAllowed = logOffAllowed;
	}

	public boolean isEnabled() {
		return logOffAllowed;
	}

	public void setServiceInstanceName(String serviceInstanceName) {
		this.serviceInstanceName = serviceInstanceName;
	}

	public String getName() {
		return serviceInstanceName;
	}
}
