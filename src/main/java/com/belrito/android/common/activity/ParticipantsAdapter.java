/*
 * Binds each ParticipantData to a two-line platform row through its Contact. The first line gets
 * the name, or the display number when the name is empty, and the second line always gets the
 * number.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.xsilibrary.model.Contact;

import java.util.List;

/**
 * The participants of a conference call: each one's name, or its number when it has no name,
 * over its number.
 */
public class ParticipantsAdapter extends ArrayAdapter<ParticipantData> {

    public ParticipantsAdapter(Context context, List<ParticipantData> participants) {
        super(context, android.R.layout.simple_list_item_2, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is. Only a missing row is inflated, with attachToRoot
        // false so that the list adds it itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Contact contact = getItem(position).getContact();
        String number = contact.getDisplayNumber();
        // TextUtils.isEmpty treats null and "" the same way, so a contact with no name shows its
        // number on both lines.
        String name = contact.getName();
        ((TextView) row.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(name) ? number : name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(number);
        return row;
    }
}
