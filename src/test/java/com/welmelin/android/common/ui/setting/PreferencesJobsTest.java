/*
 * Checks under Robolectric that the preferences screen offers only a troubleshooting entry before
 * login, and that troubleshooting asks for storage permission before sending logs and can clear
 * them. The screen helper finds the shown preference fragment for either test. b8 empties the log
 * directory, answers the permission request directly, and reads the results from toasts and from
 * the intent the activity started.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.belrito.android.logging.Logger;

import java.io.File;
import java.nio.file.Files;

import nz.co.spark.cloudphone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B7 and B8: the preferences screen and the troubleshooting screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {

    /**
     * The main looper is idled first so that work posted during activity setup has run before the
     * fragment is looked up. A null tag finds the fragment by the content frame id instead of by
     * tag.
     */
    private static PreferenceScreen screen(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) (tag == null
                ? activity.getFragmentManager().findFragmentById(R.id.content_frame)
                : activity.getFragmentManager().findFragmentByTag(tag));
        return fragment.getPreferenceScreen();
    }

    @Test
    public void b7_preferencesLeadToTroubleshooting() {
        Activity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceScreen screen = screen(activity, null);
        // Before login there is no configuration: troubleshooting is the one entry.
        assertEquals(1, screen.getPreferenceCount());
        assertEquals(activity.getString(R.string.troubleshooting), screen.getPreference(0).getTitle());
        // Only the entry's intent is checked: its component must name TroubleshootingActivity.
        assertEquals(TroubleshootingActivity.class.getName(),
                screen.getPreference(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void b8_troubleshootingAsksForStorageThenSendsAndClearsLogs() throws Exception {
        // The file logger as the login sets it up, with no log files yet.
        Logger.setApplicationInfo("Cloud Phone", "1.0", "test");
        Logger.disableWriting();
        for (File file : Logger.getLogsDirectory().listFiles()) {
            file.delete();
        }
        Activity activity = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        PreferenceScreen screen = screen(activity, "TROUBLESHOOTING_FRAGMENT_TAG");
        // Calling preference 0's click listener directly must end in a WRITE_EXTERNAL_STORAGE
        // request, which the shadow records instead of showing a system dialog.
        screen.getPreference(0).getOnPreferenceClickListener().onPreferenceClick(screen.getPreference(0));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted: the activity hands the answer on and sending finds no log files yet.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Idling lets the toast posted by the send step appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_logs), ShadowToast.getTextOfLatestToast());
        // A line just logged is in the file that sending attaches.
        Logger.enableWriting();
        // The finally block turns writing off again even if the send throws, so later tests don't
        // log to files.
        try {
            Logger.log("b8", "troubleshooting line");
            // The same grant is answered a second time. The send now finds the file just written,
            // so it starts an activity instead of showing the no-logs toast.
            activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        } finally {
            Logger.disableWriting();
        }
        // The started intent carries the e-mail intent in EXTRA_INTENT, as a chooser intent does.
        // The attachment is read from the inner intent's EXTRA_STREAM list.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The Uri's path is opened as a plain file path, which holds for a file Uri.
        assertTrue(new String(Files.readAllBytes(new File(log.getPath()).toPath())).contains("troubleshooting line"));
        // Preference 1 clears the logs. The toast and the missing attachment file confirm that it
        // ran.
        screen.getPreference(1).getOnPreferenceClickListener().onPreferenceClick(screen.getPreference(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(log.getPath()).exists());
    }
}
