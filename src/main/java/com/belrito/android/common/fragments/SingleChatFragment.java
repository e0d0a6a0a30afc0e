/*
 * Shows a one-to-one conversation for a ContactChatBean, on top of AbstractChatFragment, which
 * supplies the views, adapter, uiHandler and typing timer used here. setChatBean switches the
 * shown chat, loads its history into the adapter and refreshes the header through reloadChats.
 * reloadChats takes the contact's name from the address book and falls back to the XMPP name.
 * Between initData and clear, the fragment listens for contact changes and stores updates for the
 * open JID on the bean. Sending goes through SendMessageTask, which creates the Smack Chat on
 * first use, sends cleaned text and records the message. Typing state is sent as chat messages
 * carrying typing or stop-typing extensions when the configuration enables them.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.listeners.ContactChangedListener;
import com.belrito.android.common.login2.ChatMenuUtils;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.util.AppLog;
import com.belrito.android.util.HtmlUtils;
import com.belrito.android.xmpp.StopTypingExtension;
import com.belrito.android.xmpp.TypingExtension;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.chat.ChatMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.SmileyHtml;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * Single chat fragment to show messages for single chat
 */
public class SingleChatFragment extends AbstractChatFragment implements ContactChangedListener {
    // log tag
    private final static String TAG2 = AppLog.getTag(SingleChatFragment.class);
    // chat manager
    private com.belrito.android.common.chat.ChatManager chatManager = null;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void setChatBean(ChatBean chatBean) {
        // initialize for single chat
        AppLog.debug(TAG2, "setChatBean()#started");

        // Fills the chatManager field when the incoming bean has no Smack Chat yet; initData also
        // sets it.
        if (chatBean != null) {
            if (chatBean.getChat() == null && chatManager == null) {
                chatManager = com.belrito.android.common.chat.ChatManager.getInstance();
            }
        }

        // The comparison is by reference, so the full reload runs only for a different bean
        // object: it registers the bean as current, clears the draft, loads history and marks the
        // chat read. Passing the same bean again only redraws the list.
        if (this.chatBean != chatBean) {
            this.chatBean = chatBean;
            ChatManager.getInstance().setCurrentChat(this.chatBean);
            messageInput.setText("");

            List<ChatMessage> records = ChatManager.getInstance()
                    .getChatHistory(chatBean);

            markAsRead(null);

            // An existing adapter gets the new records and session, and then an empty message with
            // what 0 is posted to uiHandler. On first use, a new adapter is created and attached
            // to messageList instead.
            if (chatAdapter != null) {
                chatAdapter.replaceRecords(records, false);
                chatAdapter.setChatSession(this.chatBean);
                chatAdapter.notifyDataSetChanged();
                uiHandler.sendEmptyMessage(0);
            } else {
                chatAdapter = new ChatAdapter(getActivity(), records, false);
                chatAdapter.setChatSession(this.chatBean);
                messageList.setAdapter(chatAdapter);
            }

            // Selecting the adapter's count moves the list to its last position.
            messageList.setSelection(chatAdapter.getCount());

            ChatManager.getInstance().notifyChatsChanged();
        } else {
            if (chatAdapter != null)
                chatAdapter.notifyDataSetChanged();
        }

        // Runs in both branches, so the header is refreshed even when the same bean is passed
        // again.
        reloadChats();

        Activity activity = getActivity();
        // Host activities that implement ChatHost are told of the update; the checks skip this
        // while the fragment has no attached activity.
        if (activity != null && !isDetached()
                && activity instanceof ChatHost) {
            ((ChatHost) activity).onChatUpdated(chatBean);
        }

        AppLog.verbose(TAG2, "setChatBean()#finished");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reloadChats() {
        AppLog.debug(TAG2, "setContactPresenceStatus()#started");

        // The room type icon and role badge are hidden on every refresh of a single chat. The bean
        // is cast to ContactChatBean, so any bean shown here must be of that type.
        roomTypeIcon.setVisibility(View.GONE);
        roleBadge.setVisibility(View.GONE);

        if (chatBean != null) {
            ContactChatBean contactChatBean = (ContactChatBean) chatBean;

            ArrayList<com.belrito.xmpp.android.extended.Contact> contacts =
                    ClientCommonApplication.
                            getInstance().getXmppContactManager().getAddressBook().getContactsByJid(
                            contactChatBean.getContact().getJid());
            String name;
            // Same choice as the contact picker: the first address-book entry's formatted name
            // wins, otherwise the XMPP contact's own name is used.
            if (contacts != null && !contacts.isEmpty()) {
                name = ContactNames.getFormattedName(contacts.get(0));
            } else {
                name = contactChatBean.getContact().getName();
            }

            displayNameView.setText(name);

            XmppContact xmppContact = contactChatBean.getContact();

            PresenceUi.applyPresence(xmppContact, presenceView, 1,
                    false);

            Activity activity = getActivity();
            // Only on tablets with a MainActivity host, the shared header mirrors this chat: the
            // contact's status, badge -1, the chosen name as title and an empty count.
            if (ClientCommonApplication.getInstance().isTablet() && !isDetached()
                    && activity != null
                    && activity instanceof MainActivity) {
                ((MainActivity) activity).setHeaderStatus(xmppContact);
                ((MainActivity) activity).setHeaderBadge(-1);
                ((MainActivity) activity).setHeaderTitle(name);
                ((MainActivity) activity).setHeaderCount("");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ChatMessage> getChatHistory() {

        // Fetching history marks the chat read first, so every caller clears unread state as a
        // side effect.
        markAsRead(null);

        return ChatManager.getInstance().getChatHistory(chatBean);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContactChanged(XmppContact contact) {
        AppLog.debug(TAG2, "onContactChanged()#started   contact="
                + contact);

        if (chatBean != null) {
            ContactChatBean contactChatBean = (ContactChatBean) chatBean;

            // Only a change for the JID of the open chat is applied. The new contact object
            // replaces the stored one, and an empty message with what 1 is posted to uiHandler.
            if (contact.getJid().equals(
                    contactChatBean.getContact().getJid())) {

                contactChatBean.setContact(contact);

                uiHandler.sendEmptyMessage(1);
            }
        }

        AppLog.verbose(TAG2, "onContactChanged()#finished");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContactChanged(com.belrito.xmpp.android.extended.Contact contact) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initData() {
        // The listener is registered before the superclass setup; clear removes it before the
        // superclass teardown, keeping the two in step.
        ClientCommonApplication.
                getInstance().getXmppContactManager().addContactChangedListener(this);
        super.initData();

        chatManager = com.belrito.android.common.chat.ChatManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        ClientCommonApplication.getInstance().getXmppContactManager()
                .removeContactChangedListener(this);
        super.clear();
    }

    /**
     * Send stop typing to server for single chat
     */
    @Override
    protected void stopTyping() {
        // Returns without a bean, and does nothing when typing notifications are disabled. If no
        // Smack Chat exists yet, the active flag is still cleared but nothing is sent. Send errors
        // are swallowed.
        if (chatBean == null) {
            return;
        }
        if (ClientCommonApplication.
                getInstance().getUcConfiguration().isTypingNotificationEnabled()) {
            AppLog.info(TAG2, "sendCanceledNotification");
            isTypingActive = false;

            if (chatBean.getChat() != null) {
                Message message = new Message();
                message.setTo(chatBean.getJid());
                message.setType(Message.Type.chat);

                message.addExtension(new StopTypingExtension());
                try {
                    chatBean.getChat().sendMessage(message);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Send typing notification to server for single chat
     */
    @Override
    protected void startTyping() {
        // Each call marks typing active and flags the previous timer as cancelled. If a chat
        // exists, it sends a typing extension. It then starts a fresh TypingTimer stamped with the
        // current time, so repeated calls restart the timing.
        if (chatBean == null) {
            return;
        }
        if (ClientCommonApplication.
                getInstance().getUcConfiguration().isTypingNotificationEnabled()) {

            AppLog.info(TAG2, "sentTypingNotification");
            isTypingActive = true;
            if (typingTimer != null) {
                typingTimer.cancelled = true;
            }

            if (chatBean.getChat() != null) {
                Message message = new Message();
                message.setTo(chatBean.getJid());

                message.setType(Message.Type.chat);
                message.addExtension(new TypingExtension());

                try {
                    chatBean.getChat().sendMessage(message);
                } catch (Exception e) {
                }
            }

            typingTimer = new TypingTimer(System.currentTimeMillis());
            typingTimer.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void showTyping() {
        // Shown only once a Smack Chat exists. The name is chosen as in reloadChats; any exception
        // while resolving it falls back to the generic typing string without a name. The text is
        // rendered in italics and announced for accessibility.
        if (chatBean.getChat() != null) {
            ContactChatBean contactChatBean =
                    (ContactChatBean) chatBean;

            String typingText;
            try {
                XmppContact contact =
                        contactChatBean.getContact();
                ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = ClientCommonApplication
                        .getInstance().getXmppContactManager().getAddressBook()
                        .getContactsByJid(contact.getJid());
                String name;
                if (contacts != null && !contacts.isEmpty()) {
                    name = ContactNames.getFormattedName(contacts
                            .get(0));
                } else {
                    name = contact.getName();
                }
                typingText = getString(R.string.contact_is_typing, name);
            } catch (Exception e) {
                typingText = getString(R.string.contact_is_typing);
            }

            typingView.setText(Html.fromHtml("<i>"
                    + typingText + "</i>"));
            typingView.setVisibility(View.VISIBLE);

            AccessibilityAnnouncer.announceTitle(getActivity(), typingView,
                    typingView.getText());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshHeader() {
        reloadChats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataChangedInUi(ChatMessage rec) {

        // The header is refreshed before the superclass handles the changed record.
        reloadChats();
        super.onDataChangedInUi(rec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // The smiley popup closes first. When offline, a toast is shown and the typed text
            // stays in the box. The emptiness check is on untrimmed text, so whitespace-only input
            // passes here and is trimmed later in the task.
            hideSmileyPopup();
            if (!ClientCommonApplication.
                    getInstance().isConnected()) {
                Toast.makeText(context, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(messageInput.getText().toString())) {
                Toast.makeText(context, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
            } else {
                if (chatBean == null) {
                    return;
                }
                // A copy of the text is passed and the input is cleared at once. The text is put
                // back if the task returns no record.
                new SendMessageTask(chatBean)
                        .execute(new SpannableStringBuilder(messageInput
                                .getText()));
                messageInput.setText("");

                // On tablets the MainActivity chat lists are refreshed right away, before the send
                // task has finished.
                if (ClientCommonApplication.
                        getInstance().isTablet()) {
                    Activity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).refreshChatLists();
                    }
                }
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The shared chat menu is updated for the current bean after the superclass prepares the
        // menu.
        ChatMenuUtils.updateChatMenu(menu, chatBean, false, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chat menu utility sees the item first; the superclass's result is returned whatever
        // it did.
        ChatMenuUtils.onChatMenuItemSelected(item, chatBean, getActivity());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Task to send message
     */
    private final class SendMessageTask extends
            AsyncTask<Editable, Void, ChatMessage> {
        /**
         * The task holds its own bean, so a later setChatBean on the fragment does not redirect a
         * message already in flight.
         */
        private ContactChatBean chatBean;

        // The text this task sends, put back in the input when no record is returned.
        private Editable sentText;

        public SendMessageTask(ChatBean chatBean) {
            this.chatBean = (ContactChatBean) chatBean;
        }

        @Override
        protected void onPreExecute() {
            // Disabled on the UI thread before the background send starts.
            sendButton.setEnabled(false);
        }

        @Override
        protected ChatMessage doInBackground(Editable... params) {
            AppLog.debug(TAG2, "XMPPSendMessageTask.doInBackground()#started");
            sentText = params[0];

            Chat chat = null;
            // On first send, a Smack Chat is created for the contact's JID and stored on the bean,
            // so later sends and typing notifications reuse it. If creation returns null, the task
            // returns null and onPostExecute puts the text back.
            if (chatBean.getChat() == null) {
                chat = presenceService.getConnection().getChatManager()
                        .createChat(chatBean.getContact().getJid(),
                                xmppConnection);
                if (chat == null) {
                    AppLog.error(TAG2, "Cannot create chat");
                    return null;
                } else {
                    chatBean.setChat(chat);
                }
            } else {
                chat = chatBean.getChat();
            }

            Editable text = params[0];

            String message;
            try {

                // The input goes to HTML, through the smiley filter and sanitizer, is trimmed, and
                // is parsed back. Its spans are then cleared, so the body sent is plain text. If
                // any step throws, the raw text is sent instead.
                SpannableStringBuilder builder = SpannableStringBuilder
                        .valueOf(Html.fromHtml(HtmlUtils
                                .sanitize(SmileyHtml
                                        .filterHtml(
                                                Html.toHtml(text)))
                                .trim()));
                builder.clearSpans();
                message = builder.toString();
            } catch (Exception e) {
                message = text.toString();
            }

            // One random UUID serves as both the packet ID and the stored record's ID, linking the
            // sent stanza to its record.
            String messageId = UUID.randomUUID().toString();
            Message msg = null;
            try {
                msg = new Message();
                msg.setBody(message);
                msg.setPacketID(messageId);

                chat.sendMessage(msg);

            } catch (Exception e) {
                // A send failure is logged, and no record is stored.
                AppLog.exception(AppLog.getTag(getClass()), "", e);
                return null;
            }

            AppLog.debug(TAG2, "addChatRecordNoNotify()#started isReceived=false");
            // The record is stored only after sendMessage returned without throwing. It is added
            // to the bean, and then chat-list and history listeners are notified.
            ChatMessage rec = ChatManager.getInstance()
                    .addChatRecordNoNotify(chatBean.getJid(),
                            false,
                            message,
                            messageId,
                            false,
                            null,
                            0,
                            true);
            chatBean.addRecord(rec);
            ChatManager.getInstance().notifyChatsChanged();
            ChatManager.getInstance()
                    .notifyChatHistoryChanged(chatBean, rec);
            return rec;
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            AppLog.debug(TAG2, "XMPPSendMessageTask.onPostExecute()#started");
            // When result is null, the unsent text is put back in front of anything typed since.
            if (result == null && sentText != null) {
                messageInput.getText().insert(0, sentText);
            }
            AppLog.verbose(TAG2, "XMPPSendMessageTask.onPostExecute()#finished");
        }
    }
}
