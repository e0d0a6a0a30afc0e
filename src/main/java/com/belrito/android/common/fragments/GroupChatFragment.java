package com.belrito.android.common.fragments;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.login2.ChatMenuUtils;
import com.belrito.xmpp.android.chat.ChatMessage;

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
        if (this.chatBean != chatBean) {
            this.chatBean = chatBean;
            ChatManager.getInstance().setCurrentChat(chatBean);
            messageInput.setText("");
            List<ChatMessage> records = getChatHistory();
            if (chatAdapter != null) {
                chatAdapter.replaceRecords(records, true);
                chatAdapter.setChatSession(chatBean);
                chatAdapter.notifyDataSetChanged();
            } else {
                chatAdapter = new ChatAdapter(getActivity(), records, true);
                chatAdapter.setChatSession(chatBean);
                messageList.setAdapter(chatAdapter);
            }
            messageList.setSelection(chatAdapter.getCount());
            ChatManager.getInstance().notifyChatsChanged();
        } else if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        reloadChats();
    }

    @Override
    protected List<ChatMessage> getChatHistory() {
        markAsRead(null);
        return ChatManager.getInstance().getChatHistory(chatBean);
    }

    @Override
    protected void reloadChats() {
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
            if (!ClientCommonApplication.getInstance().isConnected()) {
                Toast.makeText(context, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(text)) {
                Toast.makeText(context, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
            } else if (chatBean != null) {
                ((GroupChatBean) chatBean).sendMessage(text);
                messageInput.setText("");
            }
        } else {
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
        ChatMenuUtils.onChatMenuItemSelected(item, chatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }
}
