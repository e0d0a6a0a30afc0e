/*
 * Guides the user through confirming an emergency (911) location before an emergency call, and
 * opens the pages where that location is set. updateEmergencyLocation reads the UC configuration
 * and then completes at once, shows a basic or advanced dialog, or fails. The advanced path starts
 * a Call911 verification whose events return through the ICall911EventsListener methods. These
 * show a waiting dialog, open a redirect page with credentials, and end in success or a retry
 * dialog. Results reach the Call911Listener as setup complete, failed, deferred or location
 * updated. Static helpers keep the last dialled emergency number, fill the native dialer and open
 * the update page on demand.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.EmergencyLocationState;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.StringUtils;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import org.belrito.client.common.R;

/**
 * Handles emergency (911) location verification and dialing.
 */
public class Call911Manager implements ICall911EventsListener {

    /**
     * Last called emergency number.
     */
    private static String lastEmergencyNumber;

    /** Log Tag */
    private static final String TAG = Logger.getTag(Call911Manager.class);

    /**
     * Activity which owns this dialog.
     */
    private Activity activity;

    /**
     * Emergency location verification client.
     */
    private Call911 emergencyCall;

    /**
     * Emergency location listener which will be activated after user completes emergency location
     */
    private Call911Listener emergencyListener;

    /**
     * Progress dialog which will be displayed during verification.
     */
    private ButtonDialog emergencyLocationProgressDialog;

    /**
     * Credentials for the emergency location service, passed into Call911Configuration and
     * embedded in redirect URLs.
     */
    private String username;

    private String password;

    /**
     * Creates the instance of Call911Manager.
     * 
     * @param activity The Activity which owns this alert.
     * @param emergencyListener Listener to receive 911 events.
     * @param username User name for the emergency location service.
     * @param password Password for the emergency location service.
     */
    public Call911Manager(Activity activity, Call911Listener emergencyListener, String username,
            String password) {
        // Only stores references; nothing starts until updateEmergencyLocation is called.
        this.activity = activity;
        this.emergencyListener = emergencyListener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onVerificationSuccessful() {
        Logger.info(TAG, "onVerificationSuccessful");
        // Every Call911 event is posted to the UI thread, whichever thread Call911 calls from,
        // because each one shows or dismisses dialogs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a finishing activity and against a progress dialog that was never
                // built or is already closed; the dialog exists only after onWaitingForStatus.
                if (activity != null && !activity.isFinishing()
                        && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }
                // Only a one-time recurrence records the update. This lets updateEmergencyLocation
                // skip the dialogs later while EmergencyLocationState reports no update required.
                if (isRecurringOnce()) {
                    EmergencyLocationState.markLocationUpdated();
                }
                emergencyListener.onLocationUpdated();
            }
        });
    }

    @Override
    public void onVerificationFailed(int cause) {
        Logger.info(TAG, "onVerificationFailed");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()
                        && emergencyLocationProgressDialog != null
                        && emergencyLocationProgressDialog.isShowing()) {
                    emergencyLocationProgressDialog.dismiss();
                }
                // Failure is not reported to the listener directly; the retry dialog decides
                // between another attempt and onSetupFailed.
                showEmergencyLocationUpdateRetryDialog();
            }
        });
    }

    @Override
    public void onRedirectUrl(final String redirectUrl) {
        Logger.info(TAG, "onRedirectUrl");
        // Saved before the browser opens, so updateEmeregencyLocationOnDemand can reopen the same
        // page later.
        EmergencyLocationState.setRedirectUrl(redirectUrl);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String urlWithCredentials;
                // The configuration chooses how credentials go into the URL: as user info before
                // the host, or as query parameters.
                if (CallController.getInstance().getUCConfiguration().isCredentialsPrependedToUrl()) {
                    urlWithCredentials = prependUsernameAndPasswordToURL(redirectUrl, username,
                            password);
                } else {
                    urlWithCredentials = appendUsernameAndPasswordToURL(redirectUrl, username,
                            password);
                }

                openInExternalBrowser(urlWithCredentials);
            }
        });
    }

    @Override
    public void onWaitingForStatus() {
        Logger.info(TAG, "onWaitingForStatus");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEmergencyLocationStatusWaitingDialog();
            }
        });
    }

    /**
     * Checks the emergency location configuration and either shows the matching dialog or lets
     * the emergency call proceed.
     */
    public void updateEmergencyLocation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With emergency location disabled, the call proceeds without any dialog.
                if (!CallController.getInstance().getUCConfiguration().isEmergencyLocationEnabled()) {
                    emergencyListener.onSetupComplete();
                    return;
                }

                // There is no need to present any dialog to the user if the emergency location
                // has already been updated.
                if (isRecurringOnce() && !EmergencyLocationState.isUpdateRequired()) {
                    emergencyListener.onSetupComplete();
                    return;
                }

                // At this point the app knows it needs to send an emergency notification
                // (depending on the user settings).

                String redirectUrl = CallController.getInstance().getUCConfiguration()
                        .getEmergencyLocationUrl();
                // Basic mode only opens the configured page in a browser; advanced mode runs a
                // Call911 verification first.
                boolean isBasicEmergencyLocationUpdate = !CallController.getInstance()
                        .getUCConfiguration().isAdvancedEmergencyLocation();
                // Both modes need the configured URL. Without it, basic mode lets the call
                // proceed, while advanced mode shows a toast and fails setup.
                if (!StringUtils.isBlank(redirectUrl)) {

                    // Basic emergency location update
                    if (isBasicEmergencyLocationUpdate) {
                        showBasicEmergencyLocationDialog();
                        return;
                    }

                    // Advanced emergency location update
                    showAdvancedEmergencyLocationDialog();

                } else {

                    // Invalid configuration
                    if (isBasicEmergencyLocationUpdate) {
                        emergencyListener.onSetupComplete();

                    } else {
                        Toast
                                .makeText(
                                        activity,
                                        activity.getString(
                                                R.string.incomplete_emergency_location_configuration),
                                        Toast.LENGTH_LONG)
                                .show();
                        emergencyListener.onSetupFailed();
                    }
                }
            }

        });
    }

    /**
     * Release emergency call.
     */
    public void releaseEmergencyCall() {
        // Does nothing when no verification exists. Nulling the field makes stopVerifyLocation and
        // any later release skip it.
        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    /**
     * Starts the emergency location verification with the configured session request URL. A
     * failure to start is reported through onVerificationFailed.
     * 
     * @param emergencyListener Listener to receive 911 events.
     */
    private void sendEmergencyLocationConfig(String username, String password,
            Call911Listener emergencyListener) {
        // Replaces the stored listener so later events reach the one passed in; both callers here
        // pass the field itself, so its value does not change.
        this.emergencyListener = emergencyListener;

        UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        Call911Configuration configuration = new Call911Configuration();
        configuration.setIgnoreSslErrors(false);
        configuration.setUserAgent(ucConfiguration.getUserAgent());
        configuration.setUsername(username);
        configuration.setPassword(password);
        configuration.setSessionRequestURL(ucConfiguration.getEmergencyLocationUrl());
        // Session URL and expiry come from the same UC configuration that updateEmergencyLocation
        // checked.
        configuration.setExpirationTimeout(ucConfiguration.getEmergencyLocationExpirationTimeout());

        try {
            // Any previous verification is released before a retry creates a new one, so the field
            // holds only the latest Call911.
            releaseEmergencyCall();
            emergencyCall = new Call911(configuration);
            emergencyCall.addEventsListener(this);
            // A false start and any exception are both reported as onVerificationFailed with cause
            // 0, which puts up the retry dialog on the UI thread.
            if (!emergencyCall.startVerifyLocation()) {
                onVerificationFailed(0);
            }

        } catch (Exception e) {
            Logger.error(TAG, "Call911 failed", e);
            onVerificationFailed(0);
        }
    }

    private void stopVerifyLocation() {
        if (emergencyCall != null) {
            emergencyCall.stopVerifyLocation(0);
        }
    }

    private void showEmergencyLocationStatusWaitingDialog() {
        // Built lazily once and kept in the field, so repeated waiting events reuse one dialog and
        // the success and failure callbacks can dismiss it.
        if (emergencyLocationProgressDialog == null) {
            ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
            builder.setTitle((CharSequence) null);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView txt = new TextView(activity);
            txt.setText(R.string.validating_location);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.AdaptiveBodyStyle));
            // Padding is in pixels: 100 above and 100 below the text.
            txt.setPadding(0, 100, 0, 100);
            txt.setGravity(Gravity.CENTER_HORIZONTAL);

            layout.addView(txt);

            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);

            layout.addView(progressBar);

            builder.setCustomView(layout);
            // The cancel button and the cancel listener both stop and release the verification,
            // then return to the advanced dialog, where the user can start over or cancel setup.
            builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    stopVerifyLocation();

                    // release the emergency call
                    releaseEmergencyCall();

                    showAdvancedEmergencyLocationDialog();

                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    stopVerifyLocation();

                    // release the emergency call
                    releaseEmergencyCall();

                    showAdvancedEmergencyLocationDialog();

                    dialog.dismiss();
                }
            });

            emergencyLocationProgressDialog = builder.create();
        }

        // A dialog already on screen is not shown a second time.
        if (!activity.isFinishing() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }
    }

    private void showBasicEmergencyLocationDialog() {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setMessageById(R.string.emergency_location_dialog_body_text);
        // Update opens the configured page in a browser and tells the listener that the update is
        // deferred.
        builder.setNeutralButton(R.string.update_911_location,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateBasicEmergencyLocation();
                        dialog.dismiss();
                    }
                });
        // Accept lets the call go ahead without an update; for a one-time recurrence it still
        // counts as updated.
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecurringOnce()) {
                    EmergencyLocationState.markLocationUpdated();
                }
                emergencyListener.onSetupComplete();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onSetupFailed();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setMultiLineButtons();

        ButtonDialog basicEmergencyLocationDialog = builder.create();
        if (!activity.isFinishing()) {
            basicEmergencyLocationDialog.show();
        }
    }

    private void showAdvancedEmergencyLocationDialog() {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setMessageById(R.string.emergency_location_dialog_body_text);
        builder.setPositiveButton(R.string.update_911_location,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts a fresh verification whose events arrive through the
                        // ICall911EventsListener methods above.
                        sendEmergencyLocationConfig(username, password, emergencyListener);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onSetupFailed();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setMultiLineButtons();

        ButtonDialog advancedEmergencyLocationDialog = builder.create();
        if (!activity.isFinishing()) {
            advancedEmergencyLocationDialog.show();
        }
    }

    private void showEmergencyLocationUpdateRetryDialog() {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setMessageById(R.string.unable_to_validate_location);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restart the verification with the same credentials
                sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.onSetupFailed();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        ButtonDialog emergencyLocationUpdateRetryDialog = builder.create();
        if (!activity.isFinishing()) {
            emergencyLocationUpdateRetryDialog.show();
        }
    }

    private void updateBasicEmergencyLocation() {
        // The location is marked updated as soon as the page is opened; nothing here checks
        // whether the page was completed.
        if (isRecurringOnce()) {
            EmergencyLocationState.markLocationUpdated();
        }

        // notify user about pending (delayed processing) emergency location
        // update
        emergencyListener.onLocationUpdateDeferred();

        UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        String redirectUrl = ucConfiguration.getEmergencyLocationUrl();
        // Opens the plain configured URL without credentials, unlike the advanced redirect page.
        openInExternalBrowser(redirectUrl);
    }

    private boolean isRecurringOnce() {
        String onceTimeString = CallController.getInstance().getUCConfiguration()
                .getEmergencyLocationRecurrence();
        // Exact, case-sensitive match on "one-time". Any other value, or null, means
        // updateEmergencyLocation never takes its early skip.
        return "one-time".equals(onceTimeString);
    }

    private static String prependUsernameAndPasswordToURL(String property, String username,
            String password) {
        String tmpTransport = property.substring(0, property.indexOf("//") + 2);
        return tmpTransport + Uri.encode(username) + ":" + Uri.encode(password) + "@"
                + property.replace(tmpTransport, "");
    }

    private static String appendUsernameAndPasswordToURL(String property, String username,
            String password) {
        return String.format("%s&user=%s&pass=%s", property, Uri.encode(username),
                Uri.encode(password));
    }

    private void openInExternalBrowser(String url) {
        // A null URL does nothing. A failed launch shows a toast and then the dialog for the
        // configured mode again, so the user can retry or cancel.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);

            } catch (Exception e) {
                Toaster.show(activity,
                        activity.getString(R.string.emergency_location_update_error));
                if (CallController.getInstance().getUCConfiguration().isAdvancedEmergencyLocation()) {
                    showAdvancedEmergencyLocationDialog();
                } else {
                    showBasicEmergencyLocationDialog();
                }
            }
        }
    }

    /**
     * Checks if dialog to update emergency location on demand should be shown.
     * 
     * @return <code>true</code> if user should see the option to update emergency location,
     *         <code>false</code> otherwise.
     */
    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        UcConfiguration uc = CallController.getInstance().getUCConfiguration();
        // The on-demand option appears only when both flags are enabled.
        return uc.isEmergencyLocationSupported() && uc.isEmergencyLocationUpdateAtWillEnabled();
    }

    /**
     * Opens the page where the user can update the emergency location.
     * 
     * @param activity The Activity used to open the page.
     */
    public static void updateEmeregencyLocationOnDemand(Activity activity, String username,
            String password) {
        try {
            String redirectUrl = CallController.getInstance().getUCConfiguration()
                    .getEmergencyLocationUrl();
            // Advanced mode uses the redirect URL saved by onRedirectUrl, adding credentials the
            // same way onRedirectUrl does; basic mode opens the configured URL as it is.
            if (CallController.getInstance().getUCConfiguration().isAdvancedEmergencyLocation()) {

                if (CallController.getInstance().getUCConfiguration().isCredentialsPrependedToUrl()) {
                    redirectUrl = prependUsernameAndPasswordToURL(
                            EmergencyLocationState.getRedirectUrl(),
                            username, password);

                } else {
                    redirectUrl = appendUsernameAndPasswordToURL(
                            EmergencyLocationState.getRedirectUrl(),
                            username, password);
                }
            }

            if (redirectUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                activity.startActivity(intent);
            }

        } catch (Exception e) {
            // Any exception, including a missing browser, only shows the toast; nothing is
            // retried.
            Toaster.show(activity,
                    activity.getString(R.string.emergency_location_update_error));
        }
    }

    /**
     * Shows the connection dialog if an emergency number was dialed while SIP is connected,
     * otherwise clears the last emergency number.
     * 
     * @param activity The Activity used to show the dialog.
     */
    public static void checkEmergencyCalling(Activity activity) {
        String number = Call911Manager.getLastEmergencyNumber();
        boolean isEmergencyCall = !TextUtils.isEmpty(number);
        // The alert opens only for a recorded emergency number while SIP is connected, and the
        // number is kept in that case. In every other case the number is cleared.
        if (isEmergencyCall && CallController.getInstance().isSipConnected()) {
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            activity.startActivity(intent);
        } else {
            Call911Manager.setLastEmergencyNumber(null);
        }
    }

    /**
     * Pre populate native dialer with emergency call number.
     * 
     * @param context Parent application context.
     * @param emergencyNumber Emergency number.
     */
    public static void prepopulateNativeDialer(Context context, String emergencyNumber) {
        if (!TextUtils.isEmpty(emergencyNumber)) {

            // The number is recorded only when the connection check is enabled; otherwise
            // checkEmergencyCalling finds nothing and just clears.
            if (CallController.getInstance().getUCConfiguration().isEmergencyConnectionCheckEnabled()) {
                Call911Manager.setLastEmergencyNumber(emergencyNumber);
            }

            // ACTION_DIAL only fills in the dialer; the user still has to press call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + emergencyNumber));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Devices with no app that handles ACTION_DIAL get a toast instead of an uncaught
                // exception.
                Toaster.show(context,
                        context.getString(R.string.feature_not_supported));
            }
        }
    }

    /**
     * Returns the last emergency number.
     * 
     * @return Emergency number.
     */
    public static String getLastEmergencyNumber() {
        // Static, so shared by every instance and caller, with no synchronization around reads or
        // writes.
        return lastEmergencyNumber;
    }

    /**
     * Sets last called emergency number.
     * 
     * @param emergencyNumber An emergency number.
     */
    public static void setLastEmergencyNumber(String emergencyNumber) {
        Call911Manager.lastEmergencyNumber = emergencyNumber;
    }
}
