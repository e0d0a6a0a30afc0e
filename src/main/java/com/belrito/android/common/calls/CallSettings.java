package com.belrito.android.common.calls;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.ServiceInfoData;

import org.belrito.client.android.R;

/**
 * The account's call properties: the dialing service for outgoing calls (0 call-through,
 * 1 callback, 2 mobile call, 3 VoIP, 4 always ask), the user's own (mobile) number, the
 * BroadWorks version and the Anywhere and Mobility data that decide whether calls on the user's
 * other phones can be controlled from the app. The dialing service and own number are kept in the
 * call preferences.
 */
public final class CallSettings {
	private static final String KEY_OUTGOING_CALL_OPTION = "call_settings_outgoing_call_option";
	private static final String KEY_OWN_PHONE_NUMBER = "call_settings_own_phone_number";

	private static final CallSettings instance = new CallSettings();

	private int outgoingCallOptionDefault = 4;
	private ProtocolVersion broadWorksVersion;
	private AnywhereData anywhereData;
	private MobilityData mobilityData;
	private boolean identityEnabled;
	private boolean hasRemoteOffice;

	private CallSettings() {
	}

	public static CallSettings getInstance() {
		return instance;
	}

	public int getOutgoingCallOption() {
		String stored = CallController.getInstance().getPreferenceManager().getString(KEY_OUTGOING_CALL_OPTION, "");
		return TextUtils.isEmpty(stored) ? outgoingCallOptionDefault : Integer.parseInt(stored);
	}

	public void setOutgoingCallOption(int option) {
		CallController.getInstance().getPreferenceManager().putString(KEY_OUTGOING_CALL_OPTION, String.valueOf(option));
	}

	/** The dialing service the configuration names, used until the user picks one. */
	public void setOutgoingCallOptionDefault(int option) {
		outgoingCallOptionDefault = option;
	}

	public String getOwnPhoneNumber() {
		String number = CallController.getInstance().getPreferenceManager().getString(KEY_OWN_PHONE_NUMBER, "");
		return TextUtils.isEmpty(number) ? null : number;
	}

	public void setOwnPhoneNumber(String number) {
		CallController.getInstance().getPreferenceManager().putString(KEY_OWN_PHONE_NUMBER, number == null ? "" : number);
	}

	public void setBroadWorksVersion(ProtocolVersion version) {
		broadWorksVersion = version;
	}

	public boolean isBroadWorksVersionAbove20() {
		return broadWorksVersion != null && broadWorksVersion.getMajor() > 20;
	}

	public boolean isBroadWorksVersionAbove21() {
		return broadWorksVersion != null && broadWorksVersion.getMajor() > 21;
	}

	public void setServiceInfo(ServiceInfoData serviceInfo) {
		anywhereData = serviceInfo.getAnywhereData();
		mobilityData = serviceInfo.getMobilityData();
		hasRemoteOffice = serviceInfo.isRemoteOfficeEnabled();
	}

	/** Whether Remote Office is on, as the server last reported it. */
	public void setHasRemoteOffice(boolean enabled) {
		hasRemoteOffice = enabled;
	}

	public void setAnywhereData(AnywhereData data) {
		anywhereData = data;
	}

	public void setMobilityData(MobilityData data) {
		mobilityData = data;
	}

	/** Whether alerting of the own number's mobility identity is on. */
	public void setIdentityEnabled(boolean enabled) {
		identityEnabled = enabled;
	}

	public boolean hasMobilityCallControl() {
		return mobilityData != null && mobilityData.hasCallControl();
	}

	public boolean hasAnywhereCallControl(String number) {
		AnywhereLocation location = findAnywhereLocation(number);
		return location != null && location.isCallControl();
	}

	private AnywhereLocation findAnywhereLocation(String number) {
		if (anywhereData != null && number != null) {
			for (AnywhereLocation location : anywhereData.getLocations()) {
				if (StringUtils.isSamePhoneNumber(location.getPhoneNumber(), number)) {
					return location;
				}
			}
		}
		return null;
	}

	/** Callback needs the own number to ring. */
	public boolean canCallBack() {
		return getOwnPhoneNumber() != null;
	}

	/**
	 * Call-through needs the server to know the own number as one of the user's phones: an
	 * Anywhere location, the enabled mobility identity or active mobility.
	 */
	public boolean canCallThrough() {
		String ownNumber = getOwnPhoneNumber();
		return ownNumber != null && (findAnywhereLocation(ownNumber) != null
				|| identityEnabled || (mobilityData != null && mobilityData.isActive()));
	}

	public String getVOIPOverCellularState(Context context) {
		return context.getString(BasePreferences.isVoipOverCellularEnabled() ? R.string.call_setting_on
				: R.string.call_setting_off);
	}

	public void setVOIPOverCellularState(boolean enabled) {
		CallController.getInstance().getVoipManager().setVoipOverCellularEnabled(enabled);
	}
}
