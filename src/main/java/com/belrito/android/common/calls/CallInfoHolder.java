package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The calls SipCallManager tracks, by call id, listed in the order they were added. The caller
 * synchronizes.
 */
public class CallInfoHolder {
	private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();

	public void addCall(Call call) {
		calls.put(call.getId(), call);
	}

	public Call getCall(int callId) {
		return calls.get(callId);
	}

	public void removeCall(int callId) {
		calls.remove(callId);
	}

	public ArrayList<Call> getCallsList() {
		return new ArrayList<Call>(calls.values());
	}

	public HashMap<Integer, Call> getCallsMap() {
		return calls;
	}
}
