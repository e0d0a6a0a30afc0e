/*
 * Loads the user's call centre queues and lets the user change their agent status. onCreate shows
 * a wait dialog and runs QueueLoadTask, which calls the model off the main thread. On success it
 * fills the queue list and, unless the model is queue-only, builds five fixed statuses into the
 * spinner and selects the one matching the model. A spinner pick, a code picked from the
 * Unavailable dialog, or a queue selection writes to the model and then runs StatusUpdateTask
 * behind the same wait dialog. A failed load shows a problem dialog that leaves the screen when
 * dismissed; a failed update shows the dialog but stays. statusList and currentStatus are shared
 * by the listeners; findStatus returns null until statusList is built.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.adapters.CallCenterSpinnerAdapter;
import com.belrito.android.common.adapters.CallCenterStatus;
import com.belrito.android.common.adapters.QueueAdapter;
import com.belrito.android.common.invite.CallCenterModel;
import com.belrito.android.common.view.CallCenterStatusSpinner;
import com.belrito.android.common.view.listeners.CallCenterStatusListener;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.spark.cloudphone.android.R;

/**
 * Call Center Fragment
 * 
 * Shows the queues of the Call Center user and allows to change the 
 * current status. 
 */
public final class CallCenterFragment extends FocusFragment implements CallCenterStatusListener {

    /**
     * Shared by both tasks: showProgressDialog only creates one when none is showing, so
     * overlapping tasks reuse a single dialog and whichever finishes first dismisses it.
     */
    private ProgressDialog progressDialog;

    CallCenterModel model;
    
    QueueAdapter queueAdapter;
    
    /**
     * Set from the model's status by updateStatusText and refreshQueues, or directly by setStatus;
     * the Unavailable dialog's cancel listener reads it to put the spinner back.
     */
    CallCenterStatus currentStatus;
    /**
     * Null until a successful load in non queue-only mode, so findStatus and getCurrentStatus
     * return null before then.
     */
    ArrayList<CallCenterStatus> statusList; 
    CallCenterSpinnerAdapter statusAdapter;
    
    CallCenterStatusSpinner statusSpinner;

    private ListView queueList;
    private TextView statusDescription;
    /**
     * A new dialog is built each time Unavailable is picked while a code is required; this field
     * keeps the latest so dismissUnavailableDialog can close it.
     */
    private ButtonDialog unavailableDialog;
    private Toolbar toolbar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown before the task starts so the user waits on the dialog until onPostExecute
        // dismisses it.
        showProgressDialog();
        model = CallCenterModel.getInstance();
        // doInBackground runs model.loadQueues on a worker thread, and onPostExecute then updates
        // the views on the main thread.
        new QueueLoadTask().execute();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_center_fragment, container, false);
        return v;
    } 
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.queues);
        // The toolbar field is assigned above so that onReady's toolbar branch prepares this
        // toolbar's menu.
        onReady();
        toolbar.collapseActionView();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // The title is announced for accessibility on every resume; toolbar is still null if
            // the view was never created.
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onReady() {
        // After detach, getActivity returns null, so the menu is only invalidated while attached.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        
        if(toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }
    
    private final class QueueLoadTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
            return model.loadQueues();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            
            // Any exception from dismiss is caught and ignored so that the load result is still
            // handled below.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }
                catch(Exception e) {
                }
            }
            
            if (result) {
                FragmentActivity activity = getActivity();
                // The list and spinner are filled only while the fragment still has an activity
                // and a view.
                if (activity != null && !isDetached() && getView() != null) {

                    queueList = (ListView) getView().findViewById(R.id.queues);
                    
                    // An empty queue list shows the noQueuesAssigned label instead of building an
                    // adapter.
                    if (model.getQueues().isEmpty()) {
                        ((TextView) getView().findViewById(R.id.noQueuesAssigned)).setVisibility(View.VISIBLE);
                    } else {
                        queueAdapter = new QueueAdapter(activity, model.getQueues(), CallCenterFragment.this);                        
                    }
                    queueList.setAdapter(queueAdapter);
                    
                    // The status row is shown only when the model is not in queue-only mode.
                    if (!CallCenterModel.isQueueOnly()) {

                        statusDescription = (TextView) getView().findViewById(R.id.status_description);

                        statusSpinner = (CallCenterStatusSpinner) getView().findViewById(R.id.status_spinner);
                        ((LinearLayout) getView().findViewById(R.id.status_layout)).setVisibility(View.VISIBLE);

                        // Create status object and populate the spinner with this data
                        ArrayList<CallCenterStatus> tmpStatusList = new ArrayList<CallCenterStatus>();
                        // These names are matched exactly against model.getStatus() by findStatus,
                        // and "Unavailable" is also matched literally in the listener, so they
                        // must equal the model's status strings. List order is spinner order.
                        tmpStatusList.add(new CallCenterStatus("Sign-In", R.string.call_center_signed_in, R.string.signed_in_exlanatory_text));
                        tmpStatusList.add(new CallCenterStatus("Sign-Out", R.string.call_center_signed_out, R.string.signed_out_explanatory_text));
                        tmpStatusList.add(new CallCenterStatus("Available", R.string.call_center_available, R.string.available_explanatory_text));
                        tmpStatusList.add(new CallCenterStatus("Unavailable", R.string.call_center_unavailable, R.string.unavailable_explanatory_text));
                        tmpStatusList.add(new CallCenterStatus("Wrap-Up", R.string.call_center_wrapping_up, R.string.wrapping_up_explanatory_text));
                        statusList = tmpStatusList;
                        
                        statusAdapter = new CallCenterSpinnerAdapter(activity, statusList);
                        statusSpinner.setAdapter(statusAdapter);

                        // Restores the Unavailable code label when the model is already in that
                        // state.
                        if ("Unavailable".equals(model.getStatus())) {
                            statusAdapter.setUnavailableCode(model.getUnavailableCode());
                        }

                        // Must run after statusList is built, because it resolves currentStatus
                        // through findStatus, and before setSelection below, which looks up
                        // currentStatus's index.
                        updateStatusText();

                        // Don't update CallCenter model here, simply select the correct spinner item
                        statusSpinner.setSelection(statusList.indexOf(currentStatus), false);
                        // The listener is attached only after the initial selection is made.
                        statusSpinner.setOnStatusSelectedListener(statusSelectedListener);
                    }
                }
            } else {
                // Passing true makes dismissing the problem dialog leave the screen, since there
                // is nothing to show.
                showXsiProblemDialog(true);
            }
        }
    }
    
    private final class StatusUpdateTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Sends whatever status and queue the model holds, so callers update the model before
            // starting this task.
            return model.updateStatus();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }
                catch(Exception e) {
                }
            }
            if (!result) {
                // Passing false keeps the screen open after an update failure; the spinner keeps
                // the status the user picked.
                showXsiProblemDialog(false);
            }
        }
    }

    /**
     * leaveOnDismiss chooses whether closing the dialog also runs the activity's back action.
     */
    private void showXsiProblemDialog(final boolean leaveOnDismiss) {
        FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            final ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            builder.setMessage(getString(R.string.call_center_xsi_problem));
            final ButtonDialog d = builder.create();
            d.setCancelable(true);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal can happen after the fragment has left its activity, so
                    // getActivity is checked again here.
                    if (leaveOnDismiss && getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            d.show();
        }
    }
    
    /**
     * Spinner listener for the status change
     */
    AdapterView.OnItemSelectedListener statusSelectedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Picking Unavailable while the model requires a code opens a code picker first; the
            // status is changed only when a code row is clicked.
            if ("Unavailable".equals(statusList.get(position).getName()) 
                    && model.requiresUnavailableCode()) {

                // User trying to select "Unavailable" and "Require Unavailable Code" is enabled - show dialog
                final ArrayList<String> unavailableCodeIds = model.getUnavailableCodeIds();
                final HashMap<String, String> unavailableCodeNames = model.getUnavailableCodeNames();

                // When the model has no code ids, no dialog opens and the status is not changed.
                if (unavailableCodeIds != null) {

                    String noneString = getString(R.string.none);
                    final ArrayList<OptionItem> codes = new ArrayList<OptionItem>();
                    int count;
                    
                    // The None row carries id -1, and each code row carries its index into
                    // unavailableCodeIds. Example: ids [x, y] with None shown give rows None(-1),
                    // x(0), y(1), so clicking row 2 resolves to ids.get(1).
                    if (!model.isNoneOptionHidden()) {
                        // None option added only if it is not hidden
                        codes.add(new OptionItem(noneString, -1));
                    }
                    for (count = 0; count < unavailableCodeIds.size(); count++) {
                        // The label is the name mapped to the id, which is null if the map has no
                        // entry for it.
                        codes.add(new OptionItem(unavailableCodeNames.get(unavailableCodeIds.get(count)), count));
                    }

                    FragmentActivity activity = getActivity();
                    OptionsAdapter adapter = new OptionsAdapter(activity, codes);
                    ListView list = new ListView(activity);
                    list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                    list.setAdapter(adapter);
                    
                    ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                    builder.setTitle((CharSequence) activity.getResources().getString(R.string.unavailable_codes))
                            .setCustomView(list)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside();
                    // Created before the row click listener is set so that a click can close it
                    // through dismissUnavailableDialog.
                    unavailableDialog = builder.create();

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            
                            // position indexes the codes list, which may start with None, so the
                            // code is found through the item's id and not the position.
                            OptionItem selectedItem = codes.get(position);
                            String codeText = "";
                            String codeId = "";
                            
                            // None sends an empty code.
                            if (selectedItem.getId() != -1) {
                                // A real code sends its id and shows its name; None keeps both
                                // strings empty.
                                codeId = unavailableCodeIds.get(selectedItem.getId());
                                codeText = unavailableCodeNames.get(codeId);
                            }
                            // The code is stored in the model before setStatus starts the update
                            // task that reads the model.
                            model.setUnavailableCode(codeId);

                            // The spinner's Unavailable row shows the chosen code name, or blank
                            // for None.
                            statusAdapter.setUnavailableCode(codeText);
                            statusAdapter.notifyDataSetChanged();
                            
                            // Looked up by name from statusList, so this resolves to the same
                            // object the spinner holds.
                            setStatus(findStatus("Unavailable"));
                            
                            dismissUnavailableDialog(); 
                        }
                    });    
                    
                    // Cancelling by back or by an outside touch never calls setStatus, so
                    // currentStatus still holds the old status and the spinner is put back to it.
                    unavailableDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // cancelled, restore previous selection 
                            statusSpinner.setSelection(statusList.indexOf(currentStatus), false);
                        }
                    });
                    
                    unavailableDialog.show();
                }
            } else {
                // Any other status, or Unavailable when no code is required
                setStatus(statusList.get(position));
                
                // Reset unavailable code display 
                if (statusAdapter != null) {
                    // Leaving Unavailable clears the code label shown in the spinner row.
                    statusAdapter.clearUnavailableCode();
                    statusAdapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Refreshes the queue list and the status selection from the model
     */
    void refreshQueues() {
        // Expects a completed load: queueAdapter, and in non queue-only mode statusAdapter and
        // statusSpinner, must already exist. It reloads queues and status from the model without
        // sending anything.
        queueAdapter.setQueues(model.getQueues());
        if (!CallCenterModel.isQueueOnly()) {
            currentStatus = getCurrentStatus();
            if (currentStatus != null && "Unavailable".equals(currentStatus.getName())) {
                statusAdapter.setUnavailableCode(model.getUnavailableCode());
            }
            // An index of -1 results when currentStatus is null or not in statusList.
            statusSpinner.setSelection(statusList.indexOf(currentStatus), false);
            updateStatusText();
        }
    }
    
    /**
     * Updates the current status description
     */
    final void updateStatusText() {
        // model is null until onCreate has run.
        if(model != null) {
	        // Also refreshes currentStatus from the model, which the spinner selection code reads
	        // right after.
	        currentStatus = getCurrentStatus();
	        if (currentStatus != null) {
	        	// A status name that is not among the five fixed ones blanks the description.
	        	statusDescription.setText(currentStatus.getDescriptionId());
	        } else {
	        	statusDescription.setText("");
	        }
        }
    }

    final CallCenterStatus getCurrentStatus() {
        // Null when the model's status matches none of the five names or statusList is not built.
        return findStatus(model.getStatus());
    }

    /**
     * Sets status and updates the current status description
     */
    protected final void setStatus(CallCenterStatus _status) {
        // Updates the local copy, then the model, then the text, and finally starts the task,
        // because the task reads the model.
        currentStatus = _status;
        model.setStatus(_status.getName());
        statusDescription.setText(currentStatus.getDescriptionId());
        loadStatus();
    }
    
    private void loadStatus() {
        // The wait dialog covers the update until StatusUpdateTask's onPostExecute dismisses it.
        showProgressDialog();
        new StatusUpdateTask().execute();        
    }
    
    protected final void dismissUnavailableDialog() {
        if (unavailableDialog != null && unavailableDialog.isShowing()) {
            unavailableDialog.dismiss();
        }

    }
    
    @Override
    public void onDestroy() {
        // The wait dialog is closed here so it does not stay on screen after the fragment is
        // destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        model.release();
        super.onDestroy();
    }
    
    private CallCenterStatus findStatus(String name) {
        if (statusList != null) {
            for (CallCenterStatus status : statusList) {
                // Case-sensitive exact match; the first matching entry is returned.
                if (status.getName().equals(name)) {
                    return status;
                }
            }
        }
        return null;
    }
    
    @Override
    protected View getDefaultFocusView() {
        // No view is named for default focus.
        return null;
    }

    @Override
    public void onQueueSelected(int position) {
        // A queue pick goes through the model and then runs the same update task as a status
        // change.
        model.selectQueue(position);
        loadStatus();
    }
    
    private void showProgressDialog() {
        String message = getString(R.string.please_wait);
        // A dialog is created only while attached and when none is showing; the final true makes
        // the progress indeterminate.
        if (getActivity() != null && !isDetached() && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }       
    }
}
