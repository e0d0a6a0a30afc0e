/*
 * Keeps at most one non-cancelable progress dialog for the whole app in a static field. show
 * replaces any earlier dialog, and hide dismisses it and forgets it.
 */
package com.belrito.android.util;

import android.app.Activity;
import android.app.ProgressDialog;

/** One progress spinner shown over an activity while a call operation runs. */
public final class SpinnerHelper {

    private static ProgressDialog dialog;

    private SpinnerHelper() {
    }

    public static synchronized void show(final Activity activity, final int messageResId) {
        // Dismisses the earlier dialog first, so it is not left showing after its reference is
        // overwritten.
        hide();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageResId));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static synchronized void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
