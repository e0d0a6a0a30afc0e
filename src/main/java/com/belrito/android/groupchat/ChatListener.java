package com.belrito.android.groupchat;

/**
 * Told when a chat partner starts and stops typing. Each listener takes the events it needs.
 */
public interface ChatListener {

    default void onUserTyping(String participant) {
    }

    default void onUserStoppedTyping(String participant) {
    }
}
