package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;

/**
 * Joins an existing room under the user's JID as nickname, asking for the configured amount of
 * history, keeps it as a joined room of the session and in the stored room list, and reports the
 * result through onRoomJoinResult.
 */
public class RoomJoinThread extends Thread {

	private final XmppManager manager;
	private final String room;

	public RoomJoinThread(XmppManager manager, String room) {
		super("RoomJoinThread");
		this.manager = manager;
		this.room = room;
	}

	@Override
	public void run() {
		XmppConfig config = manager.getConfig();
		boolean joined = false;
		try {
			ChatRoom chatRoom = manager.getConnectionState().getJoinedRoom(room);
			if (chatRoom == null || chatRoom.getMultiUserChat() == null || !chatRoom.getMultiUserChat().isJoined()) {
				MultiUserChat muc = new MultiUserChat(manager.connection, room);
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(config.getMaxHistoryFetch());
				muc.join(config.getJid(), config.getRoomPassword(), history, config.getRoomJoinTimeout());
				ChatRoom stored = manager.getRoom(room);
				chatRoom = new ChatRoom(muc, stored != null ? stored.getName() : StringUtils.parseName(room),
						stored != null ? stored.getType() : "add_hoc_room_type");
				manager.getConnectionState().putJoinedRoom(chatRoom);
				manager.saveContactUri(chatRoom.getJid(), chatRoom.getName(), chatRoom.getType());
			}
			joined = true;
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "failed to join " + room, e);
		}
		for (CoreListener listener : manager.getListeners().getCoreListeners()) {
			listener.onRoomJoinResult(room, joined);
		}
	}
}
