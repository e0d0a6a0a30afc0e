package com.belrito.android.common.invite;

import android.text.TextUtils;

/**
 * One pending invitation: type 0 a presence subscription request, type 1 a group chat room
 * invitation. Two events are equal when type, inviter jid and room match.
 */
public class InviteEvent {
	private int type;
	private String jid;
	private String name;
	private String room;
	private String password;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof InviteEvent)) {
			return false;
		}
		InviteEvent other = (InviteEvent) o;
		return type == other.type && TextUtils.equals(jid, other.jid) && TextUtils.equals(room, other.room);
	}

	@Override
	public int hashCode() {
		return type * 31 + (jid == null ? 0 : jid.hashCode());
	}
}
