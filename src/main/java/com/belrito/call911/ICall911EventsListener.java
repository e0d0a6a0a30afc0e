package com.belrito.call911;

/**
 * Events of an emergency location verification.
 */
public interface ICall911EventsListener {
	void onVerificationSuccessful();

	void onVerificationFailed(int cause);

	void onRedirectUrl(String redirectUrl);

	void onWaitingForStatus();
}
