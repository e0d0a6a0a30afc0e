/*
 * Opens the personal IM message editor only when IM is enabled and the launching intent has
 * extras; otherwise it finishes at once. With both, it marks the window secure. On a fresh start
 * it shows an EditImMessageFragment, given the personal message label and the current status text
 * from the extra_im_status extra.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.fragments.EditImMessageFragment;

import org.belrito.common.application.ClientCommonApplication;

/**
 * <p>
 * Activity hosting the fragment that edits the personal IM message
 * </p>
 */
public class EditIMMessageActivity extends BaseActivity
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
            // On recreation the fragment manager restores the editor, so a second one is not
            // added.
            if (savedInstanceState == null)
            {
                final EditImMessageFragment fragment = EditImMessageFragment.newInstance(
                        getString(R.string.personal_message), extras.getString("extra_im_status"));
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(android.R.id.content, fragment);
                trans.commit();
            }
        }
        else
        {
            finish();
        }
    }
}
