package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.spark.cloudphone.android.R;

/**
 * The right panel of the tablet layout while no conversation or contact is open: the app's name.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView welcome = new TextView(inflater.getContext());
        welcome.setGravity(Gravity.CENTER);
        welcome.setText(R.string.app_name);
        return welcome;
    }
}
