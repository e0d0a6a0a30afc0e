package com.belrito.android.common.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the popup menus: the label, with the item's icon before it when showIcons is set.
 * Disabled items are drawn dimmed and can't be picked.
 */
public class PopupMenuAdapter extends ArrayAdapter<OptionItem> {

    private final boolean showIcons;

    public PopupMenuAdapter(Context context, List<OptionItem> items, boolean showIcons) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.showIcons = showIcons;
    }

    public final OptionItem getOption(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        OptionItem item = getItem(position);
        int icon = showIcons && item.getIcon() > 0 ? item.getIcon() : 0;
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        view.setEnabled(item.isEnabled());
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
