package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A room that has messages is kept in the stored room list, so that it shows in the chat list
 * (and can be joined again) even when the user did not create it here. The messages themselves
 * are stored by the room's own listener (GroupChatListener).
 */
public class MucMessageListener implements PacketListener {

	private final XmppManager manager;

	public MucMessageListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		String room = StringUtils.parseBareAddress(packet.getFrom());
		if (room != null && manager.getRoom(room) == null) {
			manager.saveContactUri(room, StringUtils.parseName(room), "add_hoc_room_type");
		}
	}
}
