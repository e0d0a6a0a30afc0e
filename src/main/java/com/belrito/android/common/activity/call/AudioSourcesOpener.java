/*
 * Builds and shows the audio source popup for a CallFragment when that fragment's message handler
 * asks for it. The popup is stored in the fragment's audioSourcesFragment field.
 * removeAudioSourcesFragment dismisses the popup and clears that field. While the field is set,
 * running this again does nothing.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

import nz.co.spark.cloudphone.android.R;

final class AudioSourcesOpener implements Runnable
{

    /**
     * Owner whose child fragment manager, call control and audioSourcesFragment field this
     * runnable reads and writes.
     */
    final CallFragment fragment;

    AudioSourcesOpener(final CallFragment _callFragment)
    {
        fragment = _callFragment;
    }

    @Override
    public final void run()
    {
        // A set field means a popup already exists, so repeated show messages do not stack a
        // second menu.
        if (fragment.audioSourcesFragment == null)
        {
            final FragmentManager fm = fragment.getChildFragmentManager();
            // The picked source (0 speaker, 1 handset, 2 Bluetooth) and the close of the menu (3)
            // go to the call fragment's audio source handling.
            fragment.audioSourcesFragment = PopupMenuFragment.newInstance(new PopupMenuFragment.MenuListener()
            {
                @Override
                public void onMenuCommand(final int command)
                {
                    fragment.onCallControlCommand(command);
                }
            });
            final Bundle args = new Bundle();
            final CallControlFragment callControlFragment;
            // On tablets, with a call control that is attached and has a view, the menu is
            // anchored to that control instead of using the bottom offset.
            if (CallController.getInstance().isTablet()
                    && (callControlFragment = fragment.getCallControl()) != null
                    && callControlFragment.getView() != null
                    && !callControlFragment.isDetached())
            {
                final int topOffset[] = new int[2];
                callControlFragment.getView().getLocationInWindow(topOffset);
                args.putBoolean("LOC_TOP", true);
                // The offset is the control's window y plus half the bottom bar height. With the
                // control at y 900 and a 112 px bar, this gives 956.
                args.putInt("LOC_OFFSET", topOffset[1]
                        + (ContactUtils.getDimenPx(fragment.getActivity(),
                            R.dimen.bottom_bar_height) / 2));
            }
            else
            {
                args.putBoolean("LOC_TOP", false);
                args.putInt(
                    "LOC_OFFSET",
                    ContactUtils.getDimenPx(fragment.getActivity(),
                        R.dimen.bottom_overflow_offset));
            }
            fragment.audioSourcesFragment.setArguments(args);
            // Tag under which the popup joins the child fragment manager.
            fragment.audioSourcesFragment.show(fm, "AUDIO_SOURCES_FRAGMENT");
        }
    }
}
