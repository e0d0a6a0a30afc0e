package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner of the call center agent states. Unlike a plain Spinner, choosing the state that is
 * already shown is reported too, so that Unavailable can be chosen again with another code.
 */
public class CallCenterStatusSpinner extends Spinner {

    private AdapterView.OnItemSelectedListener statusListener;

    public CallCenterStatusSpinner(Context context) {
        super(context);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setOnStatusSelectedListener(AdapterView.OnItemSelectedListener listener) {
        statusListener = listener;
        setOnItemSelectedListener(listener);
    }

    /** Called when the user picks an entry from the drop-down. */
    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && statusListener != null) {
            statusListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
