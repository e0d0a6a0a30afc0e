/*
 * Handles CALL and VIEW intents whose URI host names what to do: an authCallback host passes an
 * SSO token on to LoginActivity, while the call hosts turn the URI path into a phone number. The
 * number is checked, cleaned and stored on the application as a pending call request, and
 * LauncherActivity is started so the usual login and routing run before the call. Every path
 * finishes this activity.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.invite.UrlCallRequest;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.UserInfo;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.crypto.StorageCipher;

import java.util.regex.Pattern;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Url scheme activity.
 */
public class UrlSchemeActivity extends Activity {
    private static final String TAG = UrlSchemeActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.trace(TAG, "onCreate  intent="
                + getIntent());

        final Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        final String action = intent.getAction();

        if (!"android.intent.action.CALL".equals(action)
                && !"android.intent.action.VIEW".equals(action)) {
            finish();
            return;
        }

        final Uri data = intent.getData();

        if (data == null) {
            finish();
            return;
        }

        final String scheme = data.getScheme();
        // The URI's host, not its scheme, selects the action; for example, a URI whose host is
        // callvoip and whose path is "/+64-21,,5" takes the VoIP call branch.
        final String urlScheme = data.getHost();
        final String phone = data.getPath();

        Logger.info(TAG,
                "Scheme:" + scheme + " Host: " + urlScheme + " Path:" + phone);

        if ("authCallback".equalsIgnoreCase(urlScheme)) {
            // The identity provider's redirect after an SSO sign-in (XsiUrlBuilder.getSsoUrl):
            // the token, encrypted with the key the login sent, goes back to the login screen.
            String token = data.getQueryParameter("token");
            boolean encrypted = false;
            try {
                // If decryption throws, the raw query value is kept and the flag stays false, so
                // LoginActivity learns whether the token it gets is still encrypted.
                token = StorageCipher.decryptWithPrivateKey(this, "initial", token);
                encrypted = true;
            } catch (Exception e) {
                Logger.info(TAG, "SSO token is not encrypted");
            }
            Intent login = IntentFactory.createIntent(this, LoginActivity.class);
            // A missing or blank token, before or after decryption, switches the action to the
            // failure action while still sending the user extra.
            login.setAction(StringUtils.isBlank(token) ? "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED"
                    : "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN");
            login.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", encrypted);
            login.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO",
                    new UserInfo(data.getQueryParameter("user"), token, 1, false));
            startActivity(login);
            finish();
            return;
        }

        final int callOption;

        // Each known host maps to a fixed call option code; the plain "call" host uses whichever
        // outgoing option is set in CallSettings, and unknown hosts end with an error toast.
        if ("callvoip".equalsIgnoreCase(urlScheme)) {
            callOption = 3;
        } else if ("callvoipvideo".equalsIgnoreCase(urlScheme)) {
            callOption = 5;
        } else if ("callthrough".equalsIgnoreCase(urlScheme)) {
            callOption = 0;
        } else if ("callback".equalsIgnoreCase(urlScheme)) {
            callOption = 1;
        } else if ("call".equalsIgnoreCase(urlScheme)) {
            callOption = CallSettings.getInstance().getOutgoingCallOption();
        } else {
            Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG)
                    .show();

            finish();
            return;
        }

        // The path always begins with "/", so a length of 1 means the slash alone with no number
        // after it.
        if (StringUtils.isBlank(phone) || phone.length() == 1) {
            Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG)
                    .show();

            finish();
            return;
        }

        String strippedPhone = phone.substring(1);

        // Allows an optional leading "+" followed only by digits, "#", "*", ",", ";" and "-"; any
        // letters or spaces reject the URI.
        final Pattern pat = Pattern
                .compile("\\+?[0-9#\\*,;\\-]*");

        if (!pat.matcher(strippedPhone).matches()) {
            Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG)
                    .show();

            finish();
            return;
        }

        // stripSeparators drops the hyphens and each run of commas becomes one ";", so "+64-21,,5"
        // becomes "+6421;5".
        strippedPhone = PhoneNumberUtils.stripSeparators(strippedPhone)
                .replaceAll(",{1,}", ";");
        Logger.info(TAG, "Phone: " + strippedPhone);

        final ClientCommonApplication application = ClientCommonApplication
                .getInstance();

        Intent launchIntent = IntentFactory.createIntent(application,
                LauncherActivity.class);
        // Stored before LauncherActivity starts so the request is already waiting when the launch
        // is routed.
        application.setPendingUrlCallRequest(new UrlCallRequest(strippedPhone, callOption));

        startActivity(launchIntent);

        finish();
    }
}
