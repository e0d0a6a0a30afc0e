/*
 * Robolectric tests that drive sign-in and sign-out end to end, as a user would, from a launcher
 * tap or a crafted intent through to MainActivity. Each test moves through the helpers in
 * testsupport.Session: they open an activity from an intent, take the next started intent, find
 * views by text or type, and poll a condition up to a limit. Servers supplies the local server
 * addresses and accounts. Login state is shared across the process and checked between steps: the
 * PreferenceStore values, the logged-in flag of ClientCommonApplication, and the SIP and chat
 * connections. Because of this, tests wait for background threads before they assert. The ssoLogin
 * and askedForLocation helpers are reused by later tests.
 */
package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.view.SsoButton;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Servers;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The action and extra names that LoginActivity intents are expected to carry. REASON is the
     * key under which the forced-logout tests put a logout reason code on the launcher intent.
     */
    private static final String LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
    private static final String LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";
    private static final String REASON = "com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON";

    @Test
    public void a1_launchAsksForTheEulaAndDeclineClosesIt() {
        // The package's launcher intent, opened the way a tap on the app icon would open it. The
        // activity it starts is expected to hand on to LoginActivity with ACTION_LOGIN.
        Session.open(Session.app().getPackageManager().getLaunchIntentForPackage(Session.app().getPackageName()));
        Intent login = Session.next(LoginActivity.class);
        assertEquals(LOGIN, login.getAction());
        Session.open(login);
        ActivityController<EulaActivity> eula = Session.open(Session.next(EulaActivity.class));
        // The decline button is found by its visible text anywhere in the EULA window's view tree.
        Session.find(eula.get().getWindow().getDecorView(), eula.get().getString(R.string.decline)).performClick();
        assertTrue(eula.get().isFinishing());
        assertFalse(PreferenceStore.isAccepted());
        // After a decline, no further LoginActivity intent has been started, so the flow ends at
        // the EULA.
        assertEquals(null, Session.next(LoginActivity.class));
    }

    @Test
    public void a1_aDeviceWithACpuOfNoKnownFamilyIsRefused() {
        // When the only supported ABI is riscv64, the launch shows the not-compatible toast and
        // stops before the login screen.
        ShadowBuild.setSupportedAbis(new String[] {"riscv64"});
        Session.open(Session.app().getPackageManager().getLaunchIntentForPackage(Session.app().getPackageName()));
        assertEquals(Session.app().getString(R.string.application_not_compatible), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Session.next(LoginActivity.class));
    }

    @Test
    public void a2_signInWithServerUserAndPassword() {
        // Session.login runs the whole sign-in and returns the main activity's controller. The
        // stored last user is the full address as typed.
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        assertTrue(ClientCommonApplication.isLoggedIn());
        assertEquals("alice@127.0.0.1", PreferenceStore.getLastLoggedInUser());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void a2_wrongPasswordReturnsToCredentials() {
        // toCredentials moves from the server step to the username and password layout before the
        // sign-in.
        LoginActivity login = Session.toCredentials(Session.launchToLogin().get());
        Session.signIn(login, "alice@127.0.0.1", "wrong");
        // The failed sign-in completes asynchronously, so the test polls until the credentials
        // layout shows again and only then reads the toast.
        Session.until(() -> Session.visible(login, R.id.login_credentials_layout), 10);
        assertEquals(login.getString(R.string.login_failed_wrong_username_and_or_password), ShadowToast.getTextOfLatestToast());
        assertFalse(ClientCommonApplication.isLoggedIn());
    }

    @Test
    public void a2_cancelWhileTheServerIsAskedReturnsToTheServerStep() {
        LoginActivity login = Session.launchToLogin().get();
        ((TextView) login.findViewById(R.id.login_server_address)).setText(Servers.xsiUrl());
        ((TextView) login.findViewById(R.id.login_phone_number)).setText("5551000");
        // Continue with a server address and phone number starts server discovery, and the cancel
        // button shows while it runs.
        login.findViewById(R.id.login_continue).performClick();
        assertTrue(Session.visible(login, R.id.login_cancel));
        login.findViewById(R.id.login_cancel).performClick();
        long cancelled = System.currentTimeMillis(); // the discovery thread ends meanwhile
        // The poll only measures elapsed time. It leaves one second for a late discovery result,
        // and the assertions below then prove that the screen did not advance.
        Session.until(() -> System.currentTimeMillis() - cancelled > 1000, 2);
        assertTrue(Session.visible(login, R.id.login_server_number_fragment));
        assertFalse(Session.visible(login, R.id.login_credentials_layout));
    }

    @Test
    public void a2_backWhileSigningInCancelsItAndTheUserCanSignInAgain() {
        LoginActivity login = Session.toCredentials(Session.launchToLogin().get());
        Session.signIn(login, "alice@127.0.0.1", "alice1234");
        // back lands while the XSI steps run (they wait at the permission step until the user answers)
        Session.until(() -> ClientCommonApplication.getInstance().getConnectionManager().isLoggingIn(), 10);
        assertTrue(Session.visible(login, R.id.login_signing_layout));
        // A true return means the activity consumed the back key itself, turning it into a cancel
        // instead of closing the screen.
        assertTrue(login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Each poll answers any pending step dialogs, because the cancelled steps would otherwise
        // stay blocked waiting on the user.
        Session.until(() -> {
            Session.acceptSteps(login);
            return Session.visible(login, R.id.login_credentials_layout);
        }, 15);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.login_canceled)));
        assertFalse(ClientCommonApplication.isLoggedIn());
        Session.until(() -> !ClientCommonApplication.getInstance().isChatConnected(), 5); // the chat closes on its own thread
        assertFalse(CallController.getInstance().isSipConnected());
        // A second sign-in after the cancel reaches MainActivity and connects SIP, so the cancel
        // left nothing that blocks a new login.
        Session.signIn(login, "alice@127.0.0.1", "alice1234");
        assertFalse(Session.awaitMain(login).get().isFinishing());
        Session.until(() -> CallController.getInstance().isSipConnected(), 5);
    }

    @Test
    public void a3_signInWithSsoThroughTheIdentityProvider() throws Exception {
        assertNotNull(ssoLogin().get());
        assertTrue(ClientCommonApplication.isLoggedIn());
        assertEquals(1, PreferenceStore.getLastTokenType());
        // The stored expiration is compared in seconds. For example, a value 3600 above the
        // current time in seconds passes.
        assertTrue(PreferenceStore.getLastTokenExpiration() > System.currentTimeMillis() / 1000);
    }

    /** Alice signs in with SSO as a user does: the SSO button, the identity provider in the browser, back to the app. */
    private static ActivityController<MainActivity> ssoLogin() throws Exception {
        ActivityController<LoginActivity> login = Session.launchToLogin();
        Session.toCredentials(login.get());
        Session.find(login.get().findViewById(R.id.login_sso_linear_layout), SsoButton.class).performClick();
        // The SSO button starts an ACTION_VIEW intent whose data is the identity provider's
        // sign-in URL.
        Intent browser = Session.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the browser: alice signs in at the identity provider, which sends her back to the app
        HttpURLConnection idp = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 response and its Location header, which points
        // back into the app, can be read.
        idp.setInstanceFollowRedirects(false);
        // The credentials are sent as HTTP Basic auth: the base64 of "user:password".
        idp.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@127.0.0.1:alice1234".getBytes()));
        assertEquals(302, idp.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(idp.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect is resolved through the package manager to the app's registered handler and
        // then opened explicitly, the way a browser would hand it over.
        ActivityInfo handler = Session.app().getPackageManager().resolveActivity(redirect, 0).activityInfo;
        Session.open(redirect.setClassName(handler.packageName, handler.name));
        // The handler's LoginActivity intent is delivered as a new intent to the login screen that
        // is already open.
        login.newIntent(Session.next(LoginActivity.class));
        return Session.awaitMain(login.get());
    }

    @Test
    public void a4_loginOptionsEditLoginInfoAndForgottenPassword() {
        ActivityController<LoginActivity> login = Session.launchToLogin();
        // Forgot password opens an ACTION_VIEW intent.
        Session.toCredentials(login.get()).findViewById(R.id.forgotpwd).performClick();
        assertEquals(Intent.ACTION_VIEW, Session.next().getAction());
        login.get().findViewById(R.id.settings_button).performClick();
        ListView options = Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Clicks the second entry (position 1, id 1) in the settings options dialog.
        options.performItemClick(null, 1, 1);
        ActivityController<EditLoginInfoActivity> edit = Session.open(Session.next(EditLoginInfoActivity.class));
        edit.get().findViewById(R.id.login_continue).performClick();
        Intent[] back = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while polling, because a
        // local captured by a lambda cannot be reassigned.
        Session.until(() -> (back[0] = Session.next(LoginActivity.class)) != null, 10);
        login.newIntent(back[0]);
        assertTrue(Session.visible(login.get(), R.id.login_credentials_layout));
        Session.signIn(login.get(), "bob@127.0.0.1", "bob1234");
        assertNotNull(Session.awaitMain(login.get()).get());
        assertFalse(askedForLocation()); // bob's config has no location step at login
    }

    @Test
    public void a5_signOutFromTheDrawer() {
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        Session.until(PreferenceStore::isRestoreInfoAvailable, 10); // stored at the end of the login
        // The dialog shown before the click is remembered, so the poll can spot the new
        // confirmation dialog by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        main.get().findViewById(R.id.left_drawer_sigout_view).performClick();
        Session.until(() -> ShadowDialog.getLatestDialog() != before, 10);
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        Intent[] intent = new Intent[1];
        Session.until(() -> (intent[0] = Session.next(LoginActivity.class)) != null, 5);
        ActivityController<LoginActivity> logout = Session.open(intent[0]);
        assertEquals(LOGOUT, logout.getIntent().getAction());
        // The logout activity finishes on its own once the logout completes.
        Session.until(() -> logout.get().isFinishing(), 10);
        assertEquals(logout.get().getString(R.string.logout_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(ClientCommonApplication.isLoggedIn());
        // reopened from the launcher: the sign-in screen, no session restored without a password
        Session.open(Session.app().getPackageManager().getLaunchIntentForPackage(Session.app().getPackageName()));
        assertNotNull(Session.next(LoginActivity.class));
    }

    @Test
    public void a6_forcedLogoutShowsTheReasonAndTheFilledCredentials() {
        Session.login("alice@127.0.0.1", "alice1234");
        Session.until(() -> com.belrito.android.common.calls.controller.CallController.getInstance().isSipConnected(), 5); // the session is up
        // A forced logout arrives as a LOGOUT intent to LauncherActivity carrying reason code 10.
        // The login screen comes back with the username already filled in.
        Intent forced = new Intent(Session.app(), LauncherActivity.class).setAction(LOGOUT).putExtra(REASON, 10);
        Session.open(forced);
        ActivityController<LoginActivity> login = Session.open(Session.next(LoginActivity.class));
        Session.until(() -> Session.visible(login.get(), R.id.login_credentials_layout), 10);
        assertFalse(ClientCommonApplication.isLoggedIn());
        assertEquals("alice@127.0.0.1", ((android.widget.TextView) login.get().findViewById(R.id.username)).getText().toString());
        // The positive button dismisses the reason dialog before the user signs in again.
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        Session.signIn(login.get(), "alice@127.0.0.1", "alice1234");
        assertNotNull(Session.awaitMain(login.get()).get());
    }

    @Test
    public void a6_forcedLogoutAfterSsoGoesToTheIdentityProviderAgain() throws Exception {
        ssoLogin();
        Session.until(() -> com.belrito.android.common.calls.controller.CallController.getInstance().isSipConnected(), 5); // the session is up
        Session.open(new Intent(Session.app(), LauncherActivity.class).setAction(LOGOUT).putExtra(REASON, 10));
        ActivityController<LoginActivity> login = Session.open(Session.next(LoginActivity.class));
        Session.until(() -> Session.visible(login.get(), R.id.login_credentials_layout), 10);
        // Drains the intents already started so that the intent read after the dialog click is the
        // one that click starts.
        while (Session.next() != null) {
            // the main screen's one-time dialogs, started before the logout
        }
        assertTrue(Session.clickDialog(DialogInterface.BUTTON_POSITIVE));
        // After an SSO session, confirming the dialog sends the user to the browser at the server
        // address instead of the password fields.
        Intent browser = Session.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(Servers.xsiUrl()));
    }

    @Test
    public void a7_restoreTheStoredSession() {
        // The main activity is torn down once the sign-in completes, leaving only the stored
        // restore info.
        Session.login("alice@127.0.0.1", "alice1234").pause().stop().destroy();
        Session.until(PreferenceStore::isRestoreInfoAvailable, 10);
        // as after a restart of the app: the session is known only from what was stored
        ClientCommonApplication.getInstance().setLoggedIn(false);
        Session.open(Session.app().getPackageManager().getLaunchIntentForPackage(Session.app().getPackageName()));
        // With restore info stored, the launch goes straight to MainActivity, and the login
        // completes in the background.
        ActivityController<MainActivity> main = Session.open(Session.next(MainActivity.class));
        Session.until(ClientCommonApplication::isLoggedIn, 15);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.left_drawer_sigout_view).getVisibility());
    }

    @Test
    public void a8_emergencyLocationAskedAtLogin() {
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        assertTrue(askedForLocation());
        assertFalse(main.get().isFinishing());
        Session.until(() -> CallController.getInstance().isSipConnected(), 5);
    }

    /** Whether the login showed the emergency-location dialog (the one with the update-location button). */
    private static boolean askedForLocation() {
        String update = Session.app().getString(R.string.update_911_location);
        // Every dialog shown during the test is searched, not only the latest one, because other
        // dialogs may open after the location dialog.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> Session.find(dialog.getWindow().getDecorView(), update) != null);
    }

    @Test
    public void a8_emergencyLocationFromTheDrawer() {
        ListView drawer = Session.login("alice@127.0.0.1", "alice1234").get().findViewById(R.id.left_drawer_list_view);
        // Positions start after the header views because ListView positions count headers. Every
        // entry whose item equals Integer 9 is clicked.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
            if (Integer.valueOf(9).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        Intent page = Session.next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The opened page must be a view intent under the server's emergency location path.
        assertTrue(page.getDataString(), page.getDataString().startsWith(Servers.xsiUrl() + "/emergency/location"));
    }

}
