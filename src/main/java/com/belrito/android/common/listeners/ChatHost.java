/*
 * Combines ParticipantsHost and GroupChatHost, so an implementer supplies onInviteParticipants,
 * showChat and leaveRoom as well as the nine methods declared here.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.interfaces.GroupChatHost;
import com.belrito.android.common.interfaces.ParticipantsHost;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.service.model.Contact;

/**
 * Host of the chat screens: opens, leaves and closes chats and rooms.
 */
public interface ChatHost extends ParticipantsHost, GroupChatHost {

    void openChat(Contact contact);

    void openSingleChatChooser();

    void startGroupChat(ContactGroup group);

    /**
     * Takes the same ChatBean as the inherited onInviteParticipants. Both must be implemented, and
     * this interface does not relate the two.
     */
    void inviteToGroupChat(ChatBean chatBean);

    void leaveChat(ChatBean chatBean);

    void onRoomClosed(GroupChatBean group);

    void refreshChatLists();

    void closeChat();

    void onChatUpdated(ChatBean chatBean);
}
