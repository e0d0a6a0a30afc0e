/*
 * Holds per-session data that connection code and listener threads share. The state code is
 * volatile, so a value set on one thread is seen by readers on another. The chat list and the
 * joined-room map each lock on themselves, while the contact-card methods use this object's
 * monitor. Collection getters hand out copies, so callers can iterate without holding a lock.
 * reset returns everything except the state code to its empty start for the next session.
 */
package com.belrito.xmpp.android.service.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

import com.belrito.xmpp.android.service.ChatRoom;
import com.belrito.xmpp.android.service.ContactCard;

/**
 * The session state of the XMPP service: 1000 offline, 2000 connected, 3000 logged in, 4000
 * connecting, 5000 failed, 6000 redirected. It also keeps the open chats and the contacts'
 * cards of the session.
 */
public class ConnectionState {

	private volatile int state = 1000;
	private ChatManager chatManager;
	private final ArrayList<Chat> chats = new ArrayList<Chat>();
	private HashMap<String, ContactCard> contactCards = new HashMap<String, ContactCard>();
	private final HashMap<String, ChatRoom> joinedRooms = new HashMap<String, ChatRoom>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isActive() {
		// Only the logged-in code 3000 counts as active; connected (2000) without login does not.
		return state == 3000;
	}

	public ChatManager getChatManager() {
		return chatManager;
	}

	public void setChatManager(ChatManager chatManager) {
		this.chatManager = chatManager;
	}

	public void addChat(Chat chat) {
		synchronized (chats) {
			chats.add(chat);
		}
	}

	public ArrayList<Chat> getChats() {
		synchronized (chats) {
			return new ArrayList<Chat>(chats);
		}
	}

	public synchronized void putContactCard(String address, ContactCard card) {
		contactCards.put(address, card);
	}

	public synchronized ContactCard getContactCard(String address) {
		return contactCards.get(address);
	}

	/**
	 * Replaces the whole map with the caller's instance, so later putContactCard calls write into
	 * that map.
	 */
	public synchronized void setContactCards(HashMap<String, ContactCard> cards) {
		contactCards = cards;
	}

	public ChatRoom getJoinedRoom(String jid) {
		synchronized (joinedRooms) {
			return joinedRooms.get(jid);
		}
	}

	public void putJoinedRoom(ChatRoom room) {
		synchronized (joinedRooms) {
			// Keyed by the room's JID, so putting a second room with the same JID replaces the
			// first.
			joinedRooms.put(room.getJid(), room);
		}
	}

	public ArrayList<ChatRoom> getJoinedRooms() {
		synchronized (joinedRooms) {
			return new ArrayList<ChatRoom>(joinedRooms.values());
		}
	}

	public ChatRoom removeJoinedRoom(String jid) {
		synchronized (joinedRooms) {
			// Returns the removed room, or null when the JID was not joined.
			return joinedRooms.remove(jid);
		}
	}

	/**
	 * Forgets the chats, rooms and cards of the ended session.
	 */
	public synchronized void reset() {
		// The chat list and room map are final, so they are cleared in place under their own
		// locks. The card map is replaced instead, under this object's monitor.
		synchronized (joinedRooms) {
			joinedRooms.clear();
		}
		synchronized (chats) {
			chats.clear();
		}
		chatManager = null;
		contactCards = new HashMap<String, ContactCard>();
	}
}
