package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts 1:1 messages that carry a message event (jabber:x:event) or a chat state.
 */
public class MessageEventFilter implements PacketFilter {

	private final XmppManager manager;

	public MessageEventFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		if (!(packet instanceof Message) || ((Message) packet).getType() == Message.Type.groupchat) {
			return false;
		}
		return packet.getExtension("x", "jabber:x:event") != null
				|| packet.getExtension("http://jabber.org/protocol/chatstates") != null;
	}
}
