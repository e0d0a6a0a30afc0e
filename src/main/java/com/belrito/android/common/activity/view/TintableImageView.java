/*
 * Recolours its image through a colour filter. A colour state list, read from XML or set in code,
 * chooses a colour for the current drawable state each time that state changes. A single fixed
 * colour is used when no such list applies.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import org.belrito.android.common.R;

public class TintableImageView extends AppCompatImageView {
	@Nullable
	private ColorStateList tintList;
	private int tintColor = 0;

	/**
	 * This constructor reads no attributes, so the image is not tinted until setTintList is
	 * called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TintableImageView, defStyle, 0);

		this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintRef);

		// The default of 0 means no fallback colour, so a fully transparent colour cannot serve as
		// the fallback.
		this.tintColor = a.getColor(R.styleable.TintableImageView_tintColor, 0);

		a.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		// Tint image if there is an available color state list.
		if (tintList != null && tintList.isStateful()){
			int color = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color);
		} else if(tintColor != 0){
			// Fallback to standard tint color.
			super.setColorFilter(tintColor);
		}

		super.drawableStateChanged();
	}

	public final void setTintList(@NonNull ColorStateList tintList) {
		this.tintList = tintList;
		// The filter is applied at once for the current state instead of waiting for the next
		// state change.
		int color = tintList.getColorForState(getDrawableState(), 0);
		super.setColorFilter(color);
	}

}
