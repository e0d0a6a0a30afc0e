package com.welmelin.android.common.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;

import com.belrito.android.logging.Logger2;
import com.belrito.android.logging.Toaster;

import java.io.File;
import java.io.FileNotFoundException;

import nz.co.spark.cloudphone.android.R;

/**
 * The troubleshooting screen: send the app's logs by e-mail to the support address, or clear them.
 * The logs are zipped on external storage, so sending first asks for the storage permission; the
 * activity hands the answer to onRequestPermissionsResult.
 */
public class TroubleshootingFragment extends PreferenceFragment {

    private static final String TAG = Logger2.getTag(TroubleshootingFragment.class);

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
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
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
                Logger2.getFileLogger().clearLogs();
                Toaster.show(getActivity(), getString(R.string.logs_cleared));
                return true;
            }
        });
        screen.addPreference(clear);

        setPreferenceScreen(screen);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendLogs();
        }
    }

    /** Zips the logs and opens an e-mail to the support address with the archive attached. */
    private void sendLogs() {
        Activity activity = getActivity();
        try {
            File archive = Logger2.getFileLogger().exportLogs();
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("application/zip");
            email.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.troubleshooting_email)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.troubleshooting));
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(archive));
            startActivity(Intent.createChooser(email, getString(R.string.send_logs)));
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, "No logs to send", e);
            Toaster.show(activity, getString(R.string.no_logs));
        }
    }
}
