/*
 * Declares one callback that receives a ChatBean together with a single ChatMessage tied to a
 * change in that chat's history.
 */
package com.belrito.android.common.interfaces;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.chat.ChatMessage;

public interface ChatHistoryListener {

    void onChatHistoryChanged(ChatBean chatBean, ChatMessage message);
}
