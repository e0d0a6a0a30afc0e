/*
 * Holds one room's state for the login: the address, fixed once constructed, an editable name and
 * type, conference data that starts as an empty ConferenceData, and the MUC session, which only
 * the session constructor or setMultiUserChat sets.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smackx.muc.MultiUserChat;

import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * A group chat room of the login: its address, name and type ("persistent_room_type" or
 * "add_hoc_room_type"), its conference data, and the MUC session while joined.
 */
public class ChatRoom {

	private String jid;
	private String name;
	private String type;
	private ConferenceData conferenceData = new ConferenceData();
	private transient MultiUserChat multiUserChat;

	public ChatRoom() {
	}

	public ChatRoom(String jid, String name, String type) {
		this.jid = jid;
		this.name = name;
		this.type = type;
	}

	public ChatRoom(MultiUserChat multiUserChat, String name, String type) {
		// The address is taken from the session's room, so a null session fails here with a
		// NullPointerException.
		this(multiUserChat.getRoom(), name, type);
		this.multiUserChat = multiUserChat;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Only the exact text "persistent_room_type" counts; "add_hoc_room_type", any other text and a
	 * null type all read as not persistent.
	 */
	public boolean isPersistent() {
		return "persistent_room_type".equals(type);
	}

	public ConferenceData getConferenceData() {
		return conferenceData;
	}

	public void setConferenceData(ConferenceData conferenceData) {
		this.conferenceData = conferenceData;
	}

	public MultiUserChat getMultiUserChat() {
		return multiUserChat;
	}

	public void setMultiUserChat(MultiUserChat multiUserChat) {
		this.multiUserChat = multiUserChat;
	}
}
