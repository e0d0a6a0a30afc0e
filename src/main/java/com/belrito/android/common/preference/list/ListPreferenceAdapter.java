/*
 * Adapts an array of labels to list rows that each pair a text view with a radio button, so the
 * list works as a single-choice picker. getView inflates a row only when no recycled view is given
 * and keeps its child views in a holder stored as the row's tag. The row whose position equals the
 * stored selection shows as checked.
 */
package com.belrito.android.common.preference.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import nz.co.spark.cloudphone.android.R;

public final class ListPreferenceAdapter extends ArrayAdapter<CharSequence> {

    private CharSequence[] items;
    private LayoutInflater inflater;

    /**
     * Starts at 0, so the first row shows as checked until setSelectedPosition is called. A value
     * outside the item range checks no row.
     */
    private int selectedPosition = 0;

    public ListPreferenceAdapter(Context context, CharSequence[] items) {
        super(context, R.layout.list_item_listpreference, items);

        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /* {@inheritDoc} */
    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        
        final ViewHolder holder;
        
        // first time
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_listpreference, parent, false);
            holder.textView = (TextView) convertView.findViewById(com.google.android.gms.R.id.text);
            holder.radioButton = (RadioButton) convertView.findViewById(com.google.android.gms.R.id.radio);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups on
            // later binds.
            convertView.setTag(holder);
        } else {
            // recycle
            holder = (ViewHolder) convertView.getTag();
        }
        
        final CharSequence text = items[position];
        holder.textView.setText(text);
        holder.radioButton.setChecked(selectedPosition == position);

        return convertView;
    }
    
    /**
     * Only stores the index. Rows show the new selection the next time getView binds them, so the
     * caller has to trigger a redraw to see it.
     */
    public final void setSelectedPosition(final int position) {
        selectedPosition = position;
    }

    private static final class ViewHolder {
        private TextView textView;
        private RadioButton radioButton;
    }

}
