/*
 * One anywhere location, with each value written by a setter and read by a getter. Two pairs
 * differ in name: setUseDiversionInhibitor feeds isDiversionInhibitor, and
 * setAnswerConfirmationRequired feeds isAnswerConfirmation. Unset strings stay null and unset
 * flags stay false.
 */
package com.belrito.android.xsilibrary.core;

public class AnywhereLocation {
	private String description;
	private String phoneNumber;
	private String outboundAlternateNumber;
	private boolean active;
	private boolean callControl;
	private boolean diversionInhibitor;
	private boolean answerConfirmation;

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Kept apart from the phone number. Nothing here relates the two or checks the format of
	 * either.
	 */
	public void setOutboundAlternateNumber(String outboundAlternateNumber) {
		this.outboundAlternateNumber = outboundAlternateNumber;
	}

	public String getOutboundAlternateNumber() {
		return outboundAlternateNumber;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	public boolean isCallControl() {
		return callControl;
	}

	public void setUseDiversionInhibitor(boolean diversionInhibitor) {
		this.diversionInhibitor = diversionInhibitor;
	}

	public boolean isDiversionInhibitor() {
		return diversionInhibitor;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}

	public boolean isAnswerConfirmation() {
		return answerConfirmation;
	}
}
