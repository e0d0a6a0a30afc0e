/*
 * Supplies the views for a spinner of call center statuses: the closed spinner shows the status
 * name and, once a code has been set, an unavailable code after it, while the drop-down shows
 * names only. The code lives in one field that the two setters change and that getView reads each
 * time it builds the selected view.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.util.StringUtils;

/**
 * Adapter for the call center status spinner.
 */
public final class CallCenterSpinnerAdapter extends ArrayAdapter<CallCenterStatus> {
    private LayoutInflater inflater;
    private List<CallCenterStatus> items;
    private String unavailableCode;

    /**
     * Passes 0 as the layout resource because both view methods inflate their own layouts; the
     * list kept here is the same object given to the base adapter.
     */
    public CallCenterSpinnerAdapter(Context context, ArrayList<CallCenterStatus> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so the code label's
        // state from an earlier call never carries over.
        View row = inflater.inflate(R.layout.call_center_spinner_layout, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.status);
        textView.setText(items.get(position).getName());
        // show unavailable code
        if (!StringUtils.isBlank(unavailableCode)) {
            TextView availableCode = (TextView) row.findViewById(R.id.unavailable_code);
            // For a code of 12 the label reads "- 12".
            availableCode.setText("- " + unavailableCode);
            availableCode.setVisibility(View.VISIBLE);
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.call_center_spinner_row_layout, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.call_center_spinner_row);
        textView.setText(items.get(position).getName());
        return row;
    }

    public void setUnavailableCode(String code) {
        unavailableCode = code;
    }

    public void clearUnavailableCode() {
        unavailableCode = "";
    }
}
