package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens that host support fragments and the app bar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Rebuilds the app bar's menu for the content now shown.
     */
    public void refreshPager() {
        supportInvalidateOptionsMenu();
    }
}
