/*
 * One conference room on a bridge. Most values are fixed by the constructor. Only the start time
 * and the moderator and security pins have setters, and the pins stay null until they are set.
 */
package com.belrito.android.xsilibrary.conference;

public class ConferenceRoomData implements java.io.Serializable {
	private BridgeData bridge;
	private String conferenceId;
	private String title;
	private String type;
	private boolean active;
	private String startTime;
	private String uri;
	private String moderatorPin;
	private String securityPin;

	/**
	 * No argument is checked, so any of them, the bridge included, may be stored as null.
	 */
	public ConferenceRoomData(BridgeData bridge, String conferenceId, String title, String type, boolean active, String startTime, String uri) {
		this.bridge = bridge;
		this.conferenceId = conferenceId;
		this.title = title;
		this.type = type;
		this.active = active;
		this.startTime = startTime;
		this.uri = uri;
	}

	public BridgeData getBridge() {
		return bridge;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getUri() {
		return uri;
	}

	public void setModeratorPin(String moderatorPin) {
		this.moderatorPin = moderatorPin;
	}

	public String getModeratorPin() {
		return moderatorPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	public String getSecurityPin() {
		return securityPin;
	}
}
