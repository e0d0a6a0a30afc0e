/*
 * Exposes build-time settings read from Android string resources as interface constants, alongside
 * accessors that implementations supply for an account's connection and sign-in details. Each
 * constant is computed once, when the interface is first initialized, through the application
 * context, so that context must already be available by then.
 */
package com.belrito.android.common.config;

import android.content.Context;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public interface AppConfig {
    /**
     * Interface fields are implicitly static and initialize in declaration order, so this context
     * is fetched once and must be assigned before every resource read below uses it.
     */
    final Context appContext = ClientCommonApplication.getInstance();
    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
     * resource value, such as "yes" or "1", gives false.
     */
    final boolean allowAllHttpsCertificates = Boolean
	    .parseBoolean(appContext.getString(R.string.allow_all_https_certificates));
    final boolean saveCrashesLocally = Boolean.parseBoolean(appContext.getString(R.string.save_crashes_locally));
    final boolean disableLogging = Boolean.parseBoolean(appContext.getString(R.string.disable_logging));

    final boolean preventRunningOnRootedDevice = Boolean
	    .parseBoolean(appContext.getString(R.string.should_prevent_running_on_rooted_device));

    final boolean showWifiWarningDialog = Boolean
	    .parseBoolean(appContext.getString(R.string.show_wifi_warning_dialog));

    final boolean deviceLock = Boolean.parseBoolean(appContext.getString(R.string.device_lock));

    final boolean enableRememberPasswordOption = Boolean
	    .parseBoolean(appContext.getString(R.string.enable_remember_password_option));

    final boolean showRegionUrl = Boolean.parseBoolean(appContext.getString(R.string.show_region_url));

    final boolean showPhoneNumberOnLogin = Boolean
	    .parseBoolean(appContext.getString(R.string.show_phone_number_on_login));

    /**
     * String settings keep the resource text exactly as stored, with no parsing or trimming.
     */
    final String defaultContactDomain = appContext.getString(R.string.defaultcontactdomain);
    final String formFactor = appContext.getString(R.string.form_factor);
    final String loginUrl = appContext.getString(R.string.login_url);
    final String xsiActionsPathDefault = appContext.getString(R.string.xsi_actions_path);
    final String ssoContext = appContext.getString(R.string.sso_context);
    final String deviceTypeMobile = appContext.getString(R.string.device_type_mobile);
    final String deviceTypeTablet = appContext.getString(R.string.device_type_tablet);
    final String helpLink = appContext.getString(R.string.helplink);
    final String helpLinkTablet = appContext.getString(R.string.helplinktablet);
    final String troubleshootingEmail = appContext.getString(R.string.troubleshooting_email);

    /** The XMPP account of the downloaded configuration (UcConfiguration). */
    String getUsername();

    String getPassword();

    String getHost();

    int getPort();

    String getResource();

    boolean isSaslEnabled();

    boolean isSslEnabled();

    boolean isSrvEnabled();

    String getMucDomain();

    String getPubsubDomain();

    String getAuthMechanism();

    String getClientId();

    String getClientSecret();

    String getAuthType();

    String getProxy();

    String getNickname();

    boolean isPushEnabled();

}
