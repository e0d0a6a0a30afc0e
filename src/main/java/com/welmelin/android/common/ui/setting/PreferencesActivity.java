/*
 * Shows the app preferences in a toolbar-topped screen whose content_frame holds a
 * SettingsFragment. Orientation comes from the application's landscape setting. The application is
 * told when this screen resumes and when it stops.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrito.android.logging.AccessibilityAnnouncer;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class PreferencesActivity extends android.support.v7.app.AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 6 = sensor landscape, 1 = portrait
        if (ClientCommonApplication.getInstance().isLandscapeMode()) {
            // The orientation is decided once, at creation, so a change to the landscape setting
            // takes effect only the next time this activity is created.
            setRequestedOrientation(6);
        } else {
            setRequestedOrientation(1);
        }
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.preference_activity_layout);
        this.toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.preferences);
            this.toolbar.collapseActionView();
            setSupportActionBar(this.toolbar);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PreferencesActivity.this.onBackPressed();
                }
            });
        }
        // SettingsFragment goes through the framework fragment manager, not the support one. It is
        // replaced on every onCreate.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onActivityStopped in onStop. Keep both calls, or remove both, so the
        // application sees matched resume and stop events from this screen.
        ClientCommonApplication.getInstance().onActivityResumed();
        if (this.toolbar != null) {
            AccessibilityAnnouncer.announceTitle(this, findViewById(android.R.id.content), this.toolbar.getTitle());
        }
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }
}
