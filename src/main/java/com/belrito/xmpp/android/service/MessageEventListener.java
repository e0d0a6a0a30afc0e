package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.MessageEvent;

import com.belrito.android.logging.Logger;

/**
 * Answers a 1:1 message that asks to be told of its delivery (jabber:x:event) with a delivered
 * event. Chat states (typing) are handled with the chat's messages (ChatMessageProcessor).
 */
public class MessageEventListener implements PacketListener {

	private final XmppManager manager;

	public MessageEventListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		PacketExtension ext = packet.getExtension("x", "jabber:x:event");
		if (!(ext instanceof MessageEvent)) {
			return;
		}
		MessageEvent request = (MessageEvent) ext;
		if (request.isMessageEventRequest() && request.isDelivered() && packet.getFrom() != null) {
			Message notification = new Message(packet.getFrom());
			MessageEvent delivered = new MessageEvent();
			delivered.setDelivered(true);
			delivered.setPacketID(packet.getPacketID());
			notification.addExtension(delivered);
			try {
				manager.connection.sendPacket(notification);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "", e);
			}
		}
	}
}
