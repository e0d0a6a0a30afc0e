package com.belrito.xmpp.android.model.contacts;

/**
 * The root of the buddy list's contact types: an id, an XMPP address, a display name and an
 * address (the XMPP address of a buddy, the postal address of an address book entry). The other
 * contact type names of the XMPP packages (BaseContact, roster and service contacts) stand between
 * it and the roster buddy and address book entry that implement it.
 */
public abstract class AbstractContact {

	public abstract int getId();

	public abstract String getJid();

	public abstract String getDisplayName();

	public abstract Object getAddress();
}
