/*
 * Builds a text-style button for a single sign-on option and styles it in one call to configure,
 * which needs the Context kept by the constructor. The button fills its parent's width with a
 * layout weight of 1.0 and equal margins on all sides. A flag picks between two backgrounds and
 * two ways of drawing the icon, and the text is set last.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.welmelin.android.common.helpers.ActivityHelper;

import nz.co.spark.cloudphone.android.R;

/**
 * This class represents an SSO Button
 */
public final class SsoButton extends AppCompatTextView {

    /**
     * Kept from the constructor because configure resolves dimensions, colors and drawables
     * through it.
     */
    private Context context;

    /**
     * Constructor
     *
     */
    public SsoButton(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Configure the button
     *
     * @param ssoImage image for the SSO button
     * @param ssoText text for the SSO button
     * @param isStandardSSO if its a standard SSO button
     */
    public void configure(int ssoImage, String ssoText, boolean isStandardSSO) {
        final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        final int margin = ActivityHelper.getPixelOffset(context, R.dimen.viewOffsetSmallPlus);
        lparams.setMargins(margin, margin, margin, margin);
        this.setLayoutParams(lparams);

        if (isStandardSSO) {
            this.setBackgroundResource(R.drawable.sso_button_background);
        } else {
            this.setBackgroundResource(R.drawable.button_background);
        }

        // -1 means no image: then no compound drawable, gravity, text color or drawable padding is
        // set, and the view keeps its defaults for these.
        if (ssoImage != -1) {
            // Standard buttons draw ssoImage at the left edge beside left-aligned text; in the
            // other branch the ssoImage resource itself is not drawn, only placeholders on both
            // sides of centered text.
            if (isStandardSSO) {
                this.setCompoundDrawablesWithIntrinsicBounds(ssoImage, 0, 0, 0);
                this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                this.setTextColor(ContextCompat.getColor(context,
                        R.color.PrimaryContentText));
            } else {
                // Draw the placeholders on both sides
                this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sso_custom_placeholder, 0,
                        R.drawable.sso_custom_placeholder, 0);
                this.setGravity(Gravity.CENTER);
                this.setTextSize(ActivityHelper.getPixelOffset(context,
                        R.dimen.RestrictiveButtonStyle));
                this.setTextColor(ContextCompat.getColorStateList(context, R.color.sso_text));
            }
            this.setCompoundDrawablePadding(ActivityHelper.getPixelOffset(context,
                    R.dimen.viewOffsetMedium));
        }

        Resources res = context.getResources();
        float size = res.getDimension(R.dimen.AdaptiveBodyStyle);
        // Runs after the branch above, so this pixel size from AdaptiveBodyStyle is the text size
        // the button ends with in every case.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        this.setText(ssoText);
    }
}
