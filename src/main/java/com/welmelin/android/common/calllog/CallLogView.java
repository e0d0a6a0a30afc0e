/*
 * Shows the call history list with a type filter bar, a per-entry action dialog and deletes sent
 * through the XSI client. onTabSelected and refreshCallHistory ask CallHistoryManager for a fetch
 * with this view as listener, and onCallLogsFetched stores the result in callLogData and rebuilds
 * the list through updateList using the switcher bar's current filter. UI changes from fetch
 * callbacks and worker threads are posted through handler, which belongs to the thread that built
 * the view. Deletes run on new threads, report errors through XsiErrors and then start a fresh
 * fetch via onTabSelected. filterMode hides the row call buttons and disables the long-press menu
 * in chooser mode.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryFetchListener;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.listeners.CallLogActionListener;
import com.belrito.android.common.listeners.CallLogDeletionListener;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.ContactDetailsHost;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.listeners.CallLogFilterListener;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.XsiErrors;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class CallLogView extends LinearLayout implements
        View.OnCreateContextMenuListener, CallHistoryFetchListener, CallLogActionListener, CallLogFilterListener, TabContent,
        CallLogChangedListener {
    private static final String LOG_TAG = CallLogView.class.getName();

    private Activity activity;
    /**
     * Receives showCallLogDetails for row taps and for the details menu action.
     */
    private ContactDetailsHost listener;
    /**
     * Bound to the thread that constructs the view; posts from fetch callbacks and delete threads
     * run there.
     */
    private Handler handler = new Handler();
    private ListView callLogList = null;
    private TextView emptyText;
    private CallLogAdapter adapter = null;
    /**
     * Overwritten in the constructor by the manager's current data, which may be null; updateList
     * treats null as an empty list.
     */
    private CallLogData callLogData = new CallLogData();
    LinearLayout loadingBar = null;
    private TextView loadingText;
    // 1 = normal mode, 3 = chooser mode
    private int filterMode = 1;
    private CallLogTypeSwitcherBar switcherBar;
    /**
     * Kept so that row taps are ignored while it is open and the fragment can close it on pause.
     */
    private ButtonDialog menuDialog;

    public CallLogView(Activity activity, ContactDetailsHost listener){
        super(activity);
        this.activity = activity;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_log_tab, this, true);

        emptyText = (TextView) findViewById(R.id.callLogsEmptyText);

        switcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
        switcherBar.setFilterListener(this);
        switcherBar.setActionListener(this);
        // The bar reports filter changes to onFilterChanged and clear-all requests to
        // onClearAllRequested.
        switcherBar.setupButtons();
        switcherBar.updateSelection();

        // The constructor builds no adapter; rows appear once updateList runs from a filter
        // change, a fetch result or reloadCallLogs.
        callLogData = CallHistoryManager.getInstance().getCurrentCallLogData();
        callLogList = (ListView) findViewById(R.id.callloglist);
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // Taps are ignored while the action dialog is showing, so a tap cannot open
                // details behind it.
                if(!isMenuShowing()){
                    CallRecord info = (CallRecord) adapter.getItemAtPosition(position);
                    if (info != null) {
                        CallLogView.this.listener.showCallLogDetails(CallLogView.this, info);
                    }
                }
            }
        });
        callLogList.setOnCreateContextMenuListener(this);
        // ListView shows this view while it has no adapter or the adapter has no rows.
        callLogList.setEmptyView(findViewById(R.id.emptyCallLogs));

        loadingText = (TextView) findViewById(R.id.loadingcallhistory);
        loadingBar = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
        // Hidden until onTabSelected posts it visible; both fetch callbacks hide it again.
        loadingBar.setVisibility(View.GONE);


        // A fetch starts at construction only when there is no cached history and the saved last
        // tab is the history tab, so a view created with that tab selected loads data without
        // waiting for a tab event.
        if ((callLogData == null || callLogData.getAllCalls().isEmpty())
                && "history".equals(ClientCommonApplication.getInstance().getSharedPrefsManager().getLastSelectedTab())) {
            onTabSelected();
        }
    }

    private boolean isMenuShowing() {
        return menuDialog != null && menuDialog.isShowing();
    }

    protected final void dismissMenu() {
        if (isMenuShowing()){
            menuDialog.dismiss();
        }
    }

    /**
     * Affects only later updateList calls and context menus; the current adapter keeps its
     * call-button setting until the next rebuild.
     */
    public final void setChooserMode(boolean state) {
        if (state) {
            filterMode = 3;
        }else{
            filterMode = 1;
        }
    }

    @Override
    public final void onTabSelected() {
        Logger.debug(LOG_TAG, "onTabSelected()#started");
        // Posted because onTabSelected is also called from the delete worker threads; the handler
        // applies the change on the view's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingText.setText(R.string.callloghistory_refresh);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });

        // Entering or leaving the tab with missed calls pending marks them read.
        if (ClientCommonApplication.getInstance().getMissedCallCount() > 0) {
            ClientCommonApplication.getInstance().getCallController().getAppNotificationManager().notifyMissedCallRead();
        }

        // The manager answers through onCallLogsFetched or onCallLogsFetchFailed, each of which
        // hides the loading bar.
        CallHistoryManager.getInstance().fetchLatestCallHistory(this);

        Logger.info(LOG_TAG, "onTabSelected()#finished");
    }

    @Override
    public final void onTabUnselected() {
        Logger.info(LOG_TAG, "onTabUnselected");
        if (ClientCommonApplication.getInstance().getMissedCallCount() > 0) {
            ClientCommonApplication.getInstance().getCallController().getAppNotificationManager().notifyMissedCallRead();
        }
    }

    @Override
    public final void onTabReselected() {
    }

    @Override
    public final void refreshCallHistory() {
        // Fetches without showing the loading bar or touching missed-call notices.
        CallHistoryManager.getInstance().fetchLatestCallHistory(this);
    }

    /**
     * Maps a switcher filter id to a slice of callLogData: 32 placed, 128 missed, 64 received, and
     * any other id, 16 included, all calls. Example: id 128 shows getMissedCalls(). A null slice
     * or null callLogData becomes an empty list, so the adapter never holds null. The first call
     * creates and attaches the adapter; later calls swap its entries and notify it.
     */
    private void updateList(int id) {
        ArrayList<CallRecord> entries = null;
        if (callLogData != null) {
            if (id == 32) {
                entries = callLogData.getPlacedCalls();
            } else if (id == 128) {
                entries = callLogData.getMissedCalls();
            } else if (id == 64) {
                entries = callLogData.getReceivedCalls();
            } else {
                entries = callLogData.getAllCalls();
            }
        }

        if (entries == null) {
            entries = new ArrayList<CallRecord>();
        }

        if (adapter == null) {
            adapter = new CallLogAdapter(activity, entries);
            // Call buttons show only in normal mode; this is set again on each update so a mode
            // change shows on the next rebuild.
            adapter.setShowCallButton(filterMode != 1 ? false : true);
            callLogList.setAdapter(adapter);
        } else {
            adapter.setShowCallButton(filterMode != 1 ? false : true);
            adapter.entries = entries;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // Only long presses on list rows in normal mode open the dialog; chooser mode (3) gets
        // nothing.
        if (view != callLogList || !(menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) || filterMode == 3) {
            return;
        }

        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;

        final CallRecord entry = (CallRecord) callLogList.getItemAtPosition(menuInfo.position);
        if (entry == null) {
            return;
        }

        ArrayList<OptionItem> menuItems = new ArrayList<OptionItem>();
        String number = entry.getNumber();
        // Voice (1000) and video (1001) appear only for numbers PhoneNumberUtils accepts as
        // global, and each only when licensed or enabled; details (1002) and remove (1003) are
        // always listed.
        if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            LicenseManager.getInstance();
            if (LicenseManager.hasAnyCallCapability()) {
                menuItems.add(new OptionItem(activity.getString(R.string.contextmenu_voicecall), 1000));
            }
            if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                menuItems.add(new OptionItem(activity.getString(R.string.contextmenu_videocall), 1001));
            }
        }
        menuItems.add(new OptionItem(activity.getString(R.string.contextmenu_call_details), 1002));
        menuItems.add(new OptionItem(activity.getString(R.string.remove), 1003));

        final OptionsAdapter adapter = new OptionsAdapter(activity, menuItems);

        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
        listView.setAdapter(adapter);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);

        builder.setTitle(ContactNames.getCallerName(entry)).setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside();

        // Stored before it is shown so isMenuShowing sees it and dismissMenu can close it.
        menuDialog = builder.create();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int action = adapter.getItem(position).getId();
                // The dialog closes before the action runs, so the details screen or the delete
                // progress dialog opens over the list rather than the menu.
                dismissMenu();
                handleMenuAction(entry, action);
            }
        });

        menuDialog.show();
    }

    /**
     * Runs one of the option ids built in onCreateContextMenu; any other id does nothing. Example:
     * 1003 removes the record through deleteCallLog, 1002 opens its details through the host.
     */
    public final void handleMenuAction(final CallRecord info, int action) {
        CallHelper callHelper = new CallHelper(activity);
        switch (action) {
            case 1000:
                callHelper.makeVoiceCall(info.getNumber());
                break;
            case 1001:
                callHelper.makeVideoCall(info.getNumber());
                break;
            case 1002:
                listener.showCallLogDetails(CallLogView.this, info);
                break;
            case 1003:
                deleteCallLog(info);
                break;
        }
    }

    /**
     * Only delete_all_logs is handled; it opens the confirmation dialog and returns true, while
     * every other id returns false.
     */
    public final boolean onMenuItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.delete_all_logs:
                showClearLogsDialog();
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Asks for confirmation, then deletes on a worker thread behind a progress dialog. With a
     * video license the delete follows the switcher filter: 16 clears all enhanced logs, 32, 64 or
     * 128 clear that type, and any other value passes -1. Example: filter 64 calls
     * deleteEnhancedCallLogs(64). Without the license the basic logs are cleared whatever the
     * filter.
     */
    private void showClearLogsDialog() {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.delete_call_history))
                .setMessage(getContext().getString(R.string.confirm_call_history_deletion))
                .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int id) {
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                                activity.getString(R.string.processing), true);

                        new Thread("Delete Call logs thread") {
                            @Override
                            public final void run() {
                                final ClientCommonApplication app = ClientCommonApplication.getInstance();

                                try {
                                    if (LicenseManager.getInstance().isVideoLicensed()) {
                                    	int currentFilter = switcherBar.getCurrentFilter();
                                    	if (16 == currentFilter) {
                                    		app.getXsiClient().deleteAllEnhancedCallLogs();
                                    	} else {
                                        	int type = -1;
                                        	if (32 == currentFilter) {
                                        		type = 32;
                                        	} else if (64 == currentFilter) {
                                        		type = 64;
                                        	} else if (128 == currentFilter) {
                                        		type = 128;
                                        	}
	                                        app.getXsiClient().deleteEnhancedCallLogs(type);
                                    	}
                                    } else {
                                        app.getXsiClient().deleteBasicCallLogs();
                                    }
                                } catch (XsiException xe) {
                                    XsiErrors.showXsiError(app, xe);
                                }

                                // Refetches so the list shows what the server kept after the
                                // delete.
                                onTabSelected();
                                dialog.dismiss();
                                progressDialog.dismiss();
                            }
                        }.start();
                    }
                });

        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Adapter over a list of CallRecords that the view replaces wholesale through the entries
     * field; it also keeps one highlighted record and a call-button switch. Item ids are
     * positions, so they change whenever entries is swapped.
     */
    public static final class CallLogAdapter extends BaseAdapter {
        private ArrayList<CallRecord> entries;
        private CallRecord selectedEntry;
        private LayoutInflater inflater;
        private boolean showCallButton = true;

        private Drawable huntGroupIcon;
        private Drawable missedIcon;
        private Drawable outgoingIcon;
        private Drawable incomingIcon;
        private Activity activity;

        /**
         * The four type icons are tinted once here and shared by every row.
         */
        public CallLogAdapter(Activity activity, ArrayList<CallRecord> results) {
            this.activity = activity;
            this.entries = results;
            inflater = LayoutInflater.from(activity);
            huntGroupIcon= PresenceUi.getTintedDrawable(R.drawable.hunt_group,R.color.SecondaryContentText);
            missedIcon= PresenceUi.getTintedDrawable(R.drawable.missed,R.color.AccentMissedCalls);
            outgoingIcon= PresenceUi.getTintedDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
            incomingIcon = PresenceUi.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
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

            // A new row is inflated only when there is no view to recycle; its child views are
            // looked up once and kept in the tag.
            if (convertView == null) {
                // Inflate a new view
                convertView = inflater.inflate(R.layout.call_log_entry, null);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callButton = (ImageView) convertView.findViewById(R.id.buttonCallVoice);
                convertView.setTag(holder);
            } else {
                // Recycle existing view
                holder = (ViewHolder) convertView.getTag();
            }

            final CallRecord callLogInfo = entries.get(position);

            final String logName = ContactNames.getCallerName(callLogInfo);
            // set caller name
            holder.nameView.setText(logName);
            // A missed call takes the missed colour even when it is also redirected.
            if (callLogInfo.isMissed()) {
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.AccentMissedCalls));
            } else if(callLogInfo.isRedirected()){
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.AccentText));
            }else{
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.PrimaryContentText));
            }

            String logNumberDisplay = CallHistoryManager.getCallLogNumber(callLogInfo, activity, false);
            // Example: a displayed number 555 redirected to target 777 reads "555 ⇢ 777".
            if (callLogInfo.isRedirected()){
                logNumberDisplay = logNumberDisplay + " ⇢ " + callLogInfo.getRedirectTarget();
            }
            holder.numberView.setText(logNumberDisplay);
            holder.dateView.setText(formatCallDate(callLogInfo.getTime()));

            // Call type indicator
           if (callLogInfo.isHuntGroup()  && callLogInfo.isRedirected()){
                holder.numberView.setCompoundDrawablesWithIntrinsicBounds(huntGroupIcon, null, null, null);
                holder.numberView.setContentDescription(this.activity.getString(R.string.hunt_group)+" "+logNumberDisplay);
            }else if (callLogInfo.isMissed()) {
                 holder.numberView.setCompoundDrawablesWithIntrinsicBounds(missedIcon, null, null, null);
                 holder.numberView.setContentDescription(this.activity.getString(R.string.missed)+" "+logNumberDisplay);
            }else if (callLogInfo.isOutgoing()){
                 holder.numberView.setCompoundDrawablesWithIntrinsicBounds(outgoingIcon, null, null, null);
                 holder.numberView.setContentDescription(this.activity.getString(R.string.placed)+" "+logNumberDisplay);
            }else{
                 holder.numberView.setCompoundDrawablesWithIntrinsicBounds(incomingIcon, null, null, null);
                 holder.numberView.setContentDescription(this.activity.getString(R.string.received)+" "+logNumberDisplay);
            }
            CallHistoryManager.populateAvatar(callLogInfo, holder.avatarView);

            // Set on every bind so a recycled row calls the record it now shows.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    new CallHelper(activity).makeVoiceCall(callLogInfo.getNumber());
                }
            });
            holder.callButton.setContentDescription(this.activity.getString(R.string.text_call)+" "+logName);

            // Visible only when the view's mode allows it, the number is a global phone number and
            // some call capability is licensed; every other path hides it, so a recycled row never
            // keeps a stale visible button.
            if (this.showCallButton) {
                String number = callLogInfo.getNumber();
                if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    LicenseManager.getInstance();
                    if (LicenseManager.hasAnyCallCapability()) {
                        holder.callButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.callButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.callButton.setVisibility(View.GONE);
                }
            } else {
                holder.callButton.setVisibility(View.GONE);
            }

            // Every bind sets one of the two backgrounds, so a highlight never carries over into a
            // recycled row.
            if (callLogInfo.equals(this.selectedEntry)) {
                convertView.setBackgroundResource(R.drawable.listitem_background_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.listitem_background);
            }

            return convertView;
        }

        /**
         * Notifies so that rows rebind and the old and new highlighted rows repaint.
         */
        public final void setSelectedEntry(CallRecord selectedEntry) {
            this.selectedEntry = selectedEntry;
            notifyDataSetChanged();
        }

        public final void clearSelection() {
            this.selectedEntry = null;
            notifyDataSetChanged();
        }

        /**
         * Does not rebind by itself; updateList sets it before attaching or notifying the adapter.
         */
        public final void setShowCallButton(boolean showCallButton) {
            this.showCallButton = showCallButton;
        }

        /**
         * Builds the date label: a null date gives an empty string, a call from today uses the
         * today string with the time only, and older calls use the other string with date and
         * time. If formatting with arguments throws, the same string is fetched without arguments.
         */
        private String formatCallDate(Date date) {
            StringBuilder dateString = new StringBuilder();

            if (date == null) {
                return dateString.toString();
            }

            if (DateUtils.isToday(date.getTime())) {
                String str;
                try {
                    str = activity.getString(R.string.calllog_title_today,
                            DateFormat.getTimeInstance().format(date));
                } catch (Exception ex) {
                    str = activity.getString(R.string.calllog_title_today);
                }
                dateString.append(str);
            } else {
                String str;
                try {
                    str = activity.getString(R.string.calllog_title_not_today,
                            DateFormat.getDateInstance().format(date), DateFormat
                                    .getTimeInstance().format(date));
                } catch (Exception ex) {
                    str = activity.getString(R.string.calllog_title_not_today);
                }
                dateString.append(str);
            }

            return dateString.toString();
        }

        static final class ViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView numberView;
            TextView dateView;
            ImageView callButton;
        }
    }

    /**
     * Filter changes rebuild the list from the data already held, without a fetch.
     */
    @Override
    public final void onFilterChanged(int id) {
        updateList(id);
    }

    /** The record's contact card asked to remove it: it is deleted as from the list. */
    @Override
    public final void onCallLogDeleted(CallRecord callRecord) {
        deleteCallLog(callRecord);
    }

    @Override
    public final void onClearAllRequested() {
        showClearLogsDialog();
    }

    /**
     * Deletes one record on a new thread behind a progress dialog. An error is shown but does not
     * stop the rest: the activity, if still running and a CallLogDeletionListener, is told about
     * the record, the dialog closes and a refetch starts through onTabSelected.
     */
    @Override
    public final void deleteCallLog(final CallRecord callLogInfo) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                activity.getString(R.string.processing), true);
        new Thread() {
            @Override
            public final void run() {
                final ClientCommonApplication app = ClientCommonApplication.getInstance();

                try {
                    app.getXsiClient().deleteCallLog(callLogInfo);
                } catch (XsiException xe) {
                    XsiErrors.showXsiError(app, xe);
                }

                if (activity != null && !activity.isFinishing()
                        && activity instanceof CallLogDeletionListener) {
                    ((CallLogDeletionListener) activity).onCallLogDeleted(callLogInfo);
                }

                progressDialog.dismiss();
                onTabSelected();
            }
        }.start();
    }

    /**
     * Shows the call logs the history manager holds now, with the selected filter.
     */
    public final void reloadCallLogs() {
        // Posted so callers on any thread read the manager's data and update the list on the
        // view's thread.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                callLogData = CallHistoryManager.getInstance().getCurrentCallLogData();
                updateList(switcherBar.getCurrentFilter());
            }
        });
    }

    public final void highlightEntry(CallRecord info) {
        // Does nothing before the first updateList has created the adapter.
        if (adapter != null) {
            adapter.setSelectedEntry(info);
        }
    }

    public final void clearHighlight() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onCallLogsFetched(final CallLogData fetchedEntries) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The fetched data replaces callLogData, and the bar's current filter chooses the
                // slice shown.
                callLogData = fetchedEntries;
                loadingBar.setVisibility(View.GONE);
                updateList(switcherBar.getCurrentFilter());
            }
        });
    }

    @Override
    public void onCallLogsFetchFailed(final XsiException xse) {
        XsiErrors.showXsiError(activity, xse);
        // Only the loading bar is hidden; the list keeps its previous contents.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }
}
