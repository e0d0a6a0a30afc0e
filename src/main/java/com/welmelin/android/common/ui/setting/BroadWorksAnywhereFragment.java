/*
 * Shows the user's anywhere locations as a checkable list, with an all-alert check box and an add
 * button above it. Check box clicks change the shared locationModel or a location object, send the
 * change through xsiService on a new thread, and then call reloadLocations; on an XsiException the
 * change is reversed and the views are reset through uiHandler. Tapping a row fetches that
 * location, copies its fields into default SharedPreferences under alertloc_ keys and opens
 * BroadWorksAnywhereLocActivity; the add button clears those keys before opening it. onCreate must
 * run before the view callbacks, because it creates uiHandler, locationModel and xsiService, which
 * the later code uses.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.XsiErrors;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * BroadWorks Anywhere fragment.
 * 
 * Acts as the location listing screen
 */
public class BroadWorksAnywhereFragment extends BaseListFragment {

    /**
     * Caches a row's three child views so that findViewById runs only when a row view is first
     * inflated, not on every bind.
     */
    static final class ViewHolder {
        TextView label;
        TextView secondaryLabel;
        CheckBox enabledBox;
    }

    /**
     * List adapter over AnywhereLocation objects; it keeps the fragment so that a row's check box
     * can call setLocationEnabled. updateLocationAdapter replaces the locations field directly
     * when new data arrives.
     */
    public static final class LocationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private BroadWorksAnywhereFragment fragment;
        private ArrayList<AnywhereLocation> locations;

        public LocationAdapter(Context context, BroadWorksAnywhereFragment broadworksFragment,
                ArrayList<AnywhereLocation> results) {
            locations = results;
            fragment = broadworksFragment;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return locations.size();
        }

        @Override
        public final Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position is the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means no recycled row is available, so a row is inflated and its
            // holder is stored as the view tag; recycled rows reuse that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.broadworksanywhere_entry, null);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.secondaryLabel = (TextView) convertView.findViewById(R.id.label2);
                holder.enabledBox = (CheckBox) convertView.findViewById(R.id.featureenabled);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Pass info to the holder
            
            if (TextUtils.isEmpty(locations.get(position).getDescription())) {
                holder.label.setText(R.string.phonenumber);  //for empty description, use generic "Phone number"
            } else {
                holder.label.setText(locations.get(position).getDescription());
            }
            // The number is always shown on the second line, whichever text the first line got.
            holder.secondaryLabel.setText(locations.get(position).getPhoneNumber());
            // The check box shows the server's active flag at bind time.
            holder.enabledBox.setChecked(locations.get(position).isActive());

            // A new listener is set on every bind, because a recycled row view would otherwise
            // keep the listener for its old position.
            holder.enabledBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnywhereLocation loc = locations.get(position);

                    // When the click fires the check box has already toggled, so isChecked() is
                    // the new state the user wants.
                    if (loc != null && view instanceof CheckBox) {
                        fragment.setLocationEnabled(((CheckBox) view).isChecked(), loc);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * All alert enable switch.
     */
    private CheckBox allAlertCheckBox;

    /**
     * Location List Model object.
     */
    AnywhereData locationModel;

    /**
     * Progress dialog for long tasks.
     */
    ProgressDialog progressDialog = null;

    /**
     * Add location button.
     */
    private TintableImageView addButton;

    /**
     * Location list adapter. This field represents the adapter for the location list.
     */
    private LocationAdapter locationAdapter;

    /**
     * XSI Web Services client object.
     */
    XsiClient xsiService;

    /**
     * Handler.
     * 
     * Used for updating the UI from the background thread.
     */
    Handler uiHandler;

    private Toolbar toolbar;

    /**
     * Refreshes the all alert check box.
     * 
     * Note that this method does not enable the check box.
     */
    final void refreshAllAlertCheckBox() {
        allAlertCheckBox.setChecked(locationModel.isAlertAllLocations());
    }

    /**
     * Enables/disables a location.
     * 
     * This method sends a webservices request to enable/disable a location.
     * 
     * @param enabled
     *            True for enable.
     * @param location
     *            Location to enable/disable.
     */
    public final void setLocationEnabled(final boolean enabled, final AnywhereLocation location) {
        // This is the same object as location, so setActive below also changes location;
        // location.isActive() then reads the value that was just requested.
        final AnywhereLocation locationData = location;

        // The dialog is shown on the UI thread before the network work starts on the new thread.
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The model is updated before the request. If the request throws, the value is set
                // back to !enabled further down.
                locationData.setActive(enabled);
                try {
                    xsiService.setLocation(locationData.getPhoneNumber(), locationData);
                    // The push notice is sent only when the location was turned on and push is
                    // enabled; turning a location off sends no notice.
                    if (location.isActive() && PreferenceStore.isPushNotificationEnabled()) {
                        PushLocationManager.notifyLocationEnabled(location.getPhoneNumber());
                    }
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, e);
                        // The error and check box refresh happen only while the fragment still has
                        // an activity and is attached.
                        runOnUiThread(new RefreshCheckBoxRunnable(BroadWorksAnywhereFragment.this));
                    }
                    // This restores the value held before the click. For example, if a row went
                    // from off to on and the request failed, active becomes false again.
                    locationData.setActive(!enabled);

                    // The adapter must be notified on the UI thread so that the row's check box is
                    // rebound to the restored state.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            locationAdapter.notifyDataSetChanged();
                        }
                    });
                    // On failure the method returns here without reloading from the server.
                    return;
                }
                // After a successful change the list is fetched again from the server, not patched
                // locally.
                reloadLocations();
            }
        }).start();
    }

    /**
     * Runs on the UI thread. It creates a new non-cancelable, indeterminate dialog only when none
     * exists or the current one is not showing, so overlapping requests do not stack dialogs.
     * Nothing is shown once the fragment has no activity or is detached.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String please_wait = BroadWorksAnywhereFragment.this.getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    Activity activity = BroadWorksAnywhereFragment.this.getActivity();
                    if (activity != null && !isDetached()) {
                        progressDialog = ProgressDialog.show(activity, "", please_wait,
                                true);
                    }
                }
            }
        });
    }

    /**
     * Handles four cases. With no adapter and a list, it creates an adapter (only if an activity
     * is available) and sets it. With no adapter and null, it sets a null adapter. With an adapter
     * and a list, it swaps the list and notifies the adapter. With an adapter and null, it drops
     * the adapter so the list is cleared.
     */
    void updateLocationAdapter(final ArrayList<AnywhereLocation> locations) {
        if (locationAdapter == null) {
            if (locations != null) {
                Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    locationAdapter = new LocationAdapter(activity, BroadWorksAnywhereFragment.this,
                            locations);
                }
            }
            // If the activity was missing, locationAdapter is still null here and the list gets no
            // adapter.
            setListAdapter(locationAdapter);
        } else {
            if (locations != null) {
                locationAdapter.locations = locations;
                locationAdapter.notifyDataSetChanged();
            } else {
                locationAdapter = null;
                setListAdapter(locationAdapter);
            }
        }
    }

    /**
     * Reloads locations from the server.
     * 
     * Shows the progress dialog and then launches a background thread that reloads the location data.
     */
    public final void reloadLocations() {
        // The reload runs as a ReloadLocationsRunnable on a new thread, after the dialog has been
        // queued.
        showProgressDialog();

        new Thread(new ReloadLocationsRunnable(this)).start();
    }

    /**
     * Called when the fragment is first created.
     * 
     * @param savedInstanceState
     *            Previously saved state of the fragment, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the thread that runs onCreate, the main thread, so the Runnables
        // posted from worker threads touch views there.
        uiHandler = new Handler();
        // This fresh model is what onViewCreated first renders; server data arrives only through
        // reloadLocations, which onResume starts.
        locationModel = new AnywhereData();
        xsiService = ClientCommonApplication.getInstance().getXsiClient();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment system adds the view to the
        // container.
        View view = inflater.inflate(R.layout.broadworksanywhere, container, false);
		return view;
    }

    /**
     * Sets up the toolbar, the all alert check box, the add button and the location list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		
        toolbar = (Toolbar) view.findViewById(R.id.broadworksanywhere_toolbar);

        Activity activity = getActivity();
        // The toolbar becomes the action bar only when the host is an AppCompatActivity; otherwise
        // it keeps its layout defaults.
        if (toolbar != null && activity instanceof AppCompatActivity) {
        	toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
            toolbar.collapseActionView();
        	
        	AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        	appCompatActivity.setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back navigation is handed to the host activity, as a hardware back press
                    // would be.
                    getActivity().onBackPressed();
                }
            });
        }
		
        // The description text view sits inside the description_view layout, so it is found in two
        // steps.
        TextView descriptionView = (TextView) view.findViewById(R.id.description_view).findViewById(R.id.description_text_view);
        descriptionView.setText(R.string.callsettings_broadworks_anywhere_description);
    	
        allAlertCheckBox = (CheckBox) view.findViewById(R.id.allalertlocenabled);
        // Moving focus down from the all-alert box goes to the add button.
        allAlertCheckBox.setNextFocusDownId(R.id.broadworksanywhereaddbutton);
        allAlertCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Like a row toggle, this shows the dialog, sends the request on a new thread and
                // then reloads.
                showProgressDialog();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /* Set All Alert to the new value */
                            locationModel.setAlertAllLocations(allAlertCheckBox.isChecked());

                            /* Send the new value to the server. */
                            xsiService.setAnywhereData(locationModel);

                        } catch (XsiException e) {
                            // The error is shown using whatever getActivity() returns at this
                            // point; nothing here checks it first.
                            XsiErrors.showXsiError(BroadWorksAnywhereFragment.this.getActivity(), e);

                            /*
                             * Something went wrong... Get back to a known state.
                             */
                            /* Change the model value to the opposite of the visible value
                             * and show the model value */
                            locationModel.setAlertAllLocations(!allAlertCheckBox.isChecked());
                            // The model now holds the inverse of the visible state, which is the
                            // value from before the click. The post below sets the box back to it,
                            // so a failed check leaves the box unchecked.
                            runOnUiThread(new RefreshCheckBoxRunnable(BroadWorksAnywhereFragment.this));
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    allAlertCheckBox.setChecked(locationModel.isAlertAllLocations());
                                }
                            });
                            return;
                        }

                        // Reached only if setAnywhereData did not throw.
                        reloadLocations();
                    }

                }).start();
            }
        });

        // Used only to start adding a new location.
        addButton = (TintableImageView) view.findViewById(R.id.broadworksanywhereaddbutton);
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                /* Remember to clear the preferences before moving to new Activity */
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BroadWorksAnywhereFragment.this.getActivity()).edit();
                // Every alertloc_ key is removed so that no values stored by an earlier row tap
                // remain when the location screen opens for a new entry.
                editor.remove("alertloc_tn");
                editor.remove("alertloc_description");
                editor.remove("alertloc_active");
                editor.remove("alertloc_outbound_alternative_number");
                editor.remove("alertloc_call_control");
                editor.remove("alertloc_diversion_inhibitor");
                editor.remove("alertloc_answer_confirmation");
                // commit() writes synchronously before the activity is started.
                editor.commit();

                /* Jump into BroadWorksAnywhereLocActivity */
                Intent broadworksanywhereloc = new Intent(BroadWorksAnywhereFragment.this.getActivity(),
                        BroadWorksAnywhereLocActivity.class);
                startActivity(broadworksanywhereloc);
            }
        });

        /* Refresh the views */
        refreshAllAlertCheckBox();
        // This binds the model as it is now; onResume then reloads it from the server.
        updateLocationAdapter(locationModel.getLocations());

        /* Moving focus up from the list goes to the add button */
        getListView().setNextFocusUpId(R.id.broadworksanywhereaddbutton);
    }

    /**
     * The tapped row is looked up in locationModel's list, not in the adapter's list, and its full
     * record is fetched by phone number on a new thread before anything is stored.
     */
    @Override
    public final void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        new Thread(new Runnable() {
            /* Get the location and remember its info in the preferences */
            @Override
            public void run() {
                final AnywhereLocation location;
                try {
                    location = xsiService.getLocation(locationModel.getLocations().get(position).getPhoneNumber());
                    // Preferences and navigation are handled on the UI thread, after the fetch has
                    // finished.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            
                            Activity activity = BroadWorksAnywhereFragment.this.getActivity();
                            // If the fragment has lost its activity by then, nothing is stored and
                            // nothing opens.
                            if (activity != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                
                                // A null text field removes its key rather than storing null, so
                                // no stale value survives. The four flags below are always
                                // written.
                                if (location.getPhoneNumber() != null) {
                                    editor.putString("alertloc_tn", location.getPhoneNumber());
                                } else {
                                    editor.remove("alertloc_tn");
                                }
                                
                                if (location.getDescription() != null) {
                                    editor.putString("alertloc_description", location.getDescription());
                                } else {
                                    editor.remove("alertloc_description");
                                }
                                
                                editor.putBoolean("alertloc_active", location.isActive());
                                editor.putBoolean("alertloc_call_control", location.isCallControl());
                                editor.putBoolean("alertloc_diversion_inhibitor", location.isDiversionInhibitor());
                                editor.putBoolean("alertloc_answer_confirmation", location.isAnswerConfirmation());
                                // commit() ensures the values are saved before the next screen
                                // starts.
                                editor.commit();

                                /* Jump into BroadWorksAnywhereLocActivity */
                                Intent broadworksanywhereloc = new Intent(activity,
                                        BroadWorksAnywhereLocActivity.class);
                                
                                // The phone number is read again from the model when this Runnable
                                // runs; it is sent as an extra alongside the stored preferences.
                                broadworksanywhereloc.putExtra("alertloc_tn", locationModel.getLocations().get(position)
                                        .getPhoneNumber());
                                startActivity(broadworksanywhereloc);
                            }
                        }
                    });

                } catch (XsiException ex) {
                    /* Couldn't get the location */
                    Activity activity = getActivity();
                    // A failed fetch shows an error only while the fragment is attached. No
                    // preferences are written and no screen opens.
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, ex);
                    }
                }
            }

        }).start();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// The list is reloaded on every resume, so changes made on the location screen show up
    	// when the user returns.
    	reloadLocations();
        // Paired with onActivityStopped in onStop, so the application is told when this screen
        // becomes visible and when it is hidden.
        ClientCommonApplication.getInstance().onActivityResumed();
        
        if (toolbar != null) {
            // The toolbar title is announced for accessibility each time the screen resumes.
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }
}
