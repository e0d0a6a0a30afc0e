/*
 * Lists the call center queues of an agent, each row showing name, number and a switch for whether
 * the agent is logged in. Rows are recycled through a holder stored in the row's tag; each bind
 * stores the row position in the switch's tag, and a flip of the switch passes that position to
 * the CallCenterStatusListener. setQueues swaps in a new list and asks the view to redraw.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.view.listeners.CallCenterStatusListener;
import com.belrito.android.xsilibrary.core.CallCenterAgent;

/**
 * QueueAdapter represents the list of queues available to an agent
 */

public final class QueueAdapter extends BaseAdapter {

    CallCenterStatusListener listener;
    private LayoutInflater inflater;
    private ArrayList<CallCenterAgent> items;

    /**
     * The list is kept by reference; setQueues swaps it and refreshes the view.
     */
    public QueueAdapter(Context context, ArrayList<CallCenterAgent> items,
                        CallCenterStatusListener listener) {
        super();
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and change when setQueues
        // installs a different list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QueueViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_center_queue_row, null);
            holder = new QueueViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.queue_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.queue_number);
            holder.toggle = (Switch) convertView.findViewById(R.id.toggle_queue);
            convertView.setTag(holder);
        } else {
            holder = (QueueViewHolder) convertView.getTag();
        }
        CallCenterAgent item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.numberView.setText(item.getNumber());
        // The position is read back from this tag when the switch fires, so a recycled switch
        // reports the row it now shows rather than the one it was created for.
        holder.toggle.setTag(position);
        // The listener is detached first, so restoring the checked state of a recycled row does
        // not fire onQueueSelected.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isLoggedIn());
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the position is passed on; the new checked state is not, so the listener
                // has to look up the queue itself.
                listener.onQueueSelected(((Integer) compoundButton.getTag()).intValue());
            }
        });
        // Both branches set enabled and clickable, because a recycled row may still carry the
        // state of a queue it showed earlier.
        if (items.get(position).isEnabled())
        {
            holder.toggle.setEnabled(true);
            holder.toggle.setClickable(true);
        } else {
            holder.toggle.setEnabled(false);
            holder.toggle.setClickable(false);
        }
        return convertView;
    }

    public void setQueues(ArrayList<CallCenterAgent> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private final static class QueueViewHolder {
        TextView nameView;
        TextView numberView;
        Switch toggle;
    }
}
