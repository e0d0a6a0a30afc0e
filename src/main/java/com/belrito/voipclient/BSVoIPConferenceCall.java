package com.belrito.voipclient;

/**
 * A conference call of the VoIP engine (see BSVoIPClient, its stand-in here).
 */
class BSVoIPConferenceCall extends BSVoIPCall implements IVoIPConferenceCall {

	BSVoIPConferenceCall(int callID) {
		super(callID);
	}

	@Override
	public boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls) {
		return BSVoIPClient.addToConference(this, calls);
	}

	@Override
	public boolean addParticipantToConferenceWithUris(URI[] uris) {
		return BSVoIPClient.addToConference(this, uris);
	}
}
