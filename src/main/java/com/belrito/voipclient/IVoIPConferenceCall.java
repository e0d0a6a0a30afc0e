package com.belrito.voipclient;

/**
 * A conference call: a call that more participants are added to.
 */
public interface IVoIPConferenceCall extends IVoIPCall {
	public boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls);

	public boolean addParticipantToConferenceWithUris(URI[] uris);
}
