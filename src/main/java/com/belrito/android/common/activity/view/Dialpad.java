package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.belrito.ui.dialpad.R;

/**
 * The dialer's keypad: twelve DialpadButtons whose tags carry their characters. A tap reports the
 * key's character; a long press on 0 reports '+'.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface DialpadListener {
		void onKey(View v, char ch);

		void onKey(char ch);
	}

	private static final int[] BUTTONS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonstar, R.id.buttonpound };

	private DialpadListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.button0).setOnLongClickListener(this);
	}

	public final void setDialpadListener(DialpadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onKey(view, view.getTag().toString().charAt(0));
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (listener != null) {
			listener.onKey('+');
		}
		return true;
	}
}
