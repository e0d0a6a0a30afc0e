package com.belrito.android.common.invite;

import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

import java.util.Locale;

/**
 * An XSI server profile.
 */
public final class ServerProfile implements Comparable<Object> {

    /** A flag indicating whether this profile was manually added by the user. */
    private boolean manual;

    /** The locale for which this profile is valid. */
    private String locale = "";

    /** The name of the region for which this profile is valid. */
    private String regionName = "";

    /** The login URL of the server. */
    private String loginUrl = "";

    /** The path suffix part of the URL to be used for XSI requests. */
    private String xsiPath = "";

    /** The login domain. */
    private String domain = "";

    @Override
    public int compareTo(final Object profile) {
        // Throws ClassCastException for anything that is not a ServerProfile. Locale and region
        // must not be null.
        final ServerProfile serverProfile = (ServerProfile) profile;

        if ("user_defined".equalsIgnoreCase(this.locale)) {
            return "user_defined".equalsIgnoreCase(serverProfile.locale) ? 0 : 1;
        }
        if ("user_defined".equalsIgnoreCase(serverProfile.locale)) {
            return -1;
        }

        Locale currentLocale = null;
        // getLocales exists from API 24. Older versions use the single locale field, and both give
        // the primary locale.
        if (Build.VERSION.SDK_INT >= 24) {
            currentLocale = CallController.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
        }

        int compareVal = this.locale.compareTo(serverProfile.locale);
        if (compareVal == 0) {
            compareVal = regionName.compareTo(serverProfile.regionName);
        } else if (compareVal > 0) {
            if (this.locale.equals(currentLocale.toString()) || this.locale.startsWith(currentLocale.getLanguage())) {
                compareVal = -1;
            }
        } else if (compareVal < 0) {
            if (serverProfile.locale.equals(currentLocale.toString()) || serverProfile.locale.startsWith(currentLocale.getLanguage())) {
                compareVal = 1;
            }
        }
        return compareVal;
    }

    /**
     * Gets locale.
     *
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Sets locale.
     *
     * @param locale the locale
     */
    public void setLocale(final String locale) {
        this.locale = locale;
    }

    /**
     * Gets region name.
     *
     * @return the region name
     */
    public String getRegionName() {
        return regionName;
    }

    /**
     * Sets region name.
     *
     * @param regionName the region name
     */
    public void setRegionName(final String regionName) {
        this.regionName = regionName;
    }

    /**
     * Gets login url.
     *
     * @return the login url
     */
    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * Sets login url.
     *
     * @param loginUrl the login url
     */
    public void setLoginUrl(final String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * Gets xsi path.
     *
     * @return the xsi path
     */
    public String getXsiPath() {
        return xsiPath;
    }

    /**
     * Sets xsi path.
     *
     * @param xsiPath the xsi path
     */
    public void setXsiPath(final String xsiPath) {
        this.xsiPath = xsiPath;
    }

    /**
     * Gets domain.
     *
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets domain.
     *
     * @param domain the domain
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * Is manual.
     *
     * @return true if manual.
     */
    public boolean isManual() {
        return manual;
    }

    /**
     * Sets manual.
     *
     * @param manual the manual
     */
    public void setManual(final boolean manual) {
        this.manual = manual;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only loginUrl decides equality. Profiles with different locale, region or domain but the
        // same URL are equal.
        if (obj == null || !(obj instanceof ServerProfile)) {
            return false;
        }

        final ServerProfile p1 = (ServerProfile) obj;
        if ((this.loginUrl == null && p1.loginUrl == null) || (this.loginUrl != null && this.loginUrl.equals(p1.loginUrl))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // as per documentation, hashCode() must be consistent with equals()
        return this.loginUrl != null ? this.loginUrl.hashCode() : 0;
    }

    /**
     * Checks if the profile is valid.
     *
     * @return true, if the profile is valid
     */
    public boolean isValid() {
        // Manually added profiles are always valid. Others need both a region name and a login
        // URL.
        return this.manual || (!TextUtils.isEmpty(this.regionName) && !TextUtils.isEmpty(loginUrl));
    }
}
