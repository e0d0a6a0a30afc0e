package com.belrito.android.common.listeners;

import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.Contact;

/**
 * Changes of one roster contact or one address-book contact, from XmppContactManager.
 */
public interface ContactChangedListener {

    void onContactChanged(XmppContact contact);

    void onContactChanged(Contact contact);
}
