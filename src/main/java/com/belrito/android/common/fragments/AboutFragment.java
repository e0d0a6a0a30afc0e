package com.belrito.android.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.AppInfo;
import com.belrito.android.logging.RawResourceReader;
import com.belrito.android.common.activity.call.FocusFragment;

import org.belrito.common.application.ClientCommonApplication;

public class AboutFragment extends FocusFragment implements View.OnClickListener {

	// Log tag
	public static final String			TAG			  = AboutFragment.class.getSimpleName();

	/** Function toolbar */
	private Toolbar						toolbar;

	private Button						infoButton;
	private Button						privacyButton;
	private Button						legalButton;
	private View						infoView;
	private View						webViewLayout;
	private View						topDotLine;
	private View						bottomDotLine;
	private TextView					copyrightView;
	private TextView					versionView;
	private TextView					buildNumberView;
	private WebView						legalWebView;
	private TextView					sendEmailView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null root means the container's layout parameters are not applied to
		// the layout's root view.
		return inflater.inflate(R.layout.about_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		String header = String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name));
		toolbar.setTitle(header);
		// Runs after toolbar is assigned, so onReady can prepare the toolbar's menu.
		onReady();
		toolbar.collapseActionView();
		// The navigation icon only invalidates the options menu and does nothing else here.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			/** @see View.OnClickListener#onClick(View) */
			@Override
			public void onClick(View v) {
				getActivity().supportInvalidateOptionsMenu();
			}
		});

		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);

		infoButton = (Button) view.findViewById(R.id.info);
		infoButton.setOnClickListener(this);

		privacyButton = (Button) view.findViewById(R.id.privacy);
		privacyButton.setOnClickListener(this);

		legalButton = (Button) view.findViewById(R.id.legal);
		legalButton.setOnClickListener(this);

		infoView = view.findViewById(R.id.infoView);
		webViewLayout = view.findViewById(R.id.webViewLayout);

		sendEmailView = (TextView) view.findViewById(R.id.sendEmail);
		sendEmailView.setOnClickListener(this);

		// 2: the dotted lines are not important for accessibility
		topDotLine = view.findViewById(R.id.topDotLine);
		ViewCompat.setImportantForAccessibility(topDotLine, 2);
		bottomDotLine = view.findViewById(R.id.bottomDotLine);
		ViewCompat.setImportantForAccessibility(bottomDotLine, 2);

		versionView = (TextView) view.findViewById(R.id.version_name);
		versionView.setText(buildVersionText());

		copyrightView = (TextView) view.findViewById(R.id.copyright);
		copyrightView.setText(getString(R.string.app_name_with_product_family_prefix) + "\n" + getString(R.string.app_copyright) + "\n" + getString(R.string.app_website));

		buildNumberView = (TextView) view.findViewById(R.id.build_number);
		buildNumberView.setText(AppInfo.getBuildNumber(getActivity()));

		legalWebView = (WebView) view.findViewById(R.id.legalWebView);
		// A wide viewport with overview mode zooms the page out to fit the view width; with zoom
		// disabled, the user cannot change that scale.
		legalWebView.getSettings().setUseWideViewPort(true);
		legalWebView.getSettings().setLoadWithOverviewMode(true);

		legalWebView.getSettings().setJavaScriptEnabled(false);
		legalWebView.getSettings().setBuiltInZoomControls(false);
		legalWebView.getSettings().setSupportZoom(false);

		legalWebView.setBackgroundColor(Color.TRANSPARENT);

		// Privacy policy text view
		TextView privacyTextView = (TextView) view.findViewById(R.id.privacy_text_view);
		String privacyPolicyURL = getString(R.string.privacyPolicyURL);
		
		// An empty privacyPolicyURL string hides the link entirely.
		if (TextUtils.isEmpty(privacyPolicyURL)) {
			privacyTextView.setVisibility(View.GONE);
			
		} else {
			privacyTextView.setVisibility(View.VISIBLE);
			// Every %lang% placeholder becomes language_code, so with the code en a %lang% path
			// segment reads en.
			privacyPolicyURL = privacyPolicyURL.replace("%lang%", getString(R.string.language_code));
			final String url = privacyPolicyURL;
			privacyTextView.setClickable(true);
			privacyTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
		}

		// Simulating a tap on info selects the info pane first, since no button is selected yet.
		infoButton.performClick();
	}

	/**
	 * Appends a tablet or mobile label in parentheses to the version name and inserts the result
	 * into pre_about_mgs_version.
	 */
	private String buildVersionText() {
		String versionName = AppInfo.getVersionName(getActivity());
		if (ClientCommonApplication.getInstance().isTablet()) {
			versionName += " (" + getString(R.string.version_tablet) + ")";
		} else {
			versionName += " (" + getString(R.string.version_mobile) + ")";
		}
		String appVersionText;
		// If formatting with the argument throws, the unformatted string is shown so the screen
		// still gets a version line.
		try {
			appVersionText = getString(R.string.pre_about_mgs_version, versionName);
		} catch (Exception ex) {
			appVersionText = getString(R.string.pre_about_mgs_version);
		}
		return appVersionText;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			// Each branch does nothing when its button is already selected, so repeated taps
			// neither reload the WebView nor reset the pane.
			if (!infoButton.isSelected()) {
				infoButton.setSelected(true);
				privacyButton.setSelected(false);
				legalButton.setSelected(false);
				infoView.setVisibility(View.VISIBLE);
				webViewLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.privacy:
			if (!privacyButton.isSelected()) {
				// The raw-resource base URL lets relative references inside the HTML resolve
				// against raw resources.
				legalWebView.loadDataWithBaseURL("file:///android_res/raw/", RawResourceReader.readRaw(getActivity(), R.raw.license), "text/html", null, null);
				infoButton.setSelected(false);
				privacyButton.setSelected(true);
				legalButton.setSelected(false);
				infoView.setVisibility(View.GONE);
				webViewLayout.setVisibility(View.VISIBLE);
				// The email link is shown only with the privacy text; legal hides it, and info
				// leaves its visibility unchanged.
				sendEmailView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.legal:
			if (!legalButton.isSelected()) {
				legalWebView.loadDataWithBaseURL("file:///android_res/raw/", RawResourceReader.readRaw(getActivity(), R.raw.legal), "text/html", null, null);
				infoButton.setSelected(false);
				privacyButton.setSelected(false);
				legalButton.setSelected(true);
				infoView.setVisibility(View.GONE);
				webViewLayout.setVisibility(View.VISIBLE);
				sendEmailView.setVisibility(View.GONE);
			}
			break;
		case R.id.sendEmail:
			// Falls through to default, which only breaks.
			sendLicenseEmail(getActivity());

		default:
			break;
		}
	}

	/** @see Fragment#onResume() */
	@Override
	public void onResume() {
		super.onResume();
		// toolbar is null until onViewCreated runs; after that, its title is announced for
		// accessibility on each resume.
		if (toolbar != null) {
			AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
		}
	}

	/** @see FocusFragment#onReady() */
	@Override
	public final void onReady() {
		// Guards against onReady running while no activity is attached.
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}
		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	/** @see FocusFragment#getDefaultFocusView() */
	@Override
	protected final View getDefaultFocusView() {
		return null;
	}

	/**
	 * Reads the license HTML, reduces it to plain text with Html.fromHtml, and sends it with the
	 * app name and the license agreement label as the subject.
	 */
	public static void sendLicenseEmail(Context context) {
		String privacyData = RawResourceReader.readRaw(context, R.raw.license);

		String emailSubject = context.getResources().getString(R.string.app_name) + "- " + context.getResources().getString(R.string.license_agreement);
		RawResourceReader.sendEmail(context, emailSubject, Html.fromHtml(privacyData).toString());
	}
}
