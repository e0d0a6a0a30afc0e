package com.belrito.xmpp.android.extended;

import android.content.Context;

import org.jivesoftware.smack.Connection;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.CoreListener;
import com.belrito.xmpp.android.service.XmppManager;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.sync.PrivateXml;

/**
 * Reads the user's address book from the server and hands it to the core listeners. A user who
 * never stored one gets an empty, synced book. At login (atLogin) a failed read is reported as an
 * unsynced book; a later check that fails leaves the current book alone.
 */
public class RosterSyncThread extends Thread {

	private final Context context;
	private final Connection connection;
	private final XmppConfig config;
	private final boolean atLogin;
	private final String pubsubService;

	public RosterSyncThread(Context context, Connection connection, XmppConfig config, boolean atLogin, String pubsubService) {
		super("RosterSyncThread");
		this.context = context;
		this.connection = connection;
		this.config = config;
		this.atLogin = atLogin;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		ContactStore store;
		try {
			String xml = PrivateXml.load(connection, ContactStoreSerializer.ELEMENT, ContactStoreSerializer.NAMESPACE);
			if (xml == null || xml.indexOf("<contact") < 0 && xml.indexOf("<group") < 0) {
				store = new ContactStore();
				store.setSyncState(ContactStore.SYNC_COMPLETE);
			} else {
				store = ExtendedManager.parse(xml);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.extended", "reading the address book failed", e);
			if (!atLogin) {
				return;
			}
			store = new ContactStore();
			store.setSyncState(ContactStore.SYNC_IN_PROGRESS);
		}
		for (CoreListener listener : XmppManager.getInstance(context).getListeners().getCoreListeners()) {
			listener.onAddressbookUpdated(store);
		}
	}
}
