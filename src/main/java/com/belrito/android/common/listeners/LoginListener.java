package com.belrito.android.common.listeners;

/**
 * Steps and results of ConnectionManager's login and logout.
 */
public interface LoginListener {

    /**
     * The login failed; errorMessage is shown to the user.
     */
    void onLoginFailed(String errorMessage);

    /**
     * The login is complete, the emergency-location step included: the main screen may open.
     */
    void onEmergencyReady();

    void onLogoutSuccess();

    void onCertificateNotTrusted();

    /**
     * The configuration is downloaded; the post-login prompt may run before the login continues.
     */
    void onLoginAllowed();

    void onPermissionsRequired();

    /**
     * The emergency location must be set before the login continues.
     */
    void onLocationUpdateRequired();
}
