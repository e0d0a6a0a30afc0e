package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.pubsub.EventElement;

import com.belrito.xmpp.android.bridge.MyRoomCallBridge;

/**
 * Publish-subscribe notifications: a change of the My Room call bridge node is handed to the
 * bridge listener, every notification goes to the core listeners with its node and payload.
 */
public class PubsubEventListener implements PacketListener {

	private final XmppManager manager;

	public PubsubEventListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		PacketExtension ext = packet.getExtension("event", "http://jabber.org/protocol/pubsub#event");
		if (ext == null) {
			return;
		}
		String node = ext instanceof EventElement && ((EventElement) ext).getEvent() != null ? ((EventElement) ext).getEvent().getNode() : "";
		String payload = ext.toXML();
		if (node != null && node.startsWith(MyRoomCallBridge.NODE)) {
			MyRoomCallBridge bridge = MyRoomCallBridge.fromXml(payload);
			if (bridge != null) {
				manager.notifyMyRoomCallBridgeChanged(bridge);
			}
		}
		for (CoreListener listener : manager.getListeners().getCoreListeners()) {
			listener.onPubsubEvent(node, payload);
		}
	}
}
