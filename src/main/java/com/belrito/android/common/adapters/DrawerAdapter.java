/*
 * Renders navigation drawer rows from a list of integer keys, where each key selects a fixed icon
 * and title string inside getView. Keys are matched by value, not by position, so the order of the
 * list sets the row order. getItem and getView both read entries through getEntry, which returns
 * the boxed key at an index.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

public final class DrawerAdapter extends BaseAdapter
{

    /**
     * Caches the icon and title views of an inflated row for reuse when the row is recycled.
     */
    private static final class ViewHolder
    {

        ImageView iconView;
        TextView titleView;

    }

    private Context context;
    private LayoutInflater inflater;
    private List<Integer> items;

    public DrawerAdapter(final Context context, final List<Integer> items)
    {
        // The key list is kept by reference, not copied.
        this.items = items;
        this.context = context;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this fetches the
        // system LayoutInflater.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(final int i)
    {
        return getEntry(i);
    }

    @Override
    public long getItemId(final int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;
        if (view == null)
        {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters while leaving attachment to the list.
            view = this.inflater.inflate(R.layout.drawer_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Every matched case sets both the icon and the title, so a recycled row shows nothing of
        // its previous entry; a key with no case leaves the recycled row's content as it was.
        final int key = this.getEntry(position).intValue();
        switch (key)
        {
            // This entry has a title and no icon; a recycled row's icon is cleared.
            case 2:
            {
                holder.iconView.setImageDrawable(null);
                holder.titleView.setText(context.getString(R.string.web_links));
                break;
            }

            // Cases 3 to 10 each pair one drawable with one string; for example, key 5 yields the
            // preferences icon and the preferences title.
            case 3:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_test_call);
                holder.titleView.setText(context.getString(R.string.test_call));
                break;
            }

            case 4:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_call_settings);
                holder.titleView.setText(context.getString(R.string.pre_call_settings));
                break;
            }

            case 5:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_preferences);
                holder.titleView.setText(context.getString(R.string.preferences));
                break;
            }

            case 6:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_queues);
                holder.titleView.setText(context.getString(R.string.queues));
                break;
            }

            case 7:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_about);
                holder.titleView.setText(context.getString(R.string.pre_about));
                break;
            }

            case 8:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_help);
                holder.titleView.setText(context.getString(R.string.help));
                break;
            }

            case 9:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_911);
                holder.titleView.setText(context.getString(R.string.update_911_location));
                break;
            }

            case 10:
            {
                holder.iconView.setImageResource(R.drawable.sidebar_external_link);
                holder.titleView.setText(context.getString(R.string.pre_external_link));
                break;
            }
        }

        return view;
    }

    /**
     * Returns the boxed key stored at the index; an index outside 0 to getCount() minus 1 throws
     * from List.get.
     */
    public Integer getEntry(final int index)
    {
        return this.items.get(index);
    }

}
