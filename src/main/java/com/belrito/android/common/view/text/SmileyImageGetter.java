package com.belrito.android.common.view.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.helpers.SmileyHtml;

import nz.co.spark.cloudphone.android.R;

/**
 * Provides smiley drawables for the image tags parsed by Html.
 */
public final class SmileyImageGetter implements Html.ImageGetter {

    private Context context = null;

    /**
     * Width and height in pixels for every smiley drawable, read once at construction.
     */
    private int size;

    /**
     * Constructor
     * 
     * @param context Context to create the ImageGetter
     */
    public SmileyImageGetter(Context context) {
        this.context = context;

        // Size of the smiley bounds
        size = (int) context.getResources().getDimension(R.dimen.smiley_bounds);
    }

    @Override
    public Drawable getDrawable(String source) {
        // Sources with no matching smiley return null to Html.
        final Smiley s = SmileyHtml.getSmiley(source);
        Drawable d = null;

        if (s != null) {
            d = ContextCompat.getDrawable(context, s.getDrawableId());
            // Bounds must be set here, or the drawable has zero size when drawn inside text.
            d.setBounds(0, 0, size, size);
        }

        return d;
    }
}
