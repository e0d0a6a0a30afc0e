/*
 * Shows the mobility settings as a list under a description header. Settings load through
 * MobilityManager in an AsyncTask, and each result rebuilds the rows. Tapping a row opens a
 * ButtonDialog: a checkbox toggle, an editable mobile number, or a phones-to-ring radio group. A
 * confirmed change runs on a new thread, which calls updateMobility while the fragment is attached
 * and then loadSettings. loadSettings goes through runOnUiThread, so worker threads may call it.
 * featureLabels and the index constants share positions: each index is a row's childId and the
 * position of its label. A new mobile number may first be checked against the ring lists and need
 * confirmation through ConfirmDuplicateNumberListener.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.invite.MobilityManager;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.XsiErrors;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Mobility settings UI.
 */
public class MobilitySettingsFragment extends BaseListFragment {

    /**
     * Read and written from the UI thread, from worker threads and from
     * ConfirmDuplicateNumberListener, which reaches this field and xsiClient through package
     * access.
     */
    MobilityManager settings;
    XsiClient xsiClient;

    /**
     * The order must match the index constants below, because childId is used as an index into
     * this array for row titles and toggle dialog titles.
     */
    private static final int[] featureLabels = {
        R.string.mobility_enabled,
        R.string.moblity_mobile_number,
        R.string.mobility_phones_to_ring,
        R.string.mobility_click_to_dial,
        R.string.mobility_group_paging_calls,
        R.string.mobility_call_controll,
        R.string.mobility_prevent_diverting_calls,
        R.string.mobility_answer_confirmation,
    };

    /**
     * Each constant is both the row's childId and its position in featureLabels. They are final
     * with constant initializers, which lets them serve as switch case labels.
     */
    final int indexEnabled = 0;
    final int indexMobileNumber = 1;
    final int indexPhonesToRing = 2;
    final int indexClickToDial = 3;
    final int indexGroupPaging = 4;
    final int indexCallControl = 5;
    final int indexPreventDiverting = 6;
    final int indexAnswerConfirmation = 7;

    private final String logTag = Logger.getTag(MobilitySettingsActivity.class);
    private ListView listView;
    private ProgressBar progressSpinner;
    private Toolbar toolbar;
    /**
     * Stays null until the first load reaches onPostExecute while attached. Later loads replace
     * its items instead of creating a new adapter.
     */
    private SettingsAdapter adapter = null;

    /**
     * One list row: childId is one of the index constants, summary is the line under the title,
     * and enabled decides whether the row can be tapped.
     */
    static final class SettingItem {

        public String summary = null;
        public int childId = 0;
        public boolean enabled = true;

        final void set(int childId, String summary) {
            this.childId = childId;
            this.summary = summary;
        }
    }

    /**
     * Mobility list adapter.
     */
    public static final class SettingsAdapter extends BaseAdapter {

        /**
         * Cached in the row view's tag, so recycled rows skip findViewById.
         */
        static final class ViewHolder {
            TextView title;
            TextView summaryView;
        }

        private Context context;
        private LayoutInflater inflater;
        /**
         * LoadSettingsTask replaces this list directly and then calls notifyDataSetChanged.
         */
        private ArrayList<SettingItem> items;

        public SettingsAdapter(Context appContext, ArrayList<SettingItem> results) {
            context = appContext;
            items = results;
            inflater = LayoutInflater.from(appContext);
        }

        /**
         * ListView delivers no item clicks for rows reported disabled here, so a disabled mobile
         * number row opens no dialog.
         */
        @Override
        public final boolean isEnabled(int arg0) {
            return items.get(arg0).enabled;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public final long getItemId(int arg0) {
            // Returns the feature index rather than the position, so ids stay tied to the feature
            // when hidden rows shift positions.
            return items.get(arg0).childId;
        }

        /**
         * The position here counts adapter rows only, because the ListView places the header ahead
         * of the adapter's rows.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup notused) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The title comes from featureLabels[childId]: childId 2, for example, shows the
            // mobility_phones_to_ring label.
            int id = items.get(position).childId;
            holder.title.setText(context.getString(featureLabels[id]));

            final String summary = items.get(position).summary;
            // A null or empty summary hides the summary line, so the row shows only its title.
            if (TextUtils.isEmpty(summary)) {
                holder.summaryView.setVisibility(View.GONE);
            } else {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(summary);
            }

            convertView.setEnabled(isEnabled(position));
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings starts empty and is filled by loadSettings, which starts here before any view
        // exists. That is why the task null-checks progressSpinner and listView.
        xsiClient = ClientCommonApplication.getInstance().getXsiClient();
        settings = new MobilityManager();
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.callsettings_fragment_layout, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        // The layout may lack the toolbar, and then no title or back navigation is set up here.
        if (toolbar != null) {
            toolbar.setTitle(R.string.mobility_enabled);
            toolbar.collapseActionView();
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        progressSpinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
        // Visible until a load's onPostExecute hides it.
        progressSpinner.setVisibility(View.VISIBLE);
        listView = getListView();
        View descriptionView = LayoutInflater.from(getContext()).inflate(R.layout.description_view, null);
        TextView textView = (TextView) descriptionView.findViewById(R.id.description_text_view);
        textView.setText(R.string.mobility_description);
        // The header takes list position 0, so adapter rows start at position 1.
        listView.addHeaderView(descriptionView);
        listView.setHeaderDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Removes the header offset: with one header, tapping the first row gives 1 - 1 =
                // 0, and tapping the header gives -1 and returns.
                position -= listView.getHeaderViewsCount();
                if (position < 0) {
                    return;
                }

                // The dialog is chosen by childId, not position, because rows switched off by
                // configuration shift positions. With phones-to-ring hidden, position 2 holds
                // click-to-dial with childId 3.
                final int childId = adapter.items.get(position).childId;
                switch (childId) {
                case indexEnabled:
                    showToggleDialog(settings.isMobilityActive(), indexEnabled);
                    break;
                case indexMobileNumber:
                    // Kept so the OK handler can tell whether the text was changed.
                    final String phone = settings.getMobilePhoneNumber();

                    final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final LinearLayout container = new LinearLayout(getActivity());
                    int offsetTopBottom = ActivityHelper.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
                    container.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
                    final EditText edit = new EditText(getActivity());
                    edit.setText(phone);
                    edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    container.addView(edit, p);

                    final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            final String number = edit.getText().toString();
                            // The check is a plain string comparison, so any change in spacing or
                            // separators also counts as a new number. updateMobileNumber runs on a
                            // worker thread.
                            if (!number.equals(phone)) {
                                new Thread() {
                                    @Override
                                    public final void run() {
                                        updateMobileNumber(number);
                                    }
                                }.start();
                            }
                            dialog.dismiss();
                        }
                    };
                    final ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
                    builder.setCustomView(container)
                    .setTitleById(R.string.moblity_mobile_number)
                    .setPositiveButton(R.string.call_ok, l)
                    .setNegativeButton(R.string.call_cancel, null)
                    .create()
                    .show();
                    break;

                case indexPhonesToRing:
                    // The stored value is "Fixed", "Mobile" or something else. It is turned into a
                    // localized label to compare with the radio button texts.
                    final String phonesToRing = settings.getPhonesToRing();
                    final String localizedPhonesToRing = localizePhonesToRing(phonesToRing);

                    final LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final LinearLayout ringContainer = new LinearLayout(getActivity());
                    int ringOffset = ActivityHelper.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
                    ringContainer.setPadding(0, ringOffset, 0, ringOffset);
                    final RadioGroup group = new RadioGroup(getActivity());
                    final RadioButton button1 = new RadioButton(getActivity());
                    button1.setText(R.string.mobility_phones_to_ring_fixed);
                    // Each button's id is its string resource id, so getCheckedRadioButtonId can
                    // be passed straight to getString.
                    button1.setId(R.string.mobility_phones_to_ring_fixed);
                    group.addView(button1, ringParams);
                    // matchesString trims and ignores case, so at most one button starts checked
                    // when the three labels differ.
                    button1.setChecked(matchesString(R.string.mobility_phones_to_ring_fixed, localizedPhonesToRing));
                    final RadioButton button2 = new RadioButton(getActivity());
                    button2.setText(R.string.mobility_phones_to_ring_mobile);
                    button2.setId(R.string.mobility_phones_to_ring_mobile);
                    button2.setChecked(matchesString(R.string.mobility_phones_to_ring_mobile, localizedPhonesToRing));
                    group.addView(button2, ringParams);
                    final RadioButton button3 = new RadioButton(getActivity());
                    button3.setText(R.string.mobility_phones_to_ring_both);
                    button3.setId(R.string.mobility_phones_to_ring_both);
                    button3.setChecked(matchesString(R.string.mobility_phones_to_ring_both, localizedPhonesToRing));
                    group.addView(button3, ringParams);
                    ringContainer.addView(group, ringParams);
                    final DialogInterface.OnClickListener l2 = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // With no button checked the current value stays.
                            int checkedId = group.getCheckedRadioButtonId();
                            String phonesToRingLocalizedValue = checkedId == -1 ? localizedPhonesToRing : getString(checkedId);
                            // Both values are localized labels. The update runs whenever the two
                            // differ, ignoring case.
                            if (!localizedPhonesToRing.equalsIgnoreCase(phonesToRingLocalizedValue)) {
                                // Maps the chosen label back to the stored value; any label other
                                // than the fixed or mobile one becomes "Both".
                                if (phonesToRingLocalizedValue.equals(
                                        getString(R.string.mobility_phones_to_ring_fixed))) {
                                    settings.setPhonesToRing("Fixed");
                                } else if (phonesToRingLocalizedValue.equals(
                                        getString(R.string.mobility_phones_to_ring_mobile))) {
                                    settings.setPhonesToRing("Mobile");
                                } else {
                                    settings.setPhonesToRing("Both");
                                }

                                // settings already holds the new value; this thread pushes it with
                                // updateMobility and then reloads.
                                new Thread() {
                                    @Override
                                    public final void run() {
                                        Activity activity = getActivity();
                                        // getActivity returns null once the fragment is detached,
                                        // and updateMobility needs an activity. loadSettings still
                                        // runs.
                                        if (activity != null && !isDetached()) {
                                            settings.updateMobility(activity);
                                        }
                                        loadSettings();
                                    }
                                }.start();
                            }
                            dialog.dismiss();
                        }
                    };

                    final ButtonDialog.Builder ringBuilder = new ButtonDialog.Builder(getActivity());
                    ringBuilder.setCustomView(ringContainer)
                    .setTitleById(R.string.mobility_phones_to_ring)
                    .setPositiveButton(R.string.call_ok, l2)
                    .setNegativeButton(R.string.call_cancel, null)
                    .create()
                    .show();
                    break;

                case indexClickToDial:
                    showToggleDialog(settings.isAlertClickToDial(), indexClickToDial);
                    break;
                case indexGroupPaging:
                    showToggleDialog(settings.isAlertGroupPaging(), indexGroupPaging);
                    break;
                case indexCallControl:
                	showToggleDialog(settings.hasCallControl(), indexCallControl);
                	break;
                case indexPreventDiverting:
                    showToggleDialog(settings.useDiversionInhibitor(), indexPreventDiverting);
                    break;
                case indexAnswerConfirmation:
                    showToggleDialog(settings.hasAnswerConfirmation(), indexAnswerConfirmation);
                    break;
                default :
                    break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().onActivityResumed();
        if (toolbar != null) {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
        Logger.info(logTag, "onResume()#finished");
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    /**
     * AsyncTask.execute is meant for the UI thread, so starting the task through runOnUiThread
     * lets worker threads call this.
     */
    final void loadSettings() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                (new LoadSettingsTask(getActivity())).execute();
            }
        });
    }

    /**
     * Raw AsyncTask: doInBackground returns the Boolean from activateMobility, and onPostExecute
     * casts it back.
     */
    private final class LoadSettingsTask extends AsyncTask {
        private Context context;

        public LoadSettingsTask(Context context) {
            this.context = context;
        }

        @Override
        protected final void onPreExecute() {
            if (progressSpinner != null) {
                progressSpinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            // activateMobility runs on the AsyncTask's background thread with the context captured
            // when the task was created.
            return settings.activateMobility(context);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean activated = (Boolean) result;

            if (progressSpinner != null) {
                progressSpinner.setVisibility(View.GONE);
            }

            // When activation fails and there is no mobility data, the host activity is closed
            // instead of showing an empty list. A detached fragment drops the result without
            // building rows.
            if (!activated && !settings.hasMobilityData()) {
                Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    activity.finish();
                }
                return;
            } else if (getActivity() == null || isDetached()) {
                return;
            }

            // Rows are built in index order. Rows whose UcConfiguration flag is off are left out,
            // so the list can have fewer than featureLabels.length (8) rows: with phones-to-ring
            // switched off there are 7.
            final ArrayList<SettingItem> items = new ArrayList<SettingItem>();
            final int length = featureLabels.length;
            for (int i = 0; i < length; i++) {
                SettingItem item = new SettingItem();
                final UcConfiguration config = ClientCommonApplication.getInstance().getUcConfiguration();
                switch (i) {
                case indexEnabled:
                    if (settings.isMobilityActive()) {
                        item.set(i, getString(R.string.call_setting_on));
                    } else {
                        item.set(i, getString(R.string.call_setting_off));
                    }
                    items.add(item);
                    break;
                case indexMobileNumber:
                    item.set(i, settings.getMobilePhoneNumber());
                    items.add(item);
                    // The row is still listed but made unclickable when the CallSettings version
                    // check returns true. Setting enabled after add works because the list holds
                    // the same object.
                    if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                        item.enabled = false;
                    }
                    break;
                case indexPhonesToRing:
                    if (config.isMobilityPhonesToRingEnabled()) {
                        item.set(i, localizePhonesToRing(settings.getPhonesToRing()));
                        items.add(item);
                    }
                    break;
                case indexClickToDial:
                    if (config.isMobilityClickToDialEnabled()) {
                        if (settings.isAlertClickToDial()) {
                            item.set(i, getString(R.string.call_setting_on));
                        } else {
                            item.set(i, getString(R.string.call_setting_off));
                        }
                        items.add(item);
                    }
                    break;
                case indexGroupPaging:
                    if (config.isMobilityGroupPagingEnabled()) {
                        if (settings.isAlertGroupPaging()) {
                            item.set(i, getString(R.string.call_setting_on));
                        } else {
                            item.set(i, getString(R.string.call_setting_off));
                        }
                        items.add(item);
                    }
                    break;
                case indexCallControl:
                	if (config.isMobilityCallControlEnabled()) {
                	    if (settings.hasCallControl()) {
                	        item.set(i, getString(R.string.call_setting_on));
                	    } else {
                	        item.set(i, getString(R.string.call_setting_off));
                	    }
                	    items.add(item);
                	}
                	break;
                case indexPreventDiverting:
                    if (config.isMobilityDiversionInhibitorEnabled()) {
                        if (settings.useDiversionInhibitor()) {
                            item.set(i, getString(R.string.call_setting_on));
                        } else {
                            item.set(i, getString(R.string.call_setting_off));
                        }
                        items.add(item);
                    }
                    break;
                case indexAnswerConfirmation:
                    if (config.isMobilityAnswerConfirmationEnabled()) {
                        if (settings.hasAnswerConfirmation()) {
                            item.set(i, getString(R.string.call_setting_on));
                        } else {
                            item.set(i, getString(R.string.call_setting_off));
                        }
                        items.add(item);
                    }
                    break;
                default:
                    break;
                }
            }

            // The first result creates the adapter, and setListAdapter runs only if listView
            // exists. Later results swap the list and notify.
            if (adapter == null) {
                final FragmentActivity activity = getActivity();
                if (activity != null && !isDetached()) {
                    adapter = new SettingsAdapter(activity, items);
                    if (listView != null) {
                        setListAdapter(adapter);
                    }
                }
            } else {
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     *  This method returns phonesToRing localized value for fixed, mobile or both phonesToRing according to passed parameter.
     *  If passed parameter is "Fixed" value is returned for "Fixed" phonesToRing,
     *  if parameter is "Mobile" value for "Mobile" phonesToRing is returned
     * @param phonesToRing type of phones to ring
     * @return  localized value for proper phonesToRing "Fixed", "Mobile" or  both fixed and mobile phonesToRing
     */
    private String localizePhonesToRing(String phonesToRing) {
        String phonesToRingLocalizedValue;
        if("Fixed".equals(phonesToRing))
        {
            phonesToRingLocalizedValue =  getString(R.string.mobility_phones_to_ring_fixed);
        }
        else if("Mobile".equals(phonesToRing))
        {
            phonesToRingLocalizedValue =  getString(R.string.mobility_phones_to_ring_mobile);
        }
        else
        {
            phonesToRingLocalizedValue =  getString(R.string.mobility_phones_to_ring_both);
        }
        return phonesToRingLocalizedValue;
    }

    /**
     * Compares the trimmed text with the string resource r, ignoring case; s must not be null.
     */
    private boolean matchesString(int r, String s) {
        return s.trim().equalsIgnoreCase(getString(r));
    }

    /**
     * feature is an index constant that picks both the dialog title and the setter. The mobile
     * number and phones-to-ring indexes reach no setter, only the update and reload.
     */
    private void showToggleDialog(final boolean featureEnabled, final int feature) {
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout container = new LinearLayout(getActivity());
        int offsetTopBottom = ActivityHelper.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
        container.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        final CheckBox enabled = new CheckBox(getActivity());
        enabled.setChecked(featureEnabled);
        enabled.setText(R.string.enable_question);
        container.addView(enabled, p);
        final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                final boolean isEnabled = enabled.isChecked();
                // An unchanged checkbox just closes the dialog, with no update or reload.
                if (isEnabled != featureEnabled) {
                    new Thread() {
                        @Override
                        public final void run() {
                            switch (feature) {
                            case indexEnabled:
                                settings.setMobilityActive(isEnabled);
                                break;
                            case indexClickToDial:
                                settings.setAlertClickToDial(isEnabled);
                                break;
                            case indexGroupPaging:
                                settings.setAlertGroupPaging(isEnabled);
                                break;
                            case indexCallControl:
                            	settings.setCallControl(isEnabled);
                            	break;
                            case indexPreventDiverting:
                                settings.setDiversionInhibitor(isEnabled);
                                break;
                            case indexAnswerConfirmation:
                                settings.setAnswerConfirmation(isEnabled);
                                break;
                            default :
                                break;
                            }

                            // The steps run in order: set the flag, report an empty number while
                            // mobility is active, push with updateMobility, then notify the push
                            // location manager if mobility is active and push notifications are
                            // enabled. The missing-number error does not stop the update.
                            Activity activity = getActivity();
                            if (activity != null && !isDetached()) {
                                if(settings.isMobilityActive()){
                                    //no phone number entered -> show error
                                    if (TextUtils.isEmpty(settings.getMobilePhoneNumber())) {
                                        XsiErrors.showXsiError(activity, new MissingNumberException());
                                    }
                                }
                                settings.updateMobility(activity);
                                if (settings.isMobilityActive() && PreferenceStore.isPushNotificationEnabled()) {
                                    PushLocationManager.notifyLocationEnabled(settings.getMobilePhoneNumber());
                                }
                            }

                            // Runs even when the fragment is detached, so the rows reflect
                            // whatever state the settings reached.
                            loadSettings();
                        }
                    }.start();
                }
                dialog.dismiss();
            }
        };
        final ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
        builder.setCustomView(container)
        .setTitleById(featureLabels[feature])
        .setPositiveButton(R.string.call_ok, l)
        .setNegativeButton(R.string.call_cancel, null)
        .create()
        .show();
    }

    /**
     * Stores the new mobile number, or asks for confirmation first when the number
     * is already used as a ring location.
     */
    private void updateMobileNumber(final String number) {
        // Runs on a worker thread. The duplicate check runs only when the configuration enables
        // it. On a duplicate the warning is shown on the UI thread and the method returns without
        // storing the number or reloading, leaving both to ConfirmDuplicateNumberListener.
        try {
            if (ClientCommonApplication.getInstance().getUcConfiguration().isDuplicateNumberCheckEnabled()
                    && isNumberInRingList(number)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showDuplicateNumberWarning(number);
                    }
                });
                return;
            }
            settings.setMobilePhoneNumber(number);
            final FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                settings.updateMobility(activity);
            }
        } catch (XsiException e) {
            final FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                XsiErrors.showXsiError(activity, e);
            }
        }
        // Reached after success and after a reported XsiException, so the list refreshes in both
        // cases.
        loadSettings();
    }

    private void showDuplicateNumberWarning(String number) {
        final FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            final ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            builder.setTitleById(R.string.xsi_duplicate_title);
            String message;
            // Formats the warning with the mobility label. If formatting throws, the plain warning
            // string is used instead.
            try {
                message = getString(R.string.xsi_duplicate_warning, getString(R.string.mobility_enabled));
            } catch (Exception e) {
                message = getString(R.string.xsi_duplicate_warning);
            }
            builder.setMessage(message);
            // OK hands this fragment and the number to ConfirmDuplicateNumberListener, which
            // stores the number and removes it from the ring list.
            builder.setPositiveButton(R.string.call_ok, new ConfirmDuplicateNumberListener(this, number));
            builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Checks whether the number is already used as an Anywhere or simultaneous ring location.
     */
    final boolean isNumberInRingList(String wantedNumber) throws XsiException {
        // stripSeparators removes formatting characters, so "021 555-1234" becomes "0215551234"
        // before the comparisons.
        final String myNumber = PhoneNumberUtils.stripSeparators(wantedNumber);

        // Every exception in this block is caught and ignored, so a failed Anywhere lookup falls
        // through to the simultaneous ring lookup. If both fail, the method returns false. The
        // fetched Anywhere data is also stored in CallSettings.
        try {
            AnywhereData anywhereData = xsiClient.getAnywhereData();
            CallSettings.getInstance().setAnywhereData(anywhereData);

            for (AnywhereLocation anywhereLocation : anywhereData.getLocations()) {
                String phone = anywhereLocation.getPhoneNumber();
                if (StringUtils.isSamePhoneNumber(myNumber, phone)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        try {
            // Any match found here returns true; otherwise the method ends with false.
            SimRingData simRingData = xsiClient.getRoutingSettings();
            for (SimRingLocation location : simRingData.getLocations()) {
                if (StringUtils.isSamePhoneNumber(myNumber, location.getAddress())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

}
