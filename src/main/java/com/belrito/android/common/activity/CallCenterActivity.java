/*
 * Marks the window secure, so the system blocks screenshots of it, and fills the activity's root
 * content view with a new call center fragment.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.belrito.android.common.fragments.CallCenterFragment;

/**
 * 
 * Call Center Activity Presents Call Centers Fragments
 * 
 **/

public class CallCenterActivity extends com.belrito.android.common.activity.BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                  WindowManager.LayoutParams.FLAG_SECURE);
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        CallCenterFragment fragment = new CallCenterFragment();
        // replace removes any fragment already in android.R.id.content, so a fragment the
        // framework restored is swapped for this new one.
        t.replace(android.R.id.content, fragment);
        t.commit();
    }
}
