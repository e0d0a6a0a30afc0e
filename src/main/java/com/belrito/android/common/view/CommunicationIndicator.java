package com.belrito.android.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.spark.cloudphone.android.R;

public final class CommunicationIndicator extends RelativeLayout {

    /**
     * Holds the last icon set; a later setIcon(-1) reuses it.
     */
    private int iconResId;
    private TextView badgeView;
    private ImageView iconView;
    private boolean active;

    public CommunicationIndicator(Context context, int resourceId) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.communication_indicator, this, true);

        // Access the widgets
        iconView = (ImageView) findViewById(R.id.icon);
        badgeView = (TextView) findViewById(R.id.badge);

        // Default values
        setActive(true);
        setIcon(resourceId);
        setBadgeCount(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Updates the icon indicator
     *
     * @param resId the icon's resource ID
     */
    public void setIcon(int resId) {
        // -1 means keep the current icon rather than replacing it.
        if (resId != -1) {
            iconResId = resId;
        }

        if (iconResId == -1) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResId);
        }
    }

    /**
     * Sets the count to show as a badge on the indicator
     *
     * @param messages the count to show
     */
    public void setBadgeCount(int messages) {
        if (badgeView != null) {
            // A zero or negative count hides the badge with INVISIBLE, so it still keeps its space
            // in the layout.
            badgeView.setVisibility(messages > 0 ? View.VISIBLE : View.INVISIBLE);
            badgeView.setText(String.valueOf(messages));
        }
    }

    /**
     * Sets the indicator active status.
     *
     * @param active the active status
     */
    public void setActive(boolean active) {
        this.active = active;
        // The active flag is mirrored to the view's selected state so that selector resources can
        // react to it.
        setSelected(active);
    }
}
