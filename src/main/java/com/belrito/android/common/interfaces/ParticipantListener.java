package com.belrito.android.common.interfaces;

import com.belrito.xmpp.android.extended.ExtendedContact;

/**
 * Changes of one room and its participants.
 */
public interface ParticipantListener {

    void onParticipantJoined(ExtendedContact contact);

    void onRoomUnavailable();

    void onRoomChanged();
}
