package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.MessageEvent;

/**
 * Passes the message events and chat states of 1:1 messages (composing, paused, active,
 * delivered, ...) to the core listeners.
 */
public class MessageEventListener implements PacketListener {

	private final XmppManager manager;

	public MessageEventListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		String event = null;
		PacketExtension state = packet.getExtension("http://jabber.org/protocol/chatstates");
		if (state != null) {
			event = state.getElementName();
		} else {
			PacketExtension ext = packet.getExtension("x", "jabber:x:event");
			if (ext instanceof MessageEvent) {
				java.util.Iterator<String> types = ((MessageEvent) ext).getEventTypes();
				event = types.hasNext() ? types.next() : MessageEvent.CANCELLED;
			}
		}
		if (event != null) {
			for (CoreListener listener : manager.getListeners().getCoreListeners()) {
				listener.onMessageEvent(packet.getFrom(), event);
			}
		}
	}
}
