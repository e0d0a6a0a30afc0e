package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner of the contact list filters (all, online, directory, local). Choosing the filter that is
 * already shown is reported again, so the list can be reloaded from the same filter.
 */
public class ContactFilterSpinner extends Spinner {

    public ContactFilterSpinner(Context context) {
        super(context);
    }

    public ContactFilterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactFilterSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Called when the user picks an entry from the drop-down. */
    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
