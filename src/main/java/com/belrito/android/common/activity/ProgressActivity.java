/*
 * Shows or hides a single shared progress dialog from any context by starting this activity with
 * one of three actions. A show reuses the existing dialog or creates one, picking a chat-room
 * message for the chat action; a hide cancels the dialog, whose cancel listener clears it and
 * finishes the activity. Any other action just finishes it.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.belrito.android.logging.Logger;

import nz.co.spark.cloudphone.android.R;

public class ProgressActivity extends Activity {

    private static final String logTag = Logger
            .getTag(ProgressActivity.class);

    public static void showChatProgress(final Context ctx) {
        // NEW_TASK is added because the caller may be a non-activity context, from which a plain
        // start would fail.
        final Intent progressIntent = new Intent(ctx, ProgressActivity.class);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent
                .setAction("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG");
        ctx.startActivity(progressIntent);
    }

    public static void showProgress(final Context ctx) {
        final Intent progressIntent = new Intent(ctx, ProgressActivity.class);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent
                .setAction("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG");
        ctx.startActivity(progressIntent);
    }

    public static void hideProgress(final Context ctx) {
        final Intent progressIntent = new Intent(ctx, ProgressActivity.class);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent
                .setAction("com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG");
        ctx.startActivity(progressIntent);
    }

    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(logTag, "ProgressActivity:onCreate");

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Logger.info(logTag, "ProgressActivity:onNewIntent");

        // Stored first so getIntent matches the intent being handled during later recreations.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if ("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG"
                .equalsIgnoreCase(action)
                || "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG"
                .equalsIgnoreCase(action)) {
            // A reused dialog keeps the message it was created with, so a chat show after a plain
            // show still reads the processing text.
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                String message = getString(R.string.processing);

                if ("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG"
                        .equalsIgnoreCase(action)) {
                    message = getString(R.string.preparing_room);
                }

                // Indeterminate and cancelable, so the user can press back to cancel it, which
                // goes through the same cancel listener as a hide.
                progressDialog = ProgressDialog.show(this, "", message, true,
                        true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                progressDialog = null;
                                finish();
                            }
                        });
            }
        } else if ("com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG"
                .equalsIgnoreCase(action)) {
            if (progressDialog != null) {
                // Cancelling rather than dismissing fires the cancel listener, which clears the
                // field and finishes the activity.
                progressDialog.cancel();
            } else {
                // With no dialog there is nothing to cancel, so the activity only closes.
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info(logTag, "ProgressActivity:onDestroy");

        // Dismissed here so the dialog's window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
