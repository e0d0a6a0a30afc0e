package com.belrito.android.common.invite;

import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.login2.AvatarInfo;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Provides an utility to find the chat session that was created for a given call.
 */
public class CallChatMapper {

    /**
     * Keyed by call id. A key stored with a null value records a search that found no chat, so
     * indexOfKey, not get, is what tells "searched, nothing found" apart from "never searched".
     */
    private SparseArray<ChatBean> callChatCache;

    /**
     * Create a CallChatMapper.
     */
    public CallChatMapper() {
        callChatCache = new SparseArray<ChatBean>();
    }

    /**
     * Check if the specified chat belongs to the current call.
     *
     * @param chat the chat to check
     * @return true if the chat belongs to the current call
     */
    public final boolean isCallChat(final ChatBean chat) {
        // False for a null chat, and also whenever the current call has no chat, because the chat
        // is then compared with null.
        return chat != null && chat.equals(this.getChatForCall(ClientCommonApplication.getInstance().getCallController().getCurrentCall()));
    }

    /**
     * Find the avatar information of the XMPP contact that has the specified number.
     *
     * @param number the phone number to look up
     * @return the avatar information, or null if no contact matches
     */
    public static AvatarInfo getAvatarInfoForNumber(final String number) {
        // Returns null for the own room number, when no contact has the number, or when the first
        // contact with the number has no JID. The search stops at that first contact either way.
        // The number must not be null, because equals is called on it.
        AvatarInfo avatarInfo = null;
        XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        if (!number.equals(ChatManager.getInstance().getMyRoomData().getRoomNumber())) {
            // Iterates over a copy of the address book contacts, not over the collection the
            // manager returns.
            List<com.belrito.xmpp.android.service.model.Contact> contactList = new ArrayList<com.belrito.xmpp.android.service.model.Contact>();
            contactList.addAll(xmppContactManager.getAddressBook().getContacts());
            for (com.belrito.xmpp.android.service.model.Contact contact : contactList) {
                if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                    com.belrito.xmpp.android.extended.Contact extContact = (com.belrito.xmpp.android.extended.Contact) contact;
                    boolean hasNumber = false;
                    for (ContactNumber contactNumber : extContact.getNumbers()) {
                        if (StringUtils.isSamePhoneNumber(number, contactNumber.getNumber())) {
                            hasNumber = true;
                            break;
                        }
                    }
                    if (!hasNumber) {
                        continue;
                    }
                    if (!extContact.getJids().isEmpty()) {
                        avatarInfo = new AvatarInfo(extContact.getJids().get(0), ContactNames.getExtendedContactName(extContact));
                    }
                    return avatarInfo;
                }
            }
        }
        return avatarInfo;
    }

    /**
     * Linear scan over all calls. Each step can add to the cache through getChatForCall. Returns
     * null for a null chat or when no call maps to it.
     */
    public final Call getCallForChat(final ChatBean chat) {
        Call retValue = null;
        if (chat != null) {
            for (Call call : ClientCommonApplication.getInstance().getCallController().getAllCalls()) {
                ChatBean callChat = this.getChatForCall(call);
                if (chat.equals(callChat)) {
                    retValue = call;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Find the chat session that corresponds to the specified call.
     *
     * @param call the call object
     * @return the chat session related to the call, or null if none could be found
     */
    public final ChatBean getChatForCall(final Call call) {
        // FAC calls, conference calls and a disabled XMPP setup never get a chat, and nothing is
        // cached for them.
        if (call == null || call.isFAC() || call.isConference() || !LicenseManager.getInstance().isXmppEnabled()) {
            return null;
        }
        ChatBean relatedChat = null;
        int callId = call.getId();

        // if we created the chat for this call before, don't search for it again
        if (0 <= this.callChatCache.indexOfKey(callId)) {
            relatedChat = this.callChatCache.get(callId);
        } else {
            String number = call.getOriginalDialedNumber();
            if (TextUtils.isEmpty(number)) {
                // Falls back to the first remote contact; assumes that list is not empty when
                // there is no dialed number.
                number = call.getRemoteContactInfosList().get(0).getNumber();
            }
            // Keep only the user part of the number and strip '#' characters
            if (!TextUtils.isEmpty(number)) {
                number = UriUtils.getUserPart(number).replace("#", "");
            }
            if (TextUtils.isEmpty(number)) {
                // Not cached, so a later lookup for this call searches again.
                return null;
            }

            XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
            String jid = null;
            String myNumber = ChatManager.getInstance().getMyRoomData().getRoomNumber();
            if (!TextUtils.isEmpty(myNumber)) {
                myNumber = UriUtils.getUserPart(myNumber).replace("#", "");
            }
            // The own number is normalised the same way first, for example "5551234#" becomes
            // "5551234", so that both sides compare equal.
            if (number.equals(myNumber)) {
                jid = ChatManager.getInstance().getOwnRoomId();
            } else {
                List<com.belrito.xmpp.android.service.model.Contact> contactList = new ArrayList<com.belrito.xmpp.android.service.model.Contact>(
                        xmppContactManager.getAddressBook().getContacts());
                for (com.belrito.xmpp.android.service.model.Contact contact : contactList) {
                    if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                        com.belrito.xmpp.android.extended.Contact extContact = (com.belrito.xmpp.android.extended.Contact) contact;
                        if (!extContact.getJids().isEmpty()) {
                            String contactJid = extContact.getJids().get(0);
                            XmppContact xmppContact = xmppContactManager.getContact(contactJid);
                            // First match: the contact's phone number equals the normalised number,
                            // and the JID is the contact's.
                            if (xmppContact != null && number.equals(xmppContact.getPhoneNumber())) {
                                jid = xmppContact.getJid();
                                break;
                            }

                            // otherwise, check whether the contact's group chat room has the number
                            if (xmppContact != null) {
                                // Second match: the contact's group chat room. It is cached and
                                // returned at once, skipping the chat creation below.
                                ChatBean chat = ChatManager.getInstance().findChatByUri(xmppContact.getJid());
                                if (chat != null && chat instanceof GroupChatBean) {
                                    ConferenceData room = ((GroupChatBean) chat).getRoom().getConferenceData();
                                    String roomNumber;
                                    // for the "Other" group the contact's own number is used
                                    if (!"Other".equalsIgnoreCase(room.getType())) {
                                        roomNumber = room.getRoomNumber();
                                    } else {
                                        roomNumber = xmppContact.getPhoneNumber();
                                    }

                                    // Keep only the user part of the number and strip '#' characters
                                    roomNumber = UriUtils.getUserPart(roomNumber).replace("#", "");

                                    if (number.equals(roomNumber)) {
                                        this.callChatCache.put(callId, chat);
                                        return chat;
                                    }
                                }
                            }

                            // Third match: the call's display number, or the display name when
                            // there is no number, is compared with each of the contact's numbers.
                            // This happens per contact, and when both are empty this match is
                            // skipped and the next contact is checked.
                            String callerNumber = call.getDisplayNumber();
                            if (TextUtils.isEmpty(callerNumber)) {
                                callerNumber = call.getDisplayName();
                                if (TextUtils.isEmpty(callerNumber)) {
                                    continue;
                                }
                            }
                            for (ContactNumber contactNumber : extContact.getNumbers()) {
                                if (StringUtils.isSamePhoneNumber(callerNumber, contactNumber.getNumber())) {
                                    jid = contactJid;
                                    break;
                                }
                            }
                            // The first contact that yields a JID ends the search.
                            if (!TextUtils.isEmpty(jid)) {
                                break;
                            }
                        }
                    }
                }
            }

            // if no match can be found, don't create a chat for the call
            if (TextUtils.isEmpty(jid)) {
                // Caching null keeps the failed search from repeating for this call id until
                // refreshCallChat or clearCache.
                this.callChatCache.put(callId, null);
                return null;
            }

            ChatManager chatManager = ChatManager.getInstance();
            // An existing chat for the JID is reused before one is created.
            relatedChat = chatManager.findChatByUri(jid);

            // if there is no chat saved for this call, create it
            if (relatedChat == null) {
                XmppContact xmppContact = xmppContactManager.getContact(jid);
                if (xmppContact != null) {
                    // If the JID has no known contact, relatedChat stays null and null is cached.
                    relatedChat = chatManager.getOrCreateChat(xmppContact);
                }
            }

            // save the chat in the cache, or the null chat that should not be
            // re-fetched
            this.callChatCache.put(callId, relatedChat);
        }
        return relatedChat;
    }

    /**
     * Drops this call's entry and searches again, so a changed contact list can map the call to a
     * different chat. The call must not be null.
     */
    public final void refreshCallChat(final Call call) {
        this.callChatCache.delete(call.getId());
        this.getChatForCall(call);
    }

    /**
     * Clear the call-chat caching layer.
     */
    public final void clearCache() {
        // After this, every call is searched again on its next lookup.
        this.callChatCache.clear();
    }
}
