package com.belrito.android.common.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

/**
 * Base of the settings list fragments.
 */
public class BaseListFragment extends ListFragment {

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
