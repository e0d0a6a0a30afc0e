/*
 * Declares four callbacks, covering a joined ChatRoom, a failed join with a restriction flag,
 * guest link data with user, room and an int action, and a change in pending guests.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.service.ChatRoom;

public interface ConferenceReceiveEventListener {

    void onRoomJoined(ChatRoom room);

    void onGroupChatJoinFailed(boolean isRestricted);

    void onGuestLinkReady(String guestLinkData, String userName, String roomId, int action);

    void onPendingGuestsChanged();
}
