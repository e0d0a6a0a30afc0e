/*
 * Supplies the rows of a spinner that filters contacts, backed by a list of DrawerItem objects
 * shared with the caller. The closed spinner shows a header layout with the chosen item's title.
 * The open list, and any parent that is not a Spinner, gets the view each DrawerItem builds
 * itself. selectPosition keeps exactly one item checked and then refreshes the views.
 */
package com.belrito.android.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.view.DrawerItem;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

/**
 * Adapter for the filter spinner
 */
public final class ContactFilterAdapter extends ArrayAdapter<DrawerItem> {

	List<DrawerItem> items = null;
	Activity activity;
	private LayoutInflater inflater;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            Current activity
	 * @param objects
	 *            Items shown by the spinner
	 */
	public ContactFilterAdapter(final Activity activity, final List<DrawerItem> objects) {
		// Resource id 0 is never inflated by ArrayAdapter, because getView and getDropDownView are
		// both overridden here.
		super(activity, 0, objects);
		this.activity = activity;
		this.items = objects;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final View view;
		if (parent instanceof Spinner) {
			// A new header view is inflated on every call, and convertView is not reused for the
			// spinner's closed state.
			view = inflater.inflate(R.layout.contact_filter_spinner_layout, parent, false);
			final TextView selectedContactFilterTextView = (TextView) view.findViewById(R.id.selectedItem);
			if (selectedContactFilterTextView != null) {
				DrawerItem item = items.get(position);
				// The list title is preferred when present; a null list title falls back to the
				// plain title.
				if (item.getListTitle() != null) {
					selectedContactFilterTextView.setText(item.getListTitle());
				} else {
					selectedContactFilterTextView.setText(item.getTitle());
				}
				TextView appTitleTextView = (TextView) view.findViewById(R.id.appName);
				if (appTitleTextView != null) {
					// The app name is hidden for item types 4 and 2
					if (item.getItemId() != 4 && item.getItemId() != 2) {
						appTitleTextView.setVisibility(View.VISIBLE);
					} else {
						appTitleTextView.setVisibility(View.GONE);
					}
				}
			}
		} else {
			view = getDropDownView(position, convertView, parent);
		}
		return view;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		return getItem(position).createView(activity, inflater);
	}

	/**
	 * Selects a new position
	 *
	 * @param position the position to select
	 */
	public void selectPosition(int position) {
		// The item is fetched before any checked state is cleared, so an out-of-range position
		// throws while every item is still unchanged.
		DrawerItem selected = items.get(position);

		for (DrawerItem drawerItem : items) {
			drawerItem.setChecked(false);
		}
		selected.setChecked(true);
		notifyDataSetChanged();
	}
}
