package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import com.belrito.xmpp.android.service.core.XmppConfig;

/**
 * Marks the presence a room's creator sends to the occupants of a new room with the creator:
 * &lt;room xmlns="urn:xmpp:belrito:room" owner="user@domain"/&gt;.
 */
public class RoomPresenceExtension implements PacketExtension {

	private final XmppManager manager;
	private final XmppConfig config;

	public RoomPresenceExtension(XmppManager manager, XmppConfig config) {
		this.manager = manager;
		this.config = config;
	}

	@Override
	public String getElementName() {
		return "room";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:belrito:room";
	}

	@Override
	public String toXML() {
		return "<room xmlns=\"urn:xmpp:belrito:room\" owner=\"" + StringUtils.escapeForXML(String.valueOf(config.getJid())) + "\"/>";
	}
}
