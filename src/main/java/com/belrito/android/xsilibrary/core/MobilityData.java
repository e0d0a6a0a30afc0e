/*
 * Mutable mobility settings that RequestBuilder turns into the BroadWorksMobility and
 * BroadWorksMobilityMobileIdentity bodies. Several setters are named differently from the fields
 * and getters they pair with: setDevicesToRing fills getPhonesToRing, and setMobileNumber fills
 * getMobilePhoneNumber.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class MobilityData implements Cloneable {
	private String phonesToRing;
	private String mobilePhoneNumber;
	private boolean active;
	private boolean alertClickToDial;
	private boolean alertGroupPaging;
	private boolean callControl;
	private boolean diversionInhibitor;
	private boolean answerConfirmation;
	private ArrayList<String> mobileNumbersAlertList;
	private MobileIdentity mobileIdentity;

	/**
	 * Both request bodies read this field: the mobility body sends it as phonesToRing and the
	 * mobile-identity body as devicesToRing.
	 */
	public void setDevicesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setMobileNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	/**
	 * Sent as active in the mobility body and as enableAlerting in the mobile-identity body.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setAlertClickToDialCalls(boolean alertClickToDial) {
		this.alertClickToDial = alertClickToDial;
	}

	public boolean isAlertClickToDial() {
		return alertClickToDial;
	}

	public void setAlertGroupPagingCalls(boolean alertGroupPaging) {
		this.alertGroupPaging = alertGroupPaging;
	}

	public boolean isAlertGroupPaging() {
		return alertGroupPaging;
	}

	public void setCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	public boolean hasCallControl() {
		return callControl;
	}

	/**
	 * Sent as enableDiversionInhibitor in the mobility body but as useDiversionInhibitor in the
	 * mobile-identity body.
	 */
	public void setUseDiversionInhibitor(boolean diversionInhibitor) {
		this.diversionInhibitor = diversionInhibitor;
	}

	public boolean useDiversionInhibitor() {
		return diversionInhibitor;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}

	public boolean hasAnswerConfirmation() {
		return answerConfirmation;
	}

	public void setMobileNumbersAlertList(ArrayList<String> mobileNumbersAlertList) {
		this.mobileNumbersAlertList = mobileNumbersAlertList;
	}

	public void setMobileIdentity(MobileIdentity mobileIdentity) {
		this.mobileIdentity = mobileIdentity;
	}

	public MobileIdentity getMobileIdentity() {
		return mobileIdentity;
	}

	/**
	 * Object.clone makes a shallow copy, so the alert list and the MobileIdentity are the same
	 * objects in both copies, and changing their contents affects both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
