package com.belrito.android.common.listeners;

/**
 * Network state of ConnectionManager.
 */
public interface ConnectionStateListener {

    void onNetworkStateChanged(boolean connected);
}
