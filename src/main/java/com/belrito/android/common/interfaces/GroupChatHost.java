/*
 * Declares two host operations: showing any ChatBean, and leaving a room given as the narrower
 * GroupChatBean.
 */
package com.belrito.android.common.interfaces;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

public interface GroupChatHost {

    void showChat(ChatBean chatBean);

    void leaveRoom(GroupChatBean group);
}
