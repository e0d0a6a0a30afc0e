package com.belrito.android.common.activity;

import android.app.ProgressDialog;

import nz.co.spark.cloudphone.android.R;

final class MainActivity$9 implements Runnable {
    final MainActivity activity;

    MainActivity$9(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.dismissProgressDialogs();

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setCancelable(false);
        activity.progressDialog
                .setMessage(activity.getString(R.string.connecting));
        activity.progressDialog.show();
    }
}
