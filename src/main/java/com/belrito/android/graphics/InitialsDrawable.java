package com.belrito.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrito.android.display.ScalingUtilities;

/**
 * Round avatar with the initials of a display name: the first letters of its first and last
 * words, on a filled circle with a ring.
 */
public class InitialsDrawable {

    private static final int SIZE_DP = 64;

    private final Context context;

    public InitialsDrawable(Context context) {
        this.context = context;
    }

    /**
     * @param strokeWidth ring width in dp
     */
    public final Drawable create(String displayName, int strokeColor, int backgroundColor, int strokeWidth) {
        ScalingUtilities scaling = new ScalingUtilities(context);
        int size = scaling.dpToPx(SIZE_DP);
        float stroke = scaling.dpToPx(strokeWidth);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawCircle(radius, radius, radius - stroke / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        canvas.drawCircle(radius, radius, radius - stroke / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getInitials(displayName), radius, radius - (paint.descent() + paint.ascent()) / 2, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static String getInitials(String displayName) {
        String[] words = displayName.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        if (words[0].length() > 0) {
            initials.appendCodePoint(words[0].codePointAt(0));
        }
        if (words.length > 1) {
            initials.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return initials.toString().toUpperCase();
    }
}
