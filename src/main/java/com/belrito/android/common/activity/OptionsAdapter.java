package com.belrito.android.common.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Single-line list of OptionItems for the option dialogs.
 */
public class OptionsAdapter extends ArrayAdapter<OptionItem> {

    public OptionsAdapter(Context context, List<OptionItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
