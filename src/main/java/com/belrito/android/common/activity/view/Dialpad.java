package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The dialer's keypad. Its keys are the child views whose tag is their character (0-9, * and #);
 * a tap reports the key, a long press on 0 reports '+'.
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

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		attachKeys(this);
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
