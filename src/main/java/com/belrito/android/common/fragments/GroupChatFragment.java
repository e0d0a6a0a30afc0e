/*
 * The room chat page, built on AbstractChatFragment's views and adapter. setChatBean swaps the
 * room shown: it makes the room the ChatManager's current chat, loads its stored history into the
 * list adapter and redraws the header. The header shows the room title with the role badge and
 * presence hidden, and the typing hooks are empty. The send button casts the bean to
 * GroupChatBean. The menu handles leaving the room and the participants list itself and passes
 * other items to ChatMenuUtils.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;

import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.interfaces.GroupChatHost;
import com.belrito.android.common.login2.ChatMenuUtils;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.ParticipantAdapter;
import com.belrito.xmpp.android.chat.ChatMessage;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The chat page of a room (GroupChatBean): its stored messages, its title and the send button,
 * which sends to the room. Rooms send no typing notifications.
 */
public class GroupChatFragment extends AbstractChatFragment {

    @Override
    protected void setChatBean(ChatBean chatBean) {
        // Compares identity: the same object only refreshes the list, while any other bean, even
        // one for the same room, reloads everything.
        if (this.chatBean != chatBean) {
            this.chatBean = chatBean;
            ChatManager.getInstance().setCurrentChat(chatBean);
            // Clears the draft typed for the previous room.
            messageInput.setText("");
            // getChatHistory runs markAsRead first, so each room change passes through it.
            List<ChatMessage> records = getChatHistory();
            // The adapter is created on the first room and reused after, only its records and
            // session being replaced.
            if (chatAdapter != null) {
                chatAdapter.replaceRecords(records, true);
                chatAdapter.setChatSession(chatBean);
                chatAdapter.notifyDataSetChanged();
            } else {
                chatAdapter = new ChatAdapter(getActivity(), records, true);
                chatAdapter.setChatSession(chatBean);
                messageList.setAdapter(chatAdapter);
            }
            // Scrolls to the last message.
            messageList.setSelection(chatAdapter.getCount());
            ChatManager.getInstance().notifyChatsChanged();
        } else if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        // The header is redrawn on both branches, so a call with the same bean still refreshes the
        // title.
        reloadChats();
    }

    @Override
    protected List<ChatMessage> getChatHistory() {
        markAsRead(null);
        return ChatManager.getInstance().getChatHistory(chatBean);
    }

    @Override
    protected void reloadChats() {
        // Rooms show neither a role badge nor presence.
        roleBadge.setVisibility(View.GONE);
        presenceView.setVisibility(View.GONE);
        if (chatBean != null) {
            displayNameView.setText(chatBean.getTitle());
        }
    }

    @Override
    protected void startTyping() {
    }

    @Override
    protected void stopTyping() {
    }

    @Override
    protected void showTyping() {
    }

    @Override
    protected void refreshHeader() {
        reloadChats();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            hideSmileyPopup();
            String text = messageInput.getText().toString().trim();
            // The connection is checked before the text; the text is trimmed, so input made only
            // of spaces counts as empty.
            if (!ClientCommonApplication.getInstance().isConnected()) {
                Toast.makeText(context, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(text)) {
                Toast.makeText(context, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
            } else if (chatBean != null) {
                ((GroupChatBean) chatBean).sendMessage(text);
                // Input is cleared only after a send, so the text stays when one of the checks
                // fails.
                messageInput.setText("");
            }
        } else {
            // Clicks on other views go to the base class.
            super.onClick(v);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ChatMenuUtils.updateChatMenu(menu, chatBean, false, context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving and the participants list are handled here and consume the item; other items go
        // to ChatMenuUtils and then the base class.
        if (item.getItemId() == R.id.leave_conversation) {
            // Without a GroupChatHost or a room, the item is still consumed but nothing happens.
            if (getActivity() instanceof GroupChatHost && chatBean != null) {
                ((GroupChatHost) getActivity()).leaveRoom((GroupChatBean) chatBean);
            }
            return true;
        } else if (item.getItemId() == R.id.action_participants_view) {
            showParticipants();
            return true;
        }
        ChatMenuUtils.onChatMenuItemSelected(item, chatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

    /**
     * The room's participants (the user is not among them), listed as MyRoomFragment lists the own
     * room's.
     */
    private void showParticipants() {
        // Does nothing once the fragment is detached or when no room is set.
        if (getActivity() == null || chatBean == null) {
            return;
        }
        ArrayList<Participant> participants = new ArrayList<Participant>();
        // ContactNames resolves each participant JID of the room into the list, which is sorted
        // before display.
        for (String jid : ((GroupChatBean) chatBean).getParticipants()) {
            ContactNames.addParticipant((GroupChatBean) chatBean, participants, jid);
        }
        ContactNames.sortParticipants(participants);
        ListView list = new ListView(getActivity());
        list.setAdapter(new ParticipantAdapter(getActivity(), participants));
        // The dialog closes with Back or a touch outside it.
        new ButtonDialog.Builder(getActivity()).setTitleById(R.string.accessibility_participants).setCustomView(list)
                .setCancelable(true).setCanceledOnTouchOutside().create().show();
    }
}
