/*
 * Filter paired with MucPresenceListener: it checks only the packet class and the muc#user x
 * extension, not the presence type, so unavailable occupant presences also pass and the listener
 * can see the user leave a room.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Accepts presences of room occupants (those carrying the muc#user extension).
 */
public class MucPresenceFilter implements PacketFilter {

	private final XmppManager manager;

	public MucPresenceFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Presence && packet.getExtension("x", "http://jabber.org/protocol/muc#user") != null;
	}
}
