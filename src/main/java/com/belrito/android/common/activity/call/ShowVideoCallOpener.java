package com.belrito.android.common.activity.call;

import android.view.View;

/**
 * Shows the video call fragment in place of the voice call view, on the UI thread. The video
 * fragment is added on first use.
 */
final class ShowVideoCallOpener implements Runnable
{

    final CallFragment fragment;

    ShowVideoCallOpener(final CallFragment _callFragment)
    {
        fragment = _callFragment;
    }

    @Override
    public final void run()
    {
        fragment.ensureVideoFragment();
        final VideoCallFragment videoCallFragment = fragment.getVideoFragment();
        if (videoCallFragment != null)
        {
            fragment.getChildFragmentManager().beginTransaction().show(videoCallFragment).commitAllowingStateLoss();
            videoCallFragment.showVideo();
            fragment.voiceCallView.setVisibility(View.GONE);
        }
    }
}
