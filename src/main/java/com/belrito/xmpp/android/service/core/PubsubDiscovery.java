package com.belrito.xmpp.android.service.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Finds the publish-subscribe services of the server: the server itself when it offers PEP, and
 * every item of the server whose identity is a pubsub service.
 */
public final class PubsubDiscovery {

	private PubsubDiscovery() {
	}

	public static Collection<String> discoverServices(Connection connection) throws XMPPException {
		ArrayList<String> services = new ArrayList<String>();
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
		DiscoverItems items = sdm.discoverItems(connection.getServiceName());
		for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
			String entity = it.next().getEntityID();
			try {
				DiscoverInfo info = sdm.discoverInfo(entity);
				for (Iterator<DiscoverInfo.Identity> ids = info.getIdentities(); ids.hasNext();) {
					DiscoverInfo.Identity identity = ids.next();
					if ("pubsub".equals(identity.getCategory()) && "service".equals(identity.getType())) {
						services.add(entity);
						break;
					}
				}
			} catch (XMPPException e) {
				// an item that does not answer is skipped
			}
		}
		try {
			DiscoverInfo serverInfo = sdm.discoverInfo(connection.getServiceName());
			for (Iterator<DiscoverInfo.Identity> ids = serverInfo.getIdentities(); ids.hasNext();) {
				DiscoverInfo.Identity identity = ids.next();
				if ("pubsub".equals(identity.getCategory()) && "pep".equals(identity.getType())) {
					services.add(connection.getServiceName());
					break;
				}
			}
		} catch (XMPPException e) {
			// a server that does not answer is not taken as a PEP service
		}
		return services;
	}
}
