/*
 * Each discovery request is answered from the connection state at that moment, so the items
 * reflect the rooms recorded as joined when the request arrives.
 */
package com.belrito.xmpp.android.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Answers service discovery on the client's rooms node with the rooms the user is in.
 */
public class MucNodeInformationProvider implements NodeInformationProvider {

	private final XmppManager manager;

	public MucNodeInformationProvider(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public List<DiscoverItems.Item> getNodeItems() {
		ArrayList<DiscoverItems.Item> items = new ArrayList<DiscoverItems.Item>();
		for (ChatRoom room : manager.getConnectionState().getJoinedRooms()) {
			// An item carries only the room address, with no name or node.
			items.add(new DiscoverItems.Item(room.getJid()));
		}
		return items;
	}

	@Override
	public List<String> getNodeFeatures() {
		// The node advertises exactly one feature, the MUC namespace.
		return Collections.singletonList("http://jabber.org/protocol/muc");
	}

	@Override
	public List<DiscoverInfo.Identity> getNodeIdentities() {
		return null;
	}
}
