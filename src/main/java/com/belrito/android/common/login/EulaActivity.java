/*
 * Builds the whole screen in code, with no layout file. The raw licence resource is read as HTML
 * into a scrolling text view, with a row of two equal-width buttons under it. The accept handler
 * records the acceptance in PreferenceStore and only then starts LoginActivity with the login
 * action, after which it finishes itself.
 */
package com.belrito.android.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrito.android.common.activity.BaseActivity;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.logging.RawResourceReader;
import com.belrito.android.util.IntentFactory;

import nz.co.spark.cloudphone.android.R;

/**
 * The licence agreement shown before the first login, with Decline and Accept below it.
 * Accepting stores the acceptance and goes on to the login; declining closes the screen.
 */
public class EulaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.license_agreement);

		TextView licenseText = new TextView(this);
		// Html.fromHtml turns the markup of the raw resource into styled text, so tags in the
		// licence render instead of showing as text.
		licenseText.setText(Html.fromHtml(RawResourceReader.readRaw(this, R.raw.license)));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(licenseText);

		Button declineButton = new Button(this);
		declineButton.setText(R.string.decline);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing is stored on decline; the activity only closes.
				finish();
			}
		});
		Button acceptButton = new Button(this);
		acceptButton.setText(R.string.accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PreferenceStore.setAccepted();
				Intent intent = IntentFactory.createIntent(EulaActivity.this, LoginActivity.class);
				intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
				startActivity(intent);
				// Finishing takes this screen off the back stack, so going back from the login
				// does not return to the agreement.
				finish();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(declineButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(acceptButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the scroll view take all the height left after the button
		// row, so the buttons stay on screen however long the licence is.
		content.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		content.addView(buttons);
		setContentView(content);
	}
}
