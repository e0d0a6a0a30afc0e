package com.belrito.android.common.listeners;

/**
 * Changes of the whole contact list, from XmppContactManager.
 */
public interface ContactsListener {

    /**
     * Contacts changed: the list is loaded again.
     */
    void onReloadRequested();

    /**
     * The contact list was replaced or cleared: the list is loaded again with its groups
     * expanded.
     */
    void onExpandRequested();
}
