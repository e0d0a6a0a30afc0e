/*
 * Creates and shows the in-call overflow menu for a CallFragment when that fragment's message
 * handler asks for one, and stores the menu in the fragment's overflowFragment field.
 * removeCallOverflow dismisses the menu and clears the field. While the field is set, a further
 * run does nothing.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

import nz.co.spark.cloudphone.android.R;

final class CallOverflowOpener implements Runnable
{

    final CallFragment fragment;

    CallOverflowOpener(final CallFragment _callFragment)
    {
        fragment = _callFragment;
    }

    @Override
    public final void run()
    {
        if (fragment.overflowFragment == null)
        {
            final FragmentManager fm = fragment.getChildFragmentManager();
            fragment.overflowFragment = new PopupMenuDialog();
            final Bundle args = new Bundle();
            // The tablet flag serves twice: it is passed as SHOW_VOICE_CONTROL, and it also gates
            // anchoring the menu to the call control.
            final boolean showVoiceControl = CallController.getInstance().isTablet();
            args.putBoolean("SHOW_VOICE_CONTROL", showVoiceControl);
            final CallControlFragment callControlFragment;
            // Anchoring also needs a call control that exists, has a view and is attached;
            // otherwise the bottom offset is used.
            if (showVoiceControl && (callControlFragment = fragment.getCallControl()) != null
                    && callControlFragment.getView() != null && !callControlFragment.isDetached())
            {
                final int topOffset[] = new int[2];
                callControlFragment.getView().getLocationInWindow(topOffset);
                args.putBoolean("LOC_TOP", true);
                // The offset is the control's window y plus half the bottom bar height. With the
                // control at y 600 and an 80 px bar, this gives 640.
                args.putInt("LOC_OFFSET", topOffset[1]
                        + (ContactUtils.getDimenPx(fragment.getActivity(), R.dimen.bottom_bar_height) / 2));
            }
            else
            {
                args.putBoolean("LOC_TOP", false);
                args.putInt("LOC_OFFSET",
                    ContactUtils.getDimenPx(fragment.getActivity(), R.dimen.bottom_overflow_offset));
            }
            fragment.overflowFragment.setArguments(args);
            // The picked function goes to the call fragment's onFunctionSelected.
            fragment.overflowFragment.setListener(fragment);
            // Tag under which the menu joins the fragment's child manager.
            fragment.overflowFragment.show(fm, "CALL_OVERFLOW_FRAGMENT");
        }
    }
}
