package com.welmelin.android.common.ui.setting;

import android.app.Activity;

import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.XsiErrors;

/**
 * Fetches the Anywhere settings and locations from the server off the UI thread, then shows them
 * in the Anywhere screen and closes its progress dialog. A failure keeps the old list.
 */
final class ReloadLocationsRunnable implements Runnable {

    private final BroadWorksAnywhereFragment fragment;

    ReloadLocationsRunnable(BroadWorksAnywhereFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AnywhereData data = null;
        try {
            data = fragment.xsiService.getAnywhereData();
        } catch (XsiException e) {
            Activity activity = fragment.getActivity();
            if (activity != null && !fragment.isDetached()) {
                XsiErrors.showXsiError(activity, e);
            }
        }
        final AnywhereData loaded = data;
        fragment.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded != null && fragment.getView() != null) {
                    fragment.locationModel = loaded;
                    fragment.refreshAllAlertCheckBox();
                    fragment.updateLocationAdapter(loaded.getLocations());
                }
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
            }
        });
    }
}
