package com.belrito.android.xmpp;

import com.belrito.android.common.listeners.XmppConnectionListener;

/**
 * The XMPP connection listener while no screen listens: connection events need no answer then.
 */
public final class DefaultXmppListener implements XmppConnectionListener {

    private static final DefaultXmppListener INSTANCE = new DefaultXmppListener();

    private DefaultXmppListener() {
    }

    public static DefaultXmppListener getInstance() {
        return INSTANCE;
    }
}
