package com.belrito.android.groupchat;

import android.text.TextUtils;

import java.util.Date;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.storage.ChatMessage;
import com.belrito.xmpp.android.util.MessageRetention;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Handles packets for the single room passed in. Messages are matched to a conversation through
 * room.getRoom(), and only groupchat messages with a body are stored.
 */
public class GroupChatListener implements PacketListener {

    private static final String TAG = Logger.getTag(GroupChatListener.class);

    private MultiUserChat room;

    public GroupChatListener(MultiUserChat room) {
        this.room = room;
    }

    @Override
    public final void processPacket(Packet packet) {
        String fromContact;
        if (packet instanceof Message) {
            Message message = (Message) packet;
            GroupChatBean conversation = (GroupChatBean) ChatManager.getInstance().findChatByUri(room.getRoom());

            // Packets for a room with no known conversation are dropped.
            if (conversation == null) {
                return;
            }

            String accountLoginName = ClientCommonApplication.getInstance().getUcConfiguration().getUserName();
            String messageBody = message.getBody();
            boolean shouldPlay = ClientCommonApplication.getInstance().isInForeground();
            ChatMessage chatMessage;
            boolean notifyUI = true;
            boolean shouldShow = false;
            int systemType = 0;

            if (message.getType() == Message.Type.groupchat) {
                // An empty-body message stores nothing. It only triggers a room refresh when the
                // muc#user extension carries a status code.
                if (TextUtils.isEmpty(messageBody)) {
                    MUCUser userInvite = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (userInvite != null && userInvite.getStatus() != null && userInvite.getStatus().getCode() != null) {
                        ClientCommonApplication.getInstance().getXmppManager().fetchRoomDetails(conversation.getUri());
                    }
                } else {
                    if (messageBody.startsWith("<uss-share><room-ip>")){
                        shouldShow = true;

                        // A share is started only on a licensed tablet. The raw share payload is
                        // then replaced by the localized "started" text as system type 4.
                        if (ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().hasCollaborationFeature()) {
                            Logger.log(TAG, "[screen-sharing] groupChat processPacket tablet");
                            conversation.setShareData(messageBody);
                            if (conversation.canStartShare()){
                                Logger.log(TAG, "[screen-sharing] groupChat processPacket tablet started");
                                messageBody = ClientCommonApplication.getInstance().getString(R.string.share_started);
                                ChatManager.getInstance().markSharing(conversation);
                                systemType = 4;
                                // no notification for the chat that is already open in the foreground
                                if (shouldPlay && conversation.equals(ChatManager.getInstance().getCurrentChat())) {
                                    notifyUI = false;
                                }
                            } else {
                                Logger.log(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
                                return;
                            }
                        } else if (messageBody.contains("<room-ip></room-ip>")) {
                            return;
                        } else {
                            // Other devices keep a share-error entry of system type 7. This entry
                            // never raises the unread count or a notification.
                            messageBody = ClientCommonApplication.getInstance().getString(R.string.share_error);
                            systemType = 7;
                            notifyUI = false;
                        }
                    } else if (messageBody.startsWith("<share>")) {
                        return;
                    }

                    boolean isReceived;
                    // A sender id equal to the room address plus our own room nickname counts
                    // as our own. Our own messages never notify.
                    if ((room.getRoom() + "/" + room.getNickname()).equals(message.getFrom())) { // check if my own message
                        fromContact = accountLoginName;
                        isReceived = false;
                        notifyUI = false;
                        conversation.setLastSentText(messageBody);
                    } else {
                        // A sender equal to the room itself is a room system message and is not
                        // stored.
                        if (message.getFrom().equals(room.getRoom())) {
                            // group chat system messages
                            return;
                        } else if (message.getFrom().contains(room.getRoom())) {
                            // The sender is the text after the room address plus one separator character.
                            // For example, "room@conf/alice" gives "alice".
                            fromContact = message.getFrom().substring(message.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
                        } else {
                            fromContact = message.getFrom();
                        }
                        isReceived = true;
                    }
                    DelayInformation offlineMessage = null;
                    Date date = null;
                    // A delayed message is dropped if it is at or before the last received
                    // message, or at or before the retention cutoff. Any exception here is
                    // swallowed and the message is kept.
                    try {
                        offlineMessage = (DelayInformation) message.getExtension("x", "jabber:x:delay");
                        if (offlineMessage != null) {
                            date = offlineMessage.getStamp();
                            if (date != null) {
                                Date lastReceivedMessage = conversation.getLastReceivedDate();
                                long serverMessageTime = date.getTime();
                                // With no earlier message, 0 is used, so only the retention check
                                // can drop it.
                                long localMessageTime =  lastReceivedMessage != null ? lastReceivedMessage.getTime() : 0;

                                boolean olderThanRetention = serverMessageTime <= MessageRetention.getOldestTimestamp(ClientCommonApplication.getInstance().getUcConfiguration().getMessageRetention());
                                boolean olderThanLastMessage = serverMessageTime <= localMessageTime;
                                if (olderThanLastMessage || olderThanRetention) {
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }

                    XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
                    chatMessage = xmppManager.createMessage(messageBody, fromContact, isReceived, date, message.getPacketID(), shouldShow, systemType, false);
                    xmppManager = ClientCommonApplication.getInstance().getXmppManager();
                    // A delayed message takes the server's delay time as its timestamp.
                    if (offlineMessage != null && offlineMessage.getStamp() != null) {
                        chatMessage.setTimestamp(offlineMessage.getStamp().getTime());
                    }
                    xmppManager.sendRoomMessage(chatMessage, room.getRoom());
                    Logger.log(TAG, "[screen-sharing] groupChat processPacket dbMessage " + chatMessage.getText());

                    // Share announcements leave the conversation's last message and time
                    // unchanged.
                    if (!shouldShow) {
                        conversation.setLastMessageTime(new Date(chatMessage.getTimestamp()));
                        conversation.setLastMessage(chatMessage);
                    }

                    boolean forwardingToCall = ClientCommonApplication.getInstance().getCallChatResolver().getCallForChat(conversation) != null;
                    boolean isIgnored = conversation.isNotCurrent();
                    // Messages of type 2 never count as unread or notify.
                    boolean shouldIncreaseUnreadMessagesCount = notifyUI && (chatMessage.getSystemType() != 2);
                    boolean showDialog = !shouldPlay || isIgnored;
                    // A chat that is current, in the foreground, not in a call and without earlier
                    // unread stays at zero unread.
                    if (shouldIncreaseUnreadMessagesCount && (showDialog || forwardingToCall || conversation.hasUnread())) {
                        conversation.incrementUnreadCount();
                    }
                    Logger.log(TAG, "[screens-sharing-notify] notifyUI: "+notifyUI);
                    // Notification precedence runs in order. First comes the background or
                    // non-current chat, then a phone in a call (marked pending-read), then the
                    // tablet banner.
                    if (shouldIncreaseUnreadMessagesCount) {
                        if (showDialog) {
                            if (shouldShow) {
                                ClientCommonApplication.getInstance().getChatNotifier().showShareStartedNotification(conversation);
                            } else {
                                ClientCommonApplication.getInstance().getChatNotifier().showXMPPMessageNotification(conversation);
                            }
                        } else if (forwardingToCall && !ClientCommonApplication.getInstance().isTablet()) {
                            ChatManager.getInstance().addPendingRead(conversation.getUri());
                            ClientCommonApplication.getInstance().getChatNotifier().notifyMessageArrived();
                        } else if (ClientCommonApplication.getInstance().isTablet()) {
                            ClientCommonApplication.getInstance().getChatNotifier().showTabletXMPPMessageNotification(conversation);
                        }
                    }

                    ChatManager.getInstance().refreshChats();
                    // For a share, listeners get a null message instead of the share entry.
                    if (shouldShow){
                        ChatManager.getInstance().onNewMessage((ChatBean) conversation, (ChatMessage) null);
                    } else {
                        ChatManager.getInstance().onNewMessage(conversation, chatMessage);
                    }
                }
            }
        }
    }
}
