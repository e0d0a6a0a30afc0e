package com.belrito.xmpp.android.storage;

/**
 * A chat message as the service stores it (see com.belrito.xmpp.android.chat.ChatMessage).
 */
public class ChatMessage extends com.belrito.xmpp.android.model.ChatMessage {
}
