package com.belrito.android.common.view.listener;

/**
 * Told when the rooms tab switches between My Room (16) and the room search (32).
 */
public interface RoomTypeListener {

    void onRoomTypeChanged(int type);
}
