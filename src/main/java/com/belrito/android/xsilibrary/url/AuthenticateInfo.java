/*
 * Two flags taken from a server's WWW-Authenticate header: isOAuth2 reports bearer support and
 * isSaml reports SSO support, both false until set.
 */
package com.belrito.android.xsilibrary.url;

public class AuthenticateInfo {
	private boolean bearerSupported;
	private boolean ssoSupported;

	public void setBearerSupported(boolean bearerSupported) {
		this.bearerSupported = bearerSupported;
	}

	public boolean isOAuth2() {
		return bearerSupported;
	}

	public void setSsoSupported(boolean ssoSupported) {
		this.ssoSupported = ssoSupported;
	}

	public boolean isSaml() {
		return ssoSupported;
	}
}
