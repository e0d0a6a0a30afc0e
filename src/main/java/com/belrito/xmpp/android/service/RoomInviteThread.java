/*
 * Sends invitations off the caller's thread. It reuses the session's MultiUserChat when the room
 * is among the joined rooms, and otherwise builds a new one for the room JID only to send the
 * invites.
 */
package com.belrito.xmpp.android.service;

import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Invites users to a room the user is in.
 */
public class RoomInviteThread extends Thread {

	private final XmppManager manager;
	private final String room;
	private final List<String> participants;

	public RoomInviteThread(XmppManager manager, String room, List<String> participants) {
		super("RoomInviteThread");
		this.manager = manager;
		this.room = room;
		this.participants = participants;
	}

	@Override
	public void run() {
		ChatRoom chatRoom = manager.getConnectionState().getJoinedRoom(room);
		MultiUserChat muc = chatRoom != null && chatRoom.getMultiUserChat() != null ? chatRoom.getMultiUserChat()
				: new MultiUserChat(manager.connection, room);
		for (String participant : participants) {
			// Every participant gets a separate invite with an empty reason.
			muc.invite(participant, "");
		}
	}
}
