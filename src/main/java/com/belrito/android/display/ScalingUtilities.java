package com.belrito.android.display;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts density-independent sizes to pixels for the display of the given context.
 */
public class ScalingUtilities {

    private final DisplayMetrics metrics;

    public ScalingUtilities(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * metrics.density);
    }
}
