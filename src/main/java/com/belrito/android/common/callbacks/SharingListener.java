package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.GroupChatBean;

/**
 * Screen-sharing sessions started and stopped in rooms, from ChatManager.
 */
public interface SharingListener {

    void showChat(GroupChatBean chat);

    void refreshMyRoom();
}
