/*
 * Shows a twelve-key dial pad in a popup anchored to a parent view, and passes each key to a
 * DialpadListener as one char while appending it to a digits text view. A key reaches the listener
 * either as a click or as a hardware key release. The constructor inflates the layout, wires every
 * key through setupButton and sets dialer margins that depend on screen orientation. showAt
 * displays the popup and can pre-fill the digits, dismiss clears them, and getDigits reads back
 * what was typed.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.Theme;

import org.belrito.android.common.R;

public final class DialpadPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener {

	private Context context;
	private View parentView;
	private View popupView;
	private DialpadPopup.DialpadListener listener;
	private LinearLayout dialerView;
	private TextView digitsText;

	public DialpadPopup(Context context, View parentView, DialpadPopup.DialpadListener listener) {
		super(context);
		this.context = context;
		this.parentView = parentView;
		this.popupView = View.inflate(this.context, R.layout.call_popup, null);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(this.popupView);
		((RelativeLayout) this.popupView.findViewById(R.id.dialpad_container)).
				setOnClickListener(this);
		// The dialer is given a click listener too, so taps on its empty area reach onClick, which
		// ignores any LinearLayout, rather than passing through to the container, whose click
		// dismisses the popup.
		this.dialerView = (LinearLayout) this.popupView.findViewById(R.id.dialpad_dialer);
		this.dialerView.setOnClickListener(this);

		LinearLayout dialpadButtons  = (LinearLayout)popupView.findViewById(R.id.call_popup_dial_actions);

		dialpadButtons.setBackground(Theme.getDialActionsBackground(this.context));

		this.setupButton(R.id.button1);
		this.setupButton(R.id.button2);
		this.setupButton(R.id.button3);
		this.setupButton(R.id.button4);
		this.setupButton(R.id.button5);
		this.setupButton(R.id.button6);
		this.setupButton(R.id.button7);
		this.setupButton(R.id.button8);
		this.setupButton(R.id.button9);
		this.setupButton(R.id.buttonstar);
		this.setupButton(R.id.button0);
		this.setupButton(R.id.buttonpound);
		// -1 is MATCH_PARENT, so the popup covers the parent's width and height and the dialer is
		// inset only by the margins below.
		this.setWidth(-1);
		this.setHeight(-1);
		this.setTouchable(true);
		// Focusable so that the keys can take focus and receive the hardware key events that onKey
		// handles.
		this.setFocusable(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		// 1 is Configuration.ORIENTATION_PORTRAIT: portrait gets 80dp top and bottom margins with
		// the large offset at the sides, and landscape swaps them, using 160dp at the sides.
		if (this.context.getResources().getConfiguration().orientation == 1) {
			params.bottomMargin = ContactUtils.dpToPx(this.context, 80.0D);
			params.topMargin = ContactUtils.dpToPx(this.context, 80.0D);
			params.leftMargin = ContactUtils.getDimenPx(this.context, R.dimen.viewOffsetLarge);
			params.rightMargin = ContactUtils.getDimenPx(this.context, R.dimen.viewOffsetLarge);
		} else {
			params.bottomMargin = ContactUtils.getDimenPx(this.context, R.dimen.viewOffsetLarge);
			params.topMargin = ContactUtils.getDimenPx(this.context, R.dimen.viewOffsetLarge);
			params.leftMargin = ContactUtils.dpToPx(this.context, 160.0D);
			params.rightMargin = ContactUtils.dpToPx(this.context, 160.0D);
		}

		this.dialerView.setLayoutParams(params);
		this.digitsText = (TextView) this.popupView.findViewById(R.id.call_popup_digitsText);
		this.listener = listener;
	}

	public final void showAt(String text) {
		// Gravity 49 is TOP (48) | CENTER_HORIZONTAL (1), so the popup is centred horizontally and
		// placed at the parent's top offset.
		super.showAtLocation(this.parentView, 49, 0, this.parentView.getTop());
		// A null or empty text keeps the current digits, which dismiss has already cleared.
		if (!TextUtils.isEmpty(text)) {
			this.digitsText.setText(text);
		}

	}

	/**
	 * Gives one key the themed background and routes both its clicks and its key events to this
	 * popup.
	 */
	private void setupButton(int id) {
		View view = this.popupView.findViewById(id);
		view.setBackground(Theme.getDialButtonBackground(this.context));
		view.setOnClickListener(this);
		view.setOnKeyListener(this);
	}

	public final void dismiss() {
		// Clearing the digits before closing means the next showAt starts from a blank display.
		this.digitsText.setText("");
		this.digitsText.setCursorVisible(false);
		super.dismiss();
	}

	public final void onClick(View view) {
		// Clicks on the dialer LinearLayout do nothing, so only the surrounding container and the
		// keys react.
		if (!(view instanceof LinearLayout)) {
			// A plain RelativeLayout is the outer container, and tapping it closes the popup;
			// DialpadButton keys are excluded so that pressing a key does not close it.
			if (view instanceof RelativeLayout && !(view instanceof DialpadButton)) {
				this.dismiss();
			}

			// A key carries its character as a String tag, and only the first char is sent; for
			// example, tag "5" sends '5'.
			String dial = (String) view.getTag();
			if (dial == null) {
				return;
			}
			// With no listener set, the digit is neither reported nor shown.
			if (this.listener != null) {
				this.listener.onDigit(dial.charAt(0));
				this.digitsText.setText(TextUtils.concat(new CharSequence[]{this.digitsText.getText() + String.valueOf(dial.charAt(0))}));
			}
		}
	}

	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only key release is handled, so a press and its release report one digit, not two.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// The key's Unicode character is compared, and any character other than 0-9, * or # is
			// ignored.
			char key = (char) event.getUnicodeChar();
			if ((key == '0' || key == '1' || key == '2' || key == '3' || key == '4' || key == '5' || key == '6' ||
					key == '7' || key == '8' || key == '9' || key == '*' || key == '#') && this.listener != null) {
				this.listener.onDigit(key);
				this.digitsText.setText(TextUtils.concat(new CharSequence[]{this.digitsText.getText() + String.valueOf(key)}));
			}
		}
		// Returning false leaves the event unconsumed, so the view's normal key handling still
		// runs.
		return false;
	}

	@Nullable
	public final String getDigits() {
		// Returns null only when the digits view was not found in the inflated layout.
		return this.digitsText != null ? this.digitsText.getText().toString() : null;
	}

	/**
	 * Receives each dialled character, one call per key.
	 */
	public interface DialpadListener {
		void onDigit(char key);
	}
}
