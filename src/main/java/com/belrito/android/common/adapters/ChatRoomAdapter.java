/*
 * Lists chat rooms as single text rows, showing each room's name and highlighting the current
 * search text in it when a search string is set. The room list and search string are held by
 * reference and replaced together through updateRooms, which then asks attached views to redraw.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.jivesoftware.smackx.muc.HostedRoom;

import com.belrito.android.common.view.text.SearchHighlighter;

public final class ChatRoomAdapter extends BaseAdapter
{

    /**
     * Caches the name view found when a row is first inflated, so recycled rows skip the lookup.
     */
    private static final class ViewHolder
    {
        TextView nameView;
    }

    private String searchString;
    private ArrayList<HostedRoom> rooms;
    private SearchHighlighter highlighter;
    private LayoutInflater inflater;

    public ChatRoomAdapter(final Context context, final ArrayList<HostedRoom> objects)
    {
        this.rooms = objects;
        this.highlighter = new SearchHighlighter(context);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public View getView(final int position, final View view, final ViewGroup parent)
    {
        final HostedRoom hostedRoom = rooms.get(position);

        // A null entry in the list makes this method return null instead of a row.
        if (null == hostedRoom)
        {
            return null;
        }

        ViewHolder holder;
        View contentView = view;
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.chat_room_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) contentView.findViewById(R.id.search_room_name);
            contentView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) contentView.getTag();
        }

        final String name = hostedRoom.getName();

        // Empty or null search text shows the plain name; any other search text sends the name
        // through the highlighter together with that text.
        if (TextUtils.isEmpty(this.searchString))
        {
            holder.nameView.setText(name);
        }
        else
        {
            holder.nameView.setText(this.highlighter.highlight(name, this.searchString));
        }
        return contentView;
    }

    /**
     * Replaces the list and the query before notifying, so the redraw that follows pairs the new
     * rooms with the new query.
     */
    public void updateRooms(final ArrayList<HostedRoom> rooms, final String searchString)
    {
        this.rooms = rooms;
        this.searchString = searchString;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.rooms.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return this.rooms.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // Ids are plain positions, so they change meaning whenever the list is replaced.
        return position;
    }

}
