/*
 * Holds a call center licence string and seven boolean licence flags behind plain getters and
 * setters, with no checks or links between any of them.
 */
package com.belrito.android.common.invite;

/**
 * The client licence flags LicenseManager keeps. Nothing is licensed until LicenseManager sets it.
 */
public class LicenseState {
	/**
	 * Starts as an empty string, not null, so a caller can compare it before any set without a
	 * null check; passing null to the setter drops that guarantee.
	 */
	private String callCenterLicense = "";
	/**
	 * Like the six flags below, this defaults to false, so every has-method answers false until
	 * its setter runs.
	 */
	private boolean audioLicensed;
	private boolean videoLicensed;
	private boolean collaborateAudio;
	private boolean collaborateVideo;
	private boolean basicLicensed;
	private boolean standardLicensed;
	private boolean premiumLicensed;

	public String getCallCenterLicense() {
		return callCenterLicense;
	}

	public void setCallCenterLicense(String callCenterLicense) {
		this.callCenterLicense = callCenterLicense;
	}

	public boolean hasAudioLicense() {
		return audioLicensed;
	}

	public void setAudioLicensed(boolean audioLicensed) {
		this.audioLicensed = audioLicensed;
	}

	public boolean hasVideoLicense() {
		return videoLicensed;
	}

	public void setVideoLicensed(boolean videoLicensed) {
		this.videoLicensed = videoLicensed;
	}

	public boolean hasCollaborateAudio() {
		return collaborateAudio;
	}

	public void setCollaborateAudio(boolean collaborateAudio) {
		this.collaborateAudio = collaborateAudio;
	}

	public boolean hasCollaborateVideo() {
		return collaborateVideo;
	}

	public void setCollaborateVideo(boolean collaborateVideo) {
		this.collaborateVideo = collaborateVideo;
	}

	public boolean hasBasicLicense() {
		return basicLicensed;
	}

	public void setBasicLicensed(boolean basicLicensed) {
		this.basicLicensed = basicLicensed;
	}

	public boolean hasStandardLicense() {
		return standardLicensed;
	}

	public void setStandardLicensed(boolean standardLicensed) {
		this.standardLicensed = standardLicensed;
	}

	public boolean hasPremiumLicense() {
		return premiumLicensed;
	}

	public void setPremiumLicensed(boolean premiumLicensed) {
		this.premiumLicensed = premiumLicensed;
	}
}
