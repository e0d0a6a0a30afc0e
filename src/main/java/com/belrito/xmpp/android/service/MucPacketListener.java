package com.belrito.xmpp.android.service;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import com.belrito.android.logging.Logger;

/**
 * Handles the client's own IQs. A unique room name opens the room for the participants waiting
 * for it (the placeholder "-myroom-" makes it the user's My Room); a guest request and the
 * presence rules go to the core listeners.
 */
public class MucPacketListener implements PacketListener {

	private final XmppManager manager;

	public MucPacketListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof RoomParticipantsIq) {
			ArrayList<String> participants = manager.pendingRoomParticipants.remove(packet.getPacketID());
			String room = ((RoomParticipantsIq) packet).getRoomName();
			if (participants == null || room == null || room.length() == 0) {
				return;
			}
			if (room.indexOf('@') < 0) {
				room = room + "@" + packet.getFrom();
			}
			Logger.debug("com.belrito.xmpp.android.service", "unique room " + room);
			if (participants.size() == 1 && "-myroom-".equals(participants.get(0))) {
				// the room is the user's own before it is joined, so the join is taken as My Room's
				manager.updateOwnRoomId(room, null);
				new GroupChatThread(manager, room, null).start();
			} else {
				new GroupChatThread(manager, room, participants).start();
			}
		} else if (packet instanceof Guest) {
			for (CoreListener listener : manager.getListeners().getCoreListeners()) {
				listener.onGuestRequest((Guest) packet);
			}
		} else if (packet instanceof CustomPresenceRulesIq && ((IQ) packet).getType() == IQ.Type.RESULT) {
			for (CoreListener listener : manager.getListeners().getCoreListeners()) {
				listener.onRulesUpdated(((CustomPresenceRulesIq) packet).getRules());
			}
		}
	}
}
