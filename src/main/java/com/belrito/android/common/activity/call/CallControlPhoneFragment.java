package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;

/**
 * The call control of phones, shown in the call fragment's own container. Above the bar it names
 * the background call, if there is one; tapping it swaps to that call.
 */
public class CallControlPhoneFragment extends CallControlFragment {

    private TextView backgroundCallView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        backgroundCallView = new TextView(getActivity());
        backgroundCallView.setVisibility(View.GONE);
        backgroundCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackgroundCallPicked(view);
            }
        });
        bar.addView(backgroundCallView, 0);
        return bar;
    }

    /**
     * @param call the background call, or null when there is none
     */
    public final void setBackgroundCall(Call call) {
        if (backgroundCallView == null) {
            return;
        }
        if (call == null) {
            backgroundCallView.setVisibility(View.GONE);
        } else {
            backgroundCallView.setTag(call.getId());
            backgroundCallView.setText(call.getDisplayName());
            backgroundCallView.setVisibility(View.VISIBLE);
        }
    }
}
