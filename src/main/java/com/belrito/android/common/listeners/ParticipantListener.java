package com.belrito.android.common.listeners;

/**
 * Chat-room list changes of the room manager.
 */
public interface ParticipantListener {

    void onRoomsRefreshed();

    void onRoomsChanged();
}
