/*
 * Opens the contact group screen only while the application reports a connection; otherwise it
 * shows a short toast and backs out. With a connection it marks the window secure and puts a
 * ContactGroupFragment in the root content view. The fragment is built for an existing group when
 * the intent carries a group id, and is built empty otherwise.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.fragments.ContactGroupFragment;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contact Group Activity Presents Contact Group Fragments Show Add Group or Edit Group
 **/
public class ContactGroupActivity extends com.belrito.android.common.activity.BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!ClientCommonApplication.getInstance().isConnected())
        {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
            // Returning here skips the fragment transaction, so nothing is committed for an
            // activity that is already going away.
            return;
        }
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        
        ContactGroupFragment groupFragment;
        
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            // -101 marks a missing group id. The buddy list is null when its extra is absent.
            int groupId = extras.getInt("GROUP_ID_EXTRA", -101);
            ArrayList<Integer> buddies = extras.getIntegerArrayList("IN_GROUP_BUDDIES");
            
            if (groupId != -101)
            {
                groupFragment = new ContactGroupFragment(groupId, buddies);
            }
            else
            {
                groupFragment = new ContactGroupFragment();
            }
        }
        else
        {
            groupFragment = new ContactGroupFragment();
        }
        
        trans.replace(android.R.id.content, groupFragment);
        trans.commit();
    }

}
