/*
 * Shows a list of OptionItems in single-line rows. One row can be marked as selected, and each
 * item's own enabled flag decides whether its row can be picked.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Single-line list of OptionItems for the option dialogs. The row at the selected position, if
 * any, is drawn selected.
 */
public class OptionsAdapter extends ArrayAdapter<OptionItem> {

    /**
     * -1 matches no position, so no row is drawn selected until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public OptionsAdapter(Context context, List<OptionItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    public final OptionItem getOption(int position) {
        return getItem(position);
    }

    /**
     * This only takes effect when rows are next bound in getView; nothing here asks the list to
     * redraw.
     */
    public final void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setSelected(position == selectedPosition);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows of disabled items ignore taps.
        return getItem(position).isEnabled();
    }
}
