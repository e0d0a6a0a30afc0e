/*
 * Toggles the dialer's overflow menu. The first tap adds a DialpadOverflowFragment to the
 * activity's fragment manager under the tag "MENU_OVERFLOW_FRAGMENT_DIALPAD", and later taps show
 * or hide that fragment, setting the dialer's overlay visible or gone to match.
 * DialerFragment.hideOverflowMenu removes the fragment by the same tag, after which the next tap
 * adds a fresh one.
 */
package com.welmelin.android.common.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belrito.android.common.fragments.DialpadOverflowFragment;

import nz.co.spark.cloudphone.android.R;

final class OverflowClickListener implements View.OnClickListener {

	final DialerFragment dialer;

	OverflowClickListener(DialerFragment dialer) {
		this.dialer = dialer;
	}

	@Override
	public final void onClick(View v) {
		// Needs the dialer attached to an activity.
		FragmentManager fragmentManager = dialer.getActivity().getSupportFragmentManager();
		Fragment overflowFragment = fragmentManager.findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
		if (overflowFragment == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			DialpadOverflowFragment newFragment = new DialpadOverflowFragment();
			fragmentTransaction.add(R.id.menuOverflowFragmentContainer, newFragment, "MENU_OVERFLOW_FRAGMENT_DIALPAD");
			fragmentTransaction.commit();
			dialer.overflowOverlay.setVisibility(View.VISIBLE);
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (overflowFragment.isHidden()) {
				fragmentTransaction.show(overflowFragment);
				dialer.overflowOverlay.setVisibility(View.VISIBLE);
			} else {
				fragmentTransaction.hide(overflowFragment);
				dialer.overflowOverlay.setVisibility(View.GONE);
			}
			fragmentTransaction.commit();
		}
	}

}
