package com.belrito.android.common.invite;

/**
 * A call asked for by an external link: the address to call and the call type (the dialing
 * option) chosen for it.
 */
public class UrlCallRequest {
	private final String address;
	private final int callType;

	public UrlCallRequest(String address, int callType) {
		this.address = address;
		this.callType = callType;
	}

	public String getAddress() {
		return address;
	}

	public int getCallType() {
		return callType;
	}
}
