/*
 * Shows a list of add-contact options and reports the tapped option's command to a listener. When
 * the application allows adding contacts, four rows are added with commands 0 to 3; otherwise the
 * list is empty. A tap passes the row's id, not its position, to onOverflowCommand on the listener
 * set through setEventListener, and taps are ignored while no listener is set. The list takes
 * focus when its view is created and each time the fragment is shown again.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.PopupMenuAdapter;
import com.belrito.android.common.interfaces.ContactMenuListener;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Menu with the options for adding a contact
 */
public final class ContactMenuFragment extends ListFragment {
  
  /** interface object between activity and contact menu fragment */
  private ContactMenuListener eventListener = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Uses ListFragment's default list view and does not inflate a layout of its own.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    final List<OptionItem> options = new ArrayList<OptionItem>();

    ClientCommonApplication.getInstance();
    // When adding contacts is not allowed, no rows are added and the menu shows an empty list.
    if (ClientCommonApplication.canAddContacts()) {
      // The second argument is the command passed to onOverflowCommand. Commands 0 to 3 follow this
      // order, so reordering rows changes what each one does.
      options.add(new OptionItem(getString(R.string.add_contact), 0, (byte) 0));
      options.add(new OptionItem(getString(R.string.contact_add_conf), 1, (byte) 0));
      options.add(new OptionItem(getString(R.string.contact_add_local), 2, (byte) 0));
      options.add(new OptionItem(getString(R.string.contact_add_group), 3, (byte) 0));
    }

    final PopupMenuAdapter adapter = new PopupMenuAdapter(activity, options, false);
    getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
    getListView().setDividerHeight(1);
    getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
    // A transparent selector and cache colour hint mean rows show no default highlight.
    getListView().setSelector(android.R.color.transparent);
    setListAdapter(adapter);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OptionItem selectedItem = adapter.getOption(position);
        // The command is the id stored in the row, so it does not depend on the row's position in
        // the list.
        int command = selectedItem.getId();
        if (eventListener != null) {
          eventListener.onOverflowCommand(command);
        }
      }
    });
    adapter.notifyDataSetChanged();
    getListView().requestFocus();
    // The superclass call comes after the list is set up.
    super.onViewCreated(view, savedInstanceState);
  }
  
  @Override
  public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);
      if (!hidden) {
          // Focus goes back to the list each time the menu is shown again after being hidden.
          getListView().requestFocus();
      }
  }
  
  public void setEventListener(final ContactMenuListener listener) {
    eventListener = listener;
  }
}
