package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.GroupChatInvitation;

/**
 * Direct room invitations (jabber:x:conference) are handled like mediated MUC invitations. A
 * mediated invitation that carries the same element (from the room, not the inviter) is left to
 * the MUC invitation listener.
 */
public class ConferenceInvitationListener implements PacketListener {

	private final XmppManager manager;

	public ConferenceInvitationListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		GroupChatInvitation invitation = (GroupChatInvitation) packet.getExtension("x", GroupChatInvitation.NAMESPACE);
		if (invitation != null && packet instanceof Message && packet.getExtension("x", "http://jabber.org/protocol/muc#user") == null) {
			manager.invitationReceived(null, invitation.getRoomAddress(), packet.getFrom(), null, null, (Message) packet);
		}
	}
}
