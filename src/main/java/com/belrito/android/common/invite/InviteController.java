package com.belrito.android.common.invite;

/**
 * Keeps the server's version information, read from XSI after SIP login.
 */
public final class InviteController {
	private static final InviteController instance = new InviteController();

	private volatile String versionInfo;

	private InviteController() {
	}

	public static InviteController getInstance() {
		return instance;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}
}
