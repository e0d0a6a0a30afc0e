package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the answers and requests of the client's own IQs: unique room names, guest requests
 * and custom presence rules.
 */
public class MucPacketFilter implements PacketFilter {

	private final XmppManager manager;

	public MucPacketFilter(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof RoomParticipantsIq || packet instanceof CustomPresenceRulesIq) {
			return ((IQ) packet).getType() == IQ.Type.RESULT;
		}
		if (packet instanceof Guest) {
			IQ.Type type = ((IQ) packet).getType();
			return type == IQ.Type.SET || type == IQ.Type.GET;
		}
		return false;
	}
}
