package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts CallSettingsFragment, the screen of the call settings.
 */
public class CallSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CallSettingsFragment()).commit();
        }
    }
}
