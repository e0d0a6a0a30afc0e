/*
 * Shows and edits the simultaneous ring settings: an enable switch, a do-not-ring-while-on-call
 * switch and a list of ring locations. Each location is an address with an answer-confirmation
 * flag. Every resume runs LoadTask, which loads a fresh SimRingSettings in the background and
 * swaps it into the shared simRingSettings field only if it loaded. Every user edit changes
 * simRingSettings in place on the main thread and then runs RefreshTask, which saves the whole
 * object in the background. Both tasks disable the switches, add button and list before starting,
 * then re-enable them and redraw from simRingSettings.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.invite.SimRingSettings;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.welmelin.android.common.helpers.ActivityHelper;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class SimRingFragment extends BaseListFragment {
    /**
     * Created on the first redraw that finds a location list. After that the adapter is kept, and
     * later redraws give it the new list instead of building a new one.
     */
    private SimRingAdapter adapter = null;
    private TintableImageView addButton;
    private CheckBox doNotRingCheckBox;
    private CheckBox enableCheckBox;
    /**
     * Package-private and replaced wholesale by LoadTask after a successful load. Until then it
     * holds the empty instance made in onCreate.
     */
    SimRingSettings simRingSettings;
    private Toolbar toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = (Toolbar) view.findViewById(R.id.sim_ring_toolbar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.callsettings_sim_ringing);
            this.toolbar.collapseActionView();
            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SimRingFragment.this.getActivity().onBackPressed();
                }
            });
        }
        ((TextView) view.findViewById(R.id.description_view).findViewById(R.id.description_text_view)).setText(R.string.callsettings_sim_ringing_description);
        this.enableCheckBox = (CheckBox) view.findViewById(R.id.chkbox_enable);
        this.enableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The new checkbox state is written first. Only when ring is now on and push
                // notifications are enabled is each current location address reported to
                // PushLocationManager. The save below runs whether the switch went on or off.
                SimRingFragment.this.simRingSettings.setEnabled(SimRingFragment.this.enableCheckBox.isChecked());
                if (SimRingFragment.this.simRingSettings.isEnabled() && PreferenceStore.isPushNotificationEnabled()) {
                    for (SimRingLocation simRingLocation : SimRingFragment.this.simRingSettings.getLocations()) {
                        PushLocationManager.notifyLocationEnabled(simRingLocation.getAddress());
                    }
                }
                new RefreshTask(SimRingFragment.this.getActivity()).execute(new Void[0]);
            }
        });
        this.doNotRingCheckBox = (CheckBox) view.findViewById(R.id.chkbox_donotring);
        // Together with setNextFocusUpId on the list below, this places the add button between the
        // checkbox and the list for keyboard or D-pad focus.
        this.doNotRingCheckBox.setNextFocusDownId(R.id.add_button);
        this.doNotRingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SimRingFragment.this.simRingSettings.setDoNotRingWhileOnCall(SimRingFragment.this.doNotRingCheckBox.isChecked());
                new RefreshTask(SimRingFragment.this.getActivity()).execute(new Void[0]);
            }
        });
        this.addButton = (TintableImageView) view.findViewById(R.id.add_button);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Position -1 with no entry selects add mode in showEntryDialog.
                SimRingFragment.this.showEntryDialog(-1, null);
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The entry is captured when the long press happens, and the confirm button
                // removes that object from the list, not whatever row sits at the position later.
                final SimRingLocation entry = ((SimRingAdapter) SimRingFragment.this.getListAdapter()).getEntry(position);
                new ButtonDialog.Builder(SimRingFragment.this.getActivity()).setTitleById(R.string.callsettings_sim_ringing_delete).setMessageById(R.string.callsettings_sim_ringing_delete_question).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        SimRingFragment.this.simRingSettings.getLocations().remove(entry);
                        new RefreshTask(SimRingFragment.this.getActivity()).execute(new Void[0]);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.call_cancel, null).create().show();
                // Returning true consumes the long press, so onListItemClick does not also open
                // the edit dialog for the same row.
                return true;
            }
        });
        getListView().setNextFocusUpId(R.id.add_button);
        // onResume, which follows, starts the one load of the first display.
    }

    private void loadSettings() {
        // Called from every onResume, so coming back to this screen always reloads the settings.
        new LoadTask(getActivity()).execute(new Void[0]);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Example: tapping the third row passes position 2 and the entry at index 2. The dialog
        // opens in edit mode, and OK stores the edited entry back with set(2, entry).
        showEntryDialog(position, ((SimRingAdapter) getListAdapter()).getEntry(position));
    }

    /**
     * Shows the add dialog for position -1 and no entry, otherwise the edit dialog for the given entry.
     */
    private void showEntryDialog(final int position, final SimRingLocation entry) {
        // The popup is inflated without a parent because the dialog hosts it. Padding is added
        // only at top and bottom.
        LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.callsettings_sim_ring_popup, null);
        int offsetTopBottom = ActivityHelper.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
        linearLayout.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.answer_confirmation_required);
        final EditText editText = (EditText) linearLayout.findViewById(R.id.phone_or_sipuri);
        ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
        // Edit mode is chosen when either argument is set, and it then reads from entry. So any
        // caller passing a position other than -1 must also pass its entry.
        if (position != -1 || entry != null) {
            builder.setTitleById(R.string.callsettings_sim_ringing_edit);
            checkBox.setChecked(entry.isAnswerConfirmationRequired());
            editText.setText(entry.getAddress());
        } else {
            builder.setTitleById(R.string.callsettings_sim_ringing_add);
        }
        builder.setCustomView(linearLayout).setCancelable(true).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                boolean isInputValid;
                // Only zero-length text is rejected. Any other text, including spaces alone, is
                // stored as the address.
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    // Add appends a new location at the end of the list. Edit updates the existing
                    // object and stores it again at its own position.
                    if (position == -1 && entry == null) {
                        SimRingLocation newItem = new SimRingLocation();
                        newItem.setAnswerConfirmationRequired(checkBox.isChecked());
                        newItem.setAddress(editText.getText().toString());
                        SimRingFragment.this.simRingSettings.getLocations().add(newItem);
                    } else {
                        entry.setAnswerConfirmationRequired(checkBox.isChecked());
                        entry.setAddress(editText.getText().toString());
                        SimRingFragment.this.simRingSettings.getLocations().set(position, entry);
                    }
                    isInputValid = true;
                } else {
                    isInputValid = false;
                    // A duration of 0 is Toast.LENGTH_SHORT. On invalid input nothing is saved and
                    // dismiss is not called.
                    Toast.makeText(SimRingFragment.this.getActivity(), SimRingFragment.this.getString(R.string.error) + " invalid input", 0).show();
                }
                if (isInputValid) {
                    new RefreshTask(SimRingFragment.this.getActivity()).execute(new Void[0]);
                    dialog.dismiss();
                }
            }
        }).setNegativeButton(R.string.call_cancel, null).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty settings object lets the listeners and tasks use this field before the first
        // load finishes.
        this.simRingSettings = new SimRingSettings();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.callsettings_sim_ring, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onActivityStopped in onStop. The settings reload here, ahead of the
        // accessibility announcement.
        ClientCommonApplication.getInstance().onActivityResumed();
        loadSettings();
        if (this.toolbar != null) {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), this.toolbar.getTitle());
        }
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    /**
     * Reads the settings into a separate object, so a failed load never overwrites settings
     * already on screen.
     */
    private final class LoadTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        // Filled in the background and only handed to the screen on the main thread.
        private final SimRingSettings loadedSettings = new SimRingSettings();

        public LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected final void onPreExecute() {
            // These views are set up in onViewCreated, which comes before onResume starts this
            // task.
            SimRingFragment.this.enableCheckBox.setEnabled(false);
            SimRingFragment.this.doNotRingCheckBox.setEnabled(false);
            SimRingFragment.this.addButton.setEnabled(false);
            SimRingFragment.this.getListView().setEnabled(false);
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return this.loadedSettings.load(this.context);
        }

        @Override
        protected final void onPostExecute(Boolean loaded) {
            Activity activity = SimRingFragment.this.getActivity();
            // By the time the load finishes the user may have left. In that case the result is
            // dropped and no view is touched.
            if (activity != null && !SimRingFragment.this.isDetached()) {
                if (this.loadedSettings.isLoaded()) {
                    SimRingFragment.this.simRingSettings = this.loadedSettings;
                }
                // Nothing could be loaded at all: leave the screen
                if (!loaded && !SimRingFragment.this.simRingSettings.isLoaded()) {
                    // Example: on the first open a failed load returns false, and the initial
                    // empty settings are not loaded, so the activity closes. On a later resume
                    // after a good load, a failure keeps the earlier settings and the screen
                    // stays.
                    activity.finish();
                }
                SimRingFragment.this.enableCheckBox.setEnabled(true);
                SimRingFragment.this.doNotRingCheckBox.setEnabled(true);
                SimRingFragment.this.addButton.setEnabled(true);
                SimRingFragment.this.getListView().setEnabled(true);
                // The checkboxes and list follow the settings only once they are loaded. Otherwise
                // the controls keep their current state.
                if (SimRingFragment.this.simRingSettings != null && SimRingFragment.this.simRingSettings.isLoaded()) {
                    SimRingFragment.this.enableCheckBox.setChecked(SimRingFragment.this.simRingSettings.isEnabled());
                    SimRingFragment.this.doNotRingCheckBox.setChecked(SimRingFragment.this.simRingSettings.isDoNotRingWhileOnCall());
                    ArrayList<SimRingLocation> locations = SimRingFragment.this.simRingSettings.getLocations();
                    // Four cases. No adapter and a list: create the adapter and attach it. No
                    // adapter and no list: attach null. An adapter and a list: swap in the list
                    // and notify. An adapter and no list: drop the adapter and detach it.
                    if (SimRingFragment.this.adapter == null) {
                        if (locations != null) {
                            FragmentActivity activity2 = SimRingFragment.this.getActivity();
                            if (!(activity2 == null || SimRingFragment.this.isDetached())) {
                                SimRingFragment.this.adapter = new SimRingAdapter(activity2, locations);
                                SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                            }
                        } else {
                            SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                        }
                    } else if (locations != null) {
                        SimRingFragment.this.adapter.entries = locations;
                        SimRingFragment.this.adapter.notifyDataSetChanged();
                    } else {
                        SimRingFragment.this.adapter = null;
                        SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                    }
                }
                SimRingFragment.this.addButton.setEnabled(true);
            }
        }
    }

    /**
     * Saves the same simRingSettings object the listeners just edited, then redraws exactly as
     * LoadTask does.
     */
    private final class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public RefreshTask(Context context) {
            this.context = context;
        }

        @Override
        protected final void onPreExecute() {
            SimRingFragment.this.enableCheckBox.setEnabled(false);
            SimRingFragment.this.doNotRingCheckBox.setEnabled(false);
            SimRingFragment.this.addButton.setEnabled(false);
            SimRingFragment.this.getListView().setEnabled(false);
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The save result is not read in onPostExecute. The redraw uses the in-memory settings
            // whether or not the save succeeded.
            return SimRingFragment.this.simRingSettings.save(this.context);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (SimRingFragment.this.getActivity() != null && !SimRingFragment.this.isDetached()) {
                SimRingFragment.this.enableCheckBox.setEnabled(true);
                SimRingFragment.this.doNotRingCheckBox.setEnabled(true);
                SimRingFragment.this.addButton.setEnabled(true);
                SimRingFragment.this.getListView().setEnabled(true);
                if (SimRingFragment.this.simRingSettings != null && SimRingFragment.this.simRingSettings.isLoaded()) {
                    SimRingFragment.this.enableCheckBox.setChecked(SimRingFragment.this.simRingSettings.isEnabled());
                    SimRingFragment.this.doNotRingCheckBox.setChecked(SimRingFragment.this.simRingSettings.isDoNotRingWhileOnCall());
                    ArrayList<SimRingLocation> locations = SimRingFragment.this.simRingSettings.getLocations();
                    if (SimRingFragment.this.adapter == null) {
                        if (locations != null) {
                            FragmentActivity activity = SimRingFragment.this.getActivity();
                            if (!(activity == null || SimRingFragment.this.isDetached())) {
                                SimRingFragment.this.adapter = new SimRingAdapter(activity, locations);
                                SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                            }
                        } else {
                            SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                        }
                    } else if (locations != null) {
                        SimRingFragment.this.adapter.entries = locations;
                        SimRingFragment.this.adapter.notifyDataSetChanged();
                    } else {
                        SimRingFragment.this.adapter = null;
                        SimRingFragment.this.setListAdapter(SimRingFragment.this.adapter);
                    }
                }
                SimRingFragment.this.addButton.setEnabled(true);
            }
        }
    }

    /**
     * Reads entries directly, so it always shows whichever list the tasks last assigned to it.
     */
    public static final class SimRingAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<SimRingLocation> entries;

        public SimRingAdapter(Context context, ArrayList<SimRingLocation> entries) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.entries = entries;
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are plain positions, so an id changes when an earlier row is removed.
            return position;
        }

        @Override
        public final Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public final int getCount() {
            // The entries list must not be null. The tasks only create the adapter, or swap its
            // list, when the list is non-null.
            return this.entries.size();
        }

        public final SimRingLocation getEntry(int position) {
            return this.entries.get(position);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder in its tag, so the two view lookups
            // happen only when a row is first inflated.
            if (view == null) {
                view = this.inflater.inflate(R.layout.preference, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(android.R.id.title);
                viewHolder.summary = (TextView) view.findViewById(android.R.id.summary);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.title.setText(this.entries.get(position).getAddress());
            // The summary line shows one of two fixed strings, chosen by the entry's
            // answer-confirmation flag.
            viewHolder.summary.setText(this.entries.get(position).isAnswerConfirmationRequired() ? this.context.getString(R.string.callsettings_sim_ringing_confirmation_required) : this.context.getString(R.string.callsettings_sim_ringing_confirmation_not_required));
            return view;
        }

        static final class ViewHolder {
            TextView summary;
            TextView title;
        }
    }
}
