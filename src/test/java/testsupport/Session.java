package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.EulaActivity;
import com.belrito.android.common.login.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nz.co.spark.cloudphone.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app the way a user does: the launcher, the EULA, the login screens, up to MainActivity. */
public final class Session {

    private static Object answered;

    private Session() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity an intent names, through its whole start (create, start, resume). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next activity of this class the app started (others are skipped), or null. */
    public static Intent next(Class<? extends Activity> type) {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Hands on the activities the app started, as Android does with the running MainActivity (single top):
     * LauncherActivity starts and forwards, MainActivity gets them as new intents. Returns the last other one, or null.
     */
    public static Intent deliver(ActivityController<MainActivity> main) {
        Intent other = null;
        for (Intent i = next(); i != null; i = next()) {
            String target = i.getComponent().getClassName();
            if (target.equals(LauncherActivity.class.getName())) {
                open(i);
            } else if (target.equals(MainActivity.class.getName())) {
                main.newIntent(i);
            } else {
                other = i;
            }
        }
        return other;
    }

    /** Idles the main looper (with a short real pause for server threads) until the condition holds. */
    public static void until(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE, ButtonDialog's button ids) of the dialog on top, if one shows. */
    public static boolean clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), which);
        if (button == null) {
            return false;
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Clicks the button with this text on a dialog that shows (the newest first), if one does. */
    public static boolean clickButton(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View button = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), text) : null;
            if (button != null) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The visible button under a view with this id (an Integer) or this text (a String). */
    public static View find(View view, Object idOrText) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && (idOrText.equals(view.getId())
                || idOrText.equals(((Button) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of this type under a view (a dialog's: dialog.getWindow().getDecorView()), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** From the launcher to the login screen that asks for the server (accepting the EULA on the way). */
    public static ActivityController<LoginActivity> launchToLogin() {
        Servers.xsi();
        // a phone with a camera and a microphone
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        ActivityController<LoginActivity> login = open(next());
        Intent intent = next();
        if (intent != null && intent.getComponent().getClassName().equals(EulaActivity.class.getName())) {
            View eula = open(intent).get().getWindow().getDecorView();
            if (!clickDialog(DialogInterface.BUTTON_POSITIVE)) {
                find(eula, app().getString(R.string.accept)).performClick();
            }
            login = open(next());
        }
        return login;
    }

    /** Logs a user in from the launcher and returns MainActivity once it is up. */
    public static ActivityController<MainActivity> login(String user, String password) {
        LoginActivity activity = toCredentials(launchToLogin().get());
        signIn(activity, user, password);
        return awaitMain(activity);
    }

    /** Logs a user in on a phone with a camera and waits until SIP has registered, so calls can be made. */
    public static ActivityController<MainActivity> loginForCalls(String user, String password) {
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo()); // the phone's camera
        ActivityController<MainActivity> main = login(user, password);
        until(() -> com.belrito.android.common.calls.controller.CallController.getInstance().isSipConnected(), 5);
        return main;
    }

    /** Fills the server step (this server, a phone number) if it shows, and waits for the credentials view. */
    public static LoginActivity toCredentials(LoginActivity activity) {
        if (visible(activity, R.id.login_server_number_fragment)) {
            ((TextView) activity.findViewById(R.id.login_server_address)).setText(Servers.xsiUrl());
            ((TextView) activity.findViewById(R.id.login_phone_number)).setText("5551000");
            activity.findViewById(R.id.login_continue).performClick();
        }
        until(() -> visible(activity, R.id.login_credentials_layout), 5);
        return activity;
    }

    /** Fills the credentials view and presses sign in. */
    public static void signIn(LoginActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signin).performClick();
    }

    /** Goes through the steps the login asks for, up to MainActivity, and opens it. */
    public static ActivityController<MainActivity> awaitMain(Activity activity) {
        Intent[] main = new Intent[1];
        until(() -> {
            acceptSteps(activity);
            return (main[0] = next(MainActivity.class)) != null;
        }, 15);
        return open(main[0]);
    }

    /** Accepts what the login asks on the way, as a user does: a dialog's OK, the permission request. */
    public static void acceptSteps(Activity activity) {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
    }

    /** Selects the main screen's tab with this tag ("contacts", "call", "im", "history", "rooms"). */
    public static void selectTab(Activity main, String tag) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
    }

    public static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
