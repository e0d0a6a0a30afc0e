/*
 * Hosts a CallLogView as tab content and forwards the host's tab events, refresh, reload,
 * highlight and chooser-mode requests to it. The view is built only in onCreateView, so each
 * forwarding method does nothing while it is still null. The chooser state read from the activity
 * there sets both the view's mode and whether the delete-all options menu is offered.
 */
package com.welmelin.android.common.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.welmelin.android.common.helpers.PresenceUi;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class CallLogFragment extends Fragment implements TabContent {
	// 1 = normal mode, 3 = chooser mode
	private int filterMode = 1;
	private CallLogView callLogView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast ties the fragment to MainActivity, which is also passed as the
		// ContactDetailsHost that receives details requests.
		MainActivity activity = (MainActivity) getActivity();
		callLogView = new CallLogView(activity, activity);
		boolean isChooser = activity.isChooserMode();
        callLogView.setChooserMode(isChooser);
        // filterMode mirrors the view's mode so onCreateOptionsMenu can read it without asking the
        // view.
        if (isChooser) {
        	filterMode = 3;
        } else {
        	filterMode = 1;
        }
		return callLogView;
	}

	@Override
	public void onPause() {
		if(callLogView != null){
			callLogView.dismissMenu();
		}
		super.onPause();
	}
	
	@Override
	public final void onTabSelected() {
		if (callLogView != null) {
			callLogView.onTabSelected();
		}
	}

	@Override
	public final void onTabUnselected() {
		if (callLogView != null) {
			callLogView.onTabUnselected();
		}
	}
	
	@Override
	public final void onTabReselected() {
		if (callLogView != null) {
			callLogView.onTabReselected();
		}
	}
	
	@Override
	public final void refreshCallHistory() {
		if (callLogView != null) {
			callLogView.refreshCallHistory();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The delete-all item is added only in normal mode, outside restricted mode, and once the
		// view exists; chooser mode gets no items from here.
		if (!ClientCommonApplication.getInstance().isRestrictedMode() && filterMode == 1 && callLogView != null) {
			inflater.inflate(R.menu.call_history_menu, menu);
			menu.findItem(R.id.delete_all_logs).setIcon(PresenceUi.getTintedDrawable(R.drawable.action_delete_regular, PresenceUi.getPrimaryIconColor()));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	if (callLogView != null) {
    		// The view claims only delete_all_logs, so other items return false here without
    		// reaching the superclass.
    		handled = callLogView.onMenuItemSelected(item);
    	} else {
    		handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
	

	/**
	 * A call was logged: the list is shown again from the history manager, which holds it.
	 */
	public final void addEntry(CallRecord entry) {
		reloadCallLogs();
	}

	/**
	 * Shows the call logs the history manager holds now.
	 */
	public final void reloadCallLogs() {
		if (callLogView != null) {
			callLogView.reloadCallLogs();
		}
	}

	public final void highlightEntry(CallRecord callLogInfo) {
		if (callLogView != null) {
			callLogView.highlightEntry(callLogInfo);
		}
	}

	public final void clearHighlight() {
		if (callLogView != null) {
			callLogView.clearHighlight();
		}
	}

    /**
     * Changes only the view's mode; filterMode here keeps the value from onCreateView, so the
     * options menu does not follow this call.
     */
    public final void setChooserMode(boolean state) {
    	if (callLogView != null) {
    		callLogView.setChooserMode(state);
    	}
    }
}
