/*
 * Shows and edits personal assistant settings as a list of four rows: availability, until time,
 * call transfer and ring splash. onCreate builds the table of presence keys and their labels, then
 * LoadTask fetches settings off the main thread and setupEntries turns them into PresenceEntry
 * rows for PresenceAdapter. Row clicks open an availability picker, a child UntilFragment or a
 * transfer number dialog, and the ring splash switch reports back through onQueueSelected. Each
 * change is written into the shared PersonalAssistantSettings object at once, but nothing is sent
 * on until the save button starts DisableTask.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.adapters.ListPreferenceAdapter;
import com.belrito.android.common.adapters.PreferenceItem;
import com.belrito.android.common.invite.PersonalAssistantSettings;
import com.belrito.android.common.view.listeners.CallCenterStatusListener;
import com.belrito.android.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as its own CallCenterStatusListener, so switch clicks in the adapter come back to
 * onQueueSelected.
 */
public class PersonalAssistantFragment extends ListFragment implements CallCenterStatusListener {

    private static final String TAG = Logger.getTag(PersonalAssistantFragment.class);

    /**
     * Rows in id order; the adapter holds this same list object. The back stack listener swaps in
     * a new list before rebuilding.
     */
    ArrayList<PresenceEntry> entries = new ArrayList<>();
    /**
     * Direct handles to the four rows, set by setupEntries; they stay null until loading succeeds,
     * which is why onResume checks untilEntry.
     */
    private PresenceEntry availabilityEntry;
    private PresenceEntry untilEntry;
    private PresenceEntry transferEntry;
    private PresenceEntry ringSplashEntry;
    /**
     * Singleton holding the values being edited; the dialogs and switches write into it directly.
     */
    PersonalAssistantSettings settings;

    /**
     * Availability picker, kept in a field so its cancel button and item listeners can dismiss it
     * after create() returns.
     */
    ButtonDialog dialog;

    /**
     * Options for the availability picker in the order onCreate adds them; each key is the raw
     * presence value kept in settings.
     */
    final ArrayList<PreferenceItem> presenceOptions = new ArrayList<>();
    /**
     * Maps a presence key, or the forever label, to the string resource shown to the user.
     */
    private HashMap<String, Integer> presenceStrings = new HashMap<>();

    /**
     * These must equal the ids given in setupEntries and the rows' list positions, because the
     * code both switches on ids and indexes entries with these values.
     */
    final int AVAILABILITY_INDEX = 0;
    final int UNTIL_INDEX = 1;
    final int TRANSFER_INDEX = 2;
    final int RING_SPLASH_INDEX = 3;

    /**
     * Swaps visibility with untilLayout while UntilFragment is on the child back stack.
     */
    private LinearLayout presenceLayout;
    private LinearLayout untilLayout;

    /**
     * Shared by both tasks; showProgress reuses it while it is still showing.
     */
    private ProgressDialog progressDialog;
    private Button saveButton;

    /**
     * Kept so a second click on the transfer row while its dialog is open opens no other dialog.
     */
    private ButtonDialog transferDialog;

    private Toolbar toolbar;

    /**
     * Replaced by each setupEntries call and null before the first one.
     */
    PresenceAdapter adapter;

    public PersonalAssistantFragment() {

    }

    /**
     * Fills the presence tables before starting LoadTask, because setupEntries reads
     * presenceStrings when the load succeeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PersonalAssistantSettings.getInstance();
        addPresence("None", R.string.presence_none);
        addPresence("Business Trip", R.string.presence_business_trip);
        addPresence("Gone for the Day", R.string.presence_gone_for_the_day);
        addPresence("Lunch", R.string.presence_launch);
        addPresence("Meeting", R.string.presence_meeting);
        addPresence("Out Of Office", R.string.presence_out_of_office);
        addPresence("Temporarily Out", R.string.presence_temprorarily_out);
        addPresence("Training", R.string.presence_training);
        addPresence("Unavailable", R.string.presence_unavailable);
        addPresence("Vacation", R.string.presence_vacation);

        // Lets the adapter turn the forever label, stored as an until state, into display text.
        presenceStrings.put(UntilFragment.foreverLabel, R.string.forever);

        showProgress();
        new LoadTask().execute();
    }

    /**
     * Display model for one row: title, summary state, and how its switch looks and acts. A new
     * row is enabled, shows no switch, and has an unchecked switch that is enabled but not
     * clickable.
     */
    static final class PresenceEntry {

        /**
         * Row kind, matching one of the index constants of the fragment.
         */
        private int id;
        private String name;
        /**
         * Summary text; null or empty hides the summary, and the forever label is shown through
         * its string resource.
         */
        private String state;
        private boolean enabled = true;
        private boolean switchShown = false;
        private boolean switchEnabled = true;
        private boolean checked = false;
        /**
         * Only a clickable switch takes focus and its own clicks; setupEntries and setPresence
         * grant this to the ring splash row alone.
         */
        private boolean clickable = false;

        public PresenceEntry(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public final String getName() {
            return name;
        }

        public final String getState() {
            return state;
        }

        public final void setState(String state) {
            this.state = state;
        }

        public final boolean isEnabled() {
            return enabled;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public final boolean isSwitchShown() {
            return switchShown;
        }

        public final void showSwitch() {
            this.switchShown = true;
        }

        public final boolean isChecked() {
            return checked;
        }

        public final void setChecked(boolean checked) {
            this.checked = checked;
        }

        public final void toggleChecked() {
            this.checked = !this.checked;
        }

        public final int getId() {
            return id;
        }

        public final void setSwitchEnabled(boolean switchEnabled) {
            this.switchEnabled = switchEnabled;
        }

        public final void makeClickable() {
            this.clickable = true;
        }

        public final boolean isClickable() {
            return clickable;
        }

        public final boolean isSwitchEnabled() {
            return switchEnabled;
        }
    }

    /**
     * Binds PresenceEntry rows to the preference row layout through a ViewHolder and forwards
     * switch clicks to the listener with the row position.
     */
    public final class PresenceAdapter extends BaseAdapter {

        /**
         * The list the fragment passes in, so edits to its entries appear after
         * notifyDataSetChanged.
         */
        private ArrayList<PresenceEntry> entries;
        CallCenterStatusListener listener;

        class ViewHolder {
            TextView title;
            TextView summary;
            Switch toggle;
        }

        private LayoutInflater inflater;

        public PresenceAdapter(Context context, ArrayList<PresenceEntry> entries, CallCenterStatusListener listener) {
            this.entries = entries;
            inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        /**
         * ListView does not report clicks on rows this returns false for, so disabled rows don't
         * reach onListItemClick.
         */
        @Override
        public final boolean isEnabled(int position) {
            return entries.get(position).isEnabled();
        }

        @Override
        public final int getCount() {
            return entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows get their holder and switch listener once; recycled rows reuse both, and
            // the switch tag is reset on every bind so the listener reports the row the view now
            // shows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.personal_assitant_preference, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                holder.toggle = (Switch) convertView.findViewById(R.id.toggle);
                holder.toggle.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The tag holds the position set during binding; for example a click on
                        // the ring splash switch at position 3 calls onQueueSelected(3).
                        listener.onQueueSelected(Integer.parseInt(v.getTag().toString()));
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PresenceEntry entry = entries.get(position);
            holder.title.setText(entry.getName());

            String entryState = entry.getState();
            if (TextUtils.isEmpty(entryState)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);

                // The forever label is a marker rather than display text, so it is swapped for the
                // forever string resource.
                if (UntilFragment.foreverLabel.equals(entryState)) {
                    holder.summary.setText(getString(presenceStrings.get(UntilFragment.foreverLabel)));
                } else {
                    holder.summary.setText(entryState);
                }
            }

            if (entry.isSwitchShown()) {
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setTag(position);
                holder.toggle.setChecked(entry.isChecked());

                // A switch that isn't clickable is also left unfocusable, so the row itself keeps
                // focus and takes the click.
                if (entry.isClickable()) {
                    holder.toggle.setFocusable(true);
                } else {
                    holder.toggle.setFocusable(false);
                }

                holder.toggle.setClickable(entry.isClickable());
                holder.toggle.setEnabled(entry.isSwitchEnabled());
            }

            // Greys the whole row out to match the entry's enabled flag.
            convertView.setEnabled(isEnabled(position));
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_assistant_fragment_layout,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        saveButton = (Button) view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Saving runs off the main thread behind the progress dialog.
                showProgress();
                new DisableTask().execute();
            }
        });
        // Stays hidden until a task finishes while the progress dialog is up; both tasks show it
        // again at that point.
        saveButton.setVisibility(View.GONE);

        toolbar = (Toolbar) view.findViewById(R.id.personal_assistant_toolbar);

        Activity activity = getActivity();
        // The toolbar becomes the action bar only in an AppCompat activity, and its navigation
        // button then acts like the system back button.
        if (toolbar != null && activity instanceof android.support.v7.app.AppCompatActivity) {
            toolbar.setTitle(R.string.personal_assitant);
            toolbar.collapseActionView();
            ((android.support.v7.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Fires when UntilFragment is popped; once the child back stack is empty the list is shown
        // again and its rows are rebuilt so they match the current settings.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    presenceLayout.setVisibility(View.VISIBLE);
                    untilLayout.setVisibility(View.GONE);

                    entries = new ArrayList<>();
                    setupEntries();
                }
            }
        });

        // Looked up after the listener is registered, which is fine because the listener reads
        // them only when the back stack later changes.
        presenceLayout = (LinearLayout) view.findViewById(R.id.personal_assistant_layout);
        untilLayout = (LinearLayout) view.findViewById(R.id.until_fragment_layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        // untilEntry is null before loading succeeds, and a disabled until row (presence None)
        // keeps its empty state; otherwise the until text is read again from settings on each
        // resume.
        if (untilEntry!=null && untilEntry.isEnabled()) {
            if (settings.hasUntilTime()) {
                untilEntry.setState(formatTime(settings.getUntilTime()));
            } else {
                untilEntry.setState(UntilFragment.foreverLabel);
            }

            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Reports the resume to the application object, paired with onActivityStopped in onStop.
        ClientCommonApplication.getInstance().onActivityResumed();

        if (toolbar != null) {
            // Announces the screen title for accessibility services.
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    @Override
    public final void onListItemClick(ListView list, View view, int pos, long id) {
        super.onListItemClick(list, view, pos, id);

        // Switches on the row's id, not its position.
        switch(entries.get(pos).getId()) {

            case AVAILABILITY_INDEX:

                // Checks the option whose key equals the stored presence, so the picker opens on
                // the current value; with no match, nothing is checked.
                for (PreferenceItem presenceItem : presenceOptions) {
                    presenceItem.setChecked(presenceItem.getKey().equals(settings.getPresence()));
                }

                ListPreferenceAdapter listAdapter = new ListPreferenceAdapter(getActivity(), presenceOptions);

                ListView listView = new ListView(getActivity());

                listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                listView.setDividerHeight(1);
                listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                listView.setAdapter(listAdapter);

                ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.availability));
                builder.setCustomView(listView)
                        .setCancelable(true)
                        .setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                            }
                        });
                builder.setCanceledOnTouchOutside();
                dialog = builder.create();

                // Picking an option applies it with setPresence, which updates rows and settings
                // together, then closes the picker.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        setPresence(presenceOptions.get(position).getKey());
                        dialog.dismiss();
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                break;
            case UNTIL_INDEX:
                // The until screen replaces the list inside this fragment; putting it on the back
                // stack lets back remove it, which triggers the listener set in onViewCreated.
                presenceLayout.setVisibility(View.GONE);
                untilLayout.setVisibility(View.VISIBLE);

                final android.support.v4.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(untilLayout.getId(), new UntilFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case TRANSFER_INDEX:
                // A repeat click while a transfer dialog is open does nothing.
                if (transferDialog != null && transferDialog.isShowing()) {
                    break;
                }

                LinearLayout transferDialogLayout = (LinearLayout) ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.personal_assistant_transfer_dialog, null);
                final EditText numberInputText = (EditText) transferDialogLayout.findViewById(R.id.configdialogedit);
                // Pre-fills the current transfer number; a blank state leaves the field empty.
                String transferState = entries.get(TRANSFER_INDEX).getState();
                if (!StringUtils.isBlank(transferState)) {
                    numberInputText.setText(transferState);
                }

                builder = new ButtonDialog.Builder(getActivity());
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = numberInputText.getText().toString();
                        // A blank number turns transfer off, yet the blank text is still stored as
                        // the number and set as the row state, which then hides the row summary.
                        if (StringUtils.isBlank(number)) {
                            settings.setTransferEnabled(false);
                        } else {
                            settings.setTransferEnabled(true);
                        }
                        settings.setTransferNumber(number);
                        entries.get(TRANSFER_INDEX).setState(number);
                        adapter.notifyDataSetChanged();
                    }
                };
                builder.setCustomView(transferDialogLayout)
                        .setTitle(getString(R.string.transfer))
                        .setCancelable(true)
                        .setPositiveButton(R.string.call_ok, okListener)
                        .setNegativeButton(R.string.call_cancel, null);

                transferDialog = builder.create();
                transferDialog.show();
        }
    }

    /**
     * Builds the four rows in the order of their ids 0 to 3, so a row's id, its list position and
     * the *_INDEX constants stay equal. Other code relies on this: onQueueSelected and the transfer
     * dialog read entries by index. The method appends to entries, so callers must pass in a fresh
     * list, or the rows would be duplicated.
     */
    final void setupEntries() {
        // Availability starts with its switch disabled; only the non-None branch enables it.
        availabilityEntry = new PresenceEntry(getString(R.string.availability), 0);
        availabilityEntry.setSwitchEnabled(false);

        untilEntry = new PresenceEntry(getString(R.string.until), 1);
        transferEntry = new PresenceEntry(getString(R.string.transfer), 2);
        ringSplashEntry = new PresenceEntry(getString(R.string.callsettings_ringsplash), 3);

        // With presence None the dependent rows are greyed out, and only the availability and ring
        // splash switches are shown, both unchecked; ring splash's is also disabled and not
        // clickable.
        if ("None".equals(settings.getPresence())) {
            availabilityEntry.setChecked(false);
            availabilityEntry.showSwitch();

            untilEntry.setEnabled(false);
            transferEntry.setEnabled(false);

            ringSplashEntry.setEnabled(false);
            ringSplashEntry.showSwitch();
            ringSplashEntry.setSwitchEnabled(false);
        } else {
            availabilityEntry.showSwitch();
            availabilityEntry.setSwitchEnabled(true);
            availabilityEntry.setChecked(true);
            // Shows the label for the stored presence key, looked up in presenceStrings.
            availabilityEntry.setState(getString(presenceStrings.get(settings.getPresence())));

            if (settings.hasUntilTime()) {
                untilEntry.setState(formatTime(settings.getUntilTime()));
            } else {
                untilEntry.setState(UntilFragment.foreverLabel);
            }

            // The transfer number is shown only while transfer is on; otherwise the row has no
            // summary.
            if (settings.isTransferEnabled()) {
                transferEntry.setState(settings.getTransferNumber());
            }
            ringSplashEntry.showSwitch();
            ringSplashEntry.setEnabled(true);
            ringSplashEntry.setChecked(settings.isRingSplashEnabled());
            ringSplashEntry.makeClickable();
        }

        entries.add(availabilityEntry);
        entries.add(untilEntry);
        entries.add(transferEntry);
        entries.add(ringSplashEntry);

        // A new adapter each time, bound to the current entries list.
        adapter = new PresenceAdapter(getActivity(), entries, this);
        setListAdapter(adapter);
    }

    /**
     * Creates a dialog only when none is showing, so starting the save while the load dialog is
     * still up adds no second one.
     */
    private void showProgress() {
        String message = getString(R.string.please_wait);
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }
    }

    /**
     * Applies a presence picked in the availability dialog: updates every row, picks a default
     * until time for that presence, then stores the presence in settings.
     */
    protected final void setPresence(String presenceTag) {

        availabilityEntry.setState(getString(presenceStrings.get(presenceTag)));

        if ("None".equals(presenceTag)) {
            // Every row but availability is unchecked, disabled and cleared.
            for (PresenceEntry entry : entries) {
                if (entry.getId()!= 0) {
                    entry.setChecked(false);
                    entry.setEnabled(false);
                    entry.setSwitchEnabled(false);
                    entry.setState("");
                }
            }
            availabilityEntry.setChecked(false);
            availabilityEntry.setSwitchEnabled(false);
        } else {
            for (PresenceEntry entry : entries) {
                // The other rows are enabled again, but their states are not restored here; only
                // the until row is reset below.
                if (entry.getId()!= 0) {
                    entry.setEnabled(true);
                }
            }

            availabilityEntry.setChecked(true);
            availabilityEntry.setSwitchEnabled(true);

            ringSplashEntry.setSwitchEnabled(true);
            ringSplashEntry.makeClickable();

            // Default until time by presence: no end for these three, one hour ahead for the next
            // three, end of today for the last three; any other key leaves the until time as it
            // was.
            if ("Out Of Office".equals(presenceTag)
                || "Unavailable".equals(presenceTag)
                || "Vacation".equals(presenceTag)) {
                setPresenceUntil(UntilFragment.foreverLabel); // Forever
            } else if ("Lunch".equals(presenceTag)
                || "Meeting".equals(presenceTag)
                || "Temporarily Out".equals(presenceTag)) {
                Calendar cal = Calendar.getInstance();
                // Adds one to the 12-hour HOUR field, and the calendar is lenient, so 11:30 AM
                // becomes 12:30 PM and 11:30 PM rolls over to 12:30 AM the next day.
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 1); // One hour
                setPresenceUntil(PersonalAssistantSettings.formatCalendar(cal));
            } else if ("Business Trip".equals(presenceTag)
                || "Gone for the Day".equals(presenceTag)
                || "Training".equals(presenceTag)) {
                Calendar cal = Calendar.getInstance();
                // Until 23:59 today; seconds and milliseconds keep their current values.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                setPresenceUntil(PersonalAssistantSettings.formatCalendar(cal));
            }
        }
        adapter.notifyDataSetChanged();
        settings.setPresence(presenceTag);
    }

    /**
     * Stores an until time, or clears it for the forever label, then mirrors it in the until row.
     * The row is updated only while the fragment is attached, since formatTime passes the activity
     * on.
     */
    private void setPresenceUntil(String date) {
        if (UntilFragment.foreverLabel.equals(date)) {
            settings.setUntilEnabled(false);
            settings.setUntilTime("");
        } else {
            settings.setUntilEnabled(true);
            settings.setUntilTime(date);
        }

        if (getActivity()!=null && !isDetached()) {
            entries.get(UNTIL_INDEX).setState(formatTime(date));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onQueueSelected(int position) {
        // Only the ring splash switch is acted on, and a click reported for any other row is
        // ignored; the row and settings are toggled together so they stay in step.
        if (entries.get(position).getId() == RING_SPLASH_INDEX) {
            entries.get(RING_SPLASH_INDEX).toggleChecked();
            settings.toggleRingSplash();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK is handled; the time from the TIME extra goes
        // through setPresenceUntil like the defaults from setPresence.
        if (requestCode==10 && resultCode==Activity.RESULT_OK) {
            setPresenceUntil(data.getExtras().getString("TIME"));
        }
    }

    /**
     * Turns a stored date string into display text through parseDate and UntilFragment.formatDate.
     * If parsing fails the error is logged and the input comes back unchanged, so the row still
     * gets a value.
     */
    private String formatTime(String time) {
        try {
            time = UntilFragment.formatDate(PersonalAssistantSettings.parseDate(time), getActivity());
        } catch (ParseException e) {
            Logger.error(TAG, e.toString());
        }

        return time;
    }

    /**
     * Registers a presence option for the picker and its label for display lookups; the key is
     * what settings store.
     */
    private void addPresence(String key, int id) {
        presenceOptions.add(new PreferenceItem(key, id));
        presenceStrings.put(key, id);
    }

    /** Saves the settings and closes the screen when that succeeds. */
    private final class DisableTask extends AsyncTask {

        private DisableTask() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Runs on a worker thread; onPostExecute casts the result to Boolean.
            return settings.saveSettings();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;

            // Dismisses the dialog shown by the save click and shows the save button again.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                saveButton.setVisibility(View.VISIBLE);
            }

            Activity activity = getActivity();

            // UI work is skipped once the fragment or activity is going away. On failure, OK on
            // the error dialog also closes the activity.
            if (!isDetached() && activity != null && !activity.isFinishing()) {
                if (success) {
                    activity.finish();
                } else {
                    ButtonDialog.Builder errorBuilder = new ButtonDialog.Builder(getActivity());
                    errorBuilder.setMessage(getString(R.string.call_center_xsi_problem));
                    errorBuilder.setPositiveButton(R.string.call_ok, null);

                    ButtonDialog dialog = errorBuilder.create();
                    dialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().finish();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /** Loads the settings and fills the list when that succeeds. */
    private final class LoadTask extends AsyncTask {

        private LoadTask() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // The fetch runs on a worker thread; only onPostExecute touches the views.
            return settings.fetchSettings();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;

            // Also makes the save button visible, since onViewCreated hid it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                saveButton.setVisibility(View.VISIBLE);
            }

            // If the fragment or activity is gone, this result builds no rows.
            if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (success) {
                setupEntries();
            } else {
                // A failed load offers no retry: OK on the error dialog closes the activity.
                ButtonDialog.Builder errorBuilder = new ButtonDialog.Builder(getActivity());
                errorBuilder.setMessage(getString(R.string.call_center_xsi_problem));
                errorBuilder.setPositiveButton(R.string.call_ok, null);

                ButtonDialog dialog = errorBuilder.create();
                dialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                });
                dialog.show();
            }
        }
    }
}
