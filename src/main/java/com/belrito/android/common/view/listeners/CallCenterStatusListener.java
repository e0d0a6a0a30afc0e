package com.belrito.android.common.view.listeners;

/**
 * Told when a row of a call center or personal assistant list is chosen or toggled.
 */
public interface CallCenterStatusListener {

    void onQueueSelected(int position);
}
