/*
 * Marks the window secure. On a fresh start it shows a contact add fragment in the root content
 * view and passes the launching intent's extras to it as its arguments.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belrito.android.common.fragments.ContactAddFragment;

/**
 * Activity to add New Contact.
 */
public class ContactAddActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

	    Bundle extras = this.getIntent().getExtras();
		
		// Skipped on recreation, where the fragment manager restores the earlier fragment with its
		// arguments.
		if (savedInstanceState == null) {
			ContactAddFragment ca = new ContactAddFragment();
			
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			
			ca.setArguments(extras);
			trans.replace(android.R.id.content, ca);
			trans.commit();
		}
	}
}
