package com.belrito.android.groupchat;

/**
 * Told when the user's own presence status changes (see PresenceManager).
 */
public interface ConnectionErrorListener {

    void onStatusChanged();
}
