package com.belrito.android.common.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * The current calls of the main screen's call bar, sorted by call id, from CallController.
 */
public class CurrentCallsAdapter extends ArrayAdapter<CallListItem> {

    public CurrentCallsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        refresh();
    }

    public final void refresh() {
        setNotifyOnChange(false);
        clear();
        addAll(CallController.getInstance().getCurrentCalls());
        notifyDataSetChanged();
    }

    /**
     * The list is read again, so a changed, added or ended call shows as it is now.
     */
    public final void updateCall(Call call) {
        refresh();
    }

    public final void clearCalls() {
        clear();
    }
}
