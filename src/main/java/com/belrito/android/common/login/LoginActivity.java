/*
 * Runs the sign-in screen as four panels (server/number entry, loading, credentials, signing), of
 * which the show methods and startSignIn make one visible while recording a state code that
 * onKeyDown and the discovery callback read. The launching intent's action picks the path in
 * handleIntent: a login action restores saved user info and then signs in at once, asks for the
 * server/number, or starts loading, while logout, SSO-result and edit-info actions go to signing
 * out or to the credentials panel. Loading discovers identity providers on a background thread,
 * then builds the credentials panel with its SSO buttons. Sign-in may turn the password into a
 * long-live token off the UI thread, saves the credentials and hands control to the connection
 * manager. Its callbacks on connectionListener show failures, confirmation and emergency dialogs,
 * permission requests and location setup before the main activity opens.
 */
package com.belrito.android.common.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.connection.Call911Listener;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.listeners.LoginListener;
import com.belrito.android.common.login2.AccountHelper;
import com.belrito.android.common.login2.LoginMenuProvider;
import com.belrito.android.common.view.SsoButton;
import com.belrito.android.logging.AppInfo;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.sso.IdentityProvider;
import com.belrito.android.xsilibrary.sso.LongLiveToken;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.OnContinueListener {

	/**
	 * The four top-level panels. Each show method and startSignIn sets all four visibilities, so
	 * exactly one is VISIBLE after any of them runs.
	 */
	private View serverNumberLayout;
	private View loadingLayout;
	private View credentialsLayout;
	private View signingLayout;

	/**
	 * Once set, a later login intent that reaches handleIntent (for example through onNewIntent)
	 * does not restart the login sequence.
	 */
	private boolean loginStarted;
	/**
	 * Written on the UI thread by the loading panel's Cancel button and read by the discovery
	 * thread, which then drops its provider list instead of showing the credentials panel.
	 */
	private boolean loginCancelled;

	/**
	 * Codes stored in state. onKeyDown and the discovery callback compare them by value, so each
	 * code must stay distinct.
	 */
	private static int stateServerNumber = 1;
	private static int stateLoading = 2;
	private static int stateCredentials = 3;
	private static int stateSigning = 4;
	private static int stateCancelling = 5;
	private static int stateLoggingOut = 6;

	/**
	 * Starts at 0, which matches no code, until a show method, startSignIn, a logout or a Back
	 * press sets it.
	 */
	private int state;

	/**
	 * Feeds the credentials panel and the emergency manager. It is replaced by loadLastUserInfo,
	 * clearServerSettings, completeSignIn and a forced sign-out.
	 */
	UserInfo userInfo;
	AccountHelper credentialStore;

	/**
	 * Providers behind the SSO buttons. Discovery, an edit-info intent extra or a forced sign-out
	 * fills it. It is cleared and refilled in place, never reassigned, except by the edit-info
	 * path.
	 */
	ArrayList<IdentityProvider> ssoIdps = new ArrayList<>();
	/**
	 * Holds the return value of launchSsoBrowser. handleIntent compares it with the
	 * encrypted-token extra when an SSO result intent arrives.
	 */
	private boolean ssoPending = false;

	/**
	 * Created in onLocationUpdateRequired and released in onEmergencyReady; null until a location
	 * update is requested.
	 */
	private Call911Manager emergencyManager;
	protected boolean needsLocationUpdate;

	/**
	 * True while the password field still shows a restored password. It keeps the show-password
	 * toggle disabled, so that password cannot be revealed on screen.
	 */
	private boolean hasSavedPassword = false;

	final static String TAG = Logger.getTag(LoginActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate()#started" + " this=" + this.toString());

		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
		// credentials are on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.login);

        // On API 26 and later, the whole view tree is excluded from autofill, so the credential
        // fields are not offered to autofill services.
        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

		serverNumberLayout = findViewById(R.id.login_server_number_fragment);
		loadingLayout = findViewById(R.id.login_loading_layout);
		credentialsLayout = findViewById(R.id.login_credentials_layout);
		signingLayout = findViewById(R.id.login_signing_layout);
		((TextView) signingLayout.findViewById(R.id.signin)).setTextColor(ContextCompat.getColor(this, R.color.LoginText));
		// The spinner is tinted with the login text colour. mutate() gives this view its own
		// drawable state, so the colour filter does not reach other users of the same drawable.
		ProgressBar progress = (ProgressBar) signingLayout.findViewById(R.id.progressbar);
		Drawable wrappedDrawable = progress.getIndeterminateDrawable().mutate();
		wrappedDrawable.setColorFilter(ContextCompat.getColor(this, R.color.LoginText), PorterDuff.Mode.MULTIPLY);
		progress.setIndeterminateDrawable(wrappedDrawable);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// Must be set before handleIntent, because loadLastUserInfo calls credentialStore on the
		// login path.
		credentialStore = ClientCommonApplication.getInstance().getAccountHelper();

		// Runs before the layout parameters below. If the EULA is not accepted it calls finish(),
		// but onCreate still goes on to set up the views.
		handleIntent();

		LinearLayout.LayoutParams topLp, bottomLp;
		// Tablets lock to landscape and cap the panels at login_screen_max_width. Phones lock to
		// portrait and use the full width. In both cases the content is centred.
		if (ClientCommonApplication.getInstance().isTablet()) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			topLp = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LayoutParams.WRAP_CONTENT);
			bottomLp = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LayoutParams.MATCH_PARENT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			topLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bottomLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		topLp.gravity = Gravity.CENTER;
		bottomLp.gravity = Gravity.CENTER;

		// The top sections take the wrap-content parameters, while the credentials bottom section
		// fills the remaining height.
		serverNumberLayout.findViewById(R.id.login_server_number_inner_layout).setLayoutParams(topLp);
		credentialsLayout.findViewById(R.id.login_top_layout).setLayoutParams(topLp);
		credentialsLayout.findViewById(R.id.login_sso_layout).setLayoutParams(topLp);
		loadingLayout.findViewById(R.id.login_loading_inner_layout).setLayoutParams(topLp);
		credentialsLayout.findViewById(R.id.login_bottom_layout).setLayoutParams(bottomLp);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is set by a deferred location update. It is consumed
		// once, so login resumes exactly once when the activity returns to the foreground.
		if (needsLocationUpdate) {
			needsLocationUpdate = false;

			ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent() is needed to make getIntent() return the new intent.
		setIntent(intent);
		handleIntent();
	}

	/**
	 * Dispatches on the current intent's action. The EULA check comes before every action, so
	 * nothing else runs until the agreement is accepted. An unmatched action leaves the panels as
	 * they are.
	 */
	private void handleIntent() {
		String action = getIntent().getAction();

		if (!PreferenceStore.isAccepted()) {
			Intent intent = IntentFactory.createIntent(this, EulaActivity.class);
			startActivity(intent);
			finish();
		} else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN".equals(action)) {
			// Only the first login action in this activity's life runs the block. Repeats are
			// ignored.
			if (!loginStarted) {
				loginStarted = true;

				loadLastUserInfo();

				boolean needsServerNumber = false;

				// Check if the user has accepted storage permission.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					PreferenceStore.setStorageAllowed(false);
					Logger.flush();
				}

				// A stored logged-in flag with valid user info skips all UI and signs in at once
				// with the restored credentials.
				if (PreferenceStore.isLoggedIn() && userInfo.isValid()) {
					startSignIn(userInfo);
				} else { // Check for server profiles.
					// The server/number prompt is skipped only when the login menu accepts the
					// configuration (single option, stored URL listed, or a single manual item)
					// and, on top of that, a URL is stored or telephony is unusable. Example: a
					// single option, no stored URL and usable telephony lead to the else branch
					// and needsServerNumber = true.
					boolean hasXmppUrl = !TextUtils.isEmpty(PreferenceStore.getXsiUrl());
					String xsiUrl = PreferenceStore.getXsiUrl();
					boolean hasXsiUrl = !TextUtils.isEmpty(xsiUrl);

					boolean canUseTelephony = ActivityHelper.canUseTelephony(this);

					if (LoginMenuProvider.isSingleLoginOption() || (hasXsiUrl && LoginMenuProvider.containsUrl(xsiUrl)) || (hasXsiUrl && (LoginMenuProvider.getLoginMenuItems().size() == 1) && LoginMenuProvider.getLoginMenuItems().get(0).isManual())) {
						if (hasXmppUrl || !canUseTelephony) {
							needsServerNumber = false;
						} else { // Prompt for Server/Number.
							needsServerNumber = true;
						}
					} else { // Prompt for Server/Number.
						needsServerNumber = true;
					}

					if (needsServerNumber) {
						showServerNumberView();
					} else {
						// Passing false keeps the restored user info instead of clearing server
						// settings once providers are found.
						showLoading(false);
					}
				}
			}
		} else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT".equals(action)) {
			// The logout state makes onKeyDown swallow Back until onLogoutSuccess finishes or
			// redraws the screen.
			state = stateLoggingOut;

			// Credentials are blanked but the last token type is kept, so the credentials panel
			// later applies the same token-type rules.
			userInfo = new UserInfo("", "", PreferenceStore.getLastTokenType(), false);

			serverNumberLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			credentialsLayout.setVisibility(View.GONE);
			signingLayout.setVisibility(View.VISIBLE);
			((TextView) signingLayout.findViewById(R.id.signin)).setText(R.string.signouting);

			ClientCommonApplication.getInstance().getConnectionManager().logout(connectionListener);
		} else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN".equals(action)) {
			// Sign-in goes ahead only when this flag equals ssoPending. Example: the browser
			// launch returned true and the extra is true, so it signs in with the serialized user
			// info. If the launch returned true and the extra is missing (read as false), the SSO
			// failure dialog shows.
			boolean isTokenEncrypted = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", false);

			if (ssoPending == isTokenEncrypted) {
				// Reset so that a second SSO result intent is checked against false, not the
				// earlier launch.
				ssoPending = false;

				UserInfo ssoUserInfo = (UserInfo) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO");

				startSignIn(ssoUserInfo);
			} else {
				String errorMsg = getString(R.string.sso_login_failed);

				showSsoLoginFailed(errorMsg);
			}
		} else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED".equals(action)) {
			String errorMsg = getString(R.string.sso_login_failed);

			showSsoLoginFailed(errorMsg);
		} else if ("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ".equals(action)) {
			// The provider list arrives as an intent extra. A server change wipes the stored
			// credentials first; otherwise saved info is loaded only if none is in memory.
			ssoIdps = (ArrayList<IdentityProvider>) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST");

			if (getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", false)) {
				clearServerSettings();
			} else if (userInfo == null) {
				loadLastUserInfo();
			}

			showCredentialsView();
		}
	}

	/**
	 * Picks the first case that applies. If a saved session restores, the full credentials and
	 * remember flag are used. Otherwise, if a token type is stored, only the username may be kept.
	 * Otherwise the remember-password option decides whether the account helper supplies the
	 * password.
	 */
	private void loadLastUserInfo() {
		// restored ends up true only when restore info exists and restoreSession() also succeeds.
		// A failed restore falls through to the token-type case.
		boolean restored = PreferenceStore.isRestoreInfoAvailable();
		if (restored) {
			restored = PreferenceStore.restoreSession();
		}

		String username = PreferenceStore.getLastLoggedInUser();
		boolean hasTokenType = PreferenceStore.hasLastTokenType();
		int tokenType = PreferenceStore.getLastTokenType();

		if (restored) {
			// Restore last password.
			String password = PreferenceStore.getPassword();
			boolean rememberPassword = PreferenceStore.isRememberPasswordEnabled();

			userInfo = new UserInfo(username, password, tokenType, rememberPassword);
		} else if (hasTokenType) {
			// Do not restore password.
			if (tokenType == 2) {
				// Token type 2 keeps the username, so only the password has to be typed again. Any
				// other stored type blanks both fields.
				userInfo = new UserInfo(username, "", tokenType, false);
			} else {
				userInfo = new UserInfo("", "", tokenType, false);
			}
		} else if (AppConfig.enableRememberPasswordOption) {
			String password = "";

			boolean rememberPassword = PreferenceStore.isRememberPasswordEnabled();

			// The account helper is given the remember flag along with the username, and its
			// result becomes the restored password.
			password = credentialStore.getStoredPassword(username, rememberPassword);
			userInfo = new UserInfo(username, password, rememberPassword);
		} else {
			// Ensure no password is stored when remember password feature is turned off.
			credentialStore.clearAllPasswords();
			userInfo = new UserInfo(username, "", false);
		}
	}

	/**
	 * Changes only visibility and state. The fragment in this panel calls onContinue, which moves
	 * on to showLoading.
	 */
	private void showServerNumberView() {
		state = stateServerNumber;

		serverNumberLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		credentialsLayout.setVisibility(View.GONE);
		signingLayout.setVisibility(View.GONE);
	}

	/**
	 * Wipes the persisted user, password and remember flag, and replaces the in-memory userInfo
	 * while keeping the last token type.
	 */
	private void clearServerSettings() {
		PreferenceStore.setLastLoggedInUser("");
		PreferenceStore.setPassword("");
		PreferenceStore.setRememberPassword(false);
		userInfo = new UserInfo("", "", PreferenceStore.getLastTokenType(), false);
	}

	/**
	 * hasServerChange is carried to the UI-thread callback, which then clears server settings
	 * before building the credentials panel.
	 */
	private void showLoading(final boolean hasServerChange) {
		state = stateLoading;

		serverNumberLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		credentialsLayout.setVisibility(View.GONE);
		signingLayout.setVisibility(View.GONE);

		// Reset so that a Cancel pressed during an earlier load does not suppress this discovery.
		loginCancelled = false;

		ProgressBar progress = (ProgressBar) loadingLayout.findViewById(R.id.login_loading_progressbar);
		Drawable wrappedDrawable = progress.getIndeterminateDrawable().mutate();
		wrappedDrawable.setColorFilter(ContextCompat.getColor(this, R.color.LoginText), PorterDuff.Mode.MULTIPLY);
		progress.setIndeterminateDrawable(wrappedDrawable);

		Button cancel = (Button) loadingLayout.findViewById(R.id.login_cancel);

		boolean canUseTelephony = ActivityHelper.canUseTelephony(this);

		// Cancel is hidden only for a single login option on a device without usable telephony.
		// Otherwise it marks the load cancelled and returns to the server/number panel, and the
		// discovery result is then dropped.
		if (LoginMenuProvider.isSingleLoginOption() && !canUseTelephony) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loginCancelled = true;

					showServerNumberView();
				}
			});
		}

		// discoverIdps may block, so it runs on its own thread. The result reaches the views only
		// through runOnUiThread.
		Thread thread = new Thread("getSsoThread") {

			public void run() {
				final ArrayList<IdentityProvider> idps = LoginMenuProvider.discoverIdps(LoginActivity.this);
				if (!loginCancelled) {
					// The token type is refreshed from preferences before the credentials panel
					// reads it from userInfo.
					userInfo.setTokenType(PreferenceStore.getLastTokenType());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is only changed on the UI thread, and only while loading.
							if (state != stateLoading) {
								return;
							}
							ssoIdps.clear();
							ssoIdps.addAll(idps);

							// Same branching as the edit-info intent: clear settings on a server
							// change, otherwise load saved info only if none is in memory.
							if (hasServerChange) {
								clearServerSettings();
							} else if (userInfo == null) {
								loadLastUserInfo();
							}

							showCredentialsView();
						}
					});
				}
			}
		};

		thread.start();
	}

	/**
	 * Rebuilds the SSO area from ssoIdps and fills the fields from userInfo each time it is
	 * called. Every caller in this class reaches it on the UI thread, either directly or through
	 * runOnUiThread.
	 */
	final void showCredentialsView() {
		state = stateCredentials;

		serverNumberLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		credentialsLayout.setVisibility(View.VISIBLE);
		signingLayout.setVisibility(View.GONE);

		View ssoLayout = credentialsLayout.findViewById(R.id.login_sso_layout);

		if (!ssoIdps.isEmpty()) {
			ssoLayout.setVisibility(View.VISIBLE);

			LinearLayout ssoLinearLayout = (LinearLayout) ssoLayout.findViewById(R.id.login_sso_linear_layout);
			// Existing buttons are removed first, so repeated calls do not stack duplicate
			// buttons.
			ssoLinearLayout.removeAllViews();

			ArrayList<View> ssoButtons = new ArrayList<>();
			boolean hasBroadworks = false;
			boolean showSubtitle;

			// The first pass only checks whether any provider carries the broadworks_tag value.
			// That decides later whether the username/password section stays visible next to the
			// SSO buttons.
			for (final IdentityProvider idp : ssoIdps) {
				String tag = idp.getTag();
				if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase(getString(R.string.broadworks_tag))) {
					hasBroadworks = true;

					break;
				}
			}

			// A provider with an empty or unknown tag is skipped. Only the fixed tag resources map
			// to a logo and title. The four standard tags always show a subtitle, and the custom
			// tags show one only when more than one provider is listed.
			for (final IdentityProvider idp : ssoIdps) {
				SsoButton button = new SsoButton(this);

				String tag = idp.getTag();
				if (TextUtils.isEmpty(tag)) {
					continue;
				}

				int logo;
				String title;
				showSubtitle = false;

				if (tag.equalsIgnoreCase(getString(R.string.google_tag))) {
					logo = R.drawable.google;
					title = getString(R.string.google);
					showSubtitle = true;
				} else if (tag.equalsIgnoreCase(getString(R.string.okta_tag))) {
					logo = R.drawable.okta;
					title = getString(R.string.okta);
					showSubtitle = true;
				} else if (tag.equalsIgnoreCase(getString(R.string.microsoft_tag))) {
					logo = R.drawable.microsoft;
					title = getString(R.string.microsoft);
					showSubtitle = true;
				} else if (tag.equalsIgnoreCase(getString(R.string.other_tag))) {
					logo = R.drawable.other;
					title = getString(R.string.other);
					showSubtitle = true;
				} else if (tag.equalsIgnoreCase(getString(R.string.custom1_tag))) {
					logo = R.drawable.sso_custom1;
					title = getString(R.string.sso_custom1);
				} else if (tag.equalsIgnoreCase(getString(R.string.custom2_tag))) {
					logo = R.drawable.sso_custom2;
					title = getString(R.string.sso_custom2);
				} else if (tag.equalsIgnoreCase(getString(R.string.custom3_tag))) {
					logo = R.drawable.sso_custom3;
					title = getString(R.string.sso_custom3);
				} else if (tag.equalsIgnoreCase(getString(R.string.custom4_tag))) {
					logo = R.drawable.sso_custom4;
					title = getString(R.string.sso_custom4);
				} else {
					continue;
				}

				// The size counts every provider, including skipped ones. Example: one custom
				// provider plus a broadworks_tag entry gives a size of 2, so the custom button
				// shows a subtitle.
				if (ssoIdps.size() > 1) {
					showSubtitle = true;
				}
				button.configure(logo, title, showSubtitle);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSsoLogin(idp);
					}
				});

				ssoButtons.add(button);
				// At most four buttons are built. Providers after the fourth usable one are
				// ignored.
				if (ssoButtons.size() >= 4) { // Only support up to 4 IdPs.
					break;
				}
			}

			// Add the buttons in tab order.
			if (ssoButtons.size() >= 3) {
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(ssoButtons.get(0));
				row.addView(ssoButtons.get(1));
				ssoLinearLayout.addView(row);

				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(ssoButtons.get(2));
				if (ssoButtons.size() > 3) {
					row.addView(ssoButtons.get(3));
				} else {
					Space spacer = new Space(this);
					spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
					row.addView(spacer);
				}
				ssoLinearLayout.addView(row);
			} else {
				for (View view : ssoButtons) {
					ssoLinearLayout.addView(view);
				}
			}

			// The username/password section shows alongside SSO only when a broadworks_tag
			// provider exists.
			if (hasBroadworks) {
				this.findViewById(R.id.login_top_layout).setVisibility(View.VISIBLE);
			} else {
				this.findViewById(R.id.login_top_layout).setVisibility(View.GONE);
			}

			// Without BroadWorks authentication, show the notification text instead of the SSO title.
			if (ssoButtons.size() > 0 && !hasBroadworks) {
				this.findViewById(R.id.sso_notification).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.sso_notification)).setMovementMethod(new ScrollingMovementMethod());
				this.findViewById(R.id.sso_title_layout).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.sso_notification).setVisibility(View.GONE);
				// If no SSO buttons are enabled, hide the title strings.
				if (!ssoButtons.isEmpty() && hasBroadworks) {
					this.findViewById(R.id.sso_title_layout).setVisibility(View.VISIBLE);
				} else {
					this.findViewById(R.id.sso_title_layout).setVisibility(View.GONE);
				}
			}
		} else {
			// With no providers, the SSO area is hidden and the username/password section always
			// shows.
			ssoLayout.setVisibility(View.GONE);
			this.findViewById(R.id.login_top_layout).setVisibility(View.VISIBLE);
		}

		final EditText usernameEdit = (EditText) credentialsLayout.findViewById(R.id.username);
		final EditText passwordEdit = (EditText) credentialsLayout.findViewById(R.id.password);
		final TextInputLayout showPassword = (TextInputLayout) credentialsLayout.findViewById(R.id.passwordLayout);
		final CompoundButton rememberPassword = (CompoundButton) credentialsLayout.findViewById(R.id.remember_password);
		final ImageView settingsButton = (ImageView) credentialsLayout.findViewById(R.id.settings_button);
		final Button signInButton = (Button) credentialsLayout.findViewById(R.id.signin);

		String username = userInfo.getUsername();
		String domain = PreferenceStore.getXsiDomain();
		if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(username) && username.contains(domain)) {
			username = username.replace("@" + domain, "");
		}
		int tokenType = userInfo.getTokenType();

		// Token type -1 (plain password) shows the username and the restored password, and marks
		// it as saved. Type 2 shows only the username. Any other type, SSO included, shows empty
		// fields.
		if (tokenType == -1) {
			usernameEdit.setText(username);

			String password = userInfo.getPassword();

			hasSavedPassword = !TextUtils.isEmpty(password);
			passwordEdit.setText(password);
		} else if (tokenType == 2) {
			usernameEdit.setText(username);
			passwordEdit.setText("");
		} else {
			usernameEdit.setText("");
			passwordEdit.setText("");
		}

		// The remember checkbox appears only for plain-password logins when the option is
		// configured. It starts disabled if the password field is empty.
		if (!AppConfig.enableRememberPasswordOption || tokenType != -1) {
			rememberPassword.setVisibility(View.GONE);
		} else {
			rememberPassword.setText(R.string.remember_my_password);
			rememberPassword.setChecked(userInfo.isRememberPassword());
			rememberPassword.setVisibility(View.VISIBLE);
			rememberPassword.setEnabled(!TextUtils.isEmpty(passwordEdit.getText().toString()));
		}

		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Edit the username should always clear password and remember password option.
				passwordEdit.setText("");
				rememberPassword.setChecked(false);
			}
		});
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to its full-screen extracted
		// editor in landscape.
		usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// The password field is given the username field's typeface, so both fields render in the
		// same font.
		passwordEdit.setTypeface(usernameEdit.getTypeface());
		passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The sign-in button is re-evaluated only on password changes. Username edits
				// reach it through the password clear in the username watcher, which fires this
				// watcher.
				updateSignInButton(usernameEdit, passwordEdit, signInButton);
				boolean isEmpty = StringUtils.isBlank(s.toString());
				rememberPassword.setEnabled(!isEmpty);

				// hasSavedPassword is true only while the field still shows a restored password.
				// Clearing the field drops it, so any new typing then enables the visibility toggle.
				if (isEmpty) {
					showPassword.setPasswordVisibilityToggleEnabled(false);

					hasSavedPassword = false;
				} else if (hasSavedPassword) {
					showPassword.setPasswordVisibilityToggleEnabled(false);
				} else {
					showPassword.setPasswordVisibilityToggleEnabled(true);
				}
			}
		});

		// The toggle starts disabled. The watcher enables it only once a fresh password has been
		// typed.
		showPassword.setPasswordVisibilityToggleEnabled(false);

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current field values are copied into userInfo first, so they are not lost if
				// the panel is rebuilt from userInfo later.
				userInfo.setUsername(usernameEdit.getText().toString().trim());
				userInfo.setPassword(passwordEdit.getText().toString());
				userInfo.setRememberPassword(rememberPassword.isChecked());

				ArrayList<OptionItem> items = new ArrayList<>();
				final int SETTINGS = 1;
				final int EDIT_LOGIN_INFO = 2;

				items.add(new OptionItem(getString(R.string.preferences), SETTINGS));
				boolean canUseTelephony = ActivityHelper.canUseTelephony(LoginActivity.this);

				// The edit-login-info item is offered when telephony is usable, the menu has more
				// than one item, or its only item is manual. Otherwise the button opens
				// preferences directly with no menu.
				if (canUseTelephony || (LoginMenuProvider.getLoginMenuItems().size() > 1 || (LoginMenuProvider.getLoginMenuItems().size() == 1 && LoginMenuProvider.getLoginMenuItems().get(0).isManual()))) {
					items.add(new OptionItem(getString(R.string.edit_login_info), EDIT_LOGIN_INFO));

					final OptionsAdapter adapter = new OptionsAdapter(LoginActivity.this, items);

					final ListView menuListView = new ListView(LoginActivity.this);
					menuListView.setDivider(ContextCompat.getDrawable(LoginActivity.this, R.color.Separators));
					menuListView.setDividerHeight(1);
					menuListView.setCacheColorHint(ContextCompat.getColor(LoginActivity.this, R.color.ContentBackground));

					menuListView.setAdapter(adapter);

					ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
					builder.setNegativeButton(R.string.call_cancel, null).setCustomView(menuListView).setCancelable(true).setCanceledOnTouchOutside();

					final ButtonDialog menuDialog = builder.create();

					menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Items are matched by id, not position, so reordering the list keeps
							// each action tied to its entry.
							final int itemId = items.get(position).getId();
							if (itemId == SETTINGS) {
								Intent intent = new Intent(LoginActivity.this, PreferencesActivity.class);
								startActivity(intent);
							} else if (itemId == EDIT_LOGIN_INFO) {
								Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
								startActivity(intent);
							}

							menuDialog.dismiss();
						}
					});

					menuDialog.show();
				} else {
					Intent intent = new Intent(LoginActivity.this, PreferencesActivity.class);
					startActivity(intent);
				}
			}
		});

		final String passLink = getString(R.string.forgotpasswordlink);
		// The forgot-password link shows only when the link resource is non-empty. An empty label
		// falls back to showing the link itself.
		if (!TextUtils.isEmpty(passLink)) {
			String text = getString(R.string.forgot_my_password);

			text = TextUtils.isEmpty(text) ? passLink : text;
			TextView forgotPwdText = (TextView) credentialsLayout.findViewById(R.id.forgotpwd);
			forgotPwdText.setVisibility(View.VISIBLE);
			forgotPwdText.setText(text);

			forgotPwdText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The language defaults to "en". On API 24 and later it comes from the first
					// locale in the list, and below that from the single configuration locale.
					// Example: a French first locale opens passLink + "?lang=fr".
					String lang = "en";
					
					if (Build.VERSION.SDK_INT >= 24) {
						LocaleList localeList = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
						if (localeList.size() > 0) {
							lang = localeList.get(0).getLanguage();
						}
					} else {
						lang = CallController.getInstance().getContext().getResources().getConfiguration().locale.getLanguage();
					}

					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(passLink + "?lang=" + lang));
					// A failure to open the link, such as no app able to handle VIEW, is only
					// logged. The user sees no message.
					try {
						startActivity(viewIntent);
					} catch (final Exception e) {
						Logger.error(TAG, "", e);
					}
				}
			});
		}

		TextView tv_version = (TextView) credentialsLayout.findViewById(R.id.tv_version);
		// The version label is optional in the layout, so a missing view is tolerated.
		if (tv_version != null) {
			tv_version.setText(AppInfo.getVersionName(this));
		}

		signInButton.setText(R.string.sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is not, so surrounding spaces count as
				// part of the password.
				final String username = usernameEdit.getText().toString().trim();
				final String password = passwordEdit.getText().toString();

				// Without network only a toast appears. Empty fields do nothing, since the button
				// is normally disabled then. In every case the keyboard is hidden afterwards.
				if (!ClientCommonApplication.getInstance().getConnectionManager().hasNetwork()) {
					Toast.makeText(LoginActivity.this, R.string.check_network_settings, Toast.LENGTH_SHORT).show();
				} else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
					String formattedUsername = username;
					if (!formattedUsername.contains("@")) {
						String domain = PreferenceStore.getXsiDomain();
						if (!TextUtils.isEmpty(domain)) {
							formattedUsername = formattedUsername + "@" + domain;
						}
					}

					// The name is rejected if it is longer than 161 characters, contains '*', '/'
					// or '\', or has more than one '@'. Example: "a@b@c" has indexOf 1 and
					// lastIndexOf 3, so it is rejected.
					if (formattedUsername.length() > 161 || formattedUsername.contains("*") || formattedUsername.indexOf('@') != formattedUsername.lastIndexOf('@') || formattedUsername.contains("/")
							|| formattedUsername.contains("\\")) {
						Toast.makeText(LoginActivity.this, R.string.username_input_check, Toast.LENGTH_SHORT).show();
					} else {
						// The token type comes from preferences rather than userInfo, so the last
						// stored type decides whether startSignIn fetches a token.
						final int tokenType = PreferenceStore.getLastTokenType();

						startSignIn(new UserInfo(formattedUsername, password, tokenType, rememberPassword.isChecked()));
					}
				}

				ActivityHelper.hideKeyboard(LoginActivity.this, signInButton);
			}
		});

		updateSignInButton(usernameEdit, passwordEdit, signInButton);
	}

	/**
	 * Enabled only when the trimmed username and the untrimmed password are both non-empty.
	 * Example: a password of two spaces enables the button, but a username of two spaces does not.
	 */
	private static void updateSignInButton(final EditText usernameEdit, final EditText passwordEdit, Button signInButton) {
		String username = usernameEdit.getText().toString().trim();

		if (TextUtils.isEmpty(passwordEdit.getText().toString()) || TextUtils.isEmpty(username)) {
			signInButton.setEnabled(false);
		} else {
			signInButton.setEnabled(true);
		}
	}

	private void startMainActivity() {
		startActivity(IntentFactory.createIntent(this, MainActivity.class));
	}

	/**
	 * Every missing permission is added to permissionsList. A group label is added only when a
	 * member is missing and checkPermission returns false, meaning no rationale is due. If any
	 * label is collected, a non-cancelable dialog lists them and requests on OK; otherwise the
	 * request goes out directly. Request code 101 leads to onRequestPermissionsResult.
	 */
	public final void requestRequiredPermissions() {
		final ArrayList<String> permissionsNeeded = new ArrayList<>();
		final ArrayList<String> permissionsList = new ArrayList<>();

		if (!checkPermission(permissionsList, Manifest.permission.CAMERA)) {
			permissionsNeeded.add(getString(R.string.permission_group_camera));
		}

		if (!checkPermission(permissionsList, Manifest.permission.RECORD_AUDIO)) {
			permissionsNeeded.add(getString(R.string.permission_group_audio));
		}

		boolean contactsPermissionRequired = !checkPermission(permissionsList, Manifest.permission.READ_CONTACTS);
		boolean accountPermissionRequired = !checkPermission(permissionsList, Manifest.permission.GET_ACCOUNTS);
		// Contacts and accounts share one label, as do the two call permissions, so each group is
		// listed once even if both of its members qualify.
		if (contactsPermissionRequired || accountPermissionRequired) {
			permissionsNeeded.add(getString(R.string.permission_group_contacts));
		}

		boolean callPermissionRequired = !checkPermission(permissionsList, Manifest.permission.CALL_PHONE);
		boolean phoneStatePermissionRequired = !checkPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
		if (callPermissionRequired || phoneStatePermissionRequired) {
			permissionsNeeded.add(getString(R.string.permission_group_calls));
		}

		// Storage is considered only when DeviceCapabilities reports that storage permission is
		// not supported.
		if (!DeviceCapabilities.supportsStoragePermission() && !checkPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionsNeeded.add(getString(R.string.permission_group_storage));
		}

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// The labels are joined with ", ". Example: camera and audio labels become
				// "<camera>, <audio>", which is inserted into the permission_message_body format.
				StringBuilder message = new StringBuilder();
				message.append(permissionsNeeded.get(0));

				// Rest of the permissions concatenated to a string
				for (int i = 1; i < permissionsNeeded.size(); i++) {
					message.append(", ").append(permissionsNeeded.get(i));
				}

				String title = getString(R.string.permission_message_title);
				String messageBody = String.format(getString(R.string.permission_message_body), message.toString());

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);

						dialog.dismiss();
					}
				};

				new ButtonDialog.Builder(this).setTitle(title).setMessage(messageBody).setPositiveButton(R.string.call_ok, onClickListener).setCancelable(false).create().show();
			} else {
				ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);
			}
		}
	}

	/**
	 * As a side effect, a missing permission is appended to the list. The method returns true when
	 * the permission is granted, and otherwise returns whether a rationale should be shown.
	 */
	private boolean checkPermission(ArrayList<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);

			return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event counts, so a held key acts once. While signing, Back starts a
		// cancel through reconnect only when there is no restore info; otherwise it is swallowed
		// with no action. Back is also swallowed while cancelling or logging out.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (state == stateSigning) {
				if (!PreferenceStore.isRestoreInfoAvailable()) {
					state = stateCancelling;

					((TextView) signingLayout.findViewById(R.id.signin)).setText(R.string.call_cancel);

					Logger.debug(TAG, "onCancelLogin()#started");

					ClientCommonApplication.getInstance().getConnectionManager().reconnect(connectionListener);

					Logger.debug(TAG, "onCancelLogin()#finished");
				}

				return true;
			} else if (state == stateCancelling || state == stateLoggingOut) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Token types 1 and 2 go through a background thread that obtains or checks a long-live token.
	 * Every other type sets the expiry to -1 and completes sign-in on the calling thread.
	 */
	private void startSignIn(final UserInfo currentUserInfo) {
		state = stateSigning;

		serverNumberLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		credentialsLayout.setVisibility(View.GONE);
		signingLayout.setVisibility(View.VISIBLE);
		((TextView) signingLayout.findViewById(R.id.signin)).setText(R.string.signing);

		// Token type 2 is a long-live token, token type 1 an SSO token.
		final boolean mustObtainToken = (currentUserInfo.getTokenType() == 2);
		final boolean ssoToken = (currentUserInfo.getTokenType() == 1);

		if (mustObtainToken || ssoToken) {
			final boolean finalssoToken = ssoToken;

			Thread loginThread = new Thread() {

				@Override
				public void run() {
					try {
						// The password field is first parsed as a long-live token. If it holds
						// none and this is not SSO, it is treated as a password and exchanged with
						// XsiClient using the stored config URI. An SSO login without a token
						// fails.
						LongLiveToken longLiveToken = new LongLiveToken(currentUserInfo.getPassword());

						boolean hasToken = longLiveToken.hasToken();

						if (!hasToken && !finalssoToken) {
							// Treat as password.
							String configUri = PreferenceStore.getConfigUri();

							longLiveToken = XsiClient.fetchLongLiveToken(ContextHelper.getUserAgent(LoginActivity.this), configUri, currentUserInfo.getUsername(), currentUserInfo.getPassword());
							hasToken = longLiveToken.hasToken();
						}

						// On success the token replaces the password, so completeSignIn saves the
						// token, not the typed password.
						if (hasToken) {
							PreferenceStore.setLastTokenExpiration(longLiveToken.getExpiration());

							currentUserInfo.setPassword(longLiveToken.getToken());

							completeSignIn(currentUserInfo);
						} else {
							String errorMsg = getString(R.string.login_failed_wrong_username_and_or_password);

							showLoginFailed(errorMsg);
						}
					} catch (Exception ex) {
						String errorMsg = getString(R.string.login_failed_wrong_username_and_or_password);

						showLoginFailed(errorMsg);
					}
				}
			};

			loginThread.start();
		} else {
			PreferenceStore.setLastTokenExpiration(-1L);

			completeSignIn(currentUserInfo);
		}
	}

	/**
	 * Saves user, password or token, remember flag and token type, then joins a login already in
	 * progress through addLoginListener instead of starting a second one.
	 */
	private void completeSignIn(final UserInfo currentUserInfo) {
		userInfo = currentUserInfo;

		PreferenceStore.setLastLoggedInUser(currentUserInfo.getUsername());
		PreferenceStore.setPassword(currentUserInfo.getPassword());
		PreferenceStore.setRememberPassword(currentUserInfo.isRememberPassword());
		PreferenceStore.setLastTokenType(currentUserInfo.getTokenType());

		ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();

		if (connectionManager.isLoggingIn()) {
			connectionManager.addLoginListener(connectionListener);
		} else {
			connectionManager.login(connectionListener);
		}
	}

	/**
	 * The tag is stored so that a forced sign-out can relaunch the same provider. ssoPending keeps
	 * the launch result for the check in handleIntent.
	 */
	public final void startSsoLogin(final IdentityProvider idp) {
		PreferenceStore.setLastSsoIdpName(idp.getTag());
		ssoPending = ClientCommonApplication.getInstance().getXsiClient().launchSsoBrowser(idp, "btbcsso");
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Login resumes whatever grantResults hold, so a denied permission still continues the
			// login.
			case 101:
				ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * May be called from any thread. The listener is removed first, so this attempt delivers no
	 * more callbacks. The view work is posted to the UI thread, and an empty message skips the
	 * toast.
	 */
	protected final void showLoginFailed(String errorMsg) {
		ClientCommonApplication.getInstance().getConnectionManager().removeLoginListener(connectionListener);

		runOnUiThread(new Runnable() {
			public void run() {
				Logger.debug(TAG, "onLoginFailed()#started");

				showCredentialsView();

				if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}

				Logger.debug(TAG, "onLoginFailed()#finished");
			}
		});
	}

	/**
	 * Same as showLoginFailed, except the message shows in a modal dialog under the SSO error
	 * title.
	 */
	private void showSsoLoginFailed(String errorMsg) {
		ClientCommonApplication.getInstance().getConnectionManager().removeLoginListener(connectionListener);

		runOnUiThread(new Runnable() {
			public void run() {
				Logger.debug(TAG, "onSsoLoginFailed()#started");

				showCredentialsView();

				if (!TextUtils.isEmpty(errorMsg)) {
					ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
					builder.setTitleById(R.string.sso_authentication_error).setMessage(errorMsg).setPositiveButton(R.string.call_ok, null);

					builder.create().show();
				}

				Logger.debug(TAG, "onSsoLoginFailed()#finished");
			}
		});
	}

	/**
	 * One listener instance serves login, reconnect and logout, so the removeLoginListener calls
	 * here and in the failure paths detach the object that was registered.
	 */
	final LoginListener connectionListener = new LoginListener() {

		@Override
		public void onLoginFailed(String errorMsg) {
			LoginActivity.this.showLoginFailed(errorMsg);
		}

		@Override
		public void onEmergencyReady() {
			final LoginListener listener = this;
			// The listener detaches, releases the emergency call if a manager was created, and
			// then opens the main activity on the UI thread.
			ClientCommonApplication.getInstance().getConnectionManager().removeLoginListener(listener);

			if (emergencyManager != null) {
				emergencyManager.releaseEmergencyCall();
			}

			runOnUiThread(new Runnable() {
				public void run() {
					startMainActivity();
				}
			});
		}

		@Override
		public void onLogoutSuccess() {
			LoginListener listener = this;
			ClientCommonApplication.getInstance().getConnectionManager().removeLoginListener(listener);

			Intent intent = getIntent();
			// A missing reason reads as 0 and counts as a voluntary logout: a success toast, then
			// the activity finishes.
			final int logoutReason = intent.getIntExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", 0);

			Logger.debug(TAG, "[trace] onLogoutSuccess()");

			// Reasons 10, 20 and 30 are forced sign-outs.
			if (10 != logoutReason && 20 != logoutReason && 30 != logoutReason) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(LoginActivity.this, R.string.logout_successful, Toast.LENGTH_SHORT).show();

						finish();
					}
				});
			} else {
				// A forced sign-out reloads the saved credentials and rediscovers providers before
				// the UI work is posted. Reason 10 uses the XSI message, and 20 or 30 the SIP
				// message with the app name.
				String username = PreferenceStore.getLastLoggedInUser();
				final int tokenType = PreferenceStore.getLastTokenType();
				String password = PreferenceStore.getPassword();
				boolean rememberPassword = PreferenceStore.isRememberPasswordEnabled();

				userInfo = new UserInfo(username, password, tokenType, rememberPassword);

				final String message;
				if (10 == logoutReason) {
					message = getString(R.string.xsi_forced_signout_dialog_message);
				} else {
					message = getString(R.string.sip_forced_signout_dialog_message, getString(R.string.app_name));
				}

				ssoIdps.clear();
				ArrayList<IdentityProvider> idps = LoginMenuProvider.discoverIdps(LoginActivity.this);
				ssoIdps.addAll(idps);

				runOnUiThread(new Runnable() {
					public void run() {
						showCredentialsView();

						ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
						builder.setTitle(null).setMessage(message);

						builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// After OK, an SSO user (type 1) goes straight back to the
								// provider whose tag matches the last stored name. With no match,
								// the user stays on the credentials panel.
								if (tokenType == 1) {
									String name = PreferenceStore.getLastSsoIdpName();

									for (final IdentityProvider idp : ssoIdps) {
										if (name.equalsIgnoreCase(idp.getTag())) {
											LoginActivity.this.runOnUiThread(new Runnable() {
												public void run() {
													startSsoLogin(idp);
												}
											});

											break;
										}
									}
								}
							}
						});

						builder.setCancelable(false);

						ButtonDialog dialog = builder.create();

						dialog.show();
					}
				});
			}
		}

		@Override
		public void onCertificateNotTrusted() {
			// Two long toasts report the untrusted certificate and the aborted login. The panel is
			// not changed here.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LoginActivity.this, R.string.xmpp_server_certificate_not_trusted, Toast.LENGTH_LONG).show();
                    Toast.makeText(LoginActivity.this, R.string.xmpp_login_aborted, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onLoginAllowed() {
			runOnUiThread(new Runnable() {
				public void run() {
					// The confirmation dialog shows when confirmation is enabled and either the
					// preference asks for it or it is configured to always show. OK there calls
					// continueLogin() at once. Every other path shows the emergency warning
					// instead.
					if (ClientCommonApplication.getInstance().getUcConfiguration().isConfirmationEnabled() && (PreferenceStore.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance().getUcConfiguration().isConfirmationAlwaysShown())) {
						ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
						builder.setTitleById(R.string.confirmation_title).setMessageById(R.string.confirmation_text);
						builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
							}
						});
						builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					} else {
						ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
						builder.setTitleById(R.string.emergency_warning_title).setMessageById(R.string.emergency_warning_text);
						builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// OK on the warning starts the session of the login under way
								// without the prompts, and Cancel only continues the current one.
								ClientCommonApplication.getInstance().getConnectionManager().initializeAsync();
							}
						});
						builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
				}
			});
		}

		@Override
		public void onPermissionsRequired() {
			// The request is posted to the UI thread. Request code 101 then calls continueLogin
			// whatever the user grants.
			runOnUiThread(new Runnable() {
				public void run() {
					requestRequiredPermissions();
				}
			});
		}

		@Override
		public void onLocationUpdateRequired() {
			// The manager is built with the current userInfo credentials. Setup completion
			// notifies the connection manager and shows the emergency warning. Setup failure
			// continues the login. A successful update shows a toast and continues. A deferred
			// update sets the flag that onResume consumes.
			emergencyManager = new Call911Manager(LoginActivity.this, new Call911Listener() {

				@Override
				public void onSetupComplete() {
					// The connection manager is told setup is done before the warning appears. OK
					// then starts the session through initializeAsync, and Cancel calls
					// continueLogin.
					ClientCommonApplication.getInstance().getConnectionManager().onEmergencySetupComplete();

					runOnUiThread(new Runnable() {
						public void run() {
							ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
							builder.setTitleById(R.string.emergency_warning_title).setMessageById(R.string.emergency_warning_text);
							builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									ClientCommonApplication.getInstance().getConnectionManager().initializeAsync();
								}
							});
							builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
								}
							});
							builder.setCancelable(false);
							builder.create().show();
						}
					});
				}

				@Override
				public void onSetupFailed() {
					ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
				}

				@Override
				public void onLocationUpdated() {
					Toast.makeText(LoginActivity.this, getString(R.string.location_updated_successfully), Toast.LENGTH_LONG).show();

					ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
				}

				@Override
				public void onLocationUpdateDeferred() {
					needsLocationUpdate = true;
				}
			}, userInfo.getUsername(), userInfo.getPassword());
			emergencyManager.updateEmergencyLocation();
		}
	};

	@Override
	public final void onContinue(boolean hasServerChange) {
		showLoading(hasServerChange);
	}
}
