package com.belrito.xmpp.android.trace;

import org.jivesoftware.smack.packet.Packet;

import com.belrito.android.logging.Logger;

/**
 * Writes each XMPP packet to the log when packet tracing is on.
 */
public final class PacketTrace {

	private PacketTrace() {
	}

	public static void log(Packet packet, boolean incoming) {
		Logger.debug("com.belrito.xmpp.android.trace", (incoming ? "RECV " : "SENT ") + packet.toXML());
	}
}
