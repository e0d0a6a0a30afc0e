package com.belrito.android.xmpp;

import com.belrito.android.common.chat.ChatBean;

/**
 * Told when the chat list changes and when a chat announces a screen share.
 */
public interface ChatBeanListener {

    void onChatBeanUpdated();

    void onScreenSharingInfoReceived(ChatBean chat);
}
