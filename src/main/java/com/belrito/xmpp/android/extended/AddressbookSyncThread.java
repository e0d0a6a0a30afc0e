/*
 * Saves address book XML, already built by the caller, to the server's private XML storage on a
 * thread of its own. It logs the timestamp on success and the exception on failure, and reports
 * nothing back to the caller.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import org.jivesoftware.smack.Connection;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.sync.PrivateXml;

/**
 * Stores the edited address book on the server.
 */
public class AddressbookSyncThread extends Thread {

	private final Context context;
	private final Connection connection;
	private final XmppConfig config;
	private final String timestamp;
	private final String xml;
	private final String pubsubService;

	public AddressbookSyncThread(Context context, Connection connection, XmppConfig config, String timestamp, String xml, String pubsubService) {
		super("AddressbookSyncThread");
		this.context = context;
		this.connection = connection;
		this.config = config;
		this.timestamp = timestamp;
		this.xml = xml;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		try {
			// Uses the same element and namespace that ContactStoreSerializer writes as the root
			// of its XML.
			PrivateXml.save(connection, ContactStoreSerializer.ELEMENT, ContactStoreSerializer.NAMESPACE, xml);
			// Reached only when save returns without throwing; the timestamp is used in this log
			// line and nowhere else.
			Logger.debug("com.belrito.xmpp.android.extended", "address book " + timestamp + " stored");
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.extended", "storing the address book failed", e);
		}
	}
}
