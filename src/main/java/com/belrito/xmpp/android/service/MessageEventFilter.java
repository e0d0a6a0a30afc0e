/*
 * All three conditions must hold; normal, chat, headline and error messages pass the type check,
 * so any type but groupchat counts as 1:1 here.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts 1:1 messages that carry a message event (jabber:x:event).
 */
public class MessageEventFilter implements PacketFilter {

	private final XmppManager manager;

	public MessageEventFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Message && ((Message) packet).getType() != Message.Type.groupchat
				&& packet.getExtension("x", "jabber:x:event") != null;
	}
}
