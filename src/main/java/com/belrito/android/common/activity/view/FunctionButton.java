package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * A button of the in-call grid: an icon above its title, standing for one call function code.
 * A blank filler button has function -1 and no icon or title.
 */
public class FunctionButton extends AppCompatTextView {

	private final int function;

	public FunctionButton(Context context, int drawable, int title, int function, boolean isToggle) {
		super(context);
		this.function = function;
		setGravity(Gravity.CENTER);
		setFocusable(function != -1);
		setClickable(function != -1);
		setIcon(drawable);
		if (title != -1) {
			setTitle(title);
		}
	}

	public final int getFunction() {
		return function;
	}

	public final void setIcon(int drawable) {
		setCompoundDrawablesWithIntrinsicBounds(0, drawable > 0 ? drawable : 0, 0, 0);
	}

	public final void setTitle(int title) {
		setText(title);
	}

	public final void setDescription(int description) {
		setContentDescription(description > 0 ? getContext().getString(description) : null);
	}

	/**
	 * A toggle button (mute, speaker) shows its on state as selected.
	 */
	public final void setToggle(boolean on) {
		setSelected(on);
	}
}
