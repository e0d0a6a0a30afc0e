/*
 * Captures this device's Android ID, model and OS release once, at construction. The fields are
 * final, so an instance never changes afterwards.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.belrito.common.application.ClientCommonApplication;

/** Identity of this device as given to the SIP and XMPP servers. */
public class DeviceInfo {

	private final String deviceId;
	private final String model;
	private final String osVersion;

	public DeviceInfo(Context context) {
		// Read through the context's content resolver, so a context is needed, unlike the Build
		// fields.
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		model = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
	}

	public static String getDeviceId() {
		// Builds a fresh instance from the application on every call, so each call reads the
		// Android ID again.
		return new DeviceInfo(ClientCommonApplication.getInstance()).getId();
	}

	public String getId() {
		return deviceId;
	}

	public String getModel() {
		return model;
	}

	public String getOsVersion() {
		return osVersion;
	}
}
