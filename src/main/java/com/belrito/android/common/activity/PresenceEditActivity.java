/*
 * Hosts PresenceEditFragment full-screen on a window marked secure and forwards permission results
 * to it.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belrito.android.common.fragments.PresenceEditFragment;

/**
 * Presence Edit Activity.
 */
public class PresenceEditActivity extends BaseActivity {
    private PresenceEditFragment fragment;

    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the screen out of screenshots and non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // rather than added again; otherwise the forwarding below would have no target.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new PresenceEditFragment();
            fragmentTransaction.replace(android.R.id.content, fragment);
            fragmentTransaction.commit();
        } else {
            fragment = (PresenceEditFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The field is null only when no fragment is found in the content view, in which case the
        // result is dropped.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
