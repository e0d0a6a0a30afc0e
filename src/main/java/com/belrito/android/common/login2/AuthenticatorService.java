/*
 * Creates one AccountAuthenticator in onCreate and returns its binder on every bind, so all
 * AccountManager calls reach the same authenticator.
 */
package com.belrito.android.common.login2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the account authenticator for AccountManager (action android.accounts.AccountAuthenticator). */
public class AuthenticatorService extends Service
{
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate()
    {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }
}
