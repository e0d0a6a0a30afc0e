package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

/**
 * Single-line field for a phone number in the call dialogs.
 */
public class PhoneNumberEditText extends AppCompatEditText {

	public PhoneNumberEditText(Context context) {
		super(context);
		setSingleLine(true);
	}
}
