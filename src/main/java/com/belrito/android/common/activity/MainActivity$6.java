package com.belrito.android.common.activity;

import android.content.DialogInterface;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

final class MainActivity$6 implements Runnable {
    final MainActivity activity;

    final CallForwardData callForwardData;

    final boolean anywhereEnabled;

    final AnywhereLocation anywhereLocation;

    final MobileIdentity mobileIdentity;

    final MobilityData mobilityData;

    final boolean mobilityEnabled;

    final boolean remoteOfficeEnabled;

    MainActivity$6(final MainActivity activity, final boolean anywhereEnabled,
            final boolean mobilityEnabled, final boolean remoteOfficeEnabled,
            final AnywhereLocation anywhereLocation,
            final MobileIdentity mobileIdentity, final MobilityData mobilityData,
            final CallForwardData callForwardData) {
        this.activity = activity;
        this.anywhereEnabled = anywhereEnabled;
        this.mobilityEnabled = mobilityEnabled;
        this.remoteOfficeEnabled = remoteOfficeEnabled;
        this.anywhereLocation = anywhereLocation;
        this.mobileIdentity = mobileIdentity;
        this.mobilityData = mobilityData;
        this.callForwardData = callForwardData;
    }

    @Override
    public final void run() {
        ProgressActivity.hideProgress(activity);

        final StringBuilder exitconfirm = new StringBuilder();
        if (anywhereEnabled && mobilityEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_all,
                                        activity.getString(R.string.callsettings_broadworks_anywhere),
                                        activity.getString(R.string.mobility_enabled),
                                        activity.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_all));
            }
        } else if (anywhereEnabled && mobilityEnabled) {
            try {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_both,
                                        activity.getString(R.string.callsettings_broadworks_anywhere),
                                        activity.getString(R.string.mobility_enabled)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_both,
                                        activity.getString(R.string.callsettings_broadworks_anywhere),
                                        activity.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (mobilityEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm.append(activity
                        .getString(R.string.push_notification_logout_enable_both,
                                activity.getString(R.string.mobility_enabled),
                                activity.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled) {
            try {
                exitconfirm.append(activity
                        .getString(R.string.push_notification_logout_enable_one,
                                activity.getString(R.string.callsettings_broadworks_anywhere)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_one));
            }
        } else if (mobilityEnabled) {
            try {
                exitconfirm.append(activity
                        .getString(R.string.push_notification_logout_enable_one,
                                activity.getString(R.string.mobility_enabled)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_one));
            }

        } else if (remoteOfficeEnabled) {
            try {
                exitconfirm.append(activity
                        .getString(R.string.push_notification_logout_enable_one,
                                activity.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(activity
                                .getString(R.string.push_notification_logout_enable_one));
            }
        } else {
            exitconfirm.append(activity
                    .getString(R.string.exitconfirm));
        }

        final ButtonDialog.Builder builder = new ButtonDialog.Builder(
                activity);
        final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                MainActivity.performLogout(activity);
            }
        };

        if (!anywhereEnabled && !mobilityEnabled && !remoteOfficeEnabled) {
            builder.setPositiveButton(R.string.call_ok,
                    logoutListener).setNegativeButton(
                    R.string.call_cancel, null);
        } else {
            final DialogInterface.OnClickListener pushNotificationLogoutListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    new Thread() {
                        @Override
                        public void run() {
                            final XsiClient xsiManager = ClientCommonApplication
                                    .getInstance().getXsiClient();
                            if (anywhereEnabled) {
                                try {
                                    anywhereLocation.setActive(true);
                                    xsiManager
                                            .setLocation(
                                                    anywhereLocation
                                                            .getPhoneNumber(),
                                                    anywhereLocation);
                                } catch (final Exception e) {
                                    Logger2
                                            .error(MainActivity.LOG_TAG, "", e);
                                }
                            }

                            if (mobilityEnabled) {
                                try {
                                    if (CallSettings
                                            .getInstance()
                                            .isBroadWorksVersionAbove21()) {
                                        xsiManager
                                                .setAlertingEnabled(
                                                        mobileIdentity
                                                                .getMobileNumber(),
                                                        true);
                                    } else {
                                        mobilityData.setActive(true);
                                        xsiManager
                                                .setMobilityData(
                                                        mobilityData,
                                                        CallSettings
                                                                .getInstance()
                                                                .isBroadWorksVersionAbove20());
                                    }
                                } catch (final Exception e) {
                                    Logger2
                                            .error(MainActivity.LOG_TAG, "", e);
                                }
                            }

                            if (remoteOfficeEnabled) {
                                try {
                                    final CallForwardData enabledDataSet = new CallForwardData(
                                            true, callForwardData.getPhoneNumber(),
                                            callForwardData.getLabel(),
                                            callForwardData.getOptions());
                                    // 205 identifies the remote office service
                                    xsiManager.setServiceSettings(
                                            205,
                                            enabledDataSet);
                                } catch (final XsiException e) {
                                    Logger2
                                            .error(MainActivity.LOG_TAG,
                                                    "Can't handle remote office data",
                                                    e);
                                }
                            }

                            MainActivity.performLogout(activity);
                        }

                    }.start();
                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(
                    R.string.push_notification_enable_confirm,
                    pushNotificationLogoutListener)
                    .setNegativeButton(R.string.push_notification_enable_deny,
                            logoutListener)
                    .setNeutralButton(R.string.call_cancel, null);
        }

        builder.setMessage(exitconfirm.toString());
        builder.setTitleById(R.string.signout);

        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }
}
