package com.belrito.android.xsilibrary;

/**
 * The account settings an XsiClient is built from. The client id is the XSI actions path of the
 * account (e.g. "/com.belrito.xsi-actions/"): XsiClient builds its URLs under it. The user type
 * is the account's token type: -1 when the password is a password, otherwise the password holds
 * a token and requests carry it as a bearer token.
 */
public class XsiConfig {
	private final String xsiUrl;
	private final String username;
	private final String password;
	private final String clientId;
	private final int userType;
	private final boolean secureConnection;

	public XsiConfig(String xsiUrl, String username, String password, String clientId, int userType, boolean secureConnection) {
		this.xsiUrl = xsiUrl;
		this.username = username;
		this.password = password;
		this.clientId = clientId;
		this.userType = userType;
		this.secureConnection = secureConnection;
	}

	public String getXsiUrl() {
		return xsiUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getClientId() {
		return clientId;
	}

	public int getUserType() {
		return userType;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}
}
