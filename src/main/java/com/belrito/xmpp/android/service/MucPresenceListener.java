package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells the core listeners when an occupant enters or leaves a room.
 */
public class MucPresenceListener implements PacketListener {

	private final XmppManager manager;

	public MucPresenceListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		Presence presence = (Presence) packet;
		String room = StringUtils.parseBareAddress(presence.getFrom());
		String occupant = StringUtils.parseResource(presence.getFrom());
		boolean available = presence.getType() == Presence.Type.available;
		for (CoreListener listener : manager.getListeners().getCoreListeners()) {
			listener.onRoomPresence(room, occupant, available);
		}
	}
}
