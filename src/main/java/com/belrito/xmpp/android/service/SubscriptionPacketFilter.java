/*
 * Passes only the four subscription presence types to the listener it is registered with.
 * Available, unavailable, error and probe presences are rejected, and so is every packet that is
 * not a presence.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Accepts the subscription presences: subscribe, subscribed, unsubscribe and unsubscribed.
 */
public class SubscriptionPacketFilter implements PacketFilter {

	private final XmppManager manager;

	public SubscriptionPacketFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		// Non-presence packets are rejected here, before the cast below.
		if (!(packet instanceof Presence)) {
			return false;
		}
		Presence.Type type = ((Presence) packet).getType();
		return type == Presence.Type.subscribe || type == Presence.Type.subscribed || type == Presence.Type.unsubscribe
				|| type == Presence.Type.unsubscribed;
	}
}
