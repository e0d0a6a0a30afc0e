/*
 * The image button draws its content description as a centred line of text near its bottom edge,
 * over the image it already drew.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import nz.co.spark.cloudphone.android.R;

/** The dial pad's voice call button: its image with its word (the content description) under it. */
public class WordImageButton extends AppCompatImageButton {

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint.setColor(ContextCompat.getColor(context, R.color.CallButtonReverse));
		m_paint.setTextAlign(Paint.Align.CENTER);
		// 14 is scaled by scaledDensity, so the word follows the user's font size setting as sp
		// text would.
		m_paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With CENTER alignment, x is the middle of the button. The baseline sits a third of the
		// bottom padding above the bottom edge, so the word falls inside the padding under the
		// image.
		canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, getHeight() - getPaddingBottom() / 3f, m_paint);
	}
}
