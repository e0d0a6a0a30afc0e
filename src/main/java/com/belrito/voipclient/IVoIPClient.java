/*
 * Declares the operations the app uses on one VoIP account: registration, feature access codes,
 * push handling, one-to-one and conference calls, and security classification. BSVoIPClient
 * implements it and reports results through its delegate rather than through return values.
 */
package com.belrito.voipclient;

import java.util.HashMap;

/**
 * One VoIP account: its registration, its calls and its settings.
 * getConnectionState gives 0 (signed out), 1 (signing in), 2 (signed in), 3 (signing out) or
 * 4 (reconnecting).
 */
public interface IVoIPClient {
	public int getConnectionState();
	/**
	 * In BSVoIPClient a true result only means the request was taken; success or failure arrives
	 * later through the delegate.
	 */
	public boolean signIn();
	public boolean signOut();
	public void release();
	public void updateConfig(BSVoIPConfig config);
	public String getFACNumber(String name);
	public boolean handlePushNotification(HashMap<String, String> pushData);
	public void setLMAuthToken(String token);
	public void setStartVideoCallMuted(boolean muted);
	public void setNextCallIsEcho(boolean echo);
	public void setCallsOnWiFiOnly(boolean wifiOnly);
	public void forceUpdateNetworkState();
	public void refreshRenderers();
	public IVoIPCall getCall(int callID);
	public IVoIPCall startCallWithUri(String uri, int mediaType);
	public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall initiator, URI[] uris, boolean enableUvs);
	public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall initiator, IVoIPCall[] calls, boolean enableUvs);
	public void changeSecurityClassificationLevel(String level);
	public String[] getSecurityClassificationAllowedLevels();
	public String getSecurityClassificationLevel();
}
