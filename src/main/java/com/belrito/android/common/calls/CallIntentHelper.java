package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that bring up the activity showing the calls (the activity class the call
 * controller is configured with): "action_voice_call" for a new call, "action_voice_call_update"
 * to return to an ongoing one and "action_xsi_call" for the XSI calls, the call id in
 * EXTRA_CALL_ID.
 */
public class CallIntentHelper {
	private final Context context;
	private final Class<?> activityClass;

	public CallIntentHelper(Context context, Class<?> activityClass) {
		this.context = context;
		this.activityClass = activityClass;
	}

	private Intent createIntent(String action) {
		Intent intent = new Intent(context, activityClass);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/** Shows a new incoming or outgoing call. */
	public void sendCallIntent(int callId) {
		Intent intent = createIntent("action_voice_call");
		intent.putExtra("EXTRA_CALL_ID", callId);
		context.startActivity(intent);
	}

	public Intent createVoipCallIntent(int callId) {
		Intent intent = createIntent("action_voice_call_update");
		intent.putExtra("EXTRA_CALL_ID", callId);
		return intent;
	}

	public Intent createXsiCallIntent() {
		return createIntent("action_xsi_call");
	}
}
