package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrito.android.common.listeners.ContactDetailPagerHost;
import com.belrito.android.common.listeners.ContactRemovalHost;
import com.belrito.android.util.ContactUtils;

/**
 * Base of the app's plain fragments. A fragment that shows one contact asks its host to refresh its
 * pager when another contact is shown, and tells the activity when that contact was removed.
 */
public class BaseFragment extends Fragment {

	private ContactDetailPagerHost backButtonListener;

	/** The contact last reported as shown. */
	private Object shownContact;

	public final void setBackButtonListener(ContactDetailPagerHost listener) {
		backButtonListener = listener;
	}

	/** The contact (roster, directory or call log entry) is shown: the host refreshes its pager. */
	protected final void notifyContactShown(Object contact) {
		shownContact = contact;
		if (backButtonListener != null) {
			backButtonListener.requestPagerRefresh();
		}
	}

	/** Tells the activity that the shown contact was removed. */
	protected final void notifyContactRemoved() {
		if (getActivity() instanceof ContactRemovalHost) {
			((ContactRemovalHost) getActivity()).onContactRemoved(shownContact);
		}
	}

	/** The view that holds the focus gives it up. */
	protected final void releaseFocus() {
		View focused = getView() != null ? getView().findFocus() : null;
		if (focused != null) {
			focused.clearFocus();
		}
	}

	protected final void hideKeyboard() {
		if (getActivity() != null && getView() != null) {
			ContactUtils.hideKeyboard(getActivity(), getView());
		}
	}

	/**
	 * Runs the task on the UI thread of the hosting activity; does nothing once the fragment is
	 * detached.
	 */
	public final void runOnUiThread(Runnable task) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(task);
		}
	}
}
