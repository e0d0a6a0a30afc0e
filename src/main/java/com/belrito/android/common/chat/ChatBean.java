package com.belrito.android.common.chat;

import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;

import com.belrito.xmpp.android.chat.ChatMessage;

/**
 * One conversation of the chat list: a 1:1 chat (ContactChatBean, type 1) or a room
 * (GroupChatBean, type 2), known by its address. It keeps the last message and its time, the
 * unread count, whether it is open on screen, and the screen share announced in it.
 */
public abstract class ChatBean {

    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_GROUP = 2;

    /**
     * The chat type, TYPE_CONTACT or TYPE_GROUP.
     */
    protected int TAG = TYPE_CONTACT;

    /**
     * The chat's address: the partner's bare JID or the room's JID.
     */
    protected String instance;

    protected Date lastMessageDate = new Date(0);

    private ChatMessage lastMessage;
    private int unreadCount;
    private boolean open;
    private SharingInfo sharingInfo;
    private boolean sharingStarted;
    private String errorCode;
    private Chat xmppChat;
    private Session session = new Session();
    private boolean sessionActive;

    /**
     * The chat's current session on the server (for a room: while the user is in it), known by the
     * chat's address.
     */
    public final class Session {

        public String getId() {
            return instance;
        }
    }

    public String getId() {
        return instance;
    }

    public String getJid() {
        return instance;
    }

    public String getUri() {
        return instance;
    }

    public int getType() {
        return TAG;
    }

    public int getChatType() {
        return TAG;
    }

    public abstract String getTitle();

    public String getDisplayName() {
        return getTitle();
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * A message newer than the current last one also moves the chat's time forward.
     */
    public void setLastMessage(ChatMessage message) {
        lastMessage = message;
        if (message != null && message.getTimestamp() > lastMessageDate.getTime()) {
            lastMessageDate = new Date(message.getTimestamp());
        }
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean hasUnread() {
        return unreadCount > 0;
    }

    public void incrementUnreadCount() {
        unreadCount++;
    }

    public void markAsRead() {
        unreadCount = 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Adds a message of this chat: it becomes the last message, and an unread incoming message
     * counts as unread.
     */
    public void addRecord(ChatMessage record) {
        if (record == null) {
            return;
        }
        setLastMessage(record);
        if (record.isIncoming() && !record.isRead() && !open) {
            unreadCount++;
        }
    }

    public SharingInfo getSharingInfo() {
        return sharingInfo;
    }

    /**
     * Takes the share a message announces; a message that announces none ends the share.
     */
    public void parseShareInfo(String body) {
        sharingInfo = SharingInfo.parse(body);
        sharingStarted = false;
    }

    public boolean isSharing() {
        return sharingInfo != null;
    }

    public boolean isSharingStarted() {
        return sharingStarted;
    }

    public boolean isShareStarted() {
        return sharingStarted;
    }

    public void setSharingStarted(boolean started) {
        sharingStarted = started;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Session getSession() {
        return session;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    /**
     * A later session starts afresh.
     */
    public void resetSession() {
        session = new Session();
    }

    public Chat getXmppChat() {
        return xmppChat;
    }

    public Chat getChat() {
        return xmppChat;
    }

    public void setChat(Chat chat) {
        xmppChat = chat;
    }

    /**
     * Whether a call is up with this chat (its partner, or the room's conference).
     */
    public boolean hasActiveConference() {
        return ClientCommonApplication.getInstance().getCallChatResolver().getCallForChat(this) != null;
    }

    public boolean hasActiveConnections() {
        return hasActiveConference();
    }
}
