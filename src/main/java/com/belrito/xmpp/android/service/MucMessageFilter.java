/*
 * Needs both a groupchat type and a body; a room message with a null body is turned away, while
 * one with an empty body still passes.
 */
package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts room messages that have a text.
 */
public class MucMessageFilter implements PacketFilter {

	private final XmppManager manager;

	public MucMessageFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Message && ((Message) packet).getType() == Message.Type.groupchat && ((Message) packet).getBody() != null;
	}
}
