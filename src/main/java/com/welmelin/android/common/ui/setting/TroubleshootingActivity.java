/*
 * Shows the troubleshooting screen: a toolbar plus a TroubleshootingFragment in content_frame,
 * added under a tag. Orientation follows the application's landscape setting. Permission results
 * that arrive at the activity are passed on to that fragment, found through the same tag.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrito.android.logging.AccessibilityAnnouncer;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class TroubleshootingActivity extends android.support.v7.app.AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 6 = sensor landscape, 1 = portrait
        if (ClientCommonApplication.getInstance().isLandscapeMode()) {
            // The orientation is fixed at creation from the application's current landscape
            // setting.
            setRequestedOrientation(6);
        } else {
            setRequestedOrientation(1);
        }
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.troubleshooting_activity_layout);
        this.toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.troubleshooting);
            this.toolbar.collapseActionView();
            setSupportActionBar(this.toolbar);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    TroubleshootingActivity.this.onBackPressed();
                }
            });
        }
        // The tag given here is the one onRequestPermissionsResult uses to find the fragment
        // again, so the two strings must stay identical.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment(), "TROUBLESHOOTING_FRAGMENT_TAG").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.toolbar != null) {
            // The title is announced on each resume, so accessibility users hear it again when
            // they return to the screen.
            AccessibilityAnnouncer.announceTitle(this, findViewById(android.R.id.content), this.toolbar.getTitle());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code, permissions and grant results are forwarded unchanged through the
        // framework fragment manager. Super is not called, so the fragment alone handles the
        // result.
        getFragmentManager().findFragmentByTag("TROUBLESHOOTING_FRAGMENT_TAG").onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
