package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.GroupChatInvitation;

/**
 * Direct room invitations (jabber:x:conference) are handled like mediated MUC invitations.
 */
public class ConferenceInvitationListener implements PacketListener {

	private final XmppManager manager;

	public ConferenceInvitationListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		GroupChatInvitation invitation = (GroupChatInvitation) packet.getExtension("x", GroupChatInvitation.NAMESPACE);
		if (invitation != null && packet instanceof Message) {
			manager.invitationReceived(null, invitation.getRoomAddress(), packet.getFrom(), null, null, (Message) packet);
		}
	}
}
