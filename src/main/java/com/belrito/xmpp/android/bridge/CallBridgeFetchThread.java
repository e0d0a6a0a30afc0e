package com.belrito.xmpp.android.bridge;

import android.content.Context;

import org.jivesoftware.smack.Connection;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.XmppManager;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.sync.PrivateXml;

/**
 * Reads the user's My Room call bridge from the server and hands it to the bridge listener. With
 * notifyEmpty, a bridge never stored is reported as an empty (not enabled) bridge.
 */
public class CallBridgeFetchThread extends Thread {

	private final Context context;
	private final Connection connection;
	private final XmppConfig config;
	private final boolean notifyEmpty;
	private final String pubsubService;

	public CallBridgeFetchThread(Context context, Connection connection, XmppConfig config, boolean notifyEmpty, String pubsubService) {
		super("CallBridgeFetchThread");
		this.context = context;
		this.connection = connection;
		this.config = config;
		this.notifyEmpty = notifyEmpty;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		try {
			MyRoomCallBridge bridge = MyRoomCallBridge.fromXml(PrivateXml.load(connection, MyRoomCallBridge.ELEMENT, MyRoomCallBridge.NODE));
			if (bridge == null && notifyEmpty) {
				bridge = new MyRoomCallBridge();
			}
			if (bridge != null) {
				XmppManager.getInstance(context).notifyMyRoomCallBridgeChanged(bridge);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.bridge", "reading the call bridge failed", e);
		}
	}
}
