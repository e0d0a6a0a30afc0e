/*
 * Edits login settings: it either shows a server/number form, whose fragment calls onContinue, or,
 * when there is a single login option and the device cannot use telephony, goes straight to a
 * loading view. showLoadingAndLogin discovers identity providers on a background thread, then
 * starts LoginActivity with the provider list and a server-change flag and finishes. The volatile
 * cancelled and attempt fields are shared between the cancel button and that thread, so only the
 * latest attempt that has not been cancelled can start LoginActivity.
 */
package com.welmelin.android.common.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login2.LoginMenuProvider;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.xsilibrary.sso.IdentityProvider;
import com.welmelin.android.common.helpers.ActivityHelper;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class EditLoginInfoActivity extends AppCompatActivity implements LoginServerNumberFragment.OnContinueListener {

    private View serverNumberView;
    private Toolbar toolbar;
    private View loadingView;
    /**
     * Reused by every attempt; each discovery thread clears it before filling it.
     */
    private ArrayList<IdentityProvider> ssoProviders = new ArrayList<IdentityProvider>();
    private volatile boolean cancelled;
    /**
     * Counts calls to showLoadingAndLogin, so each discovery thread can tell whether a newer
     * attempt has started since it began.
     */
    private volatile int attempt;

    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        
        setContentView(R.layout.login_edit_info_layout);

        LinearLayout.LayoutParams layoutParams;
        
        // Tablets lock to sensor landscape and cap the form width at login_screen_max_width.
        // Phones lock to portrait and use the full width.
        if (ClientCommonApplication.getInstance().isTablet()) {
        	
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	
        	// Limit the width to the maximum login screen width
        	layoutParams = new LinearLayout.LayoutParams(
        			getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
            layoutParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        
        // The same centered params go to both the form and the loading layout, so they line up
        // when the screen switches between them.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        findViewById(R.id.login_server_number_inner_layout).setLayoutParams(layoutParams);
        findViewById(R.id.login_loading_inner_layout).setLayoutParams(layoutParams);

        serverNumberView = findViewById(R.id.login_server_number_fragment);
        loadingView = findViewById(R.id.login_loading_layout);

        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.edit_login_info);
            toolbar.collapseActionView();
            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        updateLayoutState();
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.hideKeyboard(this, toolbar);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            AccessibilityAnnouncer.announceTitle(this, findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

    private void updateLayoutState() {
        // A device that cannot use telephony counts as a softphone.
        boolean isSoftphone = !ActivityHelper.canUseTelephony(this);
        // with a single login option in softphone mode the server/number screen is skipped
        if (LoginMenuProvider.isSingleLoginOption() && isSoftphone) {
            showLoadingAndLogin(false);

        } else {
            serverNumberView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the form for the loading view and starts discovery. The cancel button and the thread
     * both check shared state, so a cancelled or older attempt does nothing.
     */
    private void showLoadingAndLogin(final boolean hasServerChange) {
        serverNumberView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        cancelled = false;
        // For example, if attempt 1 is cancelled and the user continues again, attempt becomes 2.
        // Thread 1 then sees 1 != 2 and starts nothing, even after a slow discovery.
        final int thisAttempt = ++attempt;

        Button cancelButton = (Button) loadingView.findViewById(R.id.login_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                cancelled = true;
                
				boolean isSoftphone = !ActivityHelper.canUseTelephony(EditLoginInfoActivity.this);
				// In the single-option softphone case there is no form to return to, so cancel
				// leaves the screen; otherwise the form is shown again.
				if (LoginMenuProvider.isSingleLoginOption() && isSoftphone) {
					onBackPressed();
				} else {
					updateLayoutState();
				}
			}
        });

        new Thread("getSsoThread") {

            @Override
            public void run() {

                ssoProviders.clear();

                // This call may block for a while, which is why the cancel and attempt checks come
                // after it.
                ArrayList<IdentityProvider> downloadedIdps = LoginMenuProvider.discoverIdps(EditLoginInfoActivity.this);

                if (!cancelled && thisAttempt == attempt) {
                    ssoProviders.addAll(downloadedIdps);
                    Intent intent = IntentFactory.createIntent(
                            EditLoginInfoActivity.this,
                            LoginActivity.class);
                    intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ");
                    intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST", ssoProviders);
                    intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", hasServerChange);

                    // The check is repeated just before starting the activity, so a cancel made
                    // while the intent was being built still stops the launch.
                    if (!cancelled && thisAttempt == attempt) {
                        startActivity(intent);
                        // finish() removes this screen, so back from LoginActivity does not return
                        // here.
                        finish();
                    }
                }
            }

        }.start();
		
    }

	@Override
	public final void onContinue(boolean hasServerChange) {
        // Called by LoginServerNumberFragment when the user continues; the flag says whether the
        // server was changed, and it is passed on to LoginActivity.
        showLoadingAndLogin(hasServerChange);
	}
}
