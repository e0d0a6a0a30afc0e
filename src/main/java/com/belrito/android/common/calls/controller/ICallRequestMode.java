package com.belrito.android.common.calls.controller;

/**
 * What a number is being chosen for: the request (1 new call, 2 transfer, 3 conference), the kind
 * of call it acts on (2 SIP, 1 XSI) and, for a transfer or conference, that call's id.
 */
public interface ICallRequestMode {
	boolean isModeChooser();

	int getRequestType();

	int getCallType();

	int getCallId();
}
