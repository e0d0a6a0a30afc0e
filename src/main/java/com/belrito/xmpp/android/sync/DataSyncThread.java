package com.belrito.xmpp.android.sync;

import android.content.Context;

import org.jivesoftware.smack.Connection;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;

/**
 * Reads the user's stored status text (see StatusSyncThread) and makes it the configured status
 * text when one is stored. firstSync is true for the sync run at login.
 */
public class DataSyncThread extends Thread {

	private final Context context;
	private final Connection connection;
	private final XmppConfig config;
	private final boolean firstSync;
	private final String pubsubService;

	public DataSyncThread(Context context, Connection connection, XmppConfig config, boolean firstSync, String pubsubService) {
		super("DataSyncThread");
		this.context = context;
		this.connection = connection;
		this.config = config;
		this.firstSync = firstSync;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		try {
			String xml = PrivateXml.load(connection, StatusSyncThread.ELEMENT, StatusSyncThread.NAMESPACE);
			if (xml == null) {
				return;
			}
			int start = xml.indexOf('>') + 1;
			int end = xml.lastIndexOf("</");
			String status = start > 0 && end >= start ? xml.substring(start, end).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
			if (status.length() > 0) {
				config.setStatusMessage(status);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.sync", "data sync failed", e);
		}
	}
}
