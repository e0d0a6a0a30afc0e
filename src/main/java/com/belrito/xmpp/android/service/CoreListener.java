package com.belrito.xmpp.android.service;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.HostedRoom;

import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.storage.ChatMessage;
import com.belrito.xmpp.android.storage.DbContact;

/**
 * Events of the XMPP service: connection, contacts' cards, rooms, room messages, guests,
 * presence rules.
 */
public interface CoreListener {

	void onConnected(boolean reconnected);

	void onConnectionClosed();

	void onConnectionError(Exception e);

	void onConnectionFailed();

	void onStopped();

	void onContactsRemoved(ArrayList<DbContact> contacts);

	void onVCardChanged(String address);

	void onOwnVCardLoaded(String sipUri, byte[] avatar, String roomId, ConferenceData data);

	void onAvatarUpdated();

	void onInvitationReceived(String room, String inviter, String password);

	void onRoomCreated(ChatRoom room);

	void onRoomJoinResult(String room, boolean success);

	void onRoomInfoUpdated(ChatRoom room);

	void onRoomsRetrieved(Collection<HostedRoom> rooms);

	void onRoomMessage(String room, ChatMessage message);

	void onRoomParticipants(String room, ArrayList<String> participants);

	void onRoomPresence(String room, String occupant, boolean available);

	void onGuestLinkReceived(String link, String room, int action);

	void onGuestRequest(Guest guest);

	void onPresenceRules(ArrayList<PresenceRule> rules);

	void onMessageEvent(String from, String event);

	void onPubsubEvent(String node, String payload);

	void onAddressBookLoaded(ContactStore addressBook);
}
