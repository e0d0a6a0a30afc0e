package com.belrito.voipclient;

/**
 * The details of one ring splash (a short alert for a call that was not offered to this client).
 */
public class RingSplashInfo {
	public final String user;
	public final boolean privacy;
	public final String from;
	public final String pAssertedIdentity;
	public final URI callingNumber;

	RingSplashInfo(String user, boolean privacy, String from, String pAssertedIdentity, URI callingNumber) {
		this.user = user;
		this.privacy = privacy;
		this.from = from;
		this.pAssertedIdentity = pAssertedIdentity;
		this.callingNumber = callingNumber;
	}
}
