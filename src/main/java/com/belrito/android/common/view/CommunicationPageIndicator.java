package com.belrito.android.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.pages.PagesListener;

import nz.co.spark.cloudphone.android.R;

/**
 * The row of page indicators of the communication screen, one per fixed slot: 0 chat, 1 call,
 * 2 sharing. A tap on an indicator asks for its page. With the hide timer on, the row hides
 * itself a few seconds after it was shown.
 */
public class CommunicationPageIndicator extends LinearLayout implements View.OnClickListener {

    private static final long HIDE_DELAY = 3000;

    private final CommunicationIndicator[] indicators = new CommunicationIndicator[3];
    private PagesListener pagesListener;
    private ViewPager viewPager;
    private boolean hideTimerEnabled;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public CommunicationPageIndicator(Context context) {
        super(context);
        init(context);
    }

    public CommunicationPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int[] icons = {R.drawable.action_singlechat_regular, R.drawable.action_voice_regular,
            R.drawable.action_video_regular};
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new CommunicationIndicator(context, icons[i]);
            indicators[i].setTag(i);
            indicators[i].setOnClickListener(this);
            indicators[i].setActive(false);
            indicators[i].setVisibility(View.GONE);
            addView(indicators[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public final void setPagesListener(PagesListener listener) {
        pagesListener = listener;
    }

    public final void setViewPager(ViewPager pager) {
        viewPager = pager;
    }

    @Override
    public void onClick(View v) {
        if (pagesListener != null) {
            pagesListener.onPageRequested((Integer) v.getTag());
        }
        restartHideTimer();
    }

    /** Marks the indicator of the slot as the current page. */
    public final void setSelectedPage(int page) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setActive(i == page);
        }
    }

    public final void showPageIndicator(int page) {
        indicators[page].setVisibility(View.VISIBLE);
    }

    public final void hidePageIndicator(int page) {
        indicators[page].setVisibility(View.GONE);
    }

    public final boolean isCallIndicatorShown() {
        return indicators[1].getVisibility() == View.VISIBLE;
    }

    /** The call slot shows the video icon for a video call, the voice icon otherwise. */
    public final void setVideoCall(boolean video) {
        indicators[1].setIcon(video ? R.drawable.action_video_regular : R.drawable.action_voice_regular);
    }

    /** The unread count of the chat, as the chat slot's badge. */
    public final void setUnreadCount(int count) {
        indicators[0].setBadgeCount(count);
    }

    public final void setIndicatorsVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
        restartHideTimer();
    }

    public final void setHideTimerEnabled(boolean enabled) {
        hideTimerEnabled = enabled;
        restartHideTimer();
    }

    private void restartHideTimer() {
        removeCallbacks(hideTask);
        if (hideTimerEnabled && getVisibility() == View.VISIBLE) {
            postDelayed(hideTask, HIDE_DELAY);
        }
    }
}
