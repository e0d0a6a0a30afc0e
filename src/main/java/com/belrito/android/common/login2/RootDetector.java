package com.belrito.android.common.login2;

import android.os.Build;

import java.io.File;

/** Tells whether the device is rooted: a test-keys build or an su binary on the usual paths. */
public final class RootDetector
{
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su" };

    private RootDetector()
    {
    }

    public static boolean isDeviceRooted()
    {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
        {
            return true;
        }
        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }
}
