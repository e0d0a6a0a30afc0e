package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.spark.cloudphone.android.R;

/**
 * This value object represents an item in the drawer list
 */
public final class DrawerItem {

    /** Separator header string */
    private String header;

    /** List item string */
    private String title;

    /** Title for the list view */
    private String listTitle;

    /** Icon drawable resource ID */
    private int icon;

    /** Identifier for the list item */
    private int itemId;

    /**
     * Constructor
     * 
     * @param header separator header string
     * @param title item title string
     * @param icon icon resource ID
     * @param itemId unique item ID
     */
    public DrawerItem(String header, String title, int icon, int itemId) {
        this.header = header;
        this.title = title;
        this.icon = icon;
        this.itemId = itemId;
    }

    /**
     * Constructor
     * 
     * @param header separator header string
     * @param title item title string
     * @param listTitle title for the list view
     */
    public DrawerItem(String header, String title, String listTitle) {
        // This variant always uses the contacts_filter_local icon and item ID 4. It is the only
        // constructor that sets a list title; the other leaves it null.
        this.header = header;
        this.title = title;
        this.icon = R.drawable.contacts_filter_local;
        this.itemId = 4;
        this.listTitle = listTitle;
    }

    /**
     * Gets the item ID
     * 
     * @return the item ID
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * Gets the item title
     * 
     * @return the item title
     */
    public String getTitle() {
        return title;
    }

    /** Boolean for tracking whether item is checked or not */
    private boolean checked;

    /**
     * Set the item's status as checked.
     * 
     * @param value true if item is checked otherwise false
     */
    public void setChecked(boolean value) {
        // Only affects views created afterwards, because createView builds a new view each time
        // and existing views are not updated.
        checked = value;
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return title;
    }

    /**
     * Create the layout view for this DrawerItem
     * 
     * @param context Context to create the view in
     * @param inflater LayoutInflater to inflate the layout
     * @return the view
     */
    public View createView(Context context, LayoutInflater inflater) {
        // Inflated without a parent, so layout attributes on the layout's root are ignored. A new
        // view is built on every call.
        View view = inflater.inflate(R.layout.drawer_list_item_layout, null);

        LinearLayout separatorLayout = (LinearLayout) view
                .findViewById(R.id.contact_filter_separator_header);
        TextView headerText = (TextView) view.findViewById(R.id.contact_filter_header);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        ImageView checkView = (ImageView) view.findViewById(R.id.check);

        // Hide separator if header is not provided
        if (TextUtils.isEmpty(header)) {
            // A null or empty header hides the whole separator row.
            separatorLayout.setVisibility(View.GONE);
        } else {
            headerText.setText(header);
            separatorLayout.setVisibility(View.VISIBLE);
        }

        // Set the texts and images into the views
        iconView.setImageResource(icon);
        titleText.setText(title);

        // Check/hide the check box if this is selected
        if (checked) {
            // Checked items announce the title plus the checked label on separate lines. Unchecked
            // items get an empty description.
            checkView.setVisibility(View.VISIBLE);
            view.setContentDescription(titleText.getText() + "\n"
                    + context.getString(R.string.accessibility_checked));
        } else {
            checkView.setVisibility(View.GONE);
            view.setContentDescription("");
        }

        return view;
    }

    /**
     * Gets the List Title
     * 
     * @return listTitle
     */
    public String getListTitle() {
        return listTitle;
    }
}
