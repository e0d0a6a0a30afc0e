package com.belrito.android.common.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

/**
 * Spinner of the call-center states. Its listener hears only the user's picks, also a pick of
 * the state already shown; setSelection(position, animate) from code tells no one.
 */
public class CallCenterStatusSpinner extends AppCompatSpinner {

    private AdapterView.OnItemSelectedListener statusListener;

    public CallCenterStatusSpinner(Context context) {
        super(context);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setOnStatusSelectedListener(AdapterView.OnItemSelectedListener listener) {
        statusListener = listener;
    }

    /**
     * Called by the drop-down when the user picks an entry.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (statusListener != null) {
            statusListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
