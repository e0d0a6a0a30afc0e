/*
 * One simultaneous ring target: an address and whether answer confirmation is required, both sent
 * inside a simRingLocation element.
 */
package com.belrito.android.xsilibrary.core;

public class SimRingLocation {
	/**
	 * A null address is left out of its simRingLocation element.
	 */
	private String address;
	private boolean answerConfirmationRequired;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}
}
