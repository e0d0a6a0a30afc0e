package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.belrito.ui.dialpad.R;

/**
 * The dialer's keypad. Its keys are the child views whose tag is their character (0-9, * and #);
 * a tap reports the key, a long press on 0 reports '+'. A keypad declared without keys builds the
 * twelve keys itself, with the ids button0 to button9, buttonstar and buttonpound.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface DialpadListener {
		/** A key was tapped (or '+' chosen by a long press on 0). */
		void onKey(View v, char ch);

		/** A key was typed without a view, from the keyboard. */
		void onKey(char ch);
	}

	private DialpadListener listener;

	public Dialpad(Context context) {
		super(context);
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static final String KEYS = "123456789*0#";

	private static final int[] KEY_IDS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
		R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonstar,
		R.id.button0, R.id.buttonpound};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() == 0) {
			addKeys();
		}
		attachKeys(this);
	}

	private void addKeys() {
		setOrientation(VERTICAL);
		for (int row = 0; row < 4; row++) {
			LinearLayout keys = new LinearLayout(getContext());
			for (int column = 0; column < 3; column++) {
				int index = row * 3 + column;
				Button key = new Button(getContext());
				key.setId(KEY_IDS[index]);
				key.setTag(String.valueOf(KEYS.charAt(index)));
				key.setText(String.valueOf(KEYS.charAt(index)));
				keys.addView(key, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}
			addView(keys, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void attachKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (keyOf(child) != 0) {
				child.setOnClickListener(this);
				child.setOnLongClickListener(this);
			} else if (child instanceof ViewGroup) {
				attachKeys((ViewGroup) child);
			}
		}
	}

	private static char keyOf(View view) {
		Object tag = view.getTag();
		if (tag != null && tag.toString().length() > 0) {
			char ch = tag.toString().charAt(0);
			if ((ch >= '0' && ch <= '9') || ch == '*' || ch == '#') {
				return ch;
			}
		}
		return 0;
	}

	public final void setDialpadListener(DialpadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onKey(v, keyOf(v));
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (listener != null && keyOf(v) == '0') {
			listener.onKey(v, '+');
			return true;
		}
		return false;
	}
}
