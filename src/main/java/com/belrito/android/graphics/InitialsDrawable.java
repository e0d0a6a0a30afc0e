package com.belrito.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Draws a contact's initials (as ContactNames gives them) in a circle, as the avatar of a contact
 * without a picture.
 */
public final class InitialsDrawable {

	/** Side of the drawn avatar, in dp. */
	private static final int SIZE_DP = 64;

	private final Context context;

	public InitialsDrawable(Context context) {
		this.context = context;
	}

	/**
	 * @param initials the initials to draw; a longer text (a name) is drawn as its initials
	 * @param strokeColor colour of the ring and of the letters
	 * @param backgroundColor fill of the circle
	 * @param strokeWidth width of the ring, in dp
	 * @return the avatar
	 */
	public Drawable create(String initials, int strokeColor, int backgroundColor, int strokeWidth) {
		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) (SIZE_DP * density);
		float stroke = strokeWidth * density;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		float radius = size / 2f - stroke / 2f;
		canvas.drawCircle(size / 2f, size / 2f, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(strokeColor);
		canvas.drawCircle(size / 2f, size / 2f, radius, paint);

		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(strokeColor);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTypeface(Typeface.DEFAULT);
		text.setTextSize(size * 0.4f);
		float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
		String letters = initials.length() > 2 ? com.belrito.android.util.ContactUtils.getInitialsFromName(initials) : initials;
		canvas.drawText(letters.toUpperCase(Locale.getDefault()), size / 2f, baseline, text);

		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
