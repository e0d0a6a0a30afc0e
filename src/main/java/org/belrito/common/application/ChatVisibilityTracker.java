package org.belrito.common.application;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;

/** Tells whether a chat is on screen: ChatManager's current chat while a screen of the app is in front. */
public class ChatVisibilityTracker {

	public boolean isChatVisible(ChatBean chat) {
		return ClientCommonApplication.isInForeground() && chat != null && chat == ChatManager.getInstance().getCurrentChat();
	}
}
