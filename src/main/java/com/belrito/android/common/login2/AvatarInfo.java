package com.belrito.android.common.login2;

/**
 * The JID whose avatar stands for a number, and the contact name shown with it.
 */
public class AvatarInfo {

	private final String jid;
	private final String name;

	public AvatarInfo(String jid, String name) {
		this.jid = jid;
		this.name = name;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}
}
