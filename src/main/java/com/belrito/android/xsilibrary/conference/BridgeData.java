/*
 * Holds one conference bridge's details, all fixed by the constructor with no setters. It must
 * stay Serializable because ConferenceRoomData, which is Serializable, holds one in a field.
 */
package com.belrito.android.xsilibrary.conference;

public class BridgeData implements java.io.Serializable {
	private String id;
	private String name;
	private String phoneNumber;
	private String extension;
	private String uri;
	private boolean active;

	public BridgeData(String id, String name, String phoneNumber, String extension, String uri, boolean active) {
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.extension = extension;
		this.uri = uri;
		this.active = active;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getExtension() {
		return extension;
	}

	public String getUri() {
		return uri;
	}

	public boolean isActive() {
		return active;
	}
}
