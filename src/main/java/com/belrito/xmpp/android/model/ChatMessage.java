package com.belrito.xmpp.android.model;

/**
 * A chat message (see com.belrito.xmpp.android.chat.ChatMessage).
 */
public class ChatMessage extends com.belrito.xmpp.android.data.ChatMessage {
}
