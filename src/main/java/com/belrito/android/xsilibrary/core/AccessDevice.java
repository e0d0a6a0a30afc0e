/*
 * Holds one access device as plain values filled in through setters. Some setters use different
 * names from their getters: setDeviceLinePort feeds getLinePort and setDeviceTypeUrl feeds
 * getConfigBaseUrl. The two match methods compare a given type with the device type.
 */
package com.belrito.android.xsilibrary.core;

public class AccessDevice {
	private String deviceName;
	private String deviceLevel;
	private String deviceType;
	private String endpointType;
	private String linePort;
	private String configBaseUrl;
	private String userName;
	private String password;
	private String usedBy;
	private boolean available;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceLevel(String deviceLevel) {
		this.deviceLevel = deviceLevel;
	}

	public String getDeviceLevel() {
		return deviceLevel;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setEndpointType(String endpointType) {
		this.endpointType = endpointType;
	}

	public void setDeviceLinePort(String linePort) {
		this.linePort = linePort;
	}

	public String getLinePort() {
		return linePort;
	}

	public void setDeviceTypeUrl(String configBaseUrl) {
		this.configBaseUrl = configBaseUrl;
	}

	public String getConfigBaseUrl() {
		return configBaseUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getUsedBy() {
		return usedBy;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean matchesMobileType(String type) {
		// Compares without regard to case. A null argument gives false, and so does a null device
		// type, since equalsIgnoreCase returns false for null.
		return type != null && type.equalsIgnoreCase(deviceType);
	}

	public boolean matchesTabletType(String type) {
		// Performs the same test as matchesMobileType: both check the given type against the
		// single device type field.
		return type != null && type.equalsIgnoreCase(deviceType);
	}
}
