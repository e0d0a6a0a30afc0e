/*
 * Shows a contact's IM status in expanded form, taking the contact name and status from the
 * intent's extras. It does so only when IM is enabled and the intent has extras; otherwise it
 * finishes immediately. The window is marked secure before the fragment is placed in the root
 * content view.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belrito.android.common.fragments.ExpandedImStatusFragment;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Activity that displays expanded view of IM Status.
 */
public class ExpandedIMStatusActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        if (ClientCommonApplication.getInstance().isImEnabled() && (extras != null))
        {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            // Either extra may be absent, in which case null is passed to the fragment for it.
            final ExpandedImStatusFragment fragment = ExpandedImStatusFragment.newInstance(
                    extras.getString("extra_contact_name"),
                    extras.getString("extra_contact_status"));
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(android.R.id.content, fragment);
            trans.commit();
        }
        else
        {
            finish();
        }
    }
}
