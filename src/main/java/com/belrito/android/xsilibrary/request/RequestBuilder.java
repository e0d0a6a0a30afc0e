/*
 * Turns the core data objects into XML request bodies by string concatenation. el escapes one
 * value into an element, or drops it when the value is null, and doc wraps the elements in a UTF-8
 * declaration and a root element. Each build method fixes the element order and names, which can
 * differ from the Java field names.
 */
package com.belrito.android.xsilibrary.request;

import com.belrito.android.xsilibrary.ServiceCodes;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallCenterAgent;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.belrito.android.xsilibrary.core.VoiceMailData;

/**
 * Builds the XML bodies XsiClient sends: each document has the root element of the resource it
 * is sent to, with the elements the parser reads back from it.
 */
public class RequestBuilder {
	/**
	 * Prepended by doc, so every body begins with this declaration and has no whitespace between
	 * elements.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static String el(String name, Object value) {
		// A null value omits the element entirely rather than writing an empty one, so optional
		// strings can stay null.
		if (value == null) {
			return "";
		}
		// & is escaped first so that the entities added for < and > are not escaped again: a<b&c
		// becomes a&lt;b&amp;c. Booleans print as true or false, and numbers as digits.
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static String doc(String root, String content) {
		return HEAD + "<" + root + ">" + content + "</" + root + ">";
	}

	public String buildRoomBody(String name, String startTime) {
		// The conference type is always Reservationless; a null startTime leaves that element out.
		return doc("Conference", el("conferenceTitle", name) + el("conferenceType", "Reservationless")
				+ el("startTime", startTime));
	}

	public String buildRoomRefreshBody(String refreshTime) {
		return doc("Conference", el("startTime", refreshTime));
	}

	public String buildLocationBody(AnywhereLocation data, boolean isNew) {
		// Each flag of the location is always written; the phone number and description are left
		// out when null.
		return doc("BroadWorksAnywhereLocation", el("phoneNumber", data.getPhoneNumber())
				+ el("description", data.getDescription()) + el("active", data.isActive())
				+ el("broadworksCallControl", data.isCallControl())
				+ el("useDiversionInhibitor", data.isDiversionInhibitor())
				+ el("answerConfirmationRequired", data.isAnswerConfirmation()));
	}

	public String buildAnywhereBody(AnywhereData data) {
		return doc("BroadWorksAnywhere", el("alertAllLocationsForClickToDialCalls", data.isAlertAllLocations()));
	}

	public String buildMobilityBody(MobilityData data, boolean aboveR20) {
		// Element names here differ from the mobile-identity body for the same fields, for example
		// enableDiversionInhibitor against useDiversionInhibitor.
		return doc("BroadWorksMobility", el("active", data.isActive())
				+ el("phonesToRing", data.getPhonesToRing())
				+ el("mobilePhoneNumber", data.getMobilePhoneNumber())
				+ el("alertClickToDialCalls", data.isAlertClickToDial())
				+ el("alertGroupPagingCalls", data.isAlertGroupPaging())
				+ el("broadworksCallControl", data.hasCallControl())
				+ el("enableDiversionInhibitor", data.useDiversionInhibitor())
				+ el("requireAnswerConfirmation", data.hasAnswerConfirmation()));
	}

	public String buildMobileIdentityBody(MobilityData data) {
		// Reuses MobilityData: active goes out as enableAlerting and phonesToRing as
		// devicesToRing.
		return doc("BroadWorksMobilityMobileIdentity", el("mobileNumber", data.getMobilePhoneNumber())
				+ el("enableAlerting", data.isActive())
				+ el("devicesToRing", data.getPhonesToRing())
				+ el("alertClickToDialCalls", data.isAlertClickToDial())
				+ el("alertGroupPagingCalls", data.isAlertGroupPaging())
				+ el("broadworksCallControl", data.hasCallControl())
				+ el("useDiversionInhibitor", data.useDiversionInhibitor())
				+ el("answerConfirmationRequired", data.hasAnswerConfirmation()));
	}

	public String buildCallingLineIdBody(boolean enabled) {
		// A one-element body, so only the calling line id flag is sent.
		return doc("BroadWorksMobilityMobileIdentity", el("useMobilityCallingLineID", enabled));
	}

	public String buildAlertingBody(boolean enabled) {
		return doc("BroadWorksMobilityMobileIdentity", el("enableAlerting", enabled));
	}

	public String buildVoiceMailBody(VoiceMailData data) {
		// Elements follow the field order of VoiceMailData; the email address and phone number
		// strings are omitted when null.
		return doc("VoiceMessaging", el("active", data.isActive()) + el("processing", data.getProcessing())
				+ el("voiceMessageDeliveryEmailAddress", data.getDeliveryEmailAddress())
				+ el("usePhoneMessageWaitingIndicator", data.isUsePhoneMessageWaitingIndicator())
				+ el("sendVoiceMessageNotifyEmail", data.isSendVoiceMessageNotifyEmail())
				+ el("voiceMessageNotifyEmailAddress", data.getNotifyEmailAddress())
				+ el("sendCarbonCopyVoiceMessage", data.isSendCarbonCopyVoiceMessage())
				+ el("voiceMessageCarbonCopyEmailAddress", data.getCarbonCopyEmailAddress())
				+ el("transferOnZeroToPhoneNumber", data.isTransferOnZeroToPhoneNumber())
				+ el("transferPhoneNumber", data.getTransferPhoneNumber())
				+ el("alwaysRedirectToVoiceMail", data.isAlwaysRedirectToVoiceMail())
				+ el("busyRedirectToVoiceMail", data.isBusyRedirectToVoiceMail())
				+ el("noAnswerRedirectToVoiceMail", data.isNoAnswerRedirectToVoiceMail())
				+ el("outOfPrimaryZoneRedirectToVoiceMail", data.isOutOfPrimaryZoneRedirectToVoiceMail()));
	}

	/**
	 * Every service carries its active and ring-splash flags; forwarding services their number
	 * (remote office its remoteOfficeNumber), no-answer forwarding its ring count.
	 */
	public String buildServiceBody(int serviceCode, CallForwardData data) {
		// For example, code 202 with number 1000, 3 rings and ring splash off gives active,
		// forwardToPhoneNumber 1000, numberOfRings 3, then ringSplash false.
		String content = el("active", data.isActive());
		// Codes 201 to 204 send forwardToPhoneNumber and code 205 sends remoteOfficeNumber; any
		// other code gets only active and ringSplash.
		if (serviceCode >= 201 && serviceCode <= 204) {
			content += el("forwardToPhoneNumber", data.getNumber());
		} else if (serviceCode == 205) {
			content += el("remoteOfficeNumber", data.getNumber());
		}
		// A ring count of zero or less leaves the element out.
		if (serviceCode == 202 && data.getNumberOfRings() > 0) {
			content += el("numberOfRings", data.getNumberOfRings());
		}
		content += el("ringSplash", data.isRingSplash());
		// The root element name comes from ServiceCodes for this code.
		return doc(ServiceCodes.getServiceName(serviceCode), content);
	}

	public String buildSimRingBody(SimRingData data) {
		StringBuilder locations = new StringBuilder();
		// A null list still produces an empty simRingLocations element.
		if (data.getLocations() != null) {
			for (SimRingLocation location : data.getLocations()) {
				// Each location becomes one simRingLocation element with its address and
				// confirmation flag, in list order.
				locations.append("<simRingLocation>").append(el("address", location.getAddress()))
						.append(el("answerConfirmationRequired", location.isAnswerConfirmationRequired()))
						.append("</simRingLocation>");
			}
		}
		return doc("SimultaneousRingPersonal", el("active", data.isActive())
				+ el("incomingCalls", data.isDoNotRingIfOnCall() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls")
				+ "<simRingLocations>" + locations + "</simRingLocations>");
	}

	public String buildCallWaitingBody(boolean enabled) {
		return doc("CallWaiting", el("active", enabled));
	}

	public String buildCallCenterBody(CallCenterData data) {
		StringBuilder queues = new StringBuilder();
		if (data.getQueues() != null) {
			// Each agent becomes a callCenterDetails element, and its logged-in flag is sent as
			// available.
			for (CallCenterAgent agent : data.getQueues()) {
				queues.append("<callCenterDetails>").append(el("serviceUserId", agent.getServiceUserId()))
						.append(el("available", agent.isLoggedIn())).append("</callCenterDetails>");
			}
		}
		// agentACDState and agentUnavailableCode are dropped when null, but callCenterList is
		// always present and is empty when there are no queues.
		return doc("CallCenter", el("agentACDState", data.getAgentAcdState())
				+ el("agentUnavailableCode", data.getAgentUnavailableCode())
				+ "<callCenterList>" + queues + "</callCenterList>");
	}

	public String buildPersonalAssistantBody(PersonalAssistantData data) {
		// Null strings are dropped, while each flag is always sent.
		return doc("PersonalAssistant", el("presence", data.getPresence())
				+ el("enableExpirationTime", data.isEnableExpirationTime())
				+ el("expirationTime", data.getExpirationTime())
				+ el("enableTransferToAttendant", data.isEnableTransferToAttendant())
				+ el("attendantNumber", data.getAttendantNumber())
				+ el("ringSplash", data.isRingSplash()));
	}
}
