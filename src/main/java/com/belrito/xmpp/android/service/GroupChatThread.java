/*
 * A null participant list delegates to a room join; any other list, even an empty one, creates the
 * room, records it as joined, announces it and then starts the invitations.
 */
package com.belrito.xmpp.android.service;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;

/**
 * Opens a group chat. Without participants the room is joined (see RoomJoinThread). With
 * participants a new room is created and configured, announced through handleRoomCreated, and
 * the participants are invited.
 */
public class GroupChatThread extends Thread {

	private final XmppManager manager;
	private final String room;
	private final List<String> participants;

	public GroupChatThread(XmppManager manager, String room, List<String> participants) {
		super("GroupChatThread");
		this.manager = manager;
		this.room = room;
		this.participants = participants;
	}

	@Override
	public void run() {
		if (participants == null) {
			// run is called directly, so the join happens on this thread.
			new RoomJoinThread(manager, room).run();
			return;
		}
		XmppConfig config = manager.getConfig();
		try {
			MultiUserChat muc = new MultiUserChat(manager.connection, room);
			XmppManager.configureNewRoom(config, muc);
			ChatRoom chatRoom = new ChatRoom(muc, StringUtils.parseName(room), "add_hoc_room_type");
			manager.getConnectionState().putJoinedRoom(chatRoom);
			manager.handleRoomCreated(chatRoom, config);
			if (!participants.isEmpty()) {
				manager.startRoomInviteThread(room, participants);
			}
		} catch (Exception e) {
			// Any failure, even one after the room was recorded as joined, reaches every listener
			// as a failed join of this address.
			Logger.error("com.belrito.xmpp.android.service", "failed to create " + room, e);
			for (CoreListener listener : manager.getListeners().getCoreListeners()) {
				listener.onRoomJoinResult(room, false);
			}
		}
	}
}
