/*
 * Backs a chat list view, turning a time-ordered list of chat messages into three kinds of row:
 * system notices, outgoing balloons and incoming balloons. The constructor and replaceRecords take
 * a list, sort it by timestamp and walk it once to mark each message as the start, middle or end
 * of a run from one sender, and to flag where a time separator goes. appendRecord adds one message
 * and restyles only the tail. getView reads those flags to pick balloon shapes, dividers, names,
 * avatars and timestamp text. A tapped row's position is kept in shared state so that one row at a
 * time shows its time.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.view.text.SmileyImageGetter;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.util.ContactUtils;
import com.belrito.xmpp.android.chat.ChatMessage;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.SmileyHtml;

/**
 * Message styles used throughout are 1 for the start of a run, 2 for the middle and 3 for the end;
 * a run is consecutive messages from one sender with no gap of more than an hour.
 */
public final class ChatAdapter extends BaseAdapter {
    /**
     * Guards every assignment and structural change of messages in the constructor, replaceRecords
     * and appendRecord.
     */
    private final Object lock;
    private final Context context;
    private final SmileyImageGetter imageGetter;
    /**
     * Controls whether incoming start-of-run rows show the sender name; replaceRecords can change
     * it.
     */
    private boolean isGroupChat;
    /**
     * Holds the caller's own list, not a copy: it is sorted in place and grown by appendRecord, so
     * the list passed in must be mutable.
     */
    private List<ChatMessage> messages;
    /**
     * Position of the row whose time is shown after a tap, or -1 for none.
     */
    private int selectedPosition;
    private LayoutInflater inflater;
    /**
     * Used only to resolve guest names in group chats; it may stay null.
     */
    private ChatBean chatSession;

    /**
     * Constructor.
     * 
     * @param context
     *            activity context
     * @param messages
     *            initial messages
     * @param isGroupChat
     *            a value of whether or not the message list belongs to group
     *            chat
     */
    public ChatAdapter(final Context context, final List<ChatMessage> messages, final boolean isGroupChat) {
        // The announcement at the end of sortAndRefresh uses context and imageGetter, so both must
        // be set before the sort below runs.
        this.lock = new Object();
        this.selectedPosition = -1;
        this.context = context;
        this.isGroupChat = isGroupChat;
        this.imageGetter = new SmileyImageGetter(context);
        synchronized (lock) {
            this.messages = messages;
            sortAndRefresh();
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Row type 0 is a system notice, 1 an outgoing message and 2 an incoming one; system is
     * checked first, so a system message counts as type 0 whatever its direction.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);

        if (message.isSystem()) {
            return 0;
        } else if (message.isIncoming()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Must match the three values from getItemViewType; ListView only hands back a recycled row of
     * the same type, which is what makes the holder casts in getView hold.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Give this a GroupChatBean to let incoming guest senders show their guest names instead of
     * the raw sender id.
     */
    public void setChatSession(ChatBean session) {
        chatSession = session;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Ids are just positions, so a row's id changes when earlier messages are inserted by a
     * re-sort.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycles convertView through a holder kept in its tag, then binds text, style flags and time
     * fields computed earlier by sortAndRefresh or appendRecord.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ChatMessage message = (ChatMessage) getItem(position);

        int type = getItemViewType(position);

        // System notices use their own layout and SystemHolder; this branch never touches
        // MessageHolder.
        if (type == 0) {
            SystemHolder holder;
            if (null == view) {
                view = inflater.inflate(R.layout.chat_system_message_item, parent, false);

                holder = new SystemHolder();

                holder.systemMessageView = (TextView) view.findViewById(R.id.system_message_view);
                holder.sharingIcon = (ImageView) view.findViewById(R.id.system_sharing_icon);

                view.setTag(holder);

            } else {
                holder = (SystemHolder) view.getTag();
            }
            holder.systemMessageView.setVisibility(View.VISIBLE);

            String content = message.getText();
            Spanned spanned;
            // The default label sits above case 0, so any unknown system type falls through and
            // renders its text as plain HTML.
            switch (message.getSystemType()) {
                default:
                case 0:
                    spanned = Html.fromHtml(content);
                    break;
                case 1:
                    // For types 1 to 3 the message text is a format string with one placeholder,
                    // filled with the localized joined, left or in-chat phrase.
                    spanned = Html.fromHtml(String.format(content, context.getString(R.string.joined_chat)));
                    break;
                case 2:
                    spanned = Html.fromHtml(String.format(content, context.getString(R.string.left_chat)));
                    break;
                case 3:
                    spanned = Html.fromHtml(String.format(content, context.getString(R.string.in_chat_with)));
                    break;
                case 4:
                    spanned = Html.fromHtml(context.getString(R.string.share_started));
                    break;

                case 5:
                    spanned = Html.fromHtml(context.getString(R.string.share_stopped));
                    break;
                case 6:
                    // For type 6 the text must be a decimal error code; a non-numeric text makes
                    // parseInt throw NumberFormatException.
                    int ussError = Integer.parseInt(content);
                    int errorMessageID;
                    // Codes 1, 2 and 3 map to the 404, 409 already-joined and 503 strings; any
                    // other code, including 0 or a negative number, gets the generic error text.
                    switch (ussError) {
                        case 1:
                            errorMessageID = R.string.uss_error_404;
                            break;
                        case 2:
                            errorMessageID = R.string.uss_error_409_already_joined;
                            break;
                        case 3:
                            errorMessageID = R.string.uss_error_503;
                            break;
                        default:
                            errorMessageID = R.string.uss_error_generic;
                            break;
                    }
                    spanned = Html.fromHtml(context.getString(errorMessageID));
                    break;
                case 7:
                    spanned = Html.fromHtml(context.getString(R.string.share_error));
                    break;
            }
            holder.systemMessageView.setText(spanned);
            // Types 4 to 7 are the sharing notices and errors; the icon is hidden again for other
            // types because recycled rows may still show it.
            int msgType = message.getSystemType();
            // sharing related messages show the sharing icon
            if (msgType == 4 || msgType == 5 || msgType == 6 || msgType == 7) {
                holder.sharingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.sharingIcon.setVisibility(View.GONE);
            }
        } else {
            // Type 1 and type 2 rows share MessageHolder but inflate different layouts.
            boolean isIncoming = type == 2;

            MessageHolder holder;
            if (view != null) {
                holder = (MessageHolder) view.getTag();
            } else {
                if (2 == type) {
                    view = inflater.inflate(R.layout.chat_incoming_message_item, parent, false);
                } else if (1 == type) {
                    view = inflater.inflate(R.layout.chat_outgoing_message_item, parent, false);
                }

                holder = new MessageHolder();
                holder.timeSeparatorView = (TextView) view.findViewById(R.id.timeSepartorView);
                holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
                holder.participantName = (TextView) view.findViewById(R.id.chat_participant_name);
                holder.timeView = (TextView) view.findViewById(R.id.chat_messageitem_time);
                holder.messageView = (TextView) view.findViewById(R.id.chatMessage);
                // The balloon consumes its own taps, so this forwards each tap to the row view,
                // which runs clickListener below.
                holder.messageView.setOnClickListener(new BalloonClickListener(view));
                // Long press copies the text stored in the balloon's tag to the clipboard.
                holder.messageView.setOnLongClickListener(longClickListener);
                holder.messageView.setSoundEffectsEnabled(false);
                holder.dividerView = (View) view.findViewById(R.id.chatItemDivider);

                view.setTag(holder);
                view.setOnClickListener(clickListener);
            }
            // Refreshed on every bind, since a recycled view changes position; clickListener reads
            // it to know which row was tapped.
            holder.position = position;

            Logger.e("XMPPChatHistory", "initChatView()");

            // The raw text is kept apart from the rendered HTML so the clipboard gets what was
            // sent rather than smiley images or markup.
            String message_body = message.getText();

            // Smiley codes become HTML image tags that imageGetter resolves; non-breaking-space
            // entities become plain spaces before parsing.
            Spanned messageText = Html.fromHtml(SmileyHtml.toHtml(message_body).replace("&nbsp;", " "), imageGetter,
                    null);
            holder.messageView.setText(messageText);
            // keep original message text for copying it to clipboard
            holder.messageView.setTag(message_body);

            // Append accessibility label
            String plainMessage = SmileyHtml.toPlainText(context, messageText);
            // Screen readers get a sent or received label in front of the text as plain words,
            // with smileys turned back into text.
            String accessibilityMessage;
            if (message.isIncoming()) {
                accessibilityMessage = context.getString(R.string.accessibility_received_message_label) + " "
                        + plainMessage;
            } else {
                accessibilityMessage = context.getString(R.string.accessibility_sent_message_label) + " "
                        + plainMessage;
            }
            holder.messageView.setContentDescription(accessibilityMessage);

            // Stays empty unless this row is the selected one or starts after a time separator, so
            // date work is done only for rows that show a time.
            String time = "";

            // For example, a message sent earlier today in 24-hour mode gives the today string
            // followed by ", 09:05"; yesterday uses the yesterday string with the same suffix.
            if ((selectedPosition == position) || (message.isTimeSeparatorShown())) {
                SimpleDateFormat dateFormat;
                boolean isToday = false;
                boolean isYesterDay = false;
                boolean isThisWeek = false;

                Date messageDate = new Date(message.getTimestamp());

                long oneDayInMillis = 86400000L;
                // Adding one day to the message time lands in today exactly when the message was
                // sent yesterday, so DateUtils.isToday answers the yesterday test too.
                long yesterdayTime = oneDayInMillis + message.getTimestamp();

                // Seven days in milliseconds, used as a sliding window back from now rather than a
                // calendar week.
                long sevenDaysInMillis = 604800000;
                long lastWeek = sevenDaysInMillis;

                isToday = DateUtils.isToday(message.getTimestamp());

                // Each test runs only if the one before failed, so at most one of today, yesterday
                // and this week is true.
                if (!isToday) {
                    isYesterDay = DateUtils.isToday(yesterdayTime);
                }
                // A message newer than now, such as one from a device with a fast clock, fails
                // this test and falls to the full date format.
                if (!isToday && !isYesterDay) {
                    long currentTime = System.currentTimeMillis();
                    isThisWeek = message.getTimestamp() < currentTime
                            && message.getTimestamp() > (currentTime - lastWeek);
                }

                // Within the last seven days the pattern starts with the weekday name; older
                // messages use day of month and month name. Both follow the device 12 or 24-hour
                // setting.
                if (!isToday && !isYesterDay) {
                    if (isThisWeek) {
                        if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
                            dateFormat = new SimpleDateFormat("EEEE, HH:mm");
                        } else {
                            dateFormat = new SimpleDateFormat("EEEE, hh:mm a");
                        }
                    } else {
                        if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
                            dateFormat = new SimpleDateFormat("d MMMM, HH:mm");
                        } else {
                            dateFormat = new SimpleDateFormat("d MMMM, hh:mm a");
                        }
                    }
                } else {
                    if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
                        dateFormat = new SimpleDateFormat(", HH:mm");
                    } else {
                        dateFormat = new SimpleDateFormat(", hh:mm a");
                    }
                }

                // Today and yesterday rows use the patterns that begin with ", " so the localized
                // day word can go in front.
                if (isToday) {
                    time = context.getString(R.string.string_today) + dateFormat.format(messageDate);
                } else if (isYesterDay) {
                    time = context.getString(R.string.string_yesterday) + dateFormat.format(messageDate);
                } else {
                    time = dateFormat.format(messageDate);
                }
            }
            // The separator flag was set by checkTimeGap or, for the first message, by
            // sortAndRefresh.
            if (message.isTimeSeparatorShown()) {
                holder.timeSeparatorView.setText(time);
                holder.timeSeparatorView.setVisibility(View.VISIBLE);
            } else {
                holder.timeSeparatorView.setVisibility(View.GONE);
            }

            // The inline time shows only on the selected row; every other row hides it, so a
            // re-bind after a tap clears the previous selection.
            if (selectedPosition == position) {
                holder.timeView.setText(time);
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }

            // A divider appears only at a run's start and only when no time separator is already
            // drawn above it.
            if (!isIncoming) { // outgoing
                if (message.getChatStyle() == 1) { // start
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_start_balloon);

                    // The first message and any message after a gap carry the separator flag, so
                    // their divider is hidden to avoid two breaks in a row.
                    if (message.isTimeSeparatorShown()) {
                        holder.dividerView.setVisibility(View.GONE);
                    } else {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                } else if (message.getChatStyle() == 2) { // middle
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    holder.dividerView.setVisibility(View.GONE);
                } else { // end
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    holder.dividerView.setVisibility(View.GONE);
                }
            } else { // incoming
                // Incoming rows are keyed by user id; only the start of a run shows the avatar
                // and, in group chat, the name.
                String sender = message.getUserId();

                boolean visibilityFlag = false;

                // Only style 1 sets the flag, so middle and end rows of a run never trigger the
                // avatar and name lookup below.
                if (message.getChatStyle() == 1) { // start
                    visibilityFlag = true;

                    // Outside group chat this branch leaves the name view's visibility as the
                    // layout or a recycled row set it.
                    if (isGroupChat) {
                        holder.participantName.setVisibility(View.VISIBLE);
                    }
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_start_balloon);

                    if (message.isTimeSeparatorShown()) {
                        holder.dividerView.setVisibility(View.GONE);
                    } else {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                } else if (message.getChatStyle() == 2) { // middle
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
                    holder.dividerView.setVisibility(View.GONE);
                    holder.participantName.setVisibility(View.GONE);
                } else { // end
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_end_balloon);
                    holder.dividerView.setVisibility(View.GONE);
                    holder.participantName.setVisibility(View.GONE);
                }

                // INVISIBLE rather than GONE keeps the avatar's space, so balloons in the middle
                // and end of a run line up under the first one.
                if (visibilityFlag) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    final ClientCommonApplication app = ClientCommonApplication.getInstance();
                    final XmppContactManager contactManager = app.getXmppContactManager();

                    final XmppContact xc = contactManager.getContact(sender);
                    // The sender's id is stored in the avatar's tag before the loader call that
                    // fills the avatar for that sender.
                    if (xc != null) {
                        holder.avatarView.setTag(sender);
                        Contact contact = null;
                        // An address-book entry wins over the roster display name; when several
                        // contacts share the id the first one is used.
                        ArrayList<Contact> contacts = contactManager.getAddressBook().getContactsByJid(sender);
                        if (contacts != null && !contacts.isEmpty()) {
                            contact = contacts.get(0);
                            holder.participantName.setText(ContactNames.getFormattedName(contact));

                        } else {
                            holder.participantName.setText(xc.getDisplayName());
                        }
                        // The name passed along comes from the address-book contact if one was
                        // found, otherwise from the roster entry.
                        app.getCachedAvatarLoader().loadAvatar(sender, holder.avatarView,
                                ContactNames.getContactNameOrXmpp(contact, xc));
                    } else if (isGroupChat && chatSession != null && chatSession instanceof GroupChatBean
                            && GroupChatBean.isGuestOccupant(sender)
                            && ((GroupChatBean) chatSession).isGuest(sender)) {
                        // Reached only in a group chat session whose sender is both a guest
                        // occupant id and a listed guest of this session; the initials come from
                        // the guest name.
                        String guestName = ContactNames.formatNames(((GroupChatBean) chatSession).getGuestNames(sender));
                        holder.participantName.setText(guestName);
                        AvatarHelper.showChatInitials(holder.avatarView, ContactUtils.getInitialsFromName(guestName));
                    } else {
                        // A sender found in no source shows its raw id and empty initials.
                        holder.participantName.setText(sender + " ");
                        AvatarHelper.showChatInitials(holder.avatarView, "");
                    }
                } else {
                    holder.avatarView.setVisibility(View.INVISIBLE);
                }
            }
        }
        return view;
    }

    /**
     * Swaps in a new list and recomputes all styles and separators; the group flag is set first so
     * the next bind uses it.
     */
    public void replaceRecords(final List<ChatMessage> records, final boolean isGroup) {
        this.isGroupChat = isGroup;
        // Cleared because the old position would point at a different message in the new list.
        selectedPosition = -1;
        synchronized (lock) {
            this.messages = records;
            sortAndRefresh();
        }
    }

    /**
     * Fast path for a message newer than the last one: it is appended and only the last two
     * messages are restyled, with no re-sort; any other message goes through a full sort.
     */
    public void appendRecord(final ChatMessage record) {
        synchronized (lock) {
            if (!messages.isEmpty()) {
                ChatMessage lastRecord = messages.get(messages.size() - 1);
                // Equal or older timestamps, and an empty list, take the slow path below so the
                // list stays in time order.
                if (lastRecord.getTimestamp() < record.getTimestamp()) {
                    messages.add(record);
                    // checkTimeGap has already marked the new record as a start with a separator
                    // when the gap exceeds an hour, so styles are only adjusted without a gap.
                    if (!checkTimeGap(lastRecord, record)) {
                        int prevStyle = lastRecord.getChatStyle();
                        String prevSender = getIncomingSender(lastRecord);
                        String sender = getIncomingSender(record);
                        // Outgoing messages all map to an empty sender, so consecutive outgoing
                        // messages count as one run; ids match ignoring case.
                        if (sender.equalsIgnoreCase(prevSender)) { // same
                            // Same sender: a previous end turns into a middle and the new record
                            // ends the run; a previous start stays a start, so two messages give
                            // start then end.
                            if (prevStyle == 3) { // end becomes middle
                                lastRecord.setChatStyle(2);
                            }
                            record.setChatStyle(3);
                        } else {
                            // New sender: a previous middle turns into an end so the earlier run
                            // closes, and the new record opens a run.
                            if (prevStyle == 2) { // middle becomes end
                                lastRecord.setChatStyle(3);
                            }
                            record.setChatStyle(1);
                        }
                    }
                    // Announces the appended message the same way sortAndRefresh announces the
                    // last message after a full sort.
                    String message = record.getText();
                    String accessibilityMessage;
                    if (record.isIncoming()) {
                        accessibilityMessage = context.getString(R.string.accessibility_received_message_label) + " "
                                + message;
                    } else {
                        accessibilityMessage = context.getString(R.string.accessibility_sent_message_label) + " "
                                + message;
                    }
                    message = SmileyHtml.toHtml(accessibilityMessage);
                    AccessibilityAnnouncer.announceTitle(context, new View(context),
                            SmileyHtml.toPlainText(context, Html.fromHtml(message, imageGetter, null)));
                    return;
                }
            }
            // Covers the first message of an empty list and out-of-order arrivals; sortAndRefresh
            // re-derives every style and announces the new last message.
            messages.add(record);
            sortAndRefresh();
        }
    }

    /**
     * Sorts by timestamp, then gives the first message a separator and start style and restyles
     * each later message against its neighbours, then announces the last message for
     * accessibility.
     */
    private void sortAndRefresh() {
        // Orders by ascending timestamp; a null on either side compares as less, and
        // Collections.sort is stable, so equal timestamps keep their list order.
        Collections.sort(messages, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                int result = -1;

                ChatMessage dbMessage1 = (ChatMessage) arg0;
                ChatMessage dbMessage2 = (ChatMessage) arg1;

                if (dbMessage1 != null && dbMessage2 != null) {
                    if (dbMessage1.getTimestamp() > dbMessage2.getTimestamp()) {
                        result = 1;
                    } else if (dbMessage1.getTimestamp() >= dbMessage2.getTimestamp()) {
                        result = 0;
                    }
                }
                return result;
            }
        });

        // The first message always shows a time separator, so the chat opens with a date line.
        if (messages != null && messages.size() > 0) {
            ChatMessage firstDbMessage = messages.get(0);
            firstDbMessage.setTimeSeparatorShown(true);
            /*
             * Start of a sequence of messages (messages from one participant
             * together)
             */
            firstDbMessage.setChatStyle(1);

            int chatListSize = messages.size();

            // With two messages the loop does not run and i stays 1, so the code after it handles
            // the second message against the first.
            if (chatListSize != 1) { // more than one record in message list
                int i;

                // Covers every message except the first and the last, since the middle-or-end
                // choice needs the next message.
                for (i = 1; i < chatListSize - 1; i++) {
                    ChatMessage dbChatMessage = messages.get(i);
                    ChatMessage prevDbChatMessage = messages.get(i - 1);

                    String prevAddress = getIncomingSender(prevDbChatMessage);
                    String currentAddress = getIncomingSender(dbChatMessage);

                    ChatMessage nextMessage = messages.get(i + 1);
                    String nextAddress = getIncomingSender(nextMessage);

                    // A gap of more than an hour already makes this message a start inside
                    // checkTimeGap; the next pass also turns a middle before such a gap into an
                    // end.
                    if (!checkTimeGap(prevDbChatMessage, dbChatMessage)) {
                        if (!prevAddress.equalsIgnoreCase(currentAddress)) {
                            // Start of a sequence of messages (messages from one
                            // participant together)
                            dbChatMessage.setChatStyle(1);
                        } else { // prevAddress same as currentAddress
                            // Example with incoming senders X, X, Y close together: the first X is
                            // a start, the second is an end because Y follows, and Y starts a new
                            // run.
                            if (nextAddress.equalsIgnoreCase(currentAddress)) {
                                // Middle of a sequence of messages (messages from
                                // one participant together)
                                dbChatMessage.setChatStyle(2);
                            } else {
                                // End of a sequence of messages (messages from one
                                // participant together)
                                dbChatMessage.setChatStyle(3);
                            }
                        }
                    }
                }
                /* last message */
                ChatMessage prevLastDbChatMessage = messages.get(i - 1);
                String prevAddress = getIncomingSender(prevLastDbChatMessage);
                ChatMessage dbChatMessageForLastMsg = messages.get(i);
                String currentAddress = getIncomingSender(dbChatMessageForLastMsg);

                // The last message cannot be a middle: it ends its sender's run or starts a new
                // one.
                if (!checkTimeGap(prevLastDbChatMessage, dbChatMessageForLastMsg)) {
                    if (prevAddress.equalsIgnoreCase(currentAddress)) {
                        // End of a sequence of messages (messages from one
                        // participant together)
                        dbChatMessageForLastMsg.setChatStyle(3);
                    } else {
                        // Start of a sequence of messages (messages from one
                        // participant together)
                        dbChatMessageForLastMsg.setChatStyle(1);
                    }
                }
            }
        }

        // Announce last message for accessibility
        if (messages.size() > 0) {
            // The announcement runs on every full sort, including the constructor and
            // replaceRecords.
            ChatMessage lastMessage = messages.get(messages.size() - 1);
            String message = lastMessage.getText();
            String accessibilityMessage;
            if (lastMessage.isIncoming()) {
                accessibilityMessage = context.getString(R.string.accessibility_received_message_label) + " "
                        + message;
            } else {
                accessibilityMessage = context.getString(R.string.accessibility_sent_message_label) + " " + message;
            }
            message = SmileyHtml.toHtml(accessibilityMessage);
            AccessibilityAnnouncer.announceTitle(context, new View(context),
                    SmileyHtml.toPlainText(context, Html.fromHtml(message, imageGetter, null)));
        }
    }

    /**
     * Returns true when the later message is more than one hour (3,600,000 ms) after the earlier
     * one; exactly one hour is no gap. As a side effect it sets the later message's separator flag
     * either way, and on a gap makes it a start and turns an earlier middle into an end.
     */
    private static boolean checkTimeGap(final ChatMessage prevDbMessage, final ChatMessage currentDbMessage) {
        boolean isTimeGapGreaterThanSixtyMinutes = (currentDbMessage.getTimestamp()
                - prevDbMessage.getTimestamp()) > 3600000L;

        // Set on every call, so a message that no longer follows a gap loses an old separator.
        currentDbMessage.setTimeSeparatorShown(isTimeGapGreaterThanSixtyMinutes);

        if (isTimeGapGreaterThanSixtyMinutes) {
            currentDbMessage.setChatStyle(1);
            if (prevDbMessage.getChatStyle() == 2) {
                prevDbMessage.setChatStyle(3);
            }
        }
        return isTimeGapGreaterThanSixtyMinutes;
    }

    /**
     * Returns the user id for incoming messages and an empty string for outgoing ones, so every
     * outgoing message compares as one sender.
     */
    private static String getIncomingSender(ChatMessage dbMessage) {
        String sender = "";

        if (dbMessage.isIncoming()) {
            sender = dbMessage.getUserId();
        }

        return sender;
    }

    /**
     * Toggles the tapped row's time; selectedPosition is updated so the choice survives rebinding
     * and applies to one row at a time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessageHolder holder = (MessageHolder) v.getTag();

            // The visibility of the time view decides the toggle, which matches selectedPosition
            // since getView sets both.
            if (holder.timeView.getVisibility() != View.VISIBLE) { // click to
                                                                   // show the
                                                                   // time
                holder.timeView.setVisibility(View.VISIBLE);
                selectedPosition = holder.position;
            } else {
                holder.timeView.setVisibility(View.GONE); // click to hide the
                                                          // time
                selectedPosition = -1;
            }

            // Rebinds all rows so any row that showed a time before hides it.
            notifyDataSetChanged();

            // Scrolls only when a row was selected and the row view sits directly in a ListView.
            if (selectedPosition != -1 && v.getParent() instanceof ListView) {
                ((ListView) v.getParent()).smoothScrollToPosition(selectedPosition);
            }
        }
    };

    /**
     * Copies the raw message text kept in the balloon's tag; it returns true to consume the press
     * so no click follows.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        @SuppressWarnings("deprecation")
        public boolean onLongClick(View v) {
            if (v instanceof TextView) {
                // Uses the older text-only clipboard API, hence the deprecation suppression.
                ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                String messageText = (String) v.getTag();
                clipBoard.setText(messageText);
                Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    /**
     * Cached child views of a message row, stored in the row view's tag.
     */
    static final class MessageHolder {
        TextView timeSeparatorView;
        ImageView avatarView;
        TextView participantName;
        TextView timeView;
        TextView messageView;
        View dividerView;
        /**
         * Position last bound to this row, set on every getView call.
         */
        int position;
    }

    /**
     * Cached child views of a system notice row.
     */
    static final class SystemHolder {
        TextView systemMessageView;
        ImageView sharingIcon;
    }

    /**
     * Holds the row view so a balloon tap can run the row's click listener. A consumed long click
     * fires no click, so every tap is forwarded.
     */
    private final class BalloonClickListener implements View.OnClickListener {
        /**
         * The row view this balloon belongs to, fixed when the row is inflated.
         */
        private View view;

        public BalloonClickListener(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Runs the row's own click listener, so a tap on the balloon toggles the time like a
            // tap on the row.
            view.performClick();
        }
    }
}
