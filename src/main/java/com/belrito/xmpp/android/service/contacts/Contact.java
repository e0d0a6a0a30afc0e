package com.belrito.xmpp.android.service.contacts;

/**
 * A contact of the buddy list (see AbstractContact).
 */
public abstract class Contact extends com.belrito.xmpp.android.service.model.BaseContact {
}
