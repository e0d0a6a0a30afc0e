package com.belrito.xmpp.android.service.model;

/**
 * What every contact of the buddy list has: an id, an XMPP address (may be null for an address
 * book entry without one) and a display name. Roster buddies and address book entries extend it.
 */
public abstract class Contact {

	public abstract int getId();

	public abstract String getJid();

	public abstract String getDisplayName();
}
