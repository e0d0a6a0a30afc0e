/*
 * Keeps the client-side state of one multi-user XMPP room: the room object, the participant list,
 * each participant's role, guest names, queued texts and a history-loaded flag. Presence packets
 * come in through processPacket, and registerListeners replays them for occupants already present.
 * Both routes go to handlePresence, which updates participants and roles, rebuilds the subject
 * from display names, and stores an HTML notice of each join or leave through the XMPP manager
 * before notifying ChatManager. The message listener and this bean, as participant listener, are
 * attached to the room's multi-user chat and detached by changeRoom, removeListeners, leave, exit
 * or a self-leave presence. getTitle picks the heading from a matching contact, the user's own
 * room id, the room name or the built subject.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.groupchat.GroupChatListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.xmpp.android.service.ChatRoom;
import com.belrito.xmpp.android.service.GroupChatEventListener;
import com.belrito.xmpp.android.storage.ChatMessage;
import com.welmelin.android.common.helpers.ContactNames;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

public class GroupChatBean extends ChatBean implements GroupChatEventListener
{

    /**
     * Prefix for every log line written here; the guest checks add " GUEST_IQ" to it.
     */
    private static final String logTag = Logger.getTag(GroupChatBean.class);

    /**
     * Both constructors replace this default with their argument, so the field always holds the
     * caller's room.
     */
    protected ChatRoom room = new ChatRoom();

    /**
     * Keyed by the occupant id with the room prefix stripped (see stripRoomPrefix). The value is
     * "owner", the role string the server sent, or "unknown". An available presence writes the
     * entry and an unavailable one removes it.
     */
    private HashMap<String, String> roles = new HashMap();

    // key is guests jid, values are first and last names
    private HashMap<String, ArrayList<String>> guests = new HashMap();

    /**
     * Stripped occupant ids in the order they joined; handlePresence keeps out the current user
     * and guest-domain occupants with no stored names, and updateSubject joins names in this
     * order.
     */
    private java.util.ArrayList<String> participants = new ArrayList();

    /**
     * A text stays here until removePendingMessage is given an equal string; sendPendingMessages
     * reads the list without emptying it.
     */
    private java.util.ArrayList<String> pendingMessages = new ArrayList();

    /**
     * Written only through setLastMessageTime; getLastReceivedDate prefers it over the inherited
     * lastMessageDate.
     */
    protected java.util.Date lastMessageTime;

    /**
     * Controls whether a join adds a visible notice; markHistoryLoaded sets it, and leave and exit
     * reset it.
     */
    private boolean historyLoaded = false;

    /**
     * Comma-joined participant names built by updateSubject, or null when the list is empty;
     * getTitle falls back to it for unnamed rooms.
     */
    private String subject;

    private String lastSentText;

    /**
     * One-way flag: setRestricted sets it and nothing in this class clears it.
     */
    private boolean restricted;

    /**
     * Null after removeListeners, and also null after the first constructor, which never creates
     * one.
     */
    private GroupChatListener messageListener;

    /**
     * Creates no message listener and registers nothing, so a caller has to use changeRoom before
     * the bean receives events. A null lastMessageTime leaves the inherited lastMessageDate as it
     * was. The guests map object itself is kept, so names that handlePresence adds later also show
     * up in the caller's map.
     */
    public GroupChatBean(ChatRoom room, java.util.Date lastMessageTime, HashMap<String, ArrayList<String>> map)
    {
        this.TAG = 2;
        this.room = room;
        // The room jid is the key this bean uses with the XMPP manager, for contact lookups and
        // for the own-room comparison.
        instance = room.getJid();
        this.guests = map;
        if (lastMessageTime != null)
        {
            lastMessageDate = lastMessageTime;
        }
    }

    /**
     * Registers only the message listener, and only when the room already has a multi-user chat;
     * the participant listener is added later by registerListeners. messageListener is always null
     * while this constructor runs, so the inner check always creates a new listener.
     */
    public GroupChatBean(ChatRoom room, HashMap<String, ArrayList<String>> map)
    {
        this.TAG = 2;
        this.room = room;
        instance = room.getJid();
        this.guests = map;

        if (room.getMultiUserChat() != null)
        {
            if (messageListener == null)
            {
                messageListener = new GroupChatListener(room.getMultiUserChat());
            }

            // The listener is removed before it is added, the same pair registerListeners uses.
            room.getMultiUserChat().removeMessageListener(messageListener);
            room.getMultiUserChat().addMessageListener(messageListener);
        }

    }

    /**
     * Requires a non-null multi-user chat. After registering, every presence already held for the
     * occupants yielded by getOccupants() is passed to handlePresence, so participants and roles
     * reflect people who were present before registration.
     */
    public final void registerListeners()
    {
        // The same listener object is removed and then added again, so calling this after the
        // constructor does not leave two copies of it registered.
        room.getMultiUserChat().removeMessageListener(messageListener);
        room.getMultiUserChat().addMessageListener(messageListener);
        room.getMultiUserChat().addParticipantListener(this);

        // Each presence replayed here goes through handlePresence. Because historyLoaded is
        // usually still false at this point, occupants who were already present are listed without
        // producing join notices.
        Iterator<String> iterator = room.getMultiUserChat().getOccupants();
        while (iterator.hasNext())
        {
            String occupant = iterator.next();
            Presence presence = room.getMultiUserChat().getOccupantPresence(occupant);
            handlePresence(presence);
        }

    }

    @Override
    public String toString()
    {
        // Reports only the parent's string inside a GroupChatBean wrapper; room and participants
        // are left out.
        return "GroupChatBean{" +
                "parent=" + super.toString() +
                '}';
    }

    public final GroupChatListener getMessageListener()
    {
        // May return null; see the messageListener field.
        return messageListener;
    }

    /**
     * Update room reference and update all listeners.
     */
    public final void changeRoom(ChatRoom newRoom, GroupChatListener listener)
    {
        // Only participants are cleared; roles and guest names carry over to the new room.
        participants.clear();
        // Detaches from the old chat only when both it and the listener exist, because removing a
        // null listener has nothing to undo.
        if (room.getMultiUserChat() != null && messageListener != null)
        {
            room.getMultiUserChat().removeMessageListener(messageListener);
            room.getMultiUserChat().removeParticipantListener(this);
        }

        room = newRoom;
        // With a null argument a new listener is built for the new room's chat, so newRoom must
        // already carry a multi-user chat before registerListeners dereferences it.
        messageListener = listener == null ? new GroupChatListener(room.getMultiUserChat()) : listener;
        registerListeners();
    }

    public final void updateRoom(ChatRoom room)
    {
        // Copies the current multi-user chat onto the incoming room before swapping, so listeners
        // registered on that chat keep firing for the new room object.
        room.setMultiUserChat(this.room.getMultiUserChat());
        this.room = room;
        // Conference data is looked up only when the new room has no room number and CallSettings
        // reports the newer server version.
        if (TextUtils.isEmpty(room.getConferenceData().getRoomNumber()))
        {
            if (CallSettings.getInstance().isBroadWorksVersionAbove20())
            {
                XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(instance);

                if (LicenseManager.getInstance().isUvsEnabled())
                {
                    // Try UVS first
                    XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();
                    try
                    {
                        // Two lookups: the contact's jid yields a bridge id and room id, then
                        // the bridge id yields the phone number. An empty result at either step
                        // leaves the data unchanged.
                        ArrayList<Contact> contacts = xsiClient.searchEnterpriseDirectory(contact.getJid());
                        if (!contacts.isEmpty())
                        {
                            Contact contactInfo = contacts.get(0);
                            // The directory entry's room id goes to getConferenceData in the
                            // second position, where the fallback below passes the conference URI.
                            String bridgeNumber = contactInfo.getRoomId();
                            String bridgeId = contactInfo.getBridgeId();

                            if (!TextUtils.isEmpty(bridgeId))
                            {
                                contactInfo = xsiClient.getBridgeById(bridgeId);

                                if (contactInfo != null)
                                {
                                    // Get conference data by passing bridgeId argument
                                    String phoneNumber = contactInfo.getNumber();
                                    room.setConferenceData(ClientCommonApplication.getInstance().getMyRoomManager()
                                            .getConferenceData(phoneNumber, bridgeNumber, null, bridgeId));
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure in either lookup is logged and the code continues to the
                        // conference-info fallback.
                        Logger.error(logTag, "", ex);
                    }
                }

                // Runs both when isUvsEnabled is false and when the lookups above left the room
                // number empty. It needs a known contact with non-empty conference info.
                if (TextUtils.isEmpty(room.getConferenceData().getRoomNumber()) && contact != null && !TextUtils.isEmpty(contact.getConferenceInfo()))
                {
                    // Fields are phone number;URI;address and later ones are optional.
                    // "100;uri;addr" yields all three, while "100" yields a null URI and address.
                    // ";;" splits to zero elements because trailing empty strings are dropped, so
                    // the length check skips it.
                    String[] arrayInstance = contact.getConferenceInfo().split(";");
                    if (arrayInstance.length > 0)
                    {
                        String phoneNumber = arrayInstance[0];
                        String conferenceURI = arrayInstance.length > 1 ? arrayInstance[1] : null;
                        String address = arrayInstance.length > 2 ? arrayInstance[2] : null;

                        room.setConferenceData(ClientCommonApplication.getInstance().getMyRoomManager()
                                .getConferenceData(phoneNumber, conferenceURI, address, null));
                    }
                }
            }
        }
    }

    /**
     * Unlike exit(), this leaves the room through the session's tearDown only. It drops the listener
     * reference and detaches the multi-user chat from the room.
     */
    public final void leave()
    {
        historyLoaded = false;
        // Unregisters the room from the XMPP manager before the listeners are removed and the
        // session is torn down.
        ClientCommonApplication.getInstance().getXmppManager().removeRoom(instance);
        participants.clear();
        // This sets messageListener to null, so a later changeRoom with a null listener has to
        // build a new one.
        removeListeners();
        tearDown();
        // Clearing this after tearDown means registerListeners, sendMessage and presence handling
        // need a room with a chat again, which changeRoom's new room supplies. updateRoom would
        // carry this null across.
        room.setMultiUserChat(null);
    }

    public final void removeListeners()
    {
        // Unregisters only when both a chat and a listener are present; the field is cleared in
        // every case.
        if (room.getMultiUserChat() != null && messageListener != null)
        {
            room.getMultiUserChat().removeMessageListener(messageListener);
            room.getMultiUserChat().removeParticipantListener(this);
        }
        messageListener = null;
    }

    /**
     * The room was made members-only: guests have to be admitted.
     */
    public final void setRestricted()
    {
        restricted = true;
    }

    public final boolean isRestricted()
    {
        return restricted;
    }

    public final boolean isMembersOnlyRoom()
    {
        // These compare case-insensitively against the room's type string; a null type makes all
        // three return false.
        return "members_only_room_type".equalsIgnoreCase(room.getType());
    }

    public final boolean isPersistentRoom()
    {
        return "persistent_room_type".equalsIgnoreCase(room.getType());
    }

    public final boolean isAdHocRoom()
    {
        return "add_hoc_room_type".equalsIgnoreCase(room.getType());
    }


    /**
     * getId() must not return null; both checks call equals or a lookup on it.
     */
    public final boolean isSelfOrContact()
    {
        // When isOwnChat is true, isContact is skipped and no contact lookup happens.
        return isOwnChat() || isContact();
    }

    /**
     * Return true if this chat is user's own chat. False otherwise.
     */
    public final boolean isOwnChat()
    {
        String chatId = getId();
        String ownChatId = ChatManager.getInstance().getOwnRoomId();
        // A null own room id makes equals return false, so the chat is not treated as the user's
        // own.
        return chatId.equals(ownChatId);
    }

    /**
     * Return true if this chat belongs to a contact. False otherwise.
     */
    public final boolean isContact()
    {
        String chatId = getId();
        // Any contact registered under the chat id counts, whatever kind of room this is.
        XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(chatId);
        return contact != null;
    }

    /**
     * Keeps the messageListener field. Errors from leave() are ignored so the session is still
     * torn down.
     */
    public final void exit()
    {
        historyLoaded = false;
        ClientCommonApplication.getInstance().getXmppManager().removeRoom(instance);
        participants.clear();
        // Unlike leave, the room keeps its multi-user chat and the listener field, so
        // registerListeners can be called again without a room change.
        if (room.getMultiUserChat() != null)
        {
            room.getMultiUserChat().removeMessageListener(messageListener);
            room.getMultiUserChat().removeParticipantListener(this);
            try
            {
                // Sends the leave to the server; leave() never does this and relies only on
                // tearDown.
                room.getMultiUserChat().leave();
            }
            catch (Exception e)
            {
                // Supress errors on closing.
            }

        }

        tearDown();
    }

    private void tearDown()
    {
        // Does nothing without an active session, so calling it twice, as handlePresence followed
        // by exit can, has no further effect.
        if (isSessionActive())
        {
            // The session id is read before resetSession runs. notifyChatsChanged is called last
            // so observers see the session already marked inactive.
            ClientCommonApplication.getInstance().getXmppManager().leaveRoom(getSession().getId());
            setSessionActive(false);
            resetSession();
            ChatManager.getInstance().notifyChatsChanged();
        }
    }

    /**
     * Duplicates are ignored, and the subject is rebuilt only when the list actually grows. Direct
     * callers skip the filters that handlePresence applies before adding.
     */
    public final void addParticipant(String participant)
    {
        if (!hasParticipant(participant))
        {
            participants.add(participant);
            updateSubject();
        }
    }

    private boolean hasParticipant(String participant)
    {
        return participants.contains(participant);
    }

    public final ArrayList<String> getParticipants()
    {
        // Returns the live list itself, so changes made by a caller bypass updateSubject.
        return participants;
    }

    public final String getRole(String key)
    {
        // Key is the stripped occupant id; returns null for anyone without a recorded presence.
        return roles.get(key);
    }

    /**
     * Return true, if participant has owner role in group chat room.
     */
    public final boolean isOwner(String participant)
    {
        // A participant with no recorded role gets null here, which equalsIgnoreCase treats as a
        // mismatch, so the result is false.
        return "owner".equalsIgnoreCase(roles.get(participant));
    }

    /**
     * Static forms for a role string already obtained, for example from getRole.
     */
    public static boolean isOwnerRole(String role)
    {
        return "owner".equalsIgnoreCase(role);
    }

    /**
     * Return true, if participant has moderator role in group chat room.
     */
    public final boolean isModerator(String participant)
    {
        return "moderator".equalsIgnoreCase(roles.get(participant));
    }

    public static boolean isModeratorRole(String role)
    {
        return "moderator".equalsIgnoreCase(role);
    }

    /**
     * @return Room instance.
     */
    public final ChatRoom getRoom()
    {
        return room;
    }

    /**
     * @return Title for the group chat room.
     */
    @Override
    public final String getTitle()
    {
        // Precedence: a contact registered under the room jid, then the user's own room, then the
        // room name, then the built subject, and finally a generic label by room type.
        String title;

        ClientCommonApplication app = ClientCommonApplication.getInstance();

        XmppContact contact = app.getXmppContactManager().getContact(room.getJid());

        String ownChatId = ChatManager.getInstance().getOwnRoomId();

        if (contact != null)
        {
            try
            {
                // Prefers the address-book name over the contact's display name; any failure falls
                // back to the label without a name argument.
                ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(contact.getJid());
                if (contacts != null && !contacts.isEmpty())
                {
                    title = app.getString(R.string.users_room, ContactNames.getFormattedName(contacts.get(0)));
                }
                else
                {
                    title = app.getString(R.string.users_room, contact.getDisplayName());
                }
            }
            catch (Exception ex)
            {
                title = app.getString(R.string.users_room);
            }
        }
        else if (room.getJid().equals(ownChatId))
        {
            title = app.getString(R.string.my_room);
        }
        else
        {
            title = room.getName();
            // A room name equal to the room jid is treated as no name at all.
            if (TextUtils.isEmpty(title) || title.equals(instance))
            {
                // Skips a subject that is exactly the user's own jid. Such a subject cannot come
                // from updateSubject, which leaves that jid out of its list.
                if (!TextUtils.isEmpty(subject) && !subject.contentEquals(app.getUcConfiguration().getUserJid()))
                {
                    title = subject;
                }
                else
                {
                    if ("add_hoc_room_type".equals(room.getType()))
                    {
                        title = app.getString(R.string.group_chat_string);
                    }
                    else
                    {
                        title = app.getString(R.string.room_value);
                    }
                }
            }
        }
        return title;
    }

    final void updateSubject()
    {
        // Builds the subject from display names in list order, leaving out the current user. With
        // participants [a, me, b], where "me" is the user, the loop appends "A", then ", " because
        // 1 < 3, skips "me", and then appends "B", giving "A, B".
        if (!participants.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < participants.size(); ++i)
            {
                String name;
                String participant = participants.get(i);

                if (!participant.equals(ClientCommonApplication.getInstance().getUcConfiguration().getUserJid()))
                {
                    XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(participant);
                    if (contact != null)
                    {
                        // Find contact in addressbook and if it found, then get formatted name of contact.
                        ArrayList<com.belrito.xmpp.android.extended.Contact> contacts =
                                ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(contact.getJid());
                        if (contacts != null && !contacts.isEmpty())
                        {
                            name = ContactNames.getDisplayNameWithComma(contacts.get(0), false);
                        }
                        else
                        {
                            // In case contact is not found in address book, then get formatted name from xmppcontacts extension.
                            name = contact.getDisplayName();
                        }
                    }
                    else
                    {
                        name = participant;
                    }

                    builder.append(name);
                    // The separator depends on the list position, not on whether a later name is
                    // printed. With [a, me] the builder holds "A, ", trim gives "A," and the check
                    // below strips the trailing comma, leaving "A".
                    if ((i + 1) < participants.size())
                    {
                        builder.append(", ");
                    }
                }
            }

            String subject = builder.toString().trim();
            if (subject.endsWith(","))
            {
                subject = subject.substring(0, subject.length() - 1);
            }
            this.subject = subject;
        }
        else
        {
            // An empty list clears the subject so getTitle falls through to the generic labels.
            this.subject = null;
        }
    }

    /**
     * Only presences are handled; all other packets are ignored.
     */
    @Override
    public final void processPacket(Packet packet)
    {
        if (packet instanceof Presence)
        {
            Presence presence = (Presence)packet;
            handlePresence(presence);
        }
    }

    /**
     * Update list of participants according to the received presence packet.
     */
    private void handlePresence(Presence presence)
    {
        String sender = presence.getFrom();
        // An unavailable presence from the room's bare address is neither a departure nor a join,
        // so it falls through both branches and is ignored.
        if (!presence.isAvailable() && !sender.equals(room.getMultiUserChat().getRoom()))
        {
            // User has left.
            ClientCommonApplication application = ClientCommonApplication.getInstance();

            // Used only to obtain a fresh packet id for the stored notice; this message is never
            // sent.
            Message message = new Message();

            String participant = stripRoomPrefix(sender);

            // Both entries are removed before updateSubject, so the rebuilt subject no longer
            // includes the person who left.
            participants.remove(participant);
            roles.remove(participant);

            updateSubject();

            // A match on contains, so a stripped id that includes the user's jid with extra text
            // still counts as the user leaving.
            if (participant.contains(application.getUcConfiguration().getUserJid()))
            {
                // Remove all participants as current user has left this room.
                participants.clear();
                // Detaching stops any further presences or messages from this room from reaching
                // the bean.
                if (room.getMultiUserChat() != null)
                {
                    room.getMultiUserChat().removeMessageListener(messageListener);
                    room.getMultiUserChat().removeParticipantListener(this);
                }
            }

            XmppContact contact = application.getXmppContactManager().getContact(participant);

            String nameToDisplay;
            ArrayList<com.belrito.xmpp.android.extended.Contact> contacts =
                    application.getXmppContactManager().getAddressBook().getContactsByJid(participant);

            // Name precedence: address-book entry, then XMPP contact, then stored guest names
            // (only for guest-domain ids with an entry), and finally the raw id.
            if (contacts != null && !contacts.isEmpty())
            {
                nameToDisplay = ContactNames.getFormattedName(contacts.get(0));
            }
            else if (contact != null)
            {
                nameToDisplay = contact.getDisplayName();
            }
            else if (isGuestOccupant(participant) && isGuest(participant))
            {
                nameToDisplay = ContactNames.formatNames(getGuestNames(participant));
            }
            else
            {
                nameToDisplay = participant;
            }

            // The name is HTML-encoded because the body is HTML. For name "A&B" the body reads
            // "<b>A&amp;B</b> %s " plus the short local time, and "%s" is kept literally here.
            StringBuilder body = new StringBuilder();
            body.append("<b>")
                    .append(htmlEncodeName(nameToDisplay))
                    .append("</b> %s ")
                    .append(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new java.util.Date()));

            message.setFrom(instance);

            // The leave notice passes 2 in this position, the join notice passes 1 and sendMessage
            // passes 0. Storage goes through sendRoomMessage under the room jid.
            ChatMessage chatMessage = XmppManager.createMessage(body.toString(), instance,
                    true, null, message.getPacketID(), true, 2, false);
            // Save message.
            application.getXmppManager().sendRoomMessage(chatMessage, instance);

            if (participant.contains(ClientCommonApplication.getInstance().getUcConfiguration().getUserJid()))
            {
                // Current user has left the room.
                if (isOtherChatActive())
                {
                    setLastMessage(null);

                    exit();

                    Toaster.show(ClientCommonApplication.getInstance(),
                            ClientCommonApplication.getInstance().getString(R.string.group_chat_participant_kicked_message));

                }
                else
                {
                    tearDown();
                }
            }

            // Observers are notified after the notice is stored so that the history they reload
            // already contains it.
            ChatManager.getInstance().notifyChatsChanged();
            ChatManager.getInstance().notifyChatHistoryChanged(this, chatMessage);
            // Sharing stop is reported for anyone leaving the user's own room, including guests
            // and unlisted occupants.
            if (instance.equals(ChatManager.getInstance().getOwnRoomId()))
            {
                // Own chat: notify that the participant has left.
                ChatManager.getInstance().onSharingStopped(stripRoomPrefix(sender));
            }
        }
        else if (presence.isAvailable())
        {
            // User is in room.
            if (isGuestOccupant(sender))
            {
                // Guest checks run on the full sender address, and the stored key is the stripped
                // id that isGuest later looks up.
                String jid = stripRoomPrefix(sender);

                // Store the guest's names.
                DefaultPacketExtension userInfo = (DefaultPacketExtension) presence
                        .getExtension("urn:xmpp:belrito:userinfo");

                if (userInfo != null)
                {
                    String fname = userInfo.getValue("firstname");
                    String lname = null;
                    // When the first name is empty, the last name moves into the first slot and
                    // the second slot stays null. For firstname "" and lastname "Lee" this stores
                    // ["Lee", null].
                    if (TextUtils.isEmpty(fname))
                    {
                        fname = userInfo.getValue("lastname");
                    }
                    else
                    {
                        lname = userInfo.getValue("lastname");
                    }

                    Logger.log(logTag + " GUEST_IQ", "adding GuestOccupant jid " + jid + ";");

                    ArrayList<String> values = new ArrayList();
                    values.add(fname);
                    values.add(lname);
                    // A repeated presence overwrites the earlier names for the same jid.
                    guests.put(jid, values);
                    ClientCommonApplication.getInstance().getXmppManager().addRoomGuest(room.getMultiUserChat().getRoom(), jid, fname, lname);
                }
                // Called for every available guest presence, whether or not names arrived with it.
                ClientCommonApplication.getInstance().getXmppManager().onGuestOccupantJoined(jid);
            }

            for (PacketExtension extension : presence.getExtensions())
            {
                if (extension instanceof MUCUser)
                {
                    MUCUser user = (MUCUser)extension;
                    if (user != null && user.getItem() != null)
                    {
                        // The owner affiliation outranks any role. Affiliation "owner" with role
                        // "moderator" stores "owner", and no affiliation with an empty role stores
                        // "unknown".
                        String role = "unknown";
                        if ("owner".equals(user.getItem().getAffiliation()))
                        {
                            role = "owner";
                        }
                        else
                        {
                            if (!TextUtils.isEmpty(user.getItem().getRole()))
                            {
                                role = user.getItem().getRole();
                            }
                        }
                        // Save role.
                        roles.put(stripRoomPrefix(sender), role);
                    }
                }
            }

            // The room's own bare address is never added as a participant or reported as sharing.
            if (!sender.equals(room.getMultiUserChat().getRoom()))
            {
                ClientCommonApplication application = ClientCommonApplication.getInstance();
                String participant = stripRoomPrefix(sender);
                // Update list of participants if it doesn't contain such yet and if it is not current user.
                if (!hasParticipant(participant) && !participant.contains(application.getUcConfiguration().getUserJid())
                        && (!isGuestOccupant(participant) || isGuest(participant)))
                {
                    addParticipant(participant);
                    // A notice is written only after the history has loaded, so joins replayed by
                    // registerListeners before that add a participant silently.
                    if (historyLoaded)
                    {
                        Message message = new Message();

                        XmppContact contact = application.getXmppContactManager().getContact(participant);
                        String nameToDisplay;

                        ArrayList<com.belrito.xmpp.android.extended.Contact> contacts =
                                application.getXmppContactManager().getAddressBook().getContactsByJid(participant);
                        if (contacts != null && !contacts.isEmpty())
                        {
                            nameToDisplay = ContactNames.getFormattedName(contacts.get(0));
                        }
                        else if (contact != null)
                        {
                            nameToDisplay = contact.getDisplayName();
                        }
                        else if (isGuestOccupant(participant))
                        {
                            nameToDisplay = ContactNames.formatNames(getGuestNames(participant));
                        }
                        else
                        {
                            nameToDisplay =  participant;
                        }

                        StringBuilder body = new StringBuilder();
                        body.append("<b>")
                                .append(htmlEncodeName(nameToDisplay))
                                .append("</b> %s ")
                                .append(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new java.util.Date()));

                        message.setFrom(instance);

                        ChatMessage chatMessage = XmppManager.createMessage(body.toString(), instance,
                                true, null, message.getPacketID(), true, 1, false);
                        // Save message.
                        application.getXmppManager().sendRoomMessage(chatMessage, instance);
                        ChatManager.getInstance().notifyChatsChanged();
                        ChatManager.getInstance().notifyChatHistoryChanged(this, chatMessage);
                    }
                }

                // Runs for every available presence from an occupant in the user's own room,
                // including occupants already listed.
                if (instance.equals(ChatManager.getInstance().getOwnRoomId()))
                {
                    // Own chat: notify that the participant is present.
                    ChatManager.getInstance().onSharingStarted(this, stripRoomPrefix(sender));
                }
            }
        }
    }

    /**
     * Encode a display name for inclusion in an HTML message body.
     */
    private static String htmlEncodeName(String name)
    {
        // A null name stays null, and StringBuilder.append then writes the text "null" into the
        // notice.
        return name == null ? null : TextUtils.htmlEncode(name);
    }

    /**
     * Strip room prefix start from participant.
     */
    private String stripRoomPrefix(String participant)
    {
        String value = participant;
        // The prefix is cut only when the input contains the room address and is not the address
        // itself. For room "r@conf" and input "r@conf/alice", the cut starts after the address
        // plus one character for the slash and returns "alice".
        if (participant.contains(room.getMultiUserChat().getRoom()) && !participant.equals(room.getMultiUserChat().getRoom()))
        {
            value = participant.substring(participant.indexOf(room.getMultiUserChat().getRoom()) + room.getMultiUserChat().getRoom().length() + 1);
        }
        return value;
    }

    /**
     * Return true, if another chat is active. False otherwise.
     *
     * @return true, if another chat is active. False otherwise.
     */
    @Override
    public final boolean isOtherChatActive()
    {
        ChatBean currentChat = ChatManager.getInstance().getCurrentChat();
        // True when nothing is on screen, when a non-group chat is on screen, or when another
        // group chat with a different multi-user chat is on screen. This room must have a chat for
        // the equals call.
        return currentChat == null || !(currentChat instanceof GroupChatBean)
                || !room.getMultiUserChat().equals(((GroupChatBean)currentChat).room.getMultiUserChat());
    }

    /**
     * The time of the newest message stored for the room, as history from the server is only taken
     * when it is newer.
     */
    public final java.util.Date getLastReceivedDate()
    {
        return lastMessageTime != null ? lastMessageTime : lastMessageDate;
    }

    /**
     * True when another chat (or none) is on screen.
     */
    public final boolean isNotCurrent()
    {
        // An identity check, so another bean for the same room still counts as not current.
        return ChatManager.getInstance().getCurrentChat() != this;
    }

    public final void setLastSentText(String text)
    {
        lastSentText = text;
    }

    public final String getLastSentText()
    {
        return lastSentText;
    }

    /**
     * Takes the share a room message announces (see SharingInfo).
     */
    public final void setShareData(String body)
    {
        // Parsing is done by the inherited parseShareInfo, which sets the state that canStartShare
        // reads.
        parseShareInfo(body);
    }

    /**
     * A share is announced and has not been started here yet.
     */
    public final boolean canStartShare()
    {
        return isSharing() && !isSharingStarted();
    }

    public final void addPendingMessage(String message)
    {
        pendingMessages.add(message);
    }

    public final void removePendingMessage(String message)
    {
        pendingMessages.remove(message);
    }

    /**
     * Sends each queued text as a separate groupchat message addressed to the room, with the from
     * field set to the configured jid. A failed send is logged and the loop goes on to the next
     * text. A room without a chat makes every send throw, and each of those is logged too.
     */
    public final synchronized void sendPendingMessages()
    {
        if (room != null)
        {
            for (String message : pendingMessages)
            {
                try
                {
                    Message msg = new Message(room.getMultiUserChat().getRoom(), Message.Type.groupchat);
                    msg.setBody(message);
                    String smackUsername = com.belrito.xmpp.android.service.XmppManager.getInstance(ClientCommonApplication.getInstance()).getConfig().getJid();
                    msg.setFrom(smackUsername);
                    room.getMultiUserChat().sendMessage(msg);
                }
                catch (Exception ex)
                {
                    Logger.error(logTag, "", ex);
                }
            }
        }
    }

    /**
     * Return time of last message in chat.
     *
     * @return time of last message in chat.
     */
    public final java.util.Date getLastMessageTime()
    {
        return lastMessageTime;
    }

    /**
     * Update time of last message in chat.
     */
    public final void setLastMessageTime(java.util.Date lastChatMessageTime)
    {
        this.lastMessageTime = lastChatMessageTime;
    }

    /**
     * Return true, if sender from MUC conference message is a guest
     */
    public static boolean isGuestOccupant(String sender)
    {
        String xmppDomain = StringUtils.parseServer(sender);
        String assignedXmppDomain = ClientCommonApplication.getInstance().getUcConfiguration().getGuestClientDomain();
        Logger.log(logTag + " GUEST_IQ", "isGuestOccupant from " + sender + "; parseServer: " + xmppDomain + "; guestClientDomain: " + assignedXmppDomain);
        // Compares the domain part with the configured guest domain, so "x@gdomain/nick" and the
        // stripped "x@gdomain" both match when the guest domain is "gdomain". Every call logs the
        // addresses it compared.
        return xmppDomain.equals(assignedXmppDomain);
    }

    /**
     * Return guest names associated with jid
     *
     * @return arraylist of first and last name, index 0 first, index 1 last
     */
    public final ArrayList<String> getGuestNames(String jid)
    {
        Logger.log(logTag + " GUEST_IQ", "getGuestOccupant jid " + jid);
        // Returns null for a jid without stored names, and the last-name slot may hold null (see
        // handlePresence).
        return guests.get(jid);
    }

    /**
     * Return true, if participant is a guest with stored names
     */
    public final boolean isGuest(String participant)
    {
        // Looks up the stripped id; guests passed in to the constructor count as well as those
        // added from presences.
        return guests.containsKey(participant);
    }

    /**
     * @return true if history was loaded. False otherwise.
     */
    public final boolean isHistoryLoaded()
    {
        return historyLoaded;
    }

    /**
     * Mark as history loaded.
     */
    public final void markHistoryLoaded()
    {
        // After this, joins shown by handlePresence add a visible notice to the history.
        historyLoaded = true;
    }

    /**
     * Sends the message to the room, stores it as an outgoing message and notifies listeners. If
     * sending fails, the message is not stored. The
     * room's echo of it carries the same id and is not stored a second time.
     *
     * @param message message text.
     */
    @Override
    public final void sendMessage(String message)
    {
        // Create an XMPP message.
        Message outMessage = new Message(room.getMultiUserChat().getRoom(), Message.Type.groupchat);
        // Nothing is stored before the send succeeds; a failure logs and returns, leaving no local
        // copy.
        outMessage.setBody(message);
        try
        {
            room.getMultiUserChat().sendMessage(outMessage);
        }
        catch (Exception ex)
        {
            Logger.error(logTag, "", ex);
            return;
        }

        // The stored copy reuses outMessage's packet id, which is how the room's echo is
        // recognised, as the method comment notes.
        XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
        // Create a new ChatMessage to store in the database.
        ChatMessage dbMessage = XmppManager.createMessage(message, instance,
                false, null, outMessage.getPacketID(), false, 0, true);
        // Storage comes before the notifications so that listeners reloading the history see the
        // new message.
        xmppManager.sendRoomMessage(dbMessage, instance);
        ChatManager.getInstance().notifyChatsChanged();
        ChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
    }

}
