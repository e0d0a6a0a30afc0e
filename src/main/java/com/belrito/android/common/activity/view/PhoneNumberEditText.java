/*
 * Each constructor installs the one shared DIALABLE filter on the field, so typed keys and pasted
 * text pass through it before they reach the text. For example, pasting "+64 (21) 555-0100" stores
 * "+64215550100".
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input of a phone number: typed or pasted text keeps only the characters that can be dialled
 * (digits, +, *, #).
 */
public class PhoneNumberEditText extends EditText {

	private static final InputFilter DIALABLE = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (PhoneNumberUtils.isReallyDialable(source.charAt(i))) {
					kept.append(source.charAt(i));
				}
			}
			// Returning null tells the framework to accept the source unchanged, spans included.
			// Only when some character was dropped is the shorter text returned to replace the
			// source.
			return kept.length() == end - start ? null : kept;
		}
	};

	public PhoneNumberEditText(Context context) {
		super(context);
		setFilters(new InputFilter[] {DIALABLE});
	}

	public PhoneNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilters(new InputFilter[] {DIALABLE});
	}
}
