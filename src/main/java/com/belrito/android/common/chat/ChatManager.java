package com.belrito.android.common.chat;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.packet.DiscoverItems;

import com.belrito.android.common.callbacks.SharingListener;
import com.belrito.android.common.interfaces.ChatHistoryListener;
import com.belrito.android.common.listeners.ParticipantListener;
import com.belrito.android.common.listeners.ReadyCallback;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.xmpp.ChatBeanListener;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.chat.ChatMessage;
import com.belrito.xmpp.android.service.ChatRoom;

/**
 * The app's conversations: the 1:1 chats and rooms of the chat list, keyed by address, the chat
 * on screen, unread and pending reads, the rooms found on the server, the user's own room (My
 * Room) and the screen share going on. Listeners hear about changes of the list, of a chat's
 * history, of the rooms and of sharing.
 */
public final class ChatManager {

    private static final String TAG = Logger.getTag(ChatManager.class);

    private static final ChatManager INSTANCE = new ChatManager();

    private final LinkedHashMap<String, ChatBean> chats = new LinkedHashMap<String, ChatBean>();
    private final LinkedHashSet<String> pendingReads = new LinkedHashSet<String>();
    private final ArrayList<GroupChatBean> pendingChats = new ArrayList<GroupChatBean>();
    private final CopyOnWriteArrayList<ChatHistoryListener> historyListeners = new CopyOnWriteArrayList<ChatHistoryListener>();
    private final CopyOnWriteArrayList<ChatBeanListener> chatListeners = new CopyOnWriteArrayList<ChatBeanListener>();
    private final CopyOnWriteArrayList<ParticipantListener> roomsListeners = new CopyOnWriteArrayList<ParticipantListener>();
    private final CopyOnWriteArrayList<com.belrito.android.common.interfaces.ParticipantListener> roomListeners = new CopyOnWriteArrayList<com.belrito.android.common.interfaces.ParticipantListener>();
    private final CopyOnWriteArrayList<SharingListener> sharingListeners = new CopyOnWriteArrayList<SharingListener>();
    private final ArrayList<ReadyCallback> readyCallbacks = new ArrayList<ReadyCallback>();

    private ChatBean currentChat;
    private Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();
    private boolean roomsStale = true;
    private ConferenceData myRoomData = new ConferenceData();
    private String ownRoomId;
    private GroupChatBean sharingChat;
    private boolean ready;

    private ChatManager() {
    }

    public static ChatManager getInstance() {
        return INSTANCE;
    }

    public static boolean isGroupChat(ChatBean chat) {
        return chat instanceof GroupChatBean;
    }

    private static String key(String address) {
        return address == null ? "" : StringUtils.parseBareAddress(address).toLowerCase();
    }

    private static XmppManager xmpp() {
        return ClientCommonApplication.getInstance().getXmppManager();
    }

    // the chat list

    public ChatBean findChat(String id) {
        synchronized (chats) {
            return chats.get(key(id));
        }
    }

    public ChatBean findChatByUri(String uri) {
        return findChat(uri);
    }

    public GroupChatBean getGroupChat(String room) {
        ChatBean chat = findChat(room);
        return chat instanceof GroupChatBean ? (GroupChatBean) chat : null;
    }

    /**
     * The chat of the roster buddy, created (and listed) when there is none yet.
     */
    public ContactChatBean getOrCreateChat(XmppContact contact) {
        synchronized (chats) {
            ChatBean chat = chats.get(key(contact.getUri()));
            if (chat instanceof ContactChatBean) {
                return (ContactChatBean) chat;
            }
            ContactChatBean created = new ContactChatBean(contact);
            chats.put(key(contact.getUri()), created);
            return created;
        }
    }

    public ContactChatBean openContactChat(XmppContact contact, Chat xmppChat) {
        ContactChatBean chat = getOrCreateChat(contact);
        chat.setChat(xmppChat);
        notifyChatsChanged();
        return chat;
    }

    /**
     * Lists a room's chat (replacing an older one of the same room).
     */
    public void addGroupChat(GroupChatBean chat) {
        synchronized (chats) {
            chats.put(key(chat.getJid()), chat);
        }
        notifyChatsChanged();
    }

    /**
     * All chats, the most recent first.
     */
    public List<ChatBean> getChatList() {
        ArrayList<ChatBean> list;
        synchronized (chats) {
            list = new ArrayList<ChatBean>(chats.values());
        }
        Collections.sort(list, new Comparator<ChatBean>() {
            @Override
            public int compare(ChatBean a, ChatBean b) {
                long ta = a.getLastMessageDate() == null ? 0 : a.getLastMessageDate().getTime();
                long tb = b.getLastMessageDate() == null ? 0 : b.getLastMessageDate().getTime();
                return ta > tb ? -1 : ta == tb ? 0 : 1;
            }
        });
        return list;
    }

    public void removeChat(ChatBean chat) {
        if (chat == null) {
            return;
        }
        synchronized (chats) {
            chats.remove(key(chat.getJid()));
        }
        if (chat == currentChat) {
            currentChat = null;
        }
        notifyChatsChanged();
    }

    /**
     * Takes a room's chat off the list and leaves the room.
     */
    public void removeGroupChat(GroupChatBean chat) {
        removeChat(chat);
        chat.leave();
    }

    /**
     * Builds the chat list from what is stored: a chat for each buddy with messages and for each
     * stored room. Callbacks waiting for the list (runWhenReady) run afterwards.
     */
    public void reloadChats() {
        XmppManager xmppManager = xmpp();
        XmppContactManager contacts = ClientCommonApplication.getInstance().getXmppContactManager();
        for (com.belrito.xmpp.android.storage.ChatMessage message : xmppManager.getRecentMessages()) {
            String user = message.getUserId();
            if (user == null || findChat(user) != null) {
                continue;
            }
            XmppContact contact = contacts.getContact(user);
            if (contact == null) {
                contact = XmppContactManager.createContactFromUri(user);
                contact.setTemporary(true);
            }
            getOrCreateChat(contact).setLastMessage(message);
        }
        for (ChatRoom room : xmppManager.getRooms()) {
            if (findChat(room.getJid()) == null) {
                List<com.belrito.xmpp.android.storage.ChatMessage> history = xmppManager.getRoomMessages(room.getJid());
                Date last = history.isEmpty() ? null : new Date(history.get(history.size() - 1).getTimestamp());
                GroupChatBean chat = new GroupChatBean(room, last, xmppManager.getRoomMemberMap(room.getJid()));
                if (!history.isEmpty()) {
                    chat.setLastMessage(history.get(history.size() - 1));
                }
                synchronized (chats) {
                    chats.put(key(room.getJid()), chat);
                }
            }
        }
        ArrayList<ReadyCallback> waiting;
        synchronized (readyCallbacks) {
            ready = true;
            waiting = new ArrayList<ReadyCallback>(readyCallbacks);
            readyCallbacks.clear();
        }
        notifyChatsChanged();
        for (ReadyCallback callback : waiting) {
            callback.onReady();
        }
    }

    /**
     * Runs the callback once the chat list is loaded: now, or after reloadChats.
     */
    public void runWhenReady(ReadyCallback callback) {
        synchronized (readyCallbacks) {
            if (!ready) {
                readyCallbacks.add(callback);
                return;
            }
        }
        callback.onReady();
    }

    public void refreshChats() {
        notifyChatsChanged();
    }

    /**
     * Signing out drops the chats, which hold the closed connection's Smack chats: the next
     * sign-in lists them afresh (reloadChats), none on screen and nothing pending.
     */
    public void clear() {
        synchronized (chats) {
            chats.clear();
        }
        synchronized (pendingReads) {
            pendingReads.clear();
        }
        synchronized (readyCallbacks) {
            ready = false;
        }
        currentChat = null;
        sharingChat = null;
    }

    // the chat on screen

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(ChatBean chat) {
        currentChat = chat;
    }

    /**
     * The chat is opened and becomes the current one; its page marks it read once on screen.
     */
    public void activateChat(ChatBean chat) {
        if (chat == null) {
            return;
        }
        chat.setOpen(true);
        currentChat = chat;
    }

    public void closeChat(ChatBean chat) {
        if (chat == null) {
            return;
        }
        chat.setOpen(false);
        if (chat == currentChat) {
            currentChat = null;
        }
        notifyChatsChanged();
    }

    /**
     * Whether the user is in a room (joined), where a knocking guest can be admitted.
     */
    public boolean hasOpenRoom() {
        synchronized (chats) {
            for (ChatBean chat : chats.values()) {
                if (chat instanceof GroupChatBean && ((GroupChatBean) chat).isSessionActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isActiveGroupChat(ChatBean chat) {
        return chat instanceof GroupChatBean && findChat(chat.getJid()) == chat && ((GroupChatBean) chat).isSessionActive();
    }

    // history

    /**
     * The stored messages of the chat, oldest first.
     */
    public List<ChatMessage> getChatHistory(ChatBean chat) {
        ArrayList<ChatMessage> history = new ArrayList<ChatMessage>();
        if (chat instanceof GroupChatBean) {
            history.addAll(xmpp().getRoomMessages(chat.getJid()));
        } else if (chat != null) {
            history.addAll(xmpp().getMessages(chat.getJid()));
        }
        return history;
    }

    public List<ChatMessage> getMessages(ChatBean chat) {
        return getChatHistory(chat);
    }

    /**
     * Stores a 1:1 message of the chat with the address, tells the history listeners, and returns
     * it.
     */
    public ChatMessage addChatRecord(String jid, boolean received, String text, String id, boolean isSystem, Date date,
            int systemType, boolean read) {
        ChatMessage message = addChatRecordNoNotify(jid, received, text, id, isSystem, date, systemType, read);
        notifyChatHistoryChanged(findChat(jid), message);
        return message;
    }

    /**
     * Stores a 1:1 message of the chat with the address without telling the history listeners,
     * and returns it.
     */
    public ChatMessage addChatRecordNoNotify(String jid, boolean received, String text, String id, boolean isSystem, Date date,
            int systemType, boolean read) {
        com.belrito.xmpp.android.storage.ChatMessage message = XmppManager.createMessage(text, StringUtils.parseBareAddress(jid), received, date,
                id, isSystem, systemType, read);
        xmpp().sendMessage(message);
        ChatBean chat = findChat(jid);
        if (chat != null) {
            chat.setLastMessage(message);
        }
        return message;
    }

    public void clearHistory(String jid) {
        xmpp().deleteChat(StringUtils.parseBareAddress(jid));
        ChatBean chat = findChat(jid);
        if (chat != null) {
            chat.setLastMessage(null);
            chat.markAsRead();
        }
        notifyChatsChanged();
    }

    /**
     * A message of the chat has arrived or been sent: it becomes the chat's last message and the
     * history listeners and the chat list hear of it.
     */
    public void onNewMessage(ChatBean chat, ChatMessage message) {
        if (chat != null && message != null) {
            chat.setLastMessage(message);
        }
        notifyChatHistoryChanged(chat, message);
        notifyChatsChanged();
    }

    public void addChatHistoryListener(ChatHistoryListener listener) {
        historyListeners.addIfAbsent(listener);
    }

    public void removeChatHistoryListener(ChatHistoryListener listener) {
        historyListeners.remove(listener);
    }

    public void notifyChatHistoryChanged(ChatBean chat, ChatMessage message) {
        for (ChatHistoryListener listener : historyListeners) {
            listener.onChatHistoryChanged(chat, message);
        }
    }

    // read state

    /**
     * Marks the chat read: the given messages, or the whole chat when there are none.
     */
    public void markChatRead(ChatBean chat, List<? extends ChatMessage> history) {
        if (chat == null) {
            return;
        }
        chat.markAsRead();
        com.belrito.xmpp.android.service.XmppManager service = com.belrito.xmpp.android.service.XmppManager.getInstance(ClientCommonApplication.getInstance());
        String login = service.getConfig().getLoginName();
        ArrayList<com.belrito.xmpp.android.storage.ChatMessage> stored = null;
        if (history != null) {
            stored = new ArrayList<com.belrito.xmpp.android.storage.ChatMessage>();
            for (ChatMessage message : history) {
                if (message instanceof com.belrito.xmpp.android.storage.ChatMessage) {
                    stored.add((com.belrito.xmpp.android.storage.ChatMessage) message);
                }
            }
        }
        if (chat instanceof GroupChatBean) {
            service.markRoomMessagesRead(login, chat.getJid(), stored);
        } else {
            service.markMessagesRead(login, chat.getJid(), stored);
        }
        synchronized (pendingReads) {
            pendingReads.remove(key(chat.getJid()));
        }
        ClientCommonApplication.getInstance().getChatNotifier().notifyMessageRead(chat.getJid());
        notifyChatsChanged();
    }

    public void markAllAsRead() {
        for (ChatBean chat : getChatList()) {
            if (chat.hasUnread()) {
                markChatRead(chat, null);
            }
        }
        synchronized (pendingReads) {
            pendingReads.clear();
        }
        notifyChatsChanged();
    }

    /**
     * A chat with messages the user has not seen yet (counted on the chat tab).
     */
    public void addPendingRead(String uri) {
        synchronized (pendingReads) {
            pendingReads.add(key(uri));
        }
    }

    public void markUnread(String id) {
        addPendingRead(id);
        notifyChatsChanged();
    }

    public int getPendingReadCount() {
        synchronized (pendingReads) {
            return pendingReads.size();
        }
    }

    // rooms

    /**
     * A room whose session was lost and that is to be opened again.
     */
    public void addPendingChat(GroupChatBean chat) {
        synchronized (pendingChats) {
            if (!pendingChats.contains(chat)) {
                pendingChats.add(chat);
            }
        }
    }

    public List<GroupChatBean> getPendingChats() {
        synchronized (pendingChats) {
            return new ArrayList<GroupChatBean>(pendingChats);
        }
    }

    public void setRooms(Collection<HostedRoom> rooms) {
        ArrayList<HostedRoom> named = new ArrayList<HostedRoom>();
        for (HostedRoom room : rooms == null ? named : rooms) {
            if (room.getName() == null) {
                // a room listed without a name shows its address's local part, as the room list expects a name
                DiscoverItems.Item item = new DiscoverItems.Item(room.getJid());
                item.setName(StringUtils.parseName(room.getJid()));
                room = new HostedRoom(item);
            }
            named.add(room);
        }
        this.rooms = named;
        roomsStale = false;
        for (ParticipantListener listener : roomsListeners) {
            listener.onRoomsRefreshed();
        }
    }

    public boolean isRoomsStale() {
        return roomsStale;
    }

    /**
     * The rooms found on the server whose name or address contains the text (all for none).
     */
    public List<HostedRoom> searchRooms(String text) {
        ArrayList<HostedRoom> found = new ArrayList<HostedRoom>();
        String query = text == null ? "" : text.toLowerCase();
        for (HostedRoom room : rooms) {
            String name = room.getName() == null ? "" : room.getName().toLowerCase();
            if (query.length() == 0 || name.contains(query) || room.getJid().toLowerCase().contains(query)) {
                found.add(room);
            }
        }
        return found;
    }

    /**
     * The room list is out of date; listeners refresh it.
     */
    public void refresh() {
        roomsStale = true;
        for (ParticipantListener listener : roomsListeners) {
            listener.onRoomsChanged();
        }
    }

    public void addListener(ParticipantListener listener) {
        roomsListeners.addIfAbsent(listener);
    }

    public void removeListener(ParticipantListener listener) {
        roomsListeners.remove(listener);
    }

    // My Room

    public String getOwnRoomId() {
        return ownRoomId;
    }

    public void setOwnRoomId(String roomId) {
        ownRoomId = roomId;
    }

    /**
     * As setOwnRoomId (the name the My Room data manager calls); the configuration keeps it as
     * the user's My Room, the own room again after leaving it.
     */
    public void setMyRoomId(String roomId) {
        ClientCommonApplication.getInstance().getUcConfiguration().setMyRoomId(roomId);
        setOwnRoomId(roomId);
    }

    /**
     * The user's own room once it is known; openPendingRoom waits for it.
     */
    public String getPendingRoomId() {
        return ownRoomId;
    }

    public ConferenceData getMyRoomData() {
        return myRoomData;
    }

    public void setMyRoomInfoData(ConferenceData data) {
        myRoomData = data == null ? new ConferenceData() : data;
        notifyMyRoomChanged();
    }

    public boolean isOwnRoomJoined() {
        ChatBean own = ownRoomId == null ? null : findChat(ownRoomId);
        return own instanceof GroupChatBean && ((GroupChatBean) own).isSessionActive();
    }

    public void addRoomListener(com.belrito.android.common.interfaces.ParticipantListener listener) {
        roomListeners.addIfAbsent(listener);
    }

    public void removeRoomListener(com.belrito.android.common.interfaces.ParticipantListener listener) {
        roomListeners.remove(listener);
    }

    public void notifyMyRoomChanged() {
        for (com.belrito.android.common.interfaces.ParticipantListener listener : roomListeners) {
            listener.onRoomChanged();
        }
    }

    // sharing

    public boolean isSharing() {
        return sharingChat != null;
    }

    public void markSharing(GroupChatBean chat) {
        sharingChat = chat;
    }

    public void onSharingStarted(GroupChatBean chat, String sharer) {
        Logger.log(TAG, "[screen-sharing] started by " + sharer);
        sharingChat = chat;
        for (SharingListener listener : sharingListeners) {
            listener.showChat(chat);
        }
    }

    public void onSharingStopped(String sharer) {
        Logger.log(TAG, "[screen-sharing] stopped by " + sharer);
        // the own room stays shared while the user is in it (her nick holds her JID); others
        // leaving only refresh it
        if (sharer.contains(ClientCommonApplication.getInstance().getUcConfiguration().getUserJid())) {
            sharingChat = null;
        }
        for (SharingListener listener : sharingListeners) {
            listener.refreshMyRoom();
        }
    }

    public void addSharingListener(SharingListener listener) {
        sharingListeners.addIfAbsent(listener);
    }

    public void removeSharingListener(SharingListener listener) {
        sharingListeners.remove(listener);
    }

    public void addScreenSharingListener(ChatBeanListener listener) {
        chatListeners.addIfAbsent(listener);
    }

    public void removeScreenSharingListener(ChatBeanListener listener) {
        chatListeners.remove(listener);
    }

    public void notifyScreenSharingInfoReceived(ChatBean chat) {
        for (ChatBeanListener listener : chatListeners) {
            listener.onScreenSharingInfoReceived(chat);
        }
    }

    /**
     * The chat list changed.
     */
    public void notifyChatsChanged() {
        for (ChatBeanListener listener : chatListeners) {
            listener.onChatBeanUpdated();
        }
    }

    /**
     * Chat needs a login the user has to give again: the login screen of the app's account is
     * opened (as AccountHelper.startLogin does from an activity).
     */
    public void requestLogin() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        Bundle options = new Bundle();
        options.putBoolean("IS_LOGIN_ACTION", true);
        AccountManager.get(app).addAccount(app.getString(R.string.account_type), null, null, options, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Intent intent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "login request failed", e);
                }
            }
        }, null);
    }
}
