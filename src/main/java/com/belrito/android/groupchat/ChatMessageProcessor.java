/*
 * Handles incoming XMPP messages: each Smack callback starts a new thread, which calls a
 * synchronized method so that only one message is processed at a time. A message whose packet ID
 * the XmppManager already has is skipped. A 403 or 404 error for an active group chat queues that
 * room as pending, exits it and starts a RoomRetryThread. A chat, normal or headline message
 * updates the typing listener, finds or creates the sender's contact, opens or refreshes the
 * contact chat, and turns share markup into status text. The message is then stored through
 * ChatManager, and the code decides whether to mark it read and which notification to show.
 */
package com.belrito.android.groupchat;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Date;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.xmpp.android.chat.ChatMessage;

public class ChatMessageProcessor implements MessageListener
{
    private final String tag = Logger.getTag(ChatMessageProcessor.class);

    private ChatMessageProcessor()
    {
    }

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * object and never a partly constructed one.
     */
    private static volatile ChatMessageProcessor instance = null;
    private static final Object lock = new Object();

    /**
     * Double-checked locking: the first check avoids the lock once the instance exists, and the
     * check under the lock stops two racing threads from each creating an instance.
     */
    public static ChatMessageProcessor getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        synchronized (lock)
        {
            if (instance != null)
            {
                return instance;
            }

            if (instance == null)
            {
                instance = new ChatMessageProcessor();
            }
            return instance;
        }
    }


    /**
     * A new thread per message keeps Smack's delivery thread from blocking on the synchronized
     * method or the startup sleep. Threads compete for the lock, so messages can be handled in a
     * different order than they arrived. This path always uses the chat's own participant and
     * fromHistory false.
     */
    @Override
    public final void processMessage(final Chat xmppChat, final Message message)
    {
        (new Thread()
        {
            @Override
            public final void run()
            {
                processMessage(xmppChat, xmppChat.getParticipant(), message, false);
            }
        }).start();

    }

    /**
     * Synchronized on the singleton, so calls run one after another. xmppChat may be null: then
     * there is no startup wait, no chat is reopened, and a message for an unknown chat is stored
     * only once the app is initialized. fromHistory true stops the message from being counted
     * unread or raising a notification.
     */
    public final synchronized void processMessage(final Chat xmppChat, final String participant, Message message,
            boolean fromHistory )
    {

        ClientCommonApplication cc = ClientCommonApplication.getInstance();

        // Wait briefly before processing while the application is not yet initialized
        if (!cc.isInitialized() && xmppChat != null)
        {
            // The wait happens once, with no recheck afterwards. An interrupt ends it early, and
            // processing continues even if the app is still not initialized.
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }
        }

        XmppManager xmpp = cc.getXmppManager();

        if (xmpp.hasMessage(message.getPacketID()))
        {
            // Message was already processed
            return;
        }

        Message.Type messageType = message.getType();

        if (messageType == Message.Type.error)
        {
            int errorCode = message.getError().getCode();

            // Only forbidden and not-found errors lead to a retry; all other error codes are
            // dropped without action.
            if (errorCode == 403 || errorCode == 404)
            {
                String roomName = message.getFrom();

                ChatBean chatBean = ChatManager.getInstance().findChatByUri(roomName);

                if (ChatManager.getInstance().isActiveGroupChat(chatBean) )
                {
                    GroupChatBean groupChat = (GroupChatBean)chatBean;
                    // The chat is queued as pending before it is exited, and then RoomRetryThread
                    // gets the room address taken from the error's sender.
                    ChatManager.getInstance().addPendingChat(groupChat);
                    groupChat.exit();
                    (new RoomRetryThread(this, roomName)).start();
                }
            }

        }
        else if (messageType == Message.Type.chat || messageType == Message.Type.normal
                || messageType == Message.Type.headline)
        {
            final ChatListener typingNotificationListener = xmpp.getTypingNotificationListener();
            if (typingNotificationListener != null
                    && ClientCommonApplication.getInstance().getUcConfiguration().isTypingNotificationsEnabled())
            {

                // Typing start and end markers are checked before the empty-body check, so a
                // message with no text still updates the typing listener. The listener gets the
                // bare address, the chat's own (a chat the partner opened has a full JID).
                if (message.toXML().contains(new ShareStartMarker().getMarker()))
                {
                    typingNotificationListener.onUserTyping(StringUtils.parseBareAddress(participant));
                }
                else if (message.toXML().contains(new ShareEndMarker().getMarker()))
                {
                    typingNotificationListener.onUserStoppedTyping(StringUtils.parseBareAddress(participant));
                }
            }

            String messageBody = message.getBody();

            // A null or empty body ends processing here, after any typing update has already been
            // sent.
            if (TextUtils.isEmpty(messageBody))
            {
                return;
            }

            String from = participant;

            if (from.contains("/"))
            {
                from = from.split("/")[0];
            }

            Logger.debug(tag, "processMessage()#started");

            ClientCommonApplication app = ClientCommonApplication.getInstance();
            XmppManager xmppManager = app.getXmppManager();
            XmppContact contact = app.getXmppContactManager().getContact(from);
            boolean createChat = false;
            if (contact == null)
            {
                Logger.error(tag, String.format("processMessage# there is no contact in a contacts list with uri = %s, try"
                        + " to create contact from chat participant ...", from));

                contact = app.getXmppContactManager().createContactFromUri(from);
                // createChat marks the contact as new. This forces openChatRequired when a Smack
                // chat is given and sends the flow to the branch that skips updateChat.
                createChat = true;
                if (contact == null)
                {
                    Logger.error(tag, String.format("processMessage# create contact from participant with"
                            + " uri = %s failed ...", from));
                    Logger.info(tag, "processMessage()#finished");
                    return;

                }
            }
            final XmppContact xmppContact = contact;


            ChatBean conn = ChatManager.getInstance().findChatByUri(from);
            // True only when there is no chat under the bare address, a Smack chat was passed in,
            // and either the manager tracks that chat or the contact was just created.
            boolean openChatRequired = (conn == null && xmppChat != null && (xmppManager.hasChat(xmppChat) || createChat));

            // The lookup uses the contact's own URI, which can differ from the stripped sender. A
            // non-contact result such as a group chat is discarded, so only contact chats go on.
            ChatBean convo = ChatManager.getInstance().findChatByUri(xmppContact.getUri());
            if (!(convo instanceof ContactChatBean))
            {
                convo = null;
            }



            if (openChatRequired)
            {
                xmppManager.notifyChatClosed(xmppChat);
            }

            // The chat is refreshed when it must be reopened, does not exist yet, or has lost its
            // Smack chat. A new chat is opened only when none exists.
            if (openChatRequired || convo == null || convo.getXmppChat() == null)
            {
                if (convo == null)
                {
                    convo = ChatManager.getInstance().openContactChat(xmppContact, xmppChat);
                }

                if (createChat)
                {
                    // A new contact only gets the main-thread notification. Known contacts also
                    // have their chat updated by URI first.
                    postChatUpdate(xmppContact, fromHistory);
                }
                else
                {
                    xmppManager.updateChat(xmppContact.getUri());
                    postChatUpdate(xmppContact, fromHistory);
                }
            }



            // Defaults for an ordinary message: stored with role 0, added to the chat's records,
            // and eligible for a notification.
            boolean filteredMessage = false;
            int messageRole = 0;
            boolean notification = true;

            boolean appInForeground = ClientCommonApplication.getInstance().isInForeground();

            messageBody = message.getBody();

            String msgId = message.getPacketID();

            if (messageBody.startsWith("<uss-share><room-ip>"))
            {

                // Without a tablet or the collaboration feature, a share with an empty room-ip is
                // dropped. Any other share is stored as share_error text with role 7, filtered and
                // silent. On a tablet with the feature, an active share becomes share_started text
                // with role 4. It still notifies unless the app is in the foreground with this
                // chat current.
                if (!ClientCommonApplication.getInstance().isTablet()|| !LicenseManager.getInstance().hasCollaborationFeature())
                {
                    if(messageBody.contains("<room-ip></room-ip>"))
                    { // a share message without an IP address is ignored
                        Logger.info(tag, "processMessage()#finished");
                        return;
                    }

                    filteredMessage = true;
                    messageRole = 7;
                    String error = ClientCommonApplication.getInstance().getString(R.string.share_error);
                    messageBody = error;
                    notification = false;
                }
                else
                {
                    convo.parseShareInfo(messageBody);
                    if (convo.isSharing())
                    {
                        Logger.error(tag, "[screen-sharing] groupChat processPacket tablet started");
                        messageBody = ClientCommonApplication.getInstance().getString(R.string.share_started);
                        ChatManager.getInstance().notifyScreenSharingInfoReceived(convo);
                        filteredMessage = true;
                        messageRole = 4;
                        notification = !appInForeground ||
                                !convo.equals(ChatManager.getInstance().getCurrentChat());
                    }
                    else
                    {
                        Logger.error(tag, "[screen-sharing] groupChat processPacket tablet skipped");
                        Logger.info(tag, "processMessage()#finished");
                        return;
                    }

                }
            }
            else
            {
                // Bodies starting with "<share>" are never stored.
                if (messageBody.startsWith("<share>"))
                {
                    Logger.info(tag, "processMessage()#finished");
                    return;
                }
            }

            Date date = null;
            try
            {
                // XEP-0203 delayed delivery carries the original send time. If the extension is
                // missing or the cast fails, date stays null.
                DelayInfo delayInfo = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");
                date = delayInfo != null ? delayInfo.getStamp() : null;
            }
            catch (Exception e)
            {
            }

            if (convo != null)
            {
                boolean unread = false;

                ContactChatBean currentConvo = null;
                if (ChatManager.getInstance().getCurrentChat() instanceof ContactChatBean)
                {
                    currentConvo = (ContactChatBean)ChatManager.getInstance().getCurrentChat();
                }

                boolean conversationVisible = currentConvo != null
                        && ClientCommonApplication.getInstance().getChatVisibilityTracker().isChatVisible(currentConvo);
                boolean hasActiveConnections = convo.hasActiveConnections();
                // Only a notifying, non-history message is unread, so silent share errors and
                // history never mark the chat or notify.
                if (notification && !fromHistory)
                {
                    unread = true;
                }
                // The new-messages marker applies when the chat has active connections or the app
                // is in the background.
                boolean showNewMessagesMarker = hasActiveConnections || !appInForeground;

                ChatMessage convoRec = ChatManager
                        .getInstance()
                        .addChatRecord(
                                xmppContact.getUri(),
                                true,
                                messageBody,
                                msgId,
                                filteredMessage,
                                date, messageRole, fromHistory);

                // Filtered share messages are still stored through addChatRecord but are not added
                // to the chat's in-memory record list.
                if (!filteredMessage)
                {
                    convo.addRecord(convoRec);
                }

                // An unread message marks the chat as read, while the app is in the foreground,
                // when the new-messages marker is shown, or the chat is visible or open.
                boolean markConvAsRead = unread && appInForeground
                        && (showNewMessagesMarker || conversationVisible || convo.isOpen());
                if (markConvAsRead)
                {
                    convo.markAsRead();
                }

                ChatManager.getInstance().notifyChatsChanged();
                // Worked case, phone in the foreground with no active connections and the current
                // chat visible: the current chat gets a pending read and an arrival notice, with
                // no message notification. A tablet instead rebuilds the notification for this
                // chat. Whenever the marker applies or no contact chat is current, a share-started
                // or message notification is shown.
                if (unread)
                {
                    if (currentConvo != null && !showNewMessagesMarker)
                    {
                        if (conversationVisible && !ClientCommonApplication.getInstance().isTablet())
                        {
                            ChatManager.getInstance().addPendingRead(
                                    currentConvo.getId());
                            ClientCommonApplication.getInstance().getChatNotifier()
                                    .notifyMessageArrived();
                        }
                        else if(ClientCommonApplication.getInstance().isTablet())
                        {
                            ClientCommonApplication.getInstance().getChatNotifier().rebuildXMPPMessageNotification(convo);
                        }
                    }
                    else
                    {
                        if (filteredMessage)
                        {
                            ClientCommonApplication.getInstance().getChatNotifier().showShareStartedNotification(convo);

                        }
                        else
                        {
                            ClientCommonApplication.getInstance().getChatNotifier()
                                    .showXMPPMessageNotification(convo);
                        }
                    }
                }
            }
            else
            {


                if (cc.isInitialized())
                {
                    // Without a contact chat, the message is stored silently, and only once the
                    // app is initialized; before that it is dropped.
                    ChatManager.getInstance().addChatRecordNoNotify(
                            xmppContact.getUri(), true, messageBody,
                            msgId, filteredMessage, date, messageRole, fromHistory);
                }

            }


            Logger.info(tag, "processMessage()#finished");
        }




    }

    /**
     * Posts to the main looper and looks the chat up again when the runnable runs, so it finds a
     * chat opened earlier on the processing thread. It notifies only if the app is active and the
     * message is not from history.
     */
    private void postChatUpdate(final XmppContact contact, final boolean fromHistory)
    {
        Handler handler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                ChatBean chat = ChatManager.getInstance().findChatByUri(contact.getUri());
                if (chat != null)
                {

                    if (app.isActive() &&  !fromHistory)
                    {
                        app.getChatNotifier().showXMPPMessageNotification(chat);
                    }
                }
            }
        });
    }


}
