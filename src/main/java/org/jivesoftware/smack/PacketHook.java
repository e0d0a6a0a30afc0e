package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Callbacks around the handling of each packet, used to hold a wake lock while a packet is
 * received or sent. Not part of stock Smack 3.2.1: {@link Registration#register} attaches a hook
 * to a connection as a packet listener and a packet sending listener.
 */
public interface PacketHook {

	void packetReceived(Packet packet);

	void packetProcessed();

	void packetSending();

	void packetSent();

	final class Registration {

		private static final PacketFilter ALL = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		};

		private Registration() {
		}

		public static void register(Connection connection, final PacketHook hook) {
			connection.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					hook.packetReceived(packet);
					hook.packetProcessed();
				}
			}, ALL);
			connection.addPacketSendingListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					hook.packetSending();
					hook.packetSent();
				}
			}, ALL);
		}
	}
}
