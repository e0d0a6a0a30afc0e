/*
 * Offers two actions on the log files in Logger's log directory. Send checks the external storage
 * write permission first, then either calls sendLogs at once or requests the permission. When the
 * answer arrives, onRequestPermissionsResult calls sendLogs only on a grant. Both actions take
 * their file list from logFiles, so they cover the same .log and .zip files.
 */
package com.welmelin.android.common.ui.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;

import java.io.File;
import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

/**
 * The troubleshooting screen: send the app's log files by e-mail to the support address, or clear
 * them. The logs are kept on external storage, so sending first asks for the storage permission
 * through the activity, which hands the answer to onRequestPermissionsResult.
 */
public class TroubleshootingFragment extends PreferenceFragment {

    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQUEST_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        Preference send = new Preference(context);
        send.setTitle(R.string.send_logs);
        send.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    sendLogs();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                }
                return true;
            }
        });
        screen.addPreference(send);

        Preference clear = new Preference(context);
        clear.setTitle(R.string.clear_logs);
        clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Runs without a permission check, over the same list that send uses; with no
                // files the loop does nothing and the toast still shows.
                for (File log : logFiles()) {
                    log.delete();
                }
                Toaster.show(getActivity(), getString(R.string.logs_cleared));
                return true;
            }
        });
        screen.addPreference(clear);

        setPreferenceScreen(screen);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted; a denial does nothing and shows
        // no message.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendLogs();
        }
    }

    /** Opens an e-mail to the support address with the log files attached. */
    private void sendLogs() {
        // Writes out buffered log lines first so the attached files include the latest entries.
        Logger.flush();
        ArrayList<File> logs = logFiles();
        // An empty list ends here with a toast, so no mail without attachments is opened.
        if (logs.isEmpty()) {
            Toaster.show(getActivity(), getString(R.string.no_logs));
            return;
        }
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        for (File log : logs) {
            // Attachments are plain file URIs pointing at the files on external storage, which the
            // mail app must be able to read.
            attachments.add(Uri.fromFile(log));
        }
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.troubleshooting_email)});
        // The subject is the app name, a space and the troubleshooting title.
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.troubleshooting));
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // The chooser lets the user pick the mail app and is shown even if one is set as the
        // default.
        startActivity(Intent.createChooser(email, getString(R.string.send_logs)));
    }

    /** The log files and archives of the log directory (none before the file logger exists). */
    private static ArrayList<File> logFiles() {
        ArrayList<File> logs = new ArrayList<File>();
        File directory = Logger.getLogsDirectory();
        // listFiles returns null when the path is not a readable directory; both that and the
        // skipped case fall through to an empty list.
        File[] files = directory.equals(Environment.getExternalStorageDirectory()) ? null : directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only names ending in .log or .zip are kept; for example, "app.log" and
                // "app-1.zip" are kept but "app.txt" is not.
                if (file.getName().endsWith(".log") || file.getName().endsWith(".zip")) {
                    logs.add(file);
                }
            }
        }
        return logs;
    }
}
