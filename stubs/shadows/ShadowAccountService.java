/*
 * Answers AccountManager.addAccount by running the manifest's authenticator synchronously. It
 * starts the returned intent from the given activity and posts an already-finished future to the
 * callback.
 */
package shadows;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the system account service, which hands addAccount to the app's authenticator
 * (Robolectric's AccountManager answers addAccount itself). The authenticator is the one the
 * manifest's service for "android.accounts.AccountAuthenticator" binds; the intent it returns is
 * started from the given activity, as the system does, and its bundle goes to the callback. The
 * rest of the account store is Robolectric's.
 */
@Implements(AccountManager.class)
public class ShadowAccountService extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        final Bundle result;
        try {
            ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind)
                    .create().get();
            IBinder binder = service.onBind(bind);
            // The binder is the authenticator's own Transport; its outer instance is the authenticator.
            Field outer = binder.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            AbstractAccountAuthenticator authenticator = (AbstractAccountAuthenticator) outer.get(binder);
            result = authenticator.addAccount(new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default()),
                    accountType, authTokenType, requiredFeatures, addAccountOptions);
        } catch (Exception e) {
            throw new IllegalStateException("no account authenticator", e);
        }
        Intent intent = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
        if (activity != null && intent != null) {
            activity.startActivity(intent);
        }
        // Unlike AccountManager, whose future waits for the authenticator, can be cancelled and
        // throws from getResult on errors, this future is done at once. Its cancel never succeeds,
        // and failures are thrown from addAccount itself.
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() {
                return result;
            }

            public Bundle getResult(long timeout, TimeUnit unit) {
                return result;
            }
        };
        if (callback != null) {
            final AccountManagerCallback<Bundle> cb = callback;
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    cb.run(future);
                }
            });
        }
        return future;
    }
}
