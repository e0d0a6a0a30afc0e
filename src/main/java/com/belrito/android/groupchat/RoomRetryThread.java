package com.belrito.android.groupchat;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.logging.Logger;

/**
 * Opens a room again after the server refused a message to it (the user was no longer in the
 * room): after a short wait the room is joined again and taken off the pending chats.
 */
public class RoomRetryThread extends Thread {

    private static final long RETRY_DELAY = 2000L;

    private final ChatMessageProcessor processor;
    private final String roomName;

    public RoomRetryThread(ChatMessageProcessor processor, String roomName) {
        super("RoomRetryThread");
        this.processor = processor;
        this.roomName = roomName;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
            return;
        }
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (!app.getXmppManager().isSessionActive()) {
            Logger.debug("RoomRetryThread", "no session, " + roomName + " stays pending");
            return;
        }
        app.getXmppManager().joinRoom(roomName);
        GroupChatBean chat = ChatManager.getInstance().getGroupChat(roomName);
        if (chat != null) {
            ChatManager.getInstance().getPendingChats().remove(chat);
        }
    }
}
