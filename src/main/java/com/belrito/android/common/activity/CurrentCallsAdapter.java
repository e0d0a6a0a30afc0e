package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * The current calls of the main screen's call bar, sorted by call id, from CallController. A tap on
 * a call opens its screen.
 */
public class CurrentCallsAdapter extends ArrayAdapter<CallListItem> implements AdapterView.OnItemClickListener {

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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getContext().startActivity(new Intent(getContext(), MainActivity.class).setAction("action_voice_call_selected")
                .putExtra("EXTRA_CALL_ID", getItem(position).getCallId()));
    }
}
