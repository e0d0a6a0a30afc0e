/*
 * Reads backgrounds and colours from the given context's theme. Each lookup obtains a
 * one-attribute TypedArray, reads index 0 and recycles it. Several methods read the same
 * attribute: the four selectable backgrounds match each other, the two bar backgrounds match, and
 * the two dial-pad backgrounds match. Every call builds a new drawable.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Backgrounds and colours of the dial pad and call screens, taken from the current theme. */
public final class Theme {

    private Theme() {
    }

    public static Drawable getButtonBackground(Context context) {
        return getDrawable(context, android.R.attr.selectableItemBackground);
    }

    public static Drawable getClickableBackground(Context context) {
        return getDrawable(context, android.R.attr.selectableItemBackground);
    }

    public static Drawable getDialButtonBackground(Context context) {
        return getDrawable(context, android.R.attr.selectableItemBackground);
    }

    public static Drawable getSelector(Context context) {
        return getDrawable(context, android.R.attr.selectableItemBackground);
    }

    public static Drawable getBarBackground(Context context) {
        // The colour is wrapped in a new ColorDrawable on each call, so callers may change it
        // without affecting other views.
        return new ColorDrawable(getColor(context, android.R.attr.colorPrimary));
    }

    public static Drawable getCallBarBackground(Context context) {
        return new ColorDrawable(getColor(context, android.R.attr.colorPrimary));
    }

    public static Drawable getDialActionsBackground(Context context) {
        return new ColorDrawable(getColor(context, android.R.attr.colorBackground));
    }

    public static Drawable getDialpadSwitchBackground(Context context) {
        return new ColorDrawable(getColor(context, android.R.attr.colorBackground));
    }

    public static ColorStateList getDialpadLetterColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Returns null when the theme does not define textColorSecondary.
        ColorStateList color = a.getColorStateList(0);
        a.recycle();
        return color;
    }

    private static Drawable getDrawable(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Returns null when the theme does not define the attribute.
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    private static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The default 0 is fully transparent, and it is used when the theme lacks the attribute.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
