package com.belrito.xmpp.android.chat;

/**
 * A chat message (see ChatMessage).
 */
public class ChatRecord extends ChatMessage {
}
