package com.belrito.android.groupchat;

/**
 * Told when the user's own avatar has been changed.
 */
public interface ConnectionStateListener {

    void onAvatarUpdated();
}
