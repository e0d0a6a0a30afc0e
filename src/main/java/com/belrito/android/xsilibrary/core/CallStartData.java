/*
 * Holds the ids given when a call starts. Only the call id can be read back, through getCallId.
 */
package com.belrito.android.xsilibrary.core;

public class CallStartData {
	private String callId;
	private String externalTrackingId;

	public CallStartData(String callId, String externalTrackingId) {
		this.callId = callId;
		this.externalTrackingId = externalTrackingId;
	}

	public String getCallId() {
		return callId;
	}

}
