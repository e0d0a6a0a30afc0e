package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's plain fragments.
 */
public class BaseFragment extends Fragment {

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
