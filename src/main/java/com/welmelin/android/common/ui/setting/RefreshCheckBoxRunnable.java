package com.welmelin.android.common.ui.setting;

/**
 * Shows the model's "alert all locations" value in the Anywhere screen's check box. Runs on the UI
 * thread.
 */
final class RefreshCheckBoxRunnable implements Runnable {

    private final BroadWorksAnywhereFragment fragment;

    RefreshCheckBoxRunnable(BroadWorksAnywhereFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getView() != null) {
            fragment.refreshAllAlertCheckBox();
        }
    }
}
