/*
 * Shows PreferenceItem entries as rows of text with a radio button. getView reuses recycled rows
 * through a holder stored in the row's tag and copies each item's text and checked state into it;
 * getItem and getCount read the list the adapter was built with.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

public final class ListPreferenceAdapter extends ArrayAdapter {

    private List<PreferenceItem> items;

    public ListPreferenceAdapter(Context context, List<PreferenceItem> items) {
        super(context, R.layout.list_item_listpreference, items);
        this.items = items;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PreferenceViewHolder holder;

        // Only a fresh row is inflated and searched for its views; a recycled row already carries
        // its holder as its tag.
        if (convertView == null) {
            holder = new PreferenceViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_listpreference, null);

            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.radio = (RadioButton) convertView.findViewById(R.id.radio);

            convertView.setTag(holder);
        } else {
            holder = (PreferenceViewHolder) convertView.getTag();
        }

        PreferenceItem listItem = items.get(position);
        holder.text.setText(listItem.getText());
        // The checked state is set on every bind, so a recycled row never keeps the radio state of
        // the item it showed before.
        holder.radio.setChecked(listItem.isChecked());
        return convertView;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    final private static class PreferenceViewHolder {
        TextView text;
        RadioButton radio;
    }

}
