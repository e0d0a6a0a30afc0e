package com.belrito.android.groupchat;

/**
 * The app's settings for the XMPP service's event handling, registered with the service's
 * listener registry before it goes online. One instance for the app.
 */
public final class XmppSettings {

    private static final XmppSettings INSTANCE = new XmppSettings();

    private XmppSettings() {
    }

    public static XmppSettings getInstance() {
        return INSTANCE;
    }
}
