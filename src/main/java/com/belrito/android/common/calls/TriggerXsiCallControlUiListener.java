package com.belrito.android.common.calls;

/**
 * Told when XSI reports calls that the user can control from the app.
 */
public interface TriggerXsiCallControlUiListener {
	void onExistingXsiCalls();
}
