package com.belrito.android.common.activity.call;

import android.view.View;

/**
 * Hides the video call fragment and shows the voice call view again, on the UI thread.
 */
final class RemoveVideoCallOpener implements Runnable
{

    final CallFragment fragment;

    RemoveVideoCallOpener(final CallFragment _callFragment)
    {
        fragment = _callFragment;
    }

    @Override
    public final void run()
    {
        final VideoCallFragment videoCallFragment = fragment.getVideoFragment();
        if (videoCallFragment != null)
        {
            fragment.getChildFragmentManager().beginTransaction().hide(videoCallFragment).commitAllowingStateLoss();
        }
        fragment.voiceCallView.setVisibility(View.VISIBLE);
    }
}
