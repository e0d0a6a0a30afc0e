/*
 * Backs a region picker with a list of ServerProfile entries. The collapsed view shows the region
 * name, plus the login URL when AppConfig.showRegionUrl is set and the profile is not manual;
 * drop-down rows show only the name. The profile list is passed to ArrayAdapter and also kept in a
 * field that the overrides read.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.invite.ServerProfile;

public final class RegionAdapter extends ArrayAdapter
{

    private LayoutInflater inflater;
    private List<ServerProfile> regions;

    public RegionAdapter(final Context context, final List<ServerProfile> objects)
    {
        // Resource id 0 is passed because both views are inflated in this class rather than by
        // ArrayAdapter.
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.regions = objects;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        // A fresh row is inflated on each call, since convertView is not reused for drop-down
        // rows.
        final View row = inflater.inflate(R.layout.login_regions_row, parent, false);

        final TextView label = (TextView) row.findViewById(R.id.textView);
        label.setText(regions.get(position).getRegionName());

        return row;
    }

    @Override
    public int getCount()
    {
        return regions.size();
    }

    @Override
    public Object getItem(final int i)
    {
        return getRegion(i);
    }

    public ServerProfile getRegion(final int i)
    {
        return this.regions.get(i);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.login_regions_spinner_layout, parent, false);
        }
        final TextView title = (TextView) convertView.findViewById(R.id.regionName);
        title.setText(regions.get(position).getRegionName());

        final TextView url = (TextView) convertView.findViewById(R.id.regionUrl);

        if (AppConfig.showRegionUrl && !regions.get(position).isManual())
        {
            url.setText(regions.get(position).getLoginUrl());
            url.setVisibility(View.VISIBLE);
        }
        else
        {
            // The URL line is cleared and hidden in this case, so a reused view does not show a
            // previous profile's URL.
            url.setText("");
            url.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(final int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * Reports non-empty even when the list holds no regions.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

}
