/*
 * Answers AccountManager for the app's account type without holding any credentials. Only
 * addAccount does real work: instead of creating an account, it returns an intent for
 * LoginActivity, so AccountManager's caller launches the login or logout screen. The authenticator
 * response is both put into that intent and stored on the application's account helper, so the
 * screen and the helper each hold it. The other operations throw UnsupportedOperationException,
 * return null, or report that no features are present.
 */
package com.belrito.android.common.login2;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.logging.Logger;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's account type: AccountHelper.startLogin / startLogout call AccountManager.addAccount,
 * which lands here and opens LoginActivity with ACTION_LOGIN, or ACTION_LOGOUT and the logout
 * reason, depending on the IS_LOGIN_ACTION option.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator
{
    private static final String TAG = Logger.getTag(AccountAuthenticator.class);

    private final Context context;

    public AccountAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options)
    {
        // A null options bundle counts as login. When options are given, a missing IS_LOGIN_ACTION
        // also defaults to true, so only an explicit false leads to logout.
        boolean login = options == null || options.getBoolean("IS_LOGIN_ACTION", true);
        Logger.debug(TAG, "addAccount login=" + login);

        Intent intent = new Intent(context, LoginActivity.class);
        if (login)
        {
            intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
        }
        else
        {
            intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
            // options is non-null here, because a null bundle has already chosen login; a missing
            // reason is passed on as 0.
            intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON",
                    options.getInt("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", 0));
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        ClientCommonApplication.getInstance().getAccountHelper().setAuthenticatorResponse(response);

        Bundle result = new Bundle();
        // Returning KEY_INTENT rather than account data makes AccountManager hand the intent to
        // the caller, which starts the activity.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
    {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
        Bundle result = new Bundle();
        // No feature is ever reported as supported, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
