/*
 * A one-method callback with no arguments that signals readiness to its caller.
 */
package com.belrito.android.common.listeners;

public interface ReadyCallback {

    void onReady();
}
