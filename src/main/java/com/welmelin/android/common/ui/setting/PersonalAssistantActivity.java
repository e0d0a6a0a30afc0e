/*
 * Shows the personal assistant screen by hosting one PersonalAssistantFragment in content_frame.
 * Back presses are routed to that fragment's child back stack first, and reach the activity's
 * default handling only once that stack is empty.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.BaseActivity;

import nz.co.spark.cloudphone.android.R;

public class PersonalAssistantActivity extends BaseActivity {
    private PersonalAssistantFragment assistantFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.personal_assitant_layout);
        // The tag lookup finds a fragment the support manager restored after recreation, so a
        // second copy is never added over it.
        this.assistantFragment = (PersonalAssistantFragment) getSupportFragmentManager().findFragmentByTag("PERSONAL_ASSISTANT_FRAGMENT_TAG");
        if (this.assistantFragment == null) {
            this.assistantFragment = new PersonalAssistantFragment();
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.add(R.id.content_frame, this.assistantFragment, "PERSONAL_ASSISTANT_FRAGMENT_TAG");
            beginTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        PersonalAssistantFragment personalAssistantFragment = this.assistantFragment;
        if (personalAssistantFragment == null) {
            super.onBackPressed();
        } else {
            // Pop the fragment's own back stack first, if it has entries
            boolean handled;
            // Example: with two child entries, the first back press pops one and the second pops
            // the other. Only the third back press reaches super.onBackPressed and closes the
            // activity.
            if (personalAssistantFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                personalAssistantFragment.getChildFragmentManager().popBackStack();
                handled = true;
            } else {
                handled = false;
            }
            if (!handled) {
                super.onBackPressed();
            }
        }
    }
}
