/*
 * Shows the user's call settings as a list and lets them change each one through dialogs or child
 * activities. buildSettingsList rebuilds the rows from settingsCache and the configuration
 * whenever data changes. Each row's childId is a slot index into featureCodes, which holds the XSI
 * service codes, and into titleResIds. At view creation a background thread starts a fetch for
 * every provisioned feature; each result is posted to the UI-thread handler, stored in
 * settingsCache and followed by a rebuild, while pendingLoads counts the fetches so the spinner
 * hides after the last one. Saves go through saveSetting, which writes to the XSI service, reads
 * the value back and then rebuilds.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.invite.DeviceInfo;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.XsiErrors;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.spark.cloudphone.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsFragment extends BaseListFragment {

    /**
     * Log tag taken from CallSettingsActivity's class, so this fragment's log lines carry that
     * tag.
     */
    final String logTag = Logger.getTag(CallSettingsActivity.class);

    /**
     * Application singleton, set in onCreate before the view exists; used for string lookups, the
     * call controller and configuration.
     */
    ClientCommonApplication app;

    /**
     * The most recent dialog this fragment created; several show methods open nothing while it is
     * still showing, and each new dialog replaces it.
     */
    ButtonDialog dialog;

    /**
     * Created by showProgressDialog only when none is showing, so overlapping calls share one
     * dialog.
     */
    ProgressDialog progressDialog;

    // Call settings data.
    CallSettingsData settingsCache;

    // Back end data.
    CallSettings callSettings = CallSettings.getInstance();

    // The XSI service.
    XsiClient xsiService;

    /**
     * Created by the first buildSettingsList that finds an attached activity; later rebuilds swap
     * its entry list instead of creating a new adapter.
     */
    private CallSettingsAdapter adapter = null;

    private ListView listView;

    private Toolbar toolbar;

    private ProgressBar progressBar;

    // The message view to use if an error occurrs.
    LinearLayout errorMessageLayout;

    /**
     * Shared Cancel handler for the dialogs here; it only dismisses, so nothing is saved.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Choices for the no-answer ring count spinner, 2 to 20. The items are Integers, so
     * OnOkClickListener can cast the selected item straight back to a count.
     */
    private static final Integer ringCountOptions[] = new Integer[] {
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20
    };

    /**
     * Slot indices into featureCodes and titleResIds. A row's childId holds one of these, and the
     * click handler and saveSetting turn it into an XSI code with featureCodes[slot].
     */
    final int featureSlot0 = 0;

    final int featureSlot1 = 1;

    final int featureSlot2 = 2;

    final int featureSlot3 = 3;

    final int featureSlot4 = 4;

    final int featureSlot5 = 5;

    final int featureSlot6 = 6;

    final int featureSlot7 = 7;

    final int featureSlot8 = 8;

    final int featureSlot9 = 9;

    final int featureSlot10 = 10;

    final int featureSlot11 = 11;

    final int featureSlot12 = 12;

    final int featureSlot13 = 13;

    final int featureSlot14 = 14;

    final int featureSlot15 = 15;

    final int featureSlot16 = 16;

    final int featureSlot17 = 17;

    /**
     * Slot 18 is the last, so featureCodes and titleResIds each hold 19 entries and must grow
     * together. Slots 2 and 3 map to codes 203 and 202; slot 8 is mobility (208) and slot 9 the dialing
     * service (209).
     */
    final int featureSlot18 = 18;

    // The XSI feature codes.
    final int featureCodes[] = new int[] {
            200,
            201,
            203,
            202,
            204,
            205,
            206,
            207,
            208,
            209,
            302,
            211,
            212,
            301,
            303,
            214,
            215,
            222,
            403
    };

    // String resources for the menu entries.
    private static final int titleResIds[] = new int[] {
            R.string.callsettings_dnd,
            R.string.callsettings_call_forward_always,
            R.string.callsettings_call_forward_busy,
            R.string.callsettings_call_forward_no_answer,
            R.string.callsettings_call_forward_unreachable,
            R.string.callsettings_remote_office,
            R.string.callsettings_hide_number,
            R.string.callsettings_broadworks_anywhere,
            R.string.mobility_enabled,
            R.string.callsettings_broadworks_dialing_service,
            R.string.callsettings_voip_calls,
            R.string.callsettings_sim_ringing,
            R.string.callsettings_call_waiting,
            R.string.callsettings_this_phone_number,
            R.string.my_room,
            R.string.callsettings_voice_managment,
            R.string.callsettings_support_third_party_voice_mail,
            R.string.personal_assitant,
            R.string.callsettings_dual_persona_dialog_title
    };

    // Used for updating from different threads when services have loaded data.
    Handler handler;

    // Used to keep track of pending loads for the services,
    // in order to hide the progress spinner when this number gets zero.
    private volatile int pendingLoads = 0;

    /**
     * Inflates without attaching; the fragment framework adds the view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so it is ready before onViewCreated reads the call controller's cache through
        // it.
        app = ClientCommonApplication.getInstance();
    }

    /**
     * The handler is created here on the UI thread, so every handler.post in this class runs
     * there. settingsCache holds the services provisioned for the user.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout may lack a toolbar; then title, action bar and back navigation setup are
        // skipped, and onResume announces no title.
        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.collapseActionView();
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow behaves like the system Back key.
                    getActivity().onBackPressed();
                }
            });
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        // Visible from the start; onLoadFinished hides it once pendingLoads reaches zero.
        progressBar.setVisibility(View.VISIBLE);

        errorMessageLayout = (LinearLayout) view.findViewById(R.id.error_message);

        // Initialize all call settings data objects.
        handler = new Handler();
        // The services provisioned for the user, as last fetched by the call controller.
        settingsCache = app.getCallController().getCachedCallSettingsData();
        // Falls back to an empty CallSettingsData so later calls query an object rather than null.
        if (settingsCache == null) {
            settingsCache = new CallSettingsData();
        }
        xsiService = ClientCommonApplication.getInstance().getXsiClient();

        // Set up item listeners.
        listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are resolved by their slot, not their list position, because
                // buildSettingsList leaves out features that are not enabled or provisioned. For
                // example, without DND the first row is slot 17 if the personal assistant is
                // shown.
                int childPos = adapter.entries.get(position).childId;

                //
                // Handle BroadWorks Anywhere separately since it has its own activity.
                //
                if (7 == childPos) {
                    // Opens the dedicated activity only when code 207 is provisioned; otherwise
                    // the tap does nothing.
                    if (settingsCache.isFeatureProvisioned(featureCodes[childPos])) {
                        Intent i = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                } else if (8 == childPos) {

                    //Enable mobility screen only when phone number is provided by user
                    if (settingsCache.isFeatureProvisioned(featureCodes[childPos])) {
                        String ownNumber = callSettings.getOwnPhoneNumber();
                        // Above version 21, a null or empty number shows the dialog.
                        if (callSettings.isBroadWorksVersionAbove21() && TextUtils.isEmpty(ownNumber)) {
                            showPhoneNumberNotSetDialog(false);
                        } else if (adapter.entries.get(position).enabled
                                || !callSettings.isBroadWorksVersionAbove21()) {
                            // Reached when isBroadWorksVersionAbove21 is false, or when the row
                            // was built enabled because mobility (208) is active.
                            Intent i = new Intent(getActivity(), MobilitySettingsActivity.class);
                            startActivity(i);
                        }
                    }
                } else if (11 == childPos) {
                    if (settingsCache.isFeatureProvisioned(featureCodes[childPos])) {
                        Intent i = new Intent(getActivity(), SimRingActivity.class);
                        startActivity(i);
                    }
                } else if (14 == childPos) {
                    // No provisioning check here; the row exists only when buildSettingsList added
                    // it.
                    Intent intent = new Intent(getActivity(), MyRoomCallBridgeCredentialsActivity.class);
                    startActivity(intent);
                } else if ((9 == childPos)
                        && (ClientCommonApplication.getInstance().getUcConfiguration().isDialingServiceEnabled())) {
                    // Slot 9 opens its option dialog only while the configuration enables the
                    // dialing service; otherwise the tap falls to the generic branch at the end.
                    openOutgoingCallOptions();
                } else if (12 == childPos) {
                    // Call waiting uses its own dialog instead of the shared configuration dialog.
                    showCallWaitingDialog();
                } else if (13 == childPos) {
                    showOwnPhoneNumberDialog(false);
                } else if (18 == childPos) {
                    // Dual persona needs a personal number first. Without one, the not-set dialog
                    // opens with the flag true, so the persona dialog can follow once a number is
                    // entered.
                    if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
                        showPhoneNumberNotSetDialog(true);
                    } else {
                        showDualPersonaDialog();
                    }
                } else if (17 == childPos) {
                    Intent personalAssistantIntent = new Intent(getActivity(), PersonalAssistantActivity.class);
                    startActivity(personalAssistantIntent);
                } else if (10 == childPos) {
                    // The VoIP over cellular choice is stored locally, so no XSI call is made
                    // here.
                    showVoipOverCellularDialog();
                } else if (settingsCache.isFeatureProvisioned(featureCodes[childPos])) {
                    // Other slots, such as 0 to 6, use the shared configuration dialog, and only
                    // when their code is provisioned.
                    showConfigurationDialog(childPos);
                }
            }
        });

        // Builds rows from the cached provisioning right away, so the list appears before the
        // background loads finish.
        buildSettingsList();

        // Load data for all features that are provisioned.
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                // Runs off the UI thread. loadAllSettings only counts loads and starts further
                // threads, and results come back through handler.
                loadAllSettings();
            }
        })).start();
    }

    /**
     * Returns the summary for a persona mode. Mode 0 shows the business number from the user
     * profile, 1 shows the personal number held in CallSettings, 2 shows the hidden-number text,
     * and any other value keeps the always-ask text. A missing number fills the same format with
     * the not-set string; for example, mode 1 with no number gives the personal label with
     * not-set.
     */
    private String getDualPersonaLabel(final int preference) {
        String label = this.app.getString(R.string.dual_persona_always_ask);
        switch (preference) {
            case 0:
                String businessNumber = app.getUserProfileData().getOwnPhoneNumber();
                if (TextUtils.isEmpty(businessNumber)) {
                    label = String.format(
                            app.getString(R.string.dual_persona_business),
                            app.getString(R.string.not_set)
                    );
                } else {
                    label = String.format(
                            app.getString(R.string.dual_persona_business),
                            businessNumber
                    );
                }
                break;
            case 1:
                String cachedPersonalNumber = callSettings.getOwnPhoneNumber();
                if (TextUtils.isEmpty(cachedPersonalNumber)) {
                    label = String.format(
                            app.getString(R.string.dual_persona_personal),
                            app.getString(R.string.not_set)
                    );
                } else {
                    label = String.format(
                            app.getString(R.string.dual_persona_personal),
                            cachedPersonalNumber
                    );
                }
                break;
            case 2:
                label = this.app.getString(R.string.dual_persona_hidden_number);
                break;
            default:
                break;
        }

        return label;
    }

    /**
     * Adds the row only when its feature code is provisioned, with an On or Off summary taken from
     * the cached enabled state; otherwise the given entry is dropped.
     */
    private void addSettingEntry(final int slot, CallSettingsEntry tempEntry, ArrayList<CallSettingsEntry> temp) {
        if (settingsCache.isFeatureProvisioned(featureCodes[slot])) {
            if (settingsCache.isFeatureEnabled(featureCodes[slot])) {
                tempEntry.set(slot, app.getString(R.string.call_setting_on));
            } else {
                tempEntry.set(slot, app.getString(R.string.call_setting_off));
            }
            temp.add(tempEntry);
        }
    }

    /**
     * One list row. childId is the slot used for both the title and the XSI code, data is the
     * summary text (null or empty hides it), and enabled set to false disables the row.
     */
    private static final class CallSettingsEntry {
        public String data = null;
        public int childId = 0;
        public boolean enabled = true;

        private CallSettingsEntry() {
        }

        final void set(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }

    /**
     * Serves rows from the entries list, which buildSettingsList replaces wholesale on each
     * rebuild.
     */
    public static final class CallSettingsAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<CallSettingsEntry> entries;

        private LayoutInflater inflater;

        public CallSettingsAdapter(Context context, ArrayList<CallSettingsEntry> results) {
            this.context = context;
            entries = results;
            inflater = LayoutInflater.from(context);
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
            // The row id is the slot, not the position.
            return entries.get(position).childId;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the recycled row and its cached title and summary views when one is passed
            // in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                holder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int childIndex = entries.get(position).childId;
            // The title comes from the slot, so every childId must be a valid index into
            // titleResIds.
            holder.titleView.setText(context.getString(titleResIds[childIndex]));
            String data = entries.get(position).data;
            // Both branches set visibility explicitly because a recycled view may still carry the
            // previous row's state; the enabled flag below follows the same rule.
            if (TextUtils.isEmpty(data)) {
                holder.summaryView.setVisibility(View.GONE);
            } else {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(data);
            }
            if (entries.get(position).enabled == false) {
                convertView.setEnabled(false);
            } else {
                convertView.setEnabled(true);
            }
            return convertView;
        }

        static final class ViewHolder {
            TextView titleView;
            TextView summaryView;
        }
    }

    // Saves the values entered in a feature configuration dialog.
    private class OnOkClickListener implements DialogInterface.OnClickListener {
        /**
         * The slot being edited, not its XSI code.
         */
        final int number;
        final Spinner spinner;
        final CheckBox ringSplashBox;
        final CheckBox enableBox;
        final EditText text;
        final Activity activity;

        OnOkClickListener(CheckBox enableBox,
                          EditText text,
                          CheckBox ringSplashBox,
                          Spinner spinner,
                          int number,
                          Activity activity) {
            this.activity = activity;
            this.enableBox = enableBox;
            this.text = text;
            this.ringSplashBox = ringSplashBox;
            this.spinner = spinner;
            this.number = number;
        }

        @Override
        public final void onClick(final DialogInterface dialog, int whichButton) {
            // Starts empty so a dialog whose text field was hidden still saves an empty string
            // rather than null.
            String enteredText = "";
            if (this.text.getText() != null) {
                enteredText = this.text.getText().toString();
            }
            // Only the no-answer dialog shows the number of rings.
            int numberOfRings = -1;
            // Slot 3 is the no-answer entry (code 202); any other slot, or a missing selection,
            // sends -1.
            if (3 == this.number && this.spinner.getSelectedItem() != null) {
                numberOfRings = (Integer) this.spinner.getSelectedItem();
            }
            // Passes the slot; saveSetting converts it to the XSI code.
            saveSetting(this.number, new CallForwardData(this.enableBox.isChecked(),
                    enteredText,
                    this.ringSplashBox.isChecked(),
                    numberOfRings));
            dialog.dismiss();
        }
    }

    // Saves the call waiting state chosen in the call waiting dialog.
    private final class CallWaitingListener implements DialogInterface.OnClickListener {
        final CheckBox enableBox;

        CallWaitingListener(CheckBox checkbox) {
            this.enableBox = checkbox;
        }

        @Override
        public final void onClick(final DialogInterface dialog, int whichButton) {
            // Slot 12 maps to code 212. Only the enabled flag is sent, with no number, no ring
            // splash and -1 rings.
            saveSetting(featureSlot12, new CallForwardData(this.enableBox.isChecked(), null, false, -1));
            dialog.dismiss();
        }
    }

    // Opens the own phone number dialog from the "number not set" dialog.
    private final class SetNumberListener implements DialogInterface.OnClickListener {
        final boolean isEditingDualPersonaNumber;

        SetNumberListener(boolean isEditingDualPersonaNumber) {
            this.isEditingDualPersonaNumber = isEditingDualPersonaNumber;
        }

        @Override
        public final void onClick(final DialogInterface dialog, int whichButton) {
            // Dismisses the not-set dialog before opening the number dialog, which only opens when
            // the stored dialog is not showing.
            dialog.dismiss();
            showOwnPhoneNumberDialog(isEditingDualPersonaNumber);
        }
    }

    /**
     * Fetches one feature by XSI code on a new thread, then on the UI thread stores its active
     * flag and data in settingsCache and rebuilds the list. On XsiException it reports the error
     * and shows the error layout. Every path calls onLoadFinished once, including a code of 0 or
     * less, so each counted load is released.
     */
    final void loadSettingData(final int type) {

        if (type > 0) {
            (new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        final CallForwardData data = xsiService.getServiceSettings(type);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                settingsCache.setFeatureEnabled(type, data.isActive());
                                settingsCache.setFeatureData(type, data);
                                // A successful load hides any error left by an earlier failed one.
                                errorMessageLayout.setVisibility(View.GONE);
                                buildSettingsList();
                            }
                        });
                    } catch (final XsiException e) {
                        final Activity activity = getActivity();
                        // Skips the error popup when the fragment has lost its activity.
                        if (activity != null && !isDetached()) {
                            XsiErrors.showXsiError(activity, e);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Runs after both the success and failure branches, so the count drops even
                    // when the request fails.
                    onLoadFinished();
                }
            })).start();
        } else {
            onLoadFinished();
        }
    }

    /**
     * Sets pendingLoads to the number of loads loadAllSettings will start, using the same nine
     * codes. Code 222 is released by refreshPersonalAssistant and the others by loadSettingData;
     * mobility (208) is not counted. It is synchronized with onLoadFinished on this fragment, so a
     * load finishing early cannot interleave with the reset.
     */
    final synchronized void countPendingLoads() {
        pendingLoads = 0;
        if (settingsCache.isFeatureProvisioned(201)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(200)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(202)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(203)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(204)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(205)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(206)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(212)) {
            pendingLoads++;
        }
        if (settingsCache.isFeatureProvisioned(222)) {
            pendingLoads++;
        }
        // With nothing provisioned no load will ever finish, so it releases once itself;
        // pendingLoads becomes -1 and the spinner still hides.
        if (0 == pendingLoads) {
            onLoadFinished();
        }
    }

    /**
     * Called once per finished load from any thread. The test is <= 0 because the no-load case
     * goes below zero. For example, with three codes provisioned, the third call takes 1 to 0 and
     * posts the spinner hide.
     */
    final synchronized void onLoadFinished() {
        pendingLoads--;
        if (pendingLoads <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Refreshes device info on a new thread and posts the personal assistant state into the cache
     * under code 222. needCallingFinishedAfter is true only for the startup load, which counted
     * code 222; onResume passes false so the counter is not decremented again.
     */
    private void refreshPersonalAssistant(final boolean needCallingFinishedAfter) {
        (new Thread() {
            @Override
            public final void run() {

                DeviceInfo.getInstance().refresh();
                final boolean personalAssistantEnabled = DeviceInfo.getInstance().isPersonalAssistantEnabled();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsCache.setFeatureEnabled(222, personalAssistantEnabled);
                        buildSettingsList();
                    }
                });
                // The release happens right after posting, not after the posted rebuild has run.
                if (needCallingFinishedAfter) {
                    onLoadFinished();
                }
            }
        }).start();
    }

    /**
     * Reads mobility data on a new thread and posts its active flag into the cache under code 208,
     * which decides how buildSettingsList shows the mobility row. On failure the stack trace is
     * printed and the cached state is left unchanged. This load is not counted in pendingLoads.
     */
    final void refreshMobilityState() {
        (new Thread() {
            @Override
            public final void run() {
                try {
                    final boolean enable = xsiService.getMobilityData(true).isActive();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            settingsCache.setFeatureEnabled(208, enable);
                            buildSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Rebuilds every row from settingsCache and the configuration in a fixed order: DND, personal
     * assistant, the four forwards, remote office, dual persona or hide number, Anywhere,
     * mobility, dialing service, VoIP over cellular, simultaneous ring, call waiting, this phone
     * number and My Room. It changes the adapter, so background code reaches it through
     * handler.post.
     */
    final void buildSettingsList() {
        ArrayList<CallSettingsEntry> temp = new ArrayList<>();

        boolean isAutoProvisioned = false;

        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();

        if (ucConfig.isDndEnabled()) {
            addSettingEntry(featureSlot0, new CallSettingsEntry(), temp);
        }
        if (ucConfig.isPersonalAssistantEnabled()) {
            addSettingEntry(featureSlot17, new CallSettingsEntry(), temp);
        }
        if (ucConfig.isCallForwardAlwaysEnabled()) {
            addSettingEntry(featureSlot1, new CallSettingsEntry(), temp);
        }
        if (ucConfig.isCallForwardBusyEnabled()) {
            addSettingEntry(featureSlot2, new CallSettingsEntry(), temp);
        }
        if (ucConfig.isCallForwardNoAnswerEnabled()) {
            addSettingEntry(featureSlot3, new CallSettingsEntry(), temp);
        }
        if (ucConfig.isCallForwardNotReachableEnabled()) {
            addSettingEntry(featureSlot4, new CallSettingsEntry(), temp);
        }
        // Remote office shows its forwarding number when active instead of On; that data comes
        // from the last load or save of code 205.
        if (ucConfig.isRemoteOfficeEnabled() && settingsCache.isFeatureProvisioned(featureCodes[featureSlot5])) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            if (settingsCache.isFeatureEnabled(featureCodes[featureSlot5])) {
                CallForwardData callForwardData =
                        (CallForwardData) settingsCache.getFeatureData(featureCodes[featureSlot5]);
                tempEntry.set(featureSlot5,
                        callForwardData.getNumber());
            } else {
                tempEntry.set(featureSlot5, app.getString(R.string.call_setting_off));
            }
            temp.add(tempEntry);
        }

        // Dual persona replaces the hide-number row. When dual persona is enabled and the server
        // is above version 21, only the persona row appears; otherwise hide number may.
        if (ucConfig.isDualPersonaEnabled()
                && callSettings.isBroadWorksVersionAbove21()) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            String ownPhoneNumber = callSettings.getOwnPhoneNumber();
            // Without a personal number the summary shows the personal label with not-set,
            // whatever mode is stored.
            if (TextUtils.isEmpty(ownPhoneNumber)) {
                tempEntry.set(featureSlot18, String.format(app.getString(R.string.dual_persona_personal), app.getString(R.string.not_set)));
            } else {
                int preference = PreferenceStore.getDualPersonaMode();
                String label = getDualPersonaLabel(preference);
                tempEntry.set(featureSlot18, label);
            }
            temp.add(tempEntry);
        } else if (ucConfig.isHideNumberEnabled()) {
            addSettingEntry(featureSlot6, new CallSettingsEntry(), temp);
        }

        if (ucConfig.isBroadWorksAnywhereEnabled()
                && settingsCache.isFeatureProvisioned(featureCodes[featureSlot7])) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            tempEntry.set(featureSlot7, app.getString(R.string.callsettings_configure_broadworks_anywhere));
            temp.add(tempEntry);
        }
        if (ucConfig.isMobilityEnabled() && settingsCache.isFeatureProvisioned(featureCodes[featureSlot8])) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            // Above version 21 an inactive mobility service gives a disabled Unavailable row,
            // which the click handler then ignores.
            if (callSettings.isBroadWorksVersionAbove21() && !settingsCache.isFeatureEnabled(208)) {
                tempEntry.set(featureSlot8, app.getString(R.string.unavailable));
                tempEntry.enabled = false;
            } else {
                tempEntry.set(featureSlot8, app.getString(R.string.pre_mobility_settings));
                tempEntry.enabled = true;
            }
            temp.add(tempEntry);
        }

        if (ucConfig.isDialingServiceEnabled()) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            // The summary follows the stored outgoing option: 0 call through, 1 call back, 2
            // mobile, 3 VoIP, 4 ask. Any other value also shows ask, and the row is added in every
            // case.
            switch (callSettings.getOutgoingCallOption()) {
                case 0:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_call_through));
                    temp.add(tempEntry);
                    break;
                case 1:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_call_back));
                    temp.add(tempEntry);
                    break;
                case 2:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_mobile));
                    temp.add(tempEntry);
                    break;
                case 3:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_voip));
                    temp.add(tempEntry);
                    break;
                case 4:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_ask));
                    temp.add(tempEntry);
                    break;
                default:
                    tempEntry.set(featureSlot9, app.getString(R.string.callsettings_broadworks_option_ask));
                    temp.add(tempEntry);
                    break;
            }
        }

        // Offered only when the configuration lets the user choose. The summary is the state text
        // CallSettings returns for the activity, so no row is added without an attached activity.
        if (ClientCommonApplication.getInstance().isVoipOverCellularSupported()
                && ("user-control".equals(ucConfig.getVoipOverCellularMode()))) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            final FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                tempEntry.set(featureSlot10, CallSettings.getInstance().getVOIPOverCellularState(activity));
                temp.add(tempEntry);
            }
        }

        if (ucConfig.isSimultaneousRingEnabled()) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            // The row only opens the simultaneous ring screen, so its summary is a fixed label
            // rather than On or Off.
            if (settingsCache.isFeatureProvisioned(featureCodes[featureSlot11])) {
                tempEntry.set(featureSlot11, app.getString(R.string.callsettings_sim_ringing_config));
                temp.add(tempEntry);
            }
        }

        if (ucConfig.isCallWaitingEnabled() && settingsCache.isFeatureProvisioned(featureCodes[featureSlot12])) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            if (settingsCache.isFeatureEnabled(featureCodes[featureSlot12])) {
                tempEntry.set(featureSlot12, app.getString(R.string.call_setting_on));
            } else {
                tempEntry.set(featureSlot12, app.getString(R.string.call_setting_off));
            }
            temp.add(tempEntry);
        }

        // Shown only on devices with telephony; the summary is the stored own number.
        if (ActivityHelper.hasTelephony(ClientCommonApplication.getInstance())
                && ucConfig.isThisPhoneNumberEnabled()) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            tempEntry.set(featureSlot13, CallSettings.getInstance().getOwnPhoneNumber());
            temp.add(tempEntry);
        }

        // Check MY_ROOM data
        if (ClientCommonApplication.getInstance().getUcConfiguration().isMyRoomAutoProvisioned()
                || LicenseManager.getInstance().isUvsEnabled()) {
            // My Room credentials are not offered when the room is auto-provisioned or the UVS
            // license is on.
            isAutoProvisioned = true;
        }

        if (ucConfig.isMyRoomEnabled() && !isAutoProvisioned) {
            CallSettingsEntry tempEntry = new CallSettingsEntry();
            // A null summary hides the summary line.
            tempEntry.set(featureSlot14, null);
            temp.add(tempEntry);
        }

        // The first build creates the adapter only when an activity is attached; a build before
        // that leaves adapter null and the next build tries again.
        if (adapter == null) {
            if (getActivity() != null && !isDetached()) {
                adapter = new CallSettingsAdapter(app, temp);
                setListAdapter(adapter);
            }
        } else {
            // Replacing the list and notifying refreshes the rows in place.
            adapter.entries = temp;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Callable from any thread because it moves to the UI thread. It opens an indeterminate dialog
     * only when none is already showing, so repeated calls share one.
     */
    final void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = app.getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(getActivity(), "", message, true);
                }
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onResume() {
        Logger.debug(logTag, "onResume()#started");
        super.onResume();

        ClientCommonApplication.getInstance().onActivityResumed();

        // Refreshes features that can change outside this screen each time it resumes; passing
        // false leaves the startup counter alone.
        if (settingsCache != null
                && settingsCache.isFeatureProvisioned(222)) {
            refreshPersonalAssistant(false);
        }

        if (settingsCache != null
                && settingsCache.isFeatureProvisioned(208)) {
            refreshMobilityState();
        }

        if (toolbar != null) {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
        Logger.debug(logTag, "onResume()#finished");
    }

    @Override
    public void onStop() {
        // Pairs with the onActivityResumed call in onResume.
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    /**
     * Writes settings for a slot, not an XSI code, on a new thread, then reads the same code back
     * so the cache holds what the server returned rather than what was sent. On success it hides
     * the progress dialog and updates the cache and the list. On XsiException it shows the error
     * and the error layout.
     */
    final void saveSetting(final int feature, final CallForwardData dataSet) {
        showProgressDialog();
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    xsiService.setServiceSettings(featureCodes[feature], dataSet);
                    final CallForwardData dataGet = xsiService.getServiceSettings(featureCodes[feature]);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            settingsCache.setFeatureEnabled(featureCodes[feature], dataGet.isActive());
                            settingsCache.setFeatureData(featureCodes[feature], dataGet);
                            errorMessageLayout.setVisibility(View.GONE);
                            // For remote office (205), the stored flag follows the server's
                            // readback, while the push location notice uses the number that was
                            // submitted.
                            if (205 == featureCodes[feature]) {
                                callSettings.setHasRemoteOffice(dataGet.isActive());
                                if (dataSet.isActive() && PreferenceStore.isPushNotificationEnabled()) {
                                    PushLocationManager.notifyLocationEnabled(dataSet.getNumber());
                                }
                            }
                            buildSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, e);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Returns the URL of the first mobile identity whose number matches by isSamePhoneNumber, or
     * an empty string when none matches; request failures propagate as XsiException.
     */
    private String getMobileIdentityUrl(String phoneNumber) throws XsiException {
        for (MobileIdentity identity : xsiService.getMobileIdentities()) {
            if (StringUtils.isSamePhoneNumber(identity.getPhoneNumber(), phoneNumber)) {
                return identity.getUrl();
            }
        }
        return "";
    }

    /**
     * Opens the shared editor for a slot. It returns without a dialog when one is already showing,
     * when no data is cached for the code, or when the fragment has no attached activity.
     */
    private void showConfigurationDialog(int childPos) {
        if (dialog == null || !dialog.isShowing()) {
            // Until a load has stored data for this code, taps do nothing.
            CallForwardData callForwardData = (CallForwardData) settingsCache.getFeatureData(featureCodes[childPos]);
            if (callForwardData == null) {
                return;
            }
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (isDetached()) {
                return;
            }

            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) factory.inflate(R.layout.configuration_dialog, null);
            EditText text = (EditText) view.findViewById(R.id.configdialogedit);
            CheckBox enableBox = (CheckBox) view.findViewById(R.id.configchkboxenable);
            CheckBox ringSplashBox = (CheckBox) view.findViewById(R.id.configchkboxringsplash);
            Spinner spinner = (Spinner) view.findViewById(R.id.number_of_rings_spinner);

            enableBox.setChecked(callForwardData.isActive());
            ringSplashBox.setChecked(callForwardData.isRingSplash());

            // The fields shown depend on the slot. DND (0) and hide number (6) hide the number
            // field, DND and forward always (1) show ring splash, and remote office (5) adds a
            // description.
            switch (childPos) {
                case 0:
                    text.setVisibility(View.GONE);
                    ringSplashBox.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    ringSplashBox.setVisibility(View.VISIBLE);
                    text.setText(callForwardData.getNumber());
                    break;

                // No-answer shows the ring count spinner, then falls into the busy case to fill
                // the number. The selection index is rings minus 2, so a stored count of 5 selects
                // index 3, whose option is 5.
                case 3:
                    (view.findViewById(R.id.number_of_rings_layout)).setVisibility(View.VISIBLE);
                    spinner.setAdapter(new ArrayAdapter<>(
                            activity,
                            android.R.layout.simple_spinner_item,
                            Arrays.asList(ringCountOptions)
                    ));
                    spinner.setSelection(callForwardData.getNumberOfRings() - 2);
                    // Fall through

                case 2:
                    text.setText(callForwardData.getNumber());
                    break;

                case 4:
                    text.setText(callForwardData.getNumber());
                    break;

                case 5:
                    View descView = view.findViewById(R.id.description_view);
                    descView.setVisibility(View.VISIBLE);
                    TextView descTextView = (TextView) descView.findViewById(R.id.description_text_view);
                    descTextView.setText(R.string.callsettings_remote_office_description);
                    text.setText(callForwardData.getNumber());
                    break;

                case 6:
                    text.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            // Captures the views and the slot; on OK it reads them and saves through saveSetting.
            DialogInterface.OnClickListener okListener = new OnOkClickListener(
                    enableBox,
                    text,
                    ringSplashBox,
                    spinner,
                    childPos,
                    activity
            );

            builder.setCustomView(view)
                    .setTitleById(titleResIds[childPos])
                    .setCancelable(true)
                    .setPositiveButton(R.string.call_ok, okListener)
                    .setNegativeButton(R.string.call_cancel, dismissListener);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Asks the user to set a number. Its Set button opens the own number dialog and passes on
     * whether the persona dialog should follow.
     */
    private void showPhoneNumberNotSetDialog(boolean isEditingDualPersonaNumber) {
        final FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            builder.setMessageById(R.string.phone_number_not_set)
                    .setPositiveButton(R.string.set_number, new SetNumberListener(isEditingDualPersonaNumber))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside()
                    .setNegativeButton(R.string.call_cancel, dismissListener);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Edits the locally stored own number. The number is saved and the list rebuilt before any
     * server check runs.
     */
    private void showOwnPhoneNumberDialog(final boolean showDualPersonaAfter) {
        if (dialog == null || !dialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (isDetached()) {
                return;
            }
            LayoutInflater factory = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) factory.inflate(R.layout.configuration_dialog, null);
            final EditText text = (EditText) view.findViewById(R.id.configdialogedit);
            CheckBox enableBox = (CheckBox) view.findViewById(R.id.configchkboxenable);
            enableBox.setVisibility(View.GONE);
            text.setText(callSettings.getOwnPhoneNumber());

            ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Separators are removed before saving, and an empty entry is saved as empty.
                    final String ownPhoneNumber =
                            PhoneNumberUtils.stripSeparators(text.getText().toString());
                    callSettings.setOwnPhoneNumber(ownPhoneNumber);
                    buildSettingsList();
                    dialog.dismiss();
                    // Above version 21 the number is checked against the user's mobile identities
                    // on a new thread; a mismatch only shows a toast, and the number stays saved.
                    if (callSettings.isBroadWorksVersionAbove21()) {
                        (new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    if (PushLocationManager.getMatchingMobileIdentity(ownPhoneNumber) == null) {

                                        //valid phone number required
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        app,
                                                        R.string.incorrect_my_telephone_number,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        });
                                    }
                                } catch (XsiException e) {
                                    XsiErrors.showXsiError(activity, e);
                                }
                            }
                        })).start();

                        // The persona dialog opens right away without waiting for the identity
                        // check, and only in this version branch with a non-empty number.
                        if (app.getUcConfiguration().isDualPersonaEnabled()
                                && showDualPersonaAfter
                                && !TextUtils.isEmpty(ownPhoneNumber)) {
                            showDualPersonaDialog();
                        }
                    }
                }
            };

            builder.setCustomView(view)
                    .setTitleById(R.string.callsettings_this_phone_number)
                    .setCancelable(true)
                    .setPositiveButton(R.string.call_ok, okListener)
                    .setNegativeButton(R.string.call_cancel, dismissListener);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Slot 6 is code 206; true hides the caller's number.
     */
    private void saveHideNumber(boolean hideNumber) {
        saveSetting(
                featureSlot6,
                new CallForwardData(
                        hideNumber,
                        null,
                        false,
                        -1
                )
        );
    }

    /**
     * Turns calling line ID on or off, on a new thread, for the mobile identity that matches the
     * own number. When no identity matches, nothing is sent and a toast reports the bad number. On
     * success the stored persona mode becomes 1 (personal) if enabled, else 0 (business).
     */
    private void setCallingLineIdEnabled(final boolean enabled) {
        showProgressDialog();
        (new Thread(new Runnable() {
            // Becomes true only when a matching identity URL is found; if the request then fails,
            // the catch branch runs instead of the posted result.
            boolean succeeded;

            @Override
            public final void run() {
                try {
                    String mobileIdentityUrl = getMobileIdentityUrl(CallSettings.getInstance().getOwnPhoneNumber());
                    if (!TextUtils.isEmpty(mobileIdentityUrl)) {
                        succeeded = true;
                        xsiService.setCallingLineIdEnabled(mobileIdentityUrl, enabled);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!succeeded) {
                                Toast.makeText(
                                        app,
                                        R.string.incorrect_my_telephone_number,
                                        Toast.LENGTH_LONG
                                ).show();
                            } else if (enabled) {
                                PreferenceStore.setDualPersonaMode(1);
                            } else {
                                PreferenceStore.setDualPersonaMode(0);
                            }
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.GONE);
                            buildSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    final Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, e);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Counts first, so onLoadFinished cannot reach zero while loads are still being started; each
     * loadSettingData then starts its own thread.
     */
    private void loadAllSettings() {
        countPendingLoads();
        if (settingsCache.isFeatureProvisioned(201)) {
            loadSettingData(201);
        }
        if (settingsCache.isFeatureProvisioned(200)) {
            loadSettingData(200);
        }
        if (settingsCache.isFeatureProvisioned(202)) {
            loadSettingData(202);
        }
        if (settingsCache.isFeatureProvisioned(203)) {
            loadSettingData(203);
        }
        if (settingsCache.isFeatureProvisioned(204)) {
            loadSettingData(204);
        }
        if (settingsCache.isFeatureProvisioned(205)) {
            loadSettingData(205);
        }
        if (settingsCache.isFeatureProvisioned(206)) {
            loadSettingData(206);
        }
        // Call waiting passes through one extra thread before loadSettingData starts its own; it
        // is still a single counted load.
        if (settingsCache.isFeatureProvisioned(212)) {
            (new Thread() {
                @Override
                public final void run() {
                    loadSettingData(212);
                }
            }).start();
        }
        if (settingsCache.isFeatureProvisioned(222)) {
            refreshPersonalAssistant(true);
        }
        if (settingsCache.isFeatureProvisioned(208)) {
            refreshMobilityState();
        }
    }

    /**
     * Shows the progress dialog, then a worker thread posts straight back to hide it and open the
     * option dialog.
     */
    private void openOutgoingCallOptions() {
        if (dialog == null || !dialog.isShowing()) {
            showProgressDialog();
            (new Thread(new Runnable() {
                @Override
                public final void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showOutgoingCallOptionDialog();
                        }
                    });
                }
            })).start();
        }
    }

    private void showCallWaitingDialog() {
        if (dialog == null || !dialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (isDetached()) {
                return;
            }
            LayoutInflater factory = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) factory.inflate(R.layout.configuration_dialog, null);
            EditText text = (EditText) view.findViewById(R.id.configdialogedit);
            CheckBox enableBox = (CheckBox) view.findViewById(R.id.configchkboxenable);
            text.setVisibility(View.GONE);
            // The checkbox starts from the cached call waiting state (code 212).
            enableBox.setChecked(settingsCache.isFeatureEnabled(212));

            ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            DialogInterface.OnClickListener okListener = new CallWaitingListener(enableBox);
            builder.setCustomView(view)
                    .setTitleById(R.string.callsettings_call_waiting)
                    .setCancelable(true)
                    .setPositiveButton(R.string.call_ok, okListener)
                    .setNegativeButton(R.string.call_cancel, dismissListener);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Lets the user turn VoIP over cellular on or off. The choice is kept in PreferenceStore and
     * copied into CallSettings.
     */
    private void showVoipOverCellularDialog() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }
        if (isDetached()) {
            return;
        }
        LayoutInflater factory =
                (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view =
                (LinearLayout) factory.inflate(
                        R.layout.config_dialog_voip_over_celluar,
                        null
                );
        final RadioGroup group = (RadioGroup) view.findViewById(R.id.voip_over_cellular_settings);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int checkedId = group.getCheckedRadioButtonId();
                // Only the on and off buttons change the preference. CallSettings is then set from
                // the stored value in either case.
                if (checkedId == R.id.voip_over_cellular_off) {
                    PreferenceStore.setVoipOverCellularEnabled(false);
                } else if (checkedId == R.id.voip_over_cellular_on) {
                    PreferenceStore.setVoipOverCellularEnabled(true);
                }
                callSettings.setVOIPOverCellularState(PreferenceStore.isVoipOverCellularEnabled());
                Logger.info(logTag, "VoIP over cellular enabled: " + PreferenceStore.isVoipOverCellularEnabled());
                dialog.dismiss();
                buildSettingsList();
            }
        };

        builder.setCustomView(view)
                .setTitleById(R.string.callsettings_voip_calls)
                .setCancelable(true)
                .setPositiveButton(R.string.call_ok, okListener)
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        // Preselects from the stored preference before showing.
        if (PreferenceStore.isVoipOverCellularEnabled()) {
            group.check(R.id.voip_over_cellular_on);
        } else {
            group.check(R.id.voip_over_cellular_off);
        }
        dialog.show();
    }

    /**
     * Lets the user pick which number outgoing calls present. Each pick is applied at once through
     * the hide number and calling line ID calls.
     */
    private void showDualPersonaDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isDetached()) {
            return;
        }
        LayoutInflater factory =
                (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view =
                (LinearLayout) factory.inflate(
                        R.layout.config_dialog_persona_management,
                        null
                );
        ((RadioButton) view.findViewById(R.id.persona_management_business)).setText(
                getDualPersonaLabel(0));
        ((RadioButton) view.findViewById(R.id.persona_management_personal)).setText(
                getDualPersonaLabel(1));
        RadioGroup group = (RadioGroup) view.findViewById(R.id.dual_persona_settings);
        RadioButton hiddedButton = (RadioButton) view.findViewById(R.id.persona_management_hidden_number);
        // The hidden-number option needs code 206 provisioned and the hide-number feature enabled.
        if (settingsCache.isFeatureProvisioned(featureCodes[6]) &&
                ClientCommonApplication.getInstance().getUcConfiguration().isHideNumberEnabled()) {
            hiddedButton.setVisibility(View.VISIBLE);
        } else {
            hiddedButton.setVisibility(View.GONE);
        }
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        // There is no OK button: picking an option applies it and closes the dialog.
        builder
                .setCustomView(view)
                .setTitleById(R.string.callsettings_dual_persona_dialog_title)
                .setCancelable(true)
                .setCanceledOnTouchOutside()
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        int checkedButtonId;
        // Mode 3 and unknown modes preselect always ask.
        switch (PreferenceStore.getDualPersonaMode()) {
            case 0:
                checkedButtonId = R.id.persona_management_business;
                break;
            case 1:
                checkedButtonId = R.id.persona_management_personal;
                break;
            case 2:
                checkedButtonId = R.id.persona_management_hidden_number;
                break;
            default:
                checkedButtonId = R.id.persona_management_always_ask;
                break;
        }
        // The listener is attached after the initial check, so preselecting saves nothing.
        group.check(checkedButtonId);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every pick also saves hide number, true only for the hidden option, so each
                // choice starts an XSI write.
                if (checkedId == R.id.persona_management_hidden_number) {
                    saveHideNumber(true);
                } else {
                    saveHideNumber(false);
                }
                switch (checkedId) {
                    case R.id.persona_management_business:
                        // Business and personal store their mode only after
                        // setCallingLineIdEnabled succeeds; hidden and always ask store it at
                        // once.
                        setCallingLineIdEnabled(false);
                        break;
                    case R.id.persona_management_personal:
                        setCallingLineIdEnabled(true);
                        break;
                    case R.id.persona_management_hidden_number:
                        PreferenceStore.setDualPersonaMode(2);
                        break;
                    case R.id.persona_management_always_ask:
                        PreferenceStore.setDualPersonaMode(3);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
                // Rebuilds with the modes stored so far; the calling line ID result rebuilds again
                // when it arrives.
                buildSettingsList();
            }
        });
        dialog.show();
    }

    /**
     * Builds the dialing option dialog; MobilityOptionListener saves the checked option.
     */
    private void showOutgoingCallOptionDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isDetached()) {
            return;
        }
        LayoutInflater factory =
                (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) factory.inflate(R.layout.config_dialog_mobility, null);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.mobility_settings);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        DialogInterface.OnClickListener okListener = new MobilityOptionListener(this, group);
        builder.setCustomView(view)
                .setTitleById(R.string.callsettings_broadworks_dialing_service)
                .setCancelable(true)
                .setPositiveButton(R.string.call_ok, okListener)
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();

        // Each option is hidden when the configuration turns it off. When shown, it is enabled
        // only if the device or account can use it; for example, call through needs telephony and
        // canCallThrough.
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        RadioButton mobileButton = (RadioButton) dialog.findViewById(R.id.mobility_mobile);
        if (ucConfig.isMobileCallsAllowed() && ucConfig.isMobileOptionEnabled()) {
            mobileButton.setEnabled(ActivityHelper.hasTelephony(ClientCommonApplication.getInstance()));
        } else {
            mobileButton.setVisibility(View.GONE);
        }
        RadioButton callThroughButton = (RadioButton) dialog.findViewById(R.id.mobility_callthrough);
        if (ActivityHelper.hasTelephony(ClientCommonApplication.getInstance())
                && ucConfig.isCallThroughOptionEnabled()) {
            callThroughButton.setEnabled(callSettings.canCallThrough());
        } else {
            callThroughButton.setVisibility(View.GONE);
        }
        RadioButton callBackButton = (RadioButton) dialog.findViewById(R.id.mobility_callback);
        if (ucConfig.isCallBackOptionEnabled()) {
            callBackButton.setEnabled(callSettings.canCallBack());
        } else {
            callBackButton.setVisibility(View.GONE);
        }
        RadioButton voipButton = (RadioButton) dialog.findViewById(R.id.mobility_voip);
        if (ucConfig.isVoipOptionEnabled()) {
            voipButton.setEnabled(ClientCommonApplication.getInstance().isVoipAvailable());
        } else {
            voipButton.setVisibility(View.GONE);
        }
        RadioButton askButton = (RadioButton) dialog.findViewById(R.id.mobility_ask);
        if (!ucConfig.isAskOptionEnabled()) {
            askButton.setVisibility(View.GONE);
        }
        // Preselects the stored option using the same 0 to 4 numbering that MobilityOptionListener
        // writes back; unknown values select ask.
        switch (callSettings.getOutgoingCallOption()) {
            case 0:
                group.check(R.id.mobility_callthrough);
                break;
            case 1:
                group.check(R.id.mobility_callback);
                break;
            case 2:
                group.check(R.id.mobility_mobile);
                break;
            case 3:
                group.check(R.id.mobility_voip);
                break;
            case 4:
                group.check(R.id.mobility_ask);
                break;
            default:
                group.check(R.id.mobility_ask);
                break;
        }
        dialog.show();
    }
}
