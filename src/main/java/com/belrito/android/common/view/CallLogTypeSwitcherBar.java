/*
 * Builds its children in code only when setupButtons is called; the constructors add nothing, so
 * the bar stays empty until then. Each type button carries its filter value as a tag. A click
 * reads that tag back, stores it as the current filter, refreshes the selection and tells the
 * filter listener. The clear button takes a separate path: it only notifies the filter listener
 * and leaves the filter unchanged.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.listeners.CallLogActionListener;
import com.belrito.android.common.view.listeners.CallLogFilterListener;

import nz.co.spark.cloudphone.android.R;

/**
 * The bar above the call log: one button per call type (all, placed, received, missed) and a
 * button that clears the log. The filter values are those of CallLogView: 16 all, 32 placed,
 * 64 received, 128 missed.
 */
public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener {

    /**
     * FILTERS and LABELS are parallel arrays and must keep the same length and order; for example,
     * index 3 pairs 128 with the missed label.
     */
    private static final int[] FILTERS = {16, 32, 64, 128};
    private static final int[] LABELS = {R.string.all, R.string.placed, R.string.received, R.string.missed};

    private final Button[] buttons = new Button[FILTERS.length];
    private ImageButton clearButton;

    /** The filter, 16 (all) until a button is chosen. */
    private int filter = 16;

    private CallLogFilterListener filterListener;
    private CallLogActionListener actionListener;

    public CallLogTypeSwitcherBar(Context context) {
        super(context);
    }

    public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setFilterListener(CallLogFilterListener listener) {
        filterListener = listener;
    }

    public final void setActionListener(CallLogActionListener listener) {
        actionListener = listener;
    }

    /** Builds the type buttons and the clear button. */
    public final void setupButtons() {
        // removeAllViews makes a repeated setup rebuild the bar instead of adding a second row of
        // buttons; the buttons array is overwritten slot by slot.
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < FILTERS.length; i++) {
            Button button = new Button(getContext());
            button.setText(LABELS[i]);
            button.setTag(FILTERS[i]);
            button.setOnClickListener(this);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            buttons[i] = button;
        }
        clearButton = new ImageButton(getContext());
        clearButton.setImageResource(R.drawable.action_delete_regular);
        clearButton.setOnClickListener(this);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Marks the button of the current filter as selected. */
    public final void updateSelection() {
        for (Button button : buttons) {
            // Slots stay null until setupButtons runs.
            if (button != null) {
                // The Integer tag is unboxed, so the values compare as numbers. The chosen button
                // is disabled, so clicking the current filter again does nothing.
                button.setSelected(((Integer) button.getTag()) == filter);
                button.setEnabled(!button.isSelected());
            }
        }
    }

    public final int getCurrentFilter() {
        return filter;
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            if (filterListener != null) {
                filterListener.onClearAllRequested();
            }
            return;
        }
        // A click on a type button, for example received, sets filter to 64 before the listener
        // hears of it.
        filter = (Integer) v.getTag();
        updateSelection();
        if (filterListener != null) {
            filterListener.onFilterChanged(filter);
        }
    }
}
