/*
 * Wraps the Android AccountManager for the app's account type, which is read from the account_type
 * string resource. It starts login and logout through addAccount with an options bundle, stores
 * passwords encrypted with StorageCipher, reads them back, and answers an
 * AccountAuthenticatorResponse. setAuthenticatorResponse must be called before
 * saveCredentialsAndRespond. Without that call, saveCredentialsAndRespond neither saves anything
 * nor reports a result.
 */
package com.belrito.android.common.login2;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.crypto.StorageCipher;

import nz.co.spark.cloudphone.android.R;

public class AccountHelper
{
    private static final String TAG = Logger.getTag(AccountHelper.class);

    private Context context = null;
    private AccountManager accountManager = null;

    /**
     * Held until saveCredentialsAndRespond uses it; while it is null that method does nothing at
     * all.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;

    public AccountHelper(Context context)
    {
        this.accountManager = AccountManager.get(context);
        this.context = context;
    }

    /**
     * Goes through AccountManager.addAccount, so the authenticator for this account type receives
     * the options bundle. The callback and handler are null, so the outcome is not observed here.
     */
    public static void startLogin(final Activity activity)
    {
        Logger.e(TAG, "[trace] startLoginActivity");

        final Bundle options = new Bundle();
        options.putBoolean("IS_LOGIN_ACTION", true);

        final AccountManager accountManager = AccountManager.get(activity);
        accountManager.addAccount(activity.getString(R.string.account_type), null, null, options, activity, null, null);
    }

    /**
     * Uses the same addAccount entry point as startLogin. It is told apart only by IS_LOGIN_ACTION
     * being false and by the extra logout-reason integer.
     */
    public static void startLogout(final Activity activity, final int logoutReason)
    {
        Logger.e(TAG, "[trace] startLogoutActivity with reason " + logoutReason);

        final Bundle options = new Bundle();
        options.putBoolean("IS_LOGIN_ACTION", false);
        options.putInt("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);

        final AccountManager accountManager = AccountManager.get(activity);
        accountManager.addAccount(activity.getString(R.string.account_type), null, null, options, activity, null, null);
    }

    /**
     * Remember authenticator response to return the authentication result.
     */
    public final void setAuthenticatorResponse(final AccountAuthenticatorResponse response)
    {
        this.authenticatorResponse = response;
    }

    /**
     * Return password stored in AccountManager, or null if credentials are not stored.
     */
    public final String getStoredPassword(final String username, final boolean storeCredentials)
    {
        // When storeCredentials is false, null is returned without reading AccountManager.
        if (storeCredentials)
        {
            for (final Account account : this.accountManager.getAccountsByType(context.getString(R.string.account_type)))
            {
                // Names must match exactly, and the first matching account decides the result.
                if (account.name.equals(username))
                {
                    String result = null;

                    try
                    {
                        // Decryption may throw or give an empty result; both cases fall through to
                        // the decode step below.
                        result = StorageCipher.decrypt(context, username, accountManager.getPassword(account));
                    }
                    catch (Exception ex)
                    {
                        // ignore and fall back to decode below
                    }

                    if (TextUtils.isEmpty(result))
                    {
                        // Whatever decode returns, possibly empty, becomes the result, with no
                        // further fallback.
                        result = StorageCipher.decode(username, accountManager.getPassword(account));
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Save credentials to AccountManger
     */
    public final void saveCredentials(final String username, String password, final boolean rememberPassword)
    {
        final String accountType = context.getString(R.string.account_type);

        // This account object is only used by the clearPassword branch; the remember branch looks
        // up the stored account or adds this one.
        final Account account = new Account(username, accountType);

        // When remembering, an existing account gets its password replaced through
        // encryptForUpdate. Otherwise a new account is added through encryptForNewAccount, so the
        // two cipher calls are never mixed for one save.
        if (rememberPassword)
        {
            // username found?
            boolean usernameFound = false;

            for (final Account anAccount : this.accountManager.getAccountsByType(accountType))
            {
                // remember password
                if (anAccount.name.equals(username))
                {
                    password = StorageCipher.encryptForUpdate(context, username, password);
                    this.accountManager.setPassword(anAccount, password);
                    usernameFound = true;
                    break;
                }
            }

            // username not found: create account with password
            if (!usernameFound)
            {
                password = StorageCipher.encryptForNewAccount(context, username, password);
                // The account is added with no user data bundle.
                this.accountManager.addAccountExplicitly(account, password, null);
            }
        }
        else
        {
            // forget password for username
            this.accountManager.clearPassword(account);
        }
    }

    /**
     * Save credentials and create reply for authenticator response of AccountManager.
     */
    public final void saveCredentialsAndRespond(final String username, final String password, final boolean rememberPassword)
    {
        // Saving happens inside this check, so credentials are not saved when no response was set.
        if (this.authenticatorResponse != null)
        {
            final Bundle result = new Bundle();

            // save or forget username and password
            this.saveCredentials(username, password, rememberPassword);

            // and notify AccountManager about successful login
            result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, this.context.getString(R.string.account_type));
            // Answers the pending AccountManager request with the account name and type, which
            // completes the authenticator flow.
            this.authenticatorResponse.onResult(result);
        }
    }

    public final void clearAllPasswords()
    {
        // A SecurityException ends the loop silently, and any accounts not yet reached keep their
        // passwords.
        try
        {
            // we clear the passwords of all accounts
            for (final Account account : this.accountManager.getAccountsByType(context.getString(R.string.account_type)))
            {
                this.accountManager.clearPassword(account);
            }
        }
        catch (final SecurityException ex)
        {

        }
    }
}
