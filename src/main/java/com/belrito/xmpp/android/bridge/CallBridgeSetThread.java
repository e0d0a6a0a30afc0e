/*
 * Writes the bridge's XML to the server's private XML storage on a thread of its own, so the
 * network round trip stays off the caller's thread; a failure is only logged, and the caller is
 * never told of it.
 */
package com.belrito.xmpp.android.bridge;

import org.jivesoftware.smack.Connection;

import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.sync.PrivateXml;

/**
 * Stores the user's My Room call bridge on the server.
 */
public class CallBridgeSetThread extends Thread {

	private final Connection connection;
	private final XmppConfig config;
	private final String bridgeXml;
	private final String pubsubService;

	public CallBridgeSetThread(Connection connection, XmppConfig config, String bridgeXml, String pubsubService) {
		super("CallBridgeSetThread");
		this.connection = connection;
		this.config = config;
		this.bridgeXml = bridgeXml;
		this.pubsubService = pubsubService;
	}

	@Override
	public void run() {
		try {
			// The XML goes under the MyRoomCallBridge ELEMENT and NODE pair, the same pair
			// CallBridgeFetchThread loads from.
			PrivateXml.save(connection, MyRoomCallBridge.ELEMENT, MyRoomCallBridge.NODE, bridgeXml);
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.bridge", "storing the call bridge failed", e);
		}
	}
}
