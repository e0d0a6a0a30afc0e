package com.belrito.android.common.listeners;

/**
 * Changes of the whole contact list, from XmppContactManager.
 */
public interface ContactsListener {

    void onReloadRequested();

    void onExpandRequested();
}
