package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * When the user's own occupant leaves a room (left, kicked, or the room is gone), the room is no
 * longer one of the session's joined rooms, so a later open joins it again.
 */
public class MucPresenceListener implements PacketListener {

	private final XmppManager manager;

	public MucPresenceListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		Presence presence = (Presence) packet;
		String occupant = StringUtils.parseResource(presence.getFrom());
		if (presence.getType() == Presence.Type.unavailable && occupant != null && occupant.equals(manager.getConfig().getJid())) {
			manager.getConnectionState().removeJoinedRoom(StringUtils.parseBareAddress(presence.getFrom()));
		}
	}
}
