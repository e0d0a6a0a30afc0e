package com.belrito.xmpp.android.bridge;

/**
 * Told the user's My Room call bridge when it is read or changed.
 */
public interface MyRoomCallBridgeListener {

	void onMyRoomCallBridgeChanged(MyRoomCallBridge bridge);
}
