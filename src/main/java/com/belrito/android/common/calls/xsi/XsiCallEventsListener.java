package com.belrito.android.common.calls.xsi;

/**
 * The in-call screen's side of XsiCallManager: hold changes, the current and background calls,
 * the call clock and the end of a waiting call.
 */
public interface XsiCallEventsListener {

    void onHoldStateChanged(XsiCall call);

    void onCallsUpdated(XsiCall centralCall, XsiCall heldCall);

    void onTimeChanged(String time);

    void onWaitingCallTerminated();
}
