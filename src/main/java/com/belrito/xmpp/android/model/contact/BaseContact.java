package com.belrito.xmpp.android.model.contact;

/**
 * A contact of the buddy list (see AbstractContact).
 */
public abstract class BaseContact extends com.belrito.xmpp.android.model.contacts.AbstractContact {
}
