package com.belrito.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.belrito.android.common.config.DeviceInfo;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.logging.AppInfo;

import nz.co.spark.cloudphone.android.R;

/** Values derived from the application context: user agent, device info, sounds, user id. */
public final class ContextHelper {

    private ContextHelper() {
    }

    /** "<app name>/<version> (Android <release>; <model>)", sent to the XSI and sign-in servers. */
    public static String getUserAgent(Context context) {
        return AppInfo.getAppName(context) + "/" + AppInfo.getVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(context);
    }

    public static Uri getNotificationSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
    }

    /** The signed-in user. */
    public static String getUserId() {
        return PreferenceStore.getLastLoggedInUser();
    }
}
