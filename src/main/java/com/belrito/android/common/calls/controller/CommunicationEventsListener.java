package com.belrito.android.common.calls.controller;

/**
 * The communication screen, told when the calls change or end.
 */
public interface CommunicationEventsListener {
	void onCallsUpdated();
	void onCallEnded();
}
