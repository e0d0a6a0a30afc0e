/*
 * Lets the user pick a buddy for a one-to-one chat through CreateSingleChatFragment and returns
 * the chosen JID to the caller as an activity result.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import com.belrito.android.common.fragments.CreateSingleChatFragment;
import com.belrito.android.common.listeners.BuddyChooserListener;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Single chat chooser activity.
 */
public class SingleChatChooserActivity extends BaseActivity implements BuddyChooserListener {

    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a connection the fragment is never added; the activity backs out after a toast
        // and the caller gets no result extra.
        if (!ClientCommonApplication.getInstance().isConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            CreateSingleChatFragment fragment = new CreateSingleChatFragment();
            // The fragment reports its choice back through onBuddySelected on this activity.
            fragment.setChooserListener(this);
            fragmentTransaction.replace(android.R.id.content, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Called when a buddy is Selected.
     */
    @Override
    public final void onBuddySelected(final String buddyJid) {
        Intent intent = new Intent();
        // The caller reads the JID from the "SELECTED_BUDDY_EXTRA" key, returned together with
        // RESULT_OK.
        intent.putExtra("SELECTED_BUDDY_EXTRA", buddyJid);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
