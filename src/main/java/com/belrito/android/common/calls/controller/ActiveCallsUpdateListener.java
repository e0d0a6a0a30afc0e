package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * A screen that shows the active calls (incoming, waiting and current ones).
 */
public interface ActiveCallsUpdateListener {
	void onCallInfoUpdated(Call call);
	void onWaitingCallTerminated();
	void onIncomingCallTerminated();
	void onAnswerCallViaBluetooth();
	void onDeclineCallViaBluetooth();
	void updateCurrentCalls();
	void showChatTab();
	void showDialpadTab();
	void hideDialpadTab();
}
