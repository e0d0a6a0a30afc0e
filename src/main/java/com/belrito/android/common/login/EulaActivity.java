package com.belrito.android.common.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrito.android.common.activity.BaseActivity;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.config.PreferenceStore2;
import com.belrito.android.logging.RawResourceReader;
import com.belrito.android.util.IntentFactory;

import nz.co.spark.cloudphone.android.R;

/**
 * The licence agreement shown before the first login. Accepting it stores the acceptance and
 * goes on to the login; declining closes the app's screen.
 */
public class EulaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView licenseText = new TextView(this);
		licenseText.setText(Html.fromHtml(RawResourceReader.readRaw(this, R.raw.license)));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(licenseText);

		ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
		builder.setTitleById(R.string.license_agreement);
		builder.setCustomView(scrollView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PreferenceStore2.setAccepted();
				Intent intent = IntentFactory.createIntent(EulaActivity.this, LoginActivity.class);
				intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
}
