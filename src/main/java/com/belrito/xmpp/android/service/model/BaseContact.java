package com.belrito.xmpp.android.service.model;

/**
 * A contact of the buddy list (see AbstractContact).
 */
public abstract class BaseContact extends com.belrito.xmpp.android.model.contact.BaseContact {
}
