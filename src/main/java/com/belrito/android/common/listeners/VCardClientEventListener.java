/*
 * Callback with a single event, an avatar update, which carries no details.
 */
package com.belrito.android.common.listeners;

public interface VCardClientEventListener {

    void onAvatarUpdated();
}
