package com.belrito.android.common.activity;

import android.app.ProgressDialog;

import nz.co.spark.cloudphone.android.R;

final class MainActivity$10 implements Runnable {
    final MainActivity activity;

    MainActivity$10(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.dismissProgressDialogs();

        activity.disconnectProgressDialog = new ProgressDialog(activity);
        activity.disconnectProgressDialog.setCancelable(false);
        activity.disconnectProgressDialog.setMessage(activity
                .getString(R.string.disconnecting));
        activity.disconnectProgressDialog.show();
    }
}
