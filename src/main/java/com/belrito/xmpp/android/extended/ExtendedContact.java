package com.belrito.xmpp.android.extended;

/**
 * An address book entry as the buddy list shows it: its number to call and whether its buddy is
 * online (see Contact).
 */
public abstract class ExtendedContact extends com.belrito.xmpp.android.service.model.Contact {

	public abstract String getPhoneNumber();

	public abstract boolean isOnline();

	public abstract java.util.ArrayList<String> getJids();
}
