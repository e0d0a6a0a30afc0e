package com.belrito.android.common.login;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The sign-in credentials: user name, password (or a token), the token type (-1 password, 1 SSO
 * token, 2 long-lived token) and whether the password is remembered.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    private int tokenType;
    private boolean rememberPassword;

    public UserInfo(String username, String password, int tokenType, boolean rememberPassword) {
        this.username = username;
        this.password = password;
        this.tokenType = tokenType;
        this.rememberPassword = rememberPassword;
    }

    /**
     * Password credentials (token type -1).
     */
    public UserInfo(String username, String password, boolean rememberPassword) {
        this(username, password, -1, rememberPassword);
    }

    /**
     * @return true when both the user name and the password (or token) are set
     */
    public final boolean isValid() {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final int getTokenType() {
        return tokenType;
    }

    public final void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    public final boolean isRememberPassword() {
        return rememberPassword;
    }

    public final void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }
}
