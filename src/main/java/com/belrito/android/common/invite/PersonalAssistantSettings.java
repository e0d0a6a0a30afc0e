/*
 * Keeps one PersonalAssistantData in a singleton. fetchSettings replaces it with the server's
 * copy, the setters edit it only in memory, and saveSettings sends the whole object back. Edits
 * made after a fetch therefore reach the server only if saveSettings runs before the next fetch,
 * which would overwrite them. formatCalendar and parseDate convert until times to and from the XSI
 * text form.
 */
package com.belrito.android.common.invite;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The user's personal assistant settings as the settings screen edits them: presence, until when,
 * transfer to an attendant number and ring splash. Fetched from and saved to XSI (both block).
 * Until times travel as XSI date-times, e.g. "2026-12-15T17:30:00.000+01:00".
 */
public final class PersonalAssistantSettings {
	private static final String TAG = Logger.getTag(PersonalAssistantSettings.class);
	/**
	 * The XXX part writes the offset as "+01:00", or "Z" when the offset is zero. Locale.US keeps
	 * digits and symbols ASCII whatever the device locale.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private static final PersonalAssistantSettings instance = new PersonalAssistantSettings();

	/**
	 * Starts as an empty object, so getters and setters have something to work on before the first
	 * fetch.
	 */
	private PersonalAssistantData data = new PersonalAssistantData();

	private PersonalAssistantSettings() {
	}

	public static PersonalAssistantSettings getInstance() {
		return instance;
	}

	/**
	 * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. The offset
	 * written is the one of the device's default time zone.
	 */
	public static String formatCalendar(Calendar calendar) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
	}

	public static Date parseDate(String date) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
	}

	/**
	 * Blocks on XSI. On XsiException it logs, returns false and keeps the previous data.
	 * DeviceInfo.refresh reads getPresence only after this returns true.
	 */
	public boolean fetchSettings() {
		try {
			data = CallController.getInstance().getXsiRequestManager().getCallPreferences();
			return true;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot fetch personal assistant", e);
			return false;
		}
	}

	/**
	 * Sends every field, not just the changed ones. On failure the in-memory edits stay, so a
	 * later call can retry them.
	 */
	public boolean saveSettings() {
		try {
			CallController.getInstance().getXsiRequestManager().setCallPreferences(data);
			return true;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot save personal assistant", e);
			return false;
		}
	}

	public String getPresence() {
		return data.getPresence();
	}

	public void setPresence(String presence) {
		data.setPresence(presence);
	}

	/**
	 * Needs both the enable flag and a non-empty time. For example, the flag on with an empty time
	 * answers false.
	 */
	public boolean hasUntilTime() {
		return data.isEnableExpirationTime() && !TextUtils.isEmpty(data.getExpirationTime());
	}

	public String getUntilTime() {
		return data.getExpirationTime();
	}

	public void setUntilEnabled(boolean enabled) {
		data.setEnableExpirationTime(enabled);
	}

	public void setUntilTime(String time) {
		data.setExpirationTime(time);
	}

	public boolean isTransferEnabled() {
		return data.isEnableTransferToAttendant();
	}

	public void setTransferEnabled(boolean enabled) {
		data.setEnableTransferToAttendant(enabled);
	}

	public String getTransferNumber() {
		return data.getAttendantNumber();
	}

	public void setTransferNumber(String number) {
		data.setAttendantNumber(number);
	}

	public boolean isRingSplashEnabled() {
		return data.isRingSplash();
	}

	/**
	 * Flips the current value, so two calls with no fetch between them restore it.
	 */
	public void toggleRingSplash() {
		data.setRingSplash(!data.isRingSplash());
	}
}
