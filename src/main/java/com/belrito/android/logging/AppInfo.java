/*
 * Reads the app's label, and its package's version name and code, from the package manager; the
 * version getters return an empty string when the package info can't be read.
 */
package com.belrito.android.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Name, version and build number of the installed application. */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getBuildNumber(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package info only; a missing package is logged and turns
            // into null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(Logger.getTag(AppInfo.class), "", e);
            return null;
        }
    }
}
