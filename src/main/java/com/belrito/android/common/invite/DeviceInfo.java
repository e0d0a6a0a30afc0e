package com.belrito.android.common.invite;

/**
 * What the server currently applies to the user's device calls: whether the personal assistant is
 * on (a presence other than "None"). refresh reads it from XSI and blocks.
 */
public final class DeviceInfo {
	private static final DeviceInfo instance = new DeviceInfo();

	private volatile boolean personalAssistantEnabled;

	private DeviceInfo() {
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	public void refresh() {
		PersonalAssistantSettings settings = PersonalAssistantSettings.getInstance();
		if (settings.fetchSettings()) {
			String presence = settings.getPresence();
			personalAssistantEnabled = presence != null && !"None".equals(presence);
		}
	}

	public boolean isPersonalAssistantEnabled() {
		return personalAssistantEnabled;
	}
}
