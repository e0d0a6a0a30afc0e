package com.belrito.xmpp.android.service;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;

import com.belrito.xmpp.android.storage.ChatMessage;

/**
 * Stores each room message once (history replayed on a join is recognised by its id) and passes
 * it to the core listeners. Messages sent under the user's own nickname (the JID, as configureNewRoom joins with) are stored
 * as outgoing.
 */
public class MucMessageListener implements PacketListener {

	private final XmppManager manager;

	public MucMessageListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		String room = StringUtils.parseBareAddress(message.getFrom());
		String nickname = StringUtils.parseResource(message.getFrom());
		String login = manager.getConfig().getLoginName();
		String id = message.getPacketID();
		if (id == null || Packet.ID_NOT_AVAILABLE.equals(id)) {
			id = room + "/" + nickname + "/" + message.getBody().hashCode();
		}
		if (manager.hasMessage(login, id)) {
			return;
		}
		Date sent = null;
		DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if (delay == null) {
			delay = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");
		}
		if (delay != null) {
			sent = delay.getStamp();
		}
		boolean incoming = nickname == null || !nickname.equals(manager.getConfig().getJid());
		ChatMessage stored = XmppManager.createMessage(id, message.getBody(), nickname, incoming, sent, false, 0, false);
		manager.saveRoomMessage(login, stored, room);
		for (CoreListener listener : manager.getListeners().getCoreListeners()) {
			listener.onRoomMessage(room, stored);
		}
	}
}
