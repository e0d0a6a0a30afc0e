/*
 * Holds the pending number-chooser request. setModeChooser arms it with the request type, call
 * type and optional call id, the ICallRequestMode getters expose it, and resetModeChooser disarms
 * it.
 */
package com.belrito.android.common.calls.controller;

/**
 * The number-chooser request the call controller waits on; see ICallRequestMode.
 */
public class ChooserMode implements ICallRequestMode {
	private boolean modeChooser;
	private int callType;
	private int requestType;
	/**
	 * -1 means no call is targeted; the two-argument setter and the reset both use it.
	 */
	private int callId = -1;

	public ChooserMode() {
	}

	/**
	 * The copy takes a snapshot, so a later reset of the source leaves it untouched.
	 */
	public ChooserMode(ChooserMode mode) {
		modeChooser = mode.modeChooser;
		callType = mode.callType;
		requestType = mode.requestType;
		callId = mode.callId;
	}

	public void setModeChooser(int callType, int requestType) {
		setModeChooser(callType, requestType, -1);
	}

	public void setModeChooser(int callType, int requestType, int callId) {
		this.modeChooser = true;
		this.callType = callType;
		this.requestType = requestType;
		this.callId = callId;
	}

	public void resetModeChooser() {
		modeChooser = false;
		callType = 0;
		requestType = 0;
		callId = -1;
	}

	@Override
	public boolean isModeChooser() {
		return modeChooser;
	}

	@Override
	public int getRequestType() {
		return requestType;
	}

	@Override
	public int getCallType() {
		return callType;
	}

	@Override
	public int getCallId() {
		return callId;
	}
}
