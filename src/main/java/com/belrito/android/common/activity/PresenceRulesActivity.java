/*
 * Shows the list of presence modes first and, when one is picked, replaces it with a configuration
 * fragment that gets the mode name and a numeric presence value as arguments. The back stack entry
 * lets the user return from configuration to the list.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.fragments.PresenceRulesListFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

/**
 * Presence rules activity.
 */
public class PresenceRulesActivity extends BaseActivity implements
        PresenceRulesListFragment.PresenceSelectionListener {

    /**
     * Mode names come from Smack's Presence.Mode toString, so they match the strings the list
     * fragment reports.
     */
    public static final class PresenceModes {
        public static final String availableMode = Presence.Mode.available
                .toString();
        public static final String awayMode = Presence.Mode.away
                .toString();
        public static final String dndMode = Presence.Mode.dnd.toString();
    }

    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(android.R.id.content, new PresenceRulesListFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void onPresenceSelected(final String mode) {
        // Any mode string not matched below keeps -1000, the same value as "offline".
        int presence = -1000;
        if (PresenceModes.availableMode.equals(mode)) {
            // The value for "available" depends on an application setting: 0 when available is the
            // default presence, -10 otherwise; for example "away" always gives -30 and "dnd" 100.
            if (ClientCommonApplication.getInstance().isAvailablePresenceDefault()) {
                presence = 0;
            } else {
                presence = -10;
            }
        } else if (PresenceModes.awayMode.equals(mode)) {
            presence = -30;
        } else if (PresenceModes.dndMode.equals(mode)) {
            presence = 100;
        } else if ("offline".equals(mode)) {
            presence = -1000;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        PresenceRulesConfigureFragment presenceRulesConfigureFragment = new PresenceRulesConfigureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_mode",
                mode.toString());
        bundle.putInt("extra_presence", presence);
        presenceRulesConfigureFragment.setArguments(bundle);
        fragmentTransaction.replace(android.R.id.content, presenceRulesConfigureFragment);
        // Added to the back stack under the fragment's class name, so pressing back pops it and
        // shows the list again.
        fragmentTransaction.addToBackStack(PresenceRulesConfigureFragment.class
                .getName());
        fragmentTransaction.commit();
    }
}
