/*
 * Runs when the duplicate-number warning is confirmed. On a new thread it stores the number in the
 * fragment's MobilityManager and pushes the mobility update if the fragment is still attached. It
 * then drops the matching simultaneous ring location, calls deleteLocation for the number, writes
 * the routing settings back and reloads the fragment's list. It works through the fragment's
 * package-private settings and xsiClient fields.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.DialogInterface;

import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.XsiErrors;

import java.util.Iterator;

/**
 * Stores the confirmed mobile number and removes it from the simultaneous ring list.
 */
final class ConfirmDuplicateNumberListener implements DialogInterface.OnClickListener {
    final MobilitySettingsFragment fragment;
    final String phone;

    ConfirmDuplicateNumberListener(MobilitySettingsFragment mobilitysettingsfragment, String s) {
        fragment = mobilitysettingsfragment;
        phone = s;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // The XSI client calls run on a new thread, not the UI thread, and the dialog is dismissed
        // at once without waiting for them.
        new Thread() {
            @Override
            public final void run() {
                try {
                    fragment.settings.setMobilePhoneNumber(phone);
                    Activity activity = fragment.getActivity();
                    if (activity != null && !fragment.isDetached()) {
                        fragment.settings.updateMobility(activity);
                    }

                    SimRingData simRingdata = fragment.xsiClient.getRoutingSettings();
                    Iterator iterator = simRingdata.getLocations().iterator();
                    // Only the first location whose address StringUtils.isSamePhoneNumber matches
                    // is removed.
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        SimRingLocation simringlocation = (SimRingLocation) iterator.next();
                        if (StringUtils.isSamePhoneNumber(phone, simringlocation.getAddress())) {
                            // Removal goes through the list, not the iterator, so the loop must
                            // break right after it, because the next iterator.next() would see a
                            // changed list. Removing the last location also turns simultaneous
                            // ring off.
                            simRingdata.getLocations().remove(simringlocation);
                            if (simRingdata.getLocations().size() == 0) {
                                simRingdata.setActive(false);
                            }
                            break;
                        }
                    } while (true);
                    // deleteLocation is called even when no ring location matched, and before the
                    // edited routing settings are saved.
                    fragment.xsiClient.deleteLocation(phone);
                    fragment.xsiClient.setRoutingSettings(simRingdata);
                } catch (XsiException xsiexception) {
                    Activity activity = fragment.getActivity();
                    if (activity != null && !fragment.isDetached()) {
                        XsiErrors.showXsiError(activity, xsiexception);
                    }
                }
                // Reached after success and after a reported XsiException, so the list reloads
                // either way.
                fragment.loadSettings();
            }
        }.start();
        dialog.dismiss();
    }
}
