/*
 * Dialpad key that inflates its own layout and shows the digit from the view's tag and an optional
 * letter row from the letters attribute. The value vm replaces the letters with a tinted voicemail
 * icon. On tablets, every height change decides again whether the digit and letters sit side by
 * side or stacked, and then posts a layout request.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.Theme;

import org.belrito.common.res.R;

public class DialpadButton extends RelativeLayout {

	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the view;
	 * onSizeChanged uses it to defer requestLayout.
	 */
	Handler uiHandler;
	
	private TextView numberText;
	private TextView letterText;
	private TintableImageView voicemailIcon;
	private RelativeLayout letterLayout;
	
	private CharSequence letters;
	
	private Context context;
	
	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		this.uiHandler = new Handler();
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.dialpad_button, this, true);
		
		letterLayout = (RelativeLayout) findViewById(R.id.letterLayout);
		
		numberText = (TextView) findViewById(R.id.numberText);
		letterText = (TextView) findViewById(R.id.letterText);
		
		letterText.setTextColor(Theme.getDialpadLetterColor(getContext()));
		
		voicemailIcon = (TintableImageView) findViewById(R.id.voicemailIcon);
		voicemailIcon.setTintList(Theme.getDialpadLetterColor(getContext()));
		
		// letters is null when the attribute is missing; the letter row is then INVISIBLE, so it
		// still takes space and the digits line up with those of lettered keys.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);
		
		letters = styledAttributes.getString(R.styleable.DialpadButton_letters);
		if (letters == null) {
			
			letterLayout.setVisibility(View.INVISIBLE);
		}
		
		styledAttributes.recycle();
		
		// The digit comes from the tag, so every key must have a tag set; a missing tag throws
		// here.
		numberText.setText(this.getTag().toString());
		letterText.setText(letters);
		
		// An empty string leaves the row as inflated; any non-empty value shows the row, with vm
		// choosing the icon over the text.
		if (TextUtils.isEmpty(letters) == false) {
			
			letterLayout.setVisibility(View.VISIBLE);
			
			if (letters.equals("vm")) {
				
				letterText.setVisibility(View.GONE);
				voicemailIcon.setVisibility(View.VISIBLE);
				
			} else {
				
				letterText.setVisibility(View.VISIBLE);
				voicemailIcon.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		
		boolean isTablet = CallController.getInstance().isTablet();
		boolean heightChanged = (oldheight - height) != 0;

		// Only height changes on tablets rearrange the label; width-only changes and phones leave
		// it as it is.
		if (isTablet && heightChanged) {
			
			// Digit height plus letter-row height; for example 40 px and 20 px give 60, so a 55 px
			// button goes inline and a 70 px one stacks.
			int labelHeight = numberText.getHeight() + letterLayout.getHeight();
			
			// When the button is no taller than the label height, the digit and letters
			// go side by side instead of stacked.
			boolean fit = (height <= labelHeight);

			LinearLayout layout = (LinearLayout) findViewById(R.id.button_label);
			if (fit) {
				
				// inline
				layout.setOrientation(LinearLayout.HORIZONTAL);
				letterText.setPadding(ContactUtils.getDimenPx(context, R.dimen.viewOffsetMedium), 0, 0, 0);
				voicemailIcon.setPadding(ContactUtils.getDimenPx(context, R.dimen.viewOffsetMedium), 0, 0, 0);
				
				if (TextUtils.isEmpty(letters)) {
					
					// When inline with no letters, the row is removed so an empty slot does not
					// push the digit aside.
					letterLayout.setVisibility(View.GONE);
				}
				
			} else {
				
				// stack
				layout.setOrientation(LinearLayout.VERTICAL);
				letterText.setPadding(0, 0, 0, 0);
				voicemailIcon.setPadding(0, 0, 0, 0);
				
				// Stacking repeats the constructor's visibility rules, which undoes a GONE left by
				// an earlier inline pass.
				if (letters == null) {
				
					letterLayout.setVisibility(View.INVISIBLE);
				}
				
				if (TextUtils.isEmpty(letters) == false) {
					
					letterLayout.setVisibility(View.VISIBLE);
					
					if (letters.equals("vm")) {
						
						letterText.setVisibility(View.GONE);
						voicemailIcon.setVisibility(View.VISIBLE);
						
					} else {
						
						letterText.setVisibility(View.VISIBLE);
						voicemailIcon.setVisibility(View.GONE);
					}
				}
			}
			
			// requestLayout is posted instead of called because this runs during a layout pass;
			// the orientation and padding changes take effect on the next pass.
			uiHandler.post(new Runnable () {
				
				public void run() {
					
					requestLayout();
				};
			});
		}
	}
}
