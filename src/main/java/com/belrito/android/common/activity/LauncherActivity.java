/*
 * Routes every launch of the app: onCreate first turns the user away with a toast when the device,
 * a rooted device (if the config forbids it) or the platform is not supported, and otherwise hands
 * the intent to handleIntent. handleIntent sends the user to login, to logout, to a pending-guest
 * accept or decline, or to MainActivity with the incoming extras and action copied over. The
 * activity finishes straight after each decision, in onCreate and in onNewIntent alike, so it
 * never stays on screen itself.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.login2.AccountHelper;
import com.belrito.android.common.login2.RootDetector;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.IntentFactory;
import com.belrito.xmpp.android.service.Guest;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Launcher activity.
 */
public class LauncherActivity extends Activity {
    private static final String logTag = Logger.getTag(LauncherActivity.class);

    /**
     * Captured once when the instance is built and used by handleIntent for the login check.
     */
    private ClientCommonApplication application = ClientCommonApplication
            .getInstance();

    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreate()#started this=" + toString());

        super.onCreate(savedInstanceState);

        // The three checks run in this order and stop at the first failure, so a rooted device
        // that is also unsupported only ever shows the generic incompatibility message.
        if (!ClientCommonApplication.isDeviceSupported()) {
            Toast.makeText(this, getString(R.string.application_not_compatible),
                    Toast.LENGTH_LONG).show();

            finish();
        } else if (AppConfig.preventRunningOnRootedDevice
                && RootDetector.isDeviceRooted()) {
            Toast.makeText(
                    this,
                    getString(R.string.application_not_compatible_with_rooted_devices),
                    Toast.LENGTH_LONG).show();

            finish();
        } else if (!ClientCommonApplication.isPlatformSupported()) {
            Toast.makeText(this, getString(R.string.application_not_compatible),
                    Toast.LENGTH_LONG).show();

            finish();
        } else {
            // Asked before any content is set, which is the only point at which a window feature
            // can still be requested.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            Intent intent = getIntent();

            handleIntent(intent);

            finish();
        }
    }

    @Override
    protected void onStop() {
        // Reported to the application before the framework's own stop handling, while onResume
        // below reports after it.
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().onActivityResumed();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A launch that reaches an already running instance is routed the same way as a fresh one
        // and then closes it.
        handleIntent(intent);

        finish();
    }

    private void handleIntent(final Intent intent) {
        // Login wins over every other action: with no session and no restore data, even a logout
        // or guest intent just opens login.
        if (!application.isLoggedIn()
                && !PreferenceStore.isRestoreInfoAvailable()) {
            AccountHelper.startLogin(this);
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT".equals(intent.getAction())) {
            AccountHelper.startLogout(
                    this,
                    intent.getIntExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON",
                            0));
        } else {
            // Another app can start this activity too: a guest is answered only from the
            // notification's own actions; any other such intent only opens the main screen.
            boolean ownGuestAction = ApplicationNotificationManager.GUEST_ACTION_TOKEN.equals(
                    intent.getStringExtra("EXTRA_GUEST_ACTION_TOKEN"));
            if (ownGuestAction && "ACTION_ACCEPT_PENDING_GUEST".equals(intent.getAction())) {
                Guest guest = (Guest) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");

                // After accepting, control falls through to open the main screen, whereas a
                // decline returns without opening anything.
                ClientCommonApplication.getInstance().getXmppManager().acceptGuest(guest);
            } else if (ownGuestAction && "ACTION_DECLINE_PENDING_GUEST".equals(intent.getAction())) {
                Guest guest = (Guest) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");

                ClientCommonApplication.getInstance().getXmppManager().rejectGuest(guest);

                return;
            }

            Intent launchIntent = IntentFactory.createIntent(this, MainActivity.class);

            if (intent != null) {
                // Carries the caller's extras and action to MainActivity so it can act on the same
                // request.
                launchIntent.putExtras(intent);
                launchIntent.setAction(intent.getAction());
            }

            startActivity(launchIntent);
        }
    }
}
