package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.common.view.text.SmileyImageGetter;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.SmileyHtml;

/**
 * After any notifyDataSetChanged, the list comes from ChatManager and the list passed to the
 * constructor is no longer used.
 */
public class ChatListAdapter extends BaseAdapter {

    private final static String TAG = Logger.getTag(ChatListAdapter.class);

    private List<ChatBean> chats;
    private ChatBean selectedChat;
    private Context context;
    private final SmileyImageGetter imageGetter;
    private LayoutInflater inflater;
    private CachedAvatarLoader avatarLoader;

    public ChatListAdapter(Context context, List<ChatBean> chats) {
        this.context = context;
        this.chats = chats;
        this.imageGetter = new SmileyImageGetter(context);
        avatarLoader = ClientCommonApplication.getInstance().getCachedAvatarLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.debug(TAG, "getView() convertView=" + convertView + "   position=" + position);

        ChatBean chat = chats.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
            final ChatViewHolder holder = new ChatViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            holder.contactName = (TextView) convertView.findViewById(R.id.contactname);
            holder.participantCount = (TextView) convertView.findViewById(R.id.participant_count);
            holder.messageText = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.timeText = (TextView) convertView.findViewById(R.id.lastmessage_time);
            holder.icon = (ImageView) convertView.findViewById(R.id.uss_icon);
            holder.badge = (TextView) convertView.findViewById(R.id.msg_badge);
            convertView.setTag(holder);
        }
        // Read from the tag for both new and recycled rows; every field set below must be reset on
        // both branches so recycled rows do not keep stale values.
        final ChatViewHolder holder = (ChatViewHolder) convertView.getTag();
        Logger.verbose(TAG, "[simple] initViewData");
        if (chat != null) {
            final int unread = chat.getUnreadCount();
            if (unread > 0) {
                holder.contactName.setShadowLayer(5, 0, 0, 0);
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(String.valueOf(unread));
                String contentDescription = "";

                if (unread > 0) {
                    contentDescription += "\n";

                    // The description is a newline, then the count with the singular word for
                    // exactly 1 and the plural otherwise.
                    contentDescription += context.getString(R.string.accessibility_count_new_items, unread,
                                                            unread == 1 ? context.getString(R.string.accessibility_message) : context.getString(R.string.accessibility_messages));
                }
                holder.badge.setContentDescription(contentDescription);
            } else {
                holder.contactName.setShadowLayer(0, 0, 0, 0);
                // INVISIBLE keeps the badge's space in the layout. Text and description are
                // cleared because the view may be recycled.
                holder.badge.setVisibility(View.INVISIBLE);
                holder.badge.setText("");
                holder.badge.setContentDescription("");
            }

            if (chat.isShareStarted()) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setContentDescription(context.getString(R.string.share_started));
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.icon.setContentDescription("");
            }

            // Other types bind only the badge, the icon and the background.
            int chatType = chat.getChatType();

            // 1: one-to-one chat, 2: group chat
            if (1 == chatType) {
                bindLastMessage(holder, chat);

                // The cast relies on type 1 always being a ContactChatBean.
                XmppContact xmppContact = ((ContactChatBean) chat).getXmppContact();

                ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(xmppContact.getJid());
                Contact contact = null;
                // Falls back to the XMPP display name when the address book has no match; with
                // several matches, the first one is used.
                if ((contacts == null) || contacts.isEmpty()) {
                    holder.contactName.setText(xmppContact.getDisplayName());
                } else {
                    contact = contacts.get(0);
                    holder.contactName.setText(ContactNames.getFormattedName(contact));
                }
                PresenceUi.applyPresence(xmppContact, holder.statusText);

                String xmpp = xmppContact.getJid();
                // The avatar view is tagged with the JID before loading. Rows without a contact
                // set the tag to null, so a recycled view does not keep another row's JID.
                holder.avatar.setTag(xmpp);

                avatarLoader.loadAvatar(xmpp, holder.avatar, ContactNames.getContactNameOrXmpp(contact, xmppContact));
                holder.participantCount.setVisibility(View.GONE);
            } else if (2 == chatType) {
                bindLastMessage(holder, chat);

                GroupChatBean gcb = (GroupChatBean) chat;

                holder.statusText.setText("");
                holder.contactName.setText(gcb.getTitle());

                holder.avatar.setTag(null);

                if (gcb.isAdHocRoom()) {
                    holder.avatar.setImageDrawable(PresenceUi.getTintedDrawable(R.drawable.avatar_group, R.color.PrimaryButton));

                    // Shown only for a count above zero, e.g. 3 gives "(3)" with a description of
                    // 3 and the plural participant word.
                    int count = gcb.getParticipants().size();
                    if (count > 0) {
                        holder.participantCount.setText("(" + count + ")");
                        holder.participantCount.setContentDescription(count + " " + (count == 1 ? context.getString(R.string.accessibility_participant) :
                                                                      context.getString(R.string.accessibility_participants)));
                        holder.participantCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.participantCount.setVisibility(View.GONE);
                    }
                } else if (gcb.isContact()) {
                    String userId = gcb.getId();
                    XmppContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(userId);
                    String xmpp = xmppContact.getJid();
                    holder.avatar.setTag(xmpp);

                    ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(xmppContact.getJid());

                    Contact contact = null;

                    if ((contacts != null) && !contacts.isEmpty()) {
                        contact = contacts.get(0);
                    }

                    avatarLoader.loadAvatar(xmpp, holder.avatar, ContactNames.getContactNameOrXmpp(contact, xmppContact));
                    holder.participantCount.setVisibility(View.GONE);
                } else if (gcb.isOwnChat()) {
                    ClientCommonApplication.getInstance().getAvatarManager().displayProfileAvatar(holder.avatar);
                } else if (gcb.isPersistentRoom()) {
                    holder.avatar.setImageDrawable(PresenceUi.getTintedDrawable(R.drawable.avatar_room_public, R.color.PrimaryButton));
                    holder.participantCount.setVisibility(View.GONE);
                }

                // The joined icon is shown only when a session exists, it is joined, and the app
                // is connected; otherwise the status view is hidden but keeps its space.
                if ((gcb.getSession() != null) && gcb.isSessionActive()) {
                    if (ClientCommonApplication.getInstance().isConnected()) {
                        holder.statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, PresenceUi.getTintedDrawable(R.drawable.chat_room_joined, R.color.SymbolicGreen), null);
                        holder.statusText.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.statusText.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Selection is matched with equals, not identity.
        if (chat.equals(selectedChat)) {
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reloads the list from ChatManager every time, so setSelectedChat and clearSelection also
     * refresh the data.
     */
    @Override
    public void notifyDataSetChanged() {
        chats = ChatManager.getInstance().getChatList();
        super.notifyDataSetChanged();
    }

    /**
     * The message is rendered as HTML with smiley images. Its plain-text form feeds the
     * accessibility description. The time is shown only when there is message text and a date;
     * otherwise it is hidden.
     */
    private void bindLastMessage(ChatViewHolder holder, ChatBean chat) {
        final String lastText = chat.getLastMessage() == null ? null : chat.getLastMessage().getText();
        if (TextUtils.isEmpty(lastText)) {
            holder.messageText.setText("");
            holder.messageText.setContentDescription("");
        } else {
            String lastmsg = SmileyHtml.toHtml(lastText);
            holder.messageText.setText(Html.fromHtml(lastmsg, imageGetter, null));
            String plainText = SmileyHtml.toPlainText(context, Html.fromHtml(lastmsg, imageGetter, null));
            getContentDescription(holder, plainText);
            Date date = chat.getLastMessageDate();
            if (date != null) {
                StringBuilder dateString = new StringBuilder();
                // Counts whole 24-hour periods since the message, not calendar days. For example,
                // 23 hours ago gives 0 and shows the time; 25 hours ago gives 1 and shows the
                // date.
                long dayDiff = date == null ? Long.MAX_VALUE : (Calendar.getInstance().getTimeInMillis() - getCalendarDay(date)) / DateUtils.DAY_IN_MILLIS;
                if (dayDiff == 0) {
                    dateString = dateString.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
                } else {
                    dateString = dateString.append(DateFormat.getDateInstance(DateFormat.SHORT).format(date));
                }

                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(dateString.toString());
                return;
            }
        }
        holder.timeText.setVisibility(View.GONE);
        holder.timeText.setText("");
    }

    private void getContentDescription(ChatViewHolder holder, String plainText) {
        // Empty text stays empty; otherwise the last-message label and a space are prefixed.
        holder.messageText.setContentDescription(TextUtils.isEmpty(plainText) ? plainText : context.getString(R.string.accessibility_lastmessage) + " " + plainText);
    }

    /**
     * Returns the date's own milliseconds; no time fields are cleared.
     */
    private long getCalendarDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getTimeInMillis();
    }

    static final class ChatViewHolder {
        ImageView avatar;
        TextView contactName;
        TextView statusText;
        TextView participantCount;
        TextView messageText;
        TextView timeText;
        TextView badge;
        ImageView icon;
    }

    public void setSelectedChat(ChatBean chat) {
        selectedChat = chat;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedChat = null;
        notifyDataSetChanged();
    }
}
