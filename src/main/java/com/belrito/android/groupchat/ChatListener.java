package com.belrito.android.groupchat;

/**
 * Told when a chat partner starts and stops typing.
 */
public interface ChatListener {

    void onStart(String participant);

    void onEnd(String participant);
}
