package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the MUC service for a unique room name (XEP-0045 muc#unique); the answer carries the name
 * and the participants waiting for the room are looked up by the request's packet id.
 */
public class RoomParticipantsIq extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#unique";

	private String roomName;

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	@Override
	public String getChildElementXML() {
		if (roomName == null) {
			return "<unique xmlns=\"" + NAMESPACE + "\"/>";
		}
		return "<unique xmlns=\"" + NAMESPACE + "\">" + roomName + "</unique>";
	}
}
