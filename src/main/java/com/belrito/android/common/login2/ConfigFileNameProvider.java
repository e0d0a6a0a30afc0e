package com.belrito.android.common.login2;

import android.content.Context;

import com.belrito.android.common.config.AppConfig;

/**
 * Name (without ".xml") of the device configuration file a device-locked build downloads: the
 * build's own form factor decides it, not the screen the app runs on.
 */
public final class ConfigFileNameProvider
{
    private ConfigFileNameProvider()
    {
    }

    public static String getConfigFileName(Context context)
    {
        return "tablet".equals(AppConfig.formFactor) ? "tablet-config" : "mobile-config";
    }
}
