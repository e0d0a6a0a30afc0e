package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.PacketListener;

/**
 * A room's chat as the room's participant listener: it gets the occupants' presences, knows
 * whether another chat is on screen, and sends messages to the room.
 */
public interface GroupChatEventListener extends PacketListener {

	boolean isOtherChatActive();

	void sendMessage(String message);
}
