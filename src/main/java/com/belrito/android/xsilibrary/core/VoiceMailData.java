/*
 * Voice mail settings that buildVoiceMailBody sends as one VoiceMessaging document, in field
 * order. Booleans are always written as true or false, while each string field is left out of the
 * body when it is null.
 */
package com.belrito.android.xsilibrary.core;

public class VoiceMailData {
	/**
	 * Written first in the VoiceMessaging body, as the active element.
	 */
	private boolean active;
	/**
	 * Sent unchanged under the processing element; its value is not checked here.
	 */
	private String processing;
	/**
	 * Sent as voiceMessageDeliveryEmailAddress rather than under this field's own name.
	 */
	private String deliveryEmailAddress;
	private boolean usePhoneMessageWaitingIndicator;
	private boolean sendVoiceMessageNotifyEmail;
	/**
	 * Sent as voiceMessageNotifyEmailAddress, even when sendVoiceMessageNotifyEmail is false,
	 * since each field is written on its own.
	 */
	private String notifyEmailAddress;
	private boolean sendCarbonCopyVoiceMessage;
	/**
	 * Sent as voiceMessageCarbonCopyEmailAddress, independent of sendCarbonCopyVoiceMessage in the
	 * same way.
	 */
	private String carbonCopyEmailAddress;
	private boolean transferOnZeroToPhoneNumber;
	/**
	 * Sent whenever it is non-null, whether or not transferOnZeroToPhoneNumber is set.
	 */
	private String transferPhoneNumber;
	/**
	 * The four redirect flags are separate booleans, each sent as its own element, so any mix of
	 * them can be true at once.
	 */
	private boolean alwaysRedirectToVoiceMail;
	private boolean busyRedirectToVoiceMail;
	private boolean noAnswerRedirectToVoiceMail;
	private boolean outOfPrimaryZoneRedirectToVoiceMail;

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setProcessing(String processing) {
		this.processing = processing;
	}

	public String getProcessing() {
		return processing;
	}

	public void setDeliveryEmailAddress(String deliveryEmailAddress) {
		this.deliveryEmailAddress = deliveryEmailAddress;
	}

	public String getDeliveryEmailAddress() {
		return deliveryEmailAddress;
	}

	public void setUsePhoneMessageWaitingIndicator(boolean usePhoneMessageWaitingIndicator) {
		this.usePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
	}

	public boolean isUsePhoneMessageWaitingIndicator() {
		return usePhoneMessageWaitingIndicator;
	}

	public void setSendVoiceMessageNotifyEmail(boolean sendVoiceMessageNotifyEmail) {
		this.sendVoiceMessageNotifyEmail = sendVoiceMessageNotifyEmail;
	}

	public boolean isSendVoiceMessageNotifyEmail() {
		return sendVoiceMessageNotifyEmail;
	}

	public void setNotifyEmailAddress(String notifyEmailAddress) {
		this.notifyEmailAddress = notifyEmailAddress;
	}

	public String getNotifyEmailAddress() {
		return notifyEmailAddress;
	}

	public void setSendCarbonCopyVoiceMessage(boolean sendCarbonCopyVoiceMessage) {
		this.sendCarbonCopyVoiceMessage = sendCarbonCopyVoiceMessage;
	}

	public boolean isSendCarbonCopyVoiceMessage() {
		return sendCarbonCopyVoiceMessage;
	}

	public void setCarbonCopyEmailAddress(String carbonCopyEmailAddress) {
		this.carbonCopyEmailAddress = carbonCopyEmailAddress;
	}

	public String getCarbonCopyEmailAddress() {
		return carbonCopyEmailAddress;
	}

	public void setTransferOnZeroToPhoneNumber(boolean transferOnZeroToPhoneNumber) {
		this.transferOnZeroToPhoneNumber = transferOnZeroToPhoneNumber;
	}

	public boolean isTransferOnZeroToPhoneNumber() {
		return transferOnZeroToPhoneNumber;
	}

	public void setTransferPhoneNumber(String transferPhoneNumber) {
		this.transferPhoneNumber = transferPhoneNumber;
	}

	public String getTransferPhoneNumber() {
		return transferPhoneNumber;
	}

	public void setAlwaysRedirectToVoiceMail(boolean alwaysRedirectToVoiceMail) {
		this.alwaysRedirectToVoiceMail = alwaysRedirectToVoiceMail;
	}

	public boolean isAlwaysRedirectToVoiceMail() {
		return alwaysRedirectToVoiceMail;
	}

	public void setBusyRedirectToVoiceMail(boolean busyRedirectToVoiceMail) {
		this.busyRedirectToVoiceMail = busyRedirectToVoiceMail;
	}

	public boolean isBusyRedirectToVoiceMail() {
		return busyRedirectToVoiceMail;
	}

	public void setNoAnswerRedirectToVoiceMail(boolean noAnswerRedirectToVoiceMail) {
		this.noAnswerRedirectToVoiceMail = noAnswerRedirectToVoiceMail;
	}

	public boolean isNoAnswerRedirectToVoiceMail() {
		return noAnswerRedirectToVoiceMail;
	}

	public void setOutOfPrimaryZoneRedirectToVoiceMail(boolean outOfPrimaryZoneRedirectToVoiceMail) {
		this.outOfPrimaryZoneRedirectToVoiceMail = outOfPrimaryZoneRedirectToVoiceMail;
	}

	public boolean isOutOfPrimaryZoneRedirectToVoiceMail() {
		return outOfPrimaryZoneRedirectToVoiceMail;
	}
}
