/*
 * Supplies one ImageView per Smiley for a grid or list of emoticons, setting its icon and an
 * accessibility description looked up by name. Views are built in code with wrap-content size,
 * fit-center scaling and small padding, and are reused when the recycled view is an ImageView.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.helpers.ActivityHelper;

public final class SmileyAdapter extends BaseAdapter
{

    private Context context;
    private Smiley[] smileys;

    public SmileyAdapter(final Context context, final Smiley[] smileys)
    {
        this.context = context;
        this.smileys = smileys;
    }

    @Override
    public int getCount()
    {
        // The array is held by reference and must not be null, since its length is read here.
        return this.smileys.length;
    }

    @Override
    public Object getItem(final int position)
    {
        return this.smileys[position];
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        ImageView imageView;
        // Any recycled view that is not an ImageView is discarded, so the cast in the else branch
        // cannot fail.
        if ((convertView == null) || !(convertView instanceof ImageView))
        {
            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int padding = ActivityHelper.getPixelOffset(context,
                    R.dimen.viewOffsetSmall);
            imageView.setPadding(padding, padding, padding, padding);
        }
        else
        {
            imageView = (ImageView) convertView;
        }
        final Smiley smiley = this.smileys[position];
        // The icon and the description are set on every bind, so a reused view shows only this
        // smiley.
        imageView.setImageResource(smiley.getIconResId());
        // Look up the description string resource by the smiley's name, falling back to the plain smile
        int id = this.context.getResources().getIdentifier(smiley.getDescriptionName(), "string",
                this.context.getPackageName());
        // getIdentifier returns 0 when the package has no string resource with that name.
        if (id == 0)
        {
            id = R.string.smiley_smile;
        }
        imageView.setContentDescription(this.context.getString(id));
        return imageView;
    }

}
