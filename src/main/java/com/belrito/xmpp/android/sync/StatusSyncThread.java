package com.belrito.xmpp.android.sync;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;

/**
 * Stores a new status text of the user on the server, so that the user's other logins and the
 * next login find it (DataSyncThread reads it back).
 */
public class StatusSyncThread extends Thread {

	static final String ELEMENT = "status";
	static final String NAMESPACE = "urn:xmpp:belrito:status";

	private final Connection connection;
	private final XmppConfig config;
	private final String status;
	private final String pubsubService;

	public StatusSyncThread(Connection connection, XmppConfig config, String status, String pubsubService) {
		super("StatusSyncThread");
		this.connection = connection;
		this.config = config;
		this.status = status;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		try {
			PrivateXml.save(connection, ELEMENT, NAMESPACE, "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">"
					+ (status == null ? "" : StringUtils.escapeForXML(status)) + "</" + ELEMENT + ">");
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.sync", "status sync failed", e);
		}
	}
}
