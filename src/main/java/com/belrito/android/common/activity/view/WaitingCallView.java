package com.belrito.android.common.activity.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;

import org.belrito.android.common.R;

/**
 * Row of the in-call screen for the other, waiting or held call: its name, a second line and its
 * state. The tag holds the call's id.
 */
public class WaitingCallView extends LinearLayout {

	/** States of setCallInfo. */
	private static final int RINGING = 1;
	private static final int ON_HOLD = 3;

	private final TextView nameText;
	private final TextView infoText;
	private final TextView statusText;

	public WaitingCallView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		nameText = new TextView(context);
		infoText = new TextView(context);
		texts.addView(nameText);
		texts.addView(infoText);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		statusText = new TextView(context);
		addView(statusText);
	}

	/**
	 * Shows a SIP call: its name and number, held when it is on hold.
	 */
	public final void setCall(Call call) {
		setTag(call.getId());
		setCallInfo(call.getDisplayName(), call.getDisplayNumber(), call.isOnHold() ? ON_HOLD : 2);
	}

	/**
	 * @param status 1 ringing, 2 active, 3 on hold
	 */
	public final void setCallInfo(String name, String info, int status) {
		nameText.setText(name);
		infoText.setText(info);
		if (status == RINGING) {
			statusText.setText(R.string.ringing);
		} else if (status == ON_HOLD) {
			statusText.setText(R.string.onhold_uppercase);
		} else {
			statusText.setText("");
		}
		setContentDescription(name + " " + statusText.getText());
	}
}
