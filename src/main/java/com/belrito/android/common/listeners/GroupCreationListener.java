/*
 * Callback told that a group chat session was created, with its session id and buddy list.
 */
package com.belrito.android.common.listeners;

import java.util.ArrayList;

public interface GroupCreationListener {

    void onGroupChatCreated(String sessionId, ArrayList<String> buddies);
}
