/*
 * Configures the chat screen's options menu for one-to-one contact chats and for group chats, and
 * handles the voice and video call items. updateChatMenu sets the visibility and titles of each
 * item. onChatMenuItemSelected dispatches call selections to CallHelper: contact chats are called
 * by SIP URI, and group rooms go through startCall, which works out a room number. Each item is
 * looked up by id and skipped if the menu lacks it, so menus that hold only some of these items
 * also work. Chat beans of any other type leave the menu unchanged and return false.
 */
package com.belrito.android.common.login2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class ChatMenuUtils
{

    public static void updateChatMenu(final Menu menu, ChatBean currentChatBean, boolean isSharing, final Context context)
    {
        if (currentChatBean instanceof ContactChatBean) {
            final String contactId = currentChatBean.getId();
            final XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(contactId);
            // Empty when the contact is unknown; otherwise prefers the first address-book entry's
            // SIP URI.
            String sipUri = getSipUri(contactId, contact);

            final Call activeCall = ClientCommonApplication.getInstance().getCallChatResolver().getCallForChat(currentChatBean);
            // Calls are offered only for a known contact with a non-empty SIP URI, no call already
            // tied to this chat, and a licence with some call capability.
            boolean enableCalls = (contact != null && !TextUtils.isEmpty(sipUri) && activeCall == null && LicenseManager.getInstance().hasAnyCallCapability());

            //extended contact for contact name
            ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(((ContactChatBean) currentChatBean).getPeer());
            // Uses the first address-book match for the peer JID, formatted with a comma, and
            // otherwise the chat bean's contact name. The title becomes the voice-call string, a
            // space, then this name.
            String contactName = contacts!=null&& !contacts.isEmpty()?ContactNames.getDisplayNameWithComma(contacts.get(0),true):((ContactChatBean) currentChatBean).getContact().getName();
            MenuItem callVoice = menu.findItem(R.id.action_call_voice);
            if (callVoice!=null)
            {
                callVoice.setVisible(enableCalls);
                callVoice.setTitle(context.getString(R.string.contextmenu_voicecall)+" "+contactName);
            }

            MenuItem callVideo = menu.findItem(R.id.action_call_video);
            if (callVideo!=null)
            {
                // Video also needs the call controller's general video setting.
                callVideo.setVisible(enableCalls && ClientCommonApplication.getInstance().getCallController().isVideoEnabled());
                callVideo.setTitle(context.getString(R.string.contextmenu_videocall)+" "+contactName);
            }

            // Always ends up as the inverse of isAddParticipantsEnabled; the initial false is
            // overwritten in both branches.
            boolean hideInviteParticipants = false;
            if (ClientCommonApplication.getInstance().getUcConfiguration().isAddParticipantsEnabled()) {
                hideInviteParticipants = false;
            } else {
                hideInviteParticipants = true;
            }

            MenuItem options = menu.findItem(R.id.action_participants_add);
            if (options!=null)
            {
                // Shown only when not sharing and when adding participants is enabled in
                // configuration.
                options.setVisible(!isSharing && !hideInviteParticipants);
            }

            MenuItem viewProfile = menu.findItem(R.id.action_contactcard);
            if (viewProfile!=null)
            {
                viewProfile.setTitle(R.string.view_profile);
                viewProfile.setVisible(!isSharing);
            }

            MenuItem deleteChat = menu.findItem(R.id.delete_chat);
            if (deleteChat!=null)
            {
                deleteChat.setTitle(R.string.delete_chat);
                deleteChat.setVisible(!isSharing);
            }

            // Viewing participants and leaving do not apply to one-to-one chats, so both are
            // always hidden here.
            MenuItem viewParticipants = menu.findItem(R.id.action_participants_view);
            if (viewParticipants!=null)
            {
                viewParticipants.setVisible(false);
            }

            MenuItem leave = menu.findItem(R.id.leave_conversation);
            if (leave!=null)
            {
                leave.setTitle(R.string.leave_conversation);
                leave.setVisible(false);
            }
        } // end contact chat
        else if (currentChatBean instanceof GroupChatBean) {
            ChatManager chatManager = ChatManager.getInstance();
            final String roomId = currentChatBean.getId();
            // A room counts as the user's own room when its id equals the chat manager's own room
            // id.
            final boolean isOwnRoom = roomId.equals(chatManager.getOwnRoomId());

            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            final XmppContact contact = app.getXmppContactManager().getContactByRoomId(roomId);
            // Requires call capability plus either of two conditions. The first is the own room
            // with my-room calls enabled and a non-empty room number. The second is a room contact
            // carrying a non-empty conference number.
            final boolean hasExtension = (LicenseManager.getInstance().hasAnyCallCapability() && ((app.getUcConfiguration().isMyRoomCallEnabled() && isOwnRoom && !TextUtils.isEmpty(chatManager.getMyRoomData().getRoomNumber())) || (contact != null && !TextUtils.isEmpty(contact.getConferenceNumber()))));
            boolean hasUVSExtension = hasExtension;

            // As a fallback, a room whose conference data type is "UVS", compared without case, is
            // also callable when the licence allows calls.
            if (!hasUVSExtension && currentChatBean instanceof GroupChatBean && LicenseManager.getInstance().hasAnyCallCapability())
            {
                final ConferenceData roomData = ((GroupChatBean) currentChatBean).getRoom().getConferenceData();
                if ("UVS".equalsIgnoreCase(roomData.getType()))
                {
                    hasUVSExtension = true;
                }
            }

            final Call activeCall = app.getCallChatResolver().getCallForChat(currentChatBean);
            final boolean enableCalls = (hasUVSExtension && activeCall == null);

            // For a room that is not the user's own and has no contact, the name stays empty. The
            // titles are then the call strings followed by a trailing space.
            String contactName = "";
            if (isOwnRoom) {
                contactName = context.getString(R.string.my_room);
            } else {
                if (contact != null) {
                    contactName = currentChatBean.getDisplayName();
                }
            }

            final MenuItem voiceCall = menu.findItem(R.id.action_call_voice);
            if (voiceCall!=null)
            {
                voiceCall.setVisible(enableCalls);
                voiceCall.setTitle(context.getString(R.string.contextmenu_voicecall)+" "+contactName);
            }

            final MenuItem videoCall = menu.findItem(R.id.action_call_video);
            if (videoCall!=null)
            {
                // Video is hidden for the own room when configuration hides my-room video, but
                // only while UVS audio is off.
                boolean dontShowVideoIcon = isOwnRoom && app.getUcConfiguration().hideMyRoomVideo() && !ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled();
                // When UVS audio is off, the general video setting decides. When UVS audio is on,
                // the UVS video setting decides. For example, UVS audio on with UVS video off
                // hides video even if general video is enabled.
                boolean videoEnabled = (!ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled() && ClientCommonApplication.getInstance().getCallController().isVideoEnabled())
                        || (ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled()
                            && ClientCommonApplication.getInstance().getCallController().isUvsVideoEnabled());
                videoCall.setVisible(enableCalls && videoEnabled && !dontShowVideoIcon);
                videoCall.setTitle(context.getString(R.string.contextmenu_videocall)+" "+contactName);
            }

            MenuItem deleteChat = menu.findItem(R.id.delete_chat);
            if (deleteChat!=null)
            {
                deleteChat.setTitle(R.string.delete_chat);
                deleteChat.setVisible(!isSharing);
            }

            // Group chats never show the contact card item.
            MenuItem options = menu.findItem(R.id.action_contactcard);
            if (options!=null)
            {
                options.setTitle(R.string.view_profile);
                options.setVisible(false);
            }

            MenuItem addPart = menu.findItem(R.id.action_participants_add);
            if (addPart!=null)
            {
                // Members-only rooms cannot have participants added from this menu.
                addPart.setVisible(!isSharing && !((GroupChatBean) currentChatBean).isMembersOnlyRoom());
            }

            MenuItem viewPart = menu.findItem(R.id.action_participants_view);
            if (viewPart!=null)
            {
                // Participants are viewable when not sharing; for the own room they are also
                // subject to the app's hide-my-room-participants setting.
                viewPart.setVisible((!isOwnRoom || !app.hideMyRoomParticipants()) && !isSharing);
            }

            MenuItem leave = menu.findItem(R.id.leave_conversation);
            if (leave!=null)
            {
                leave.setTitle(R.string.leave_conversation);
                leave.setVisible(!isSharing);
            }
        } // end group chat
    }

    /**
     * Returns true only for the voice and video items it handles, so the caller can process any
     * other item.
     */
    public static boolean onChatMenuItemSelected(MenuItem item, ChatBean currentChatBean, Activity activity) {
        if (currentChatBean instanceof ContactChatBean) {
            final String contactId = currentChatBean.getId();
            final XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(contactId);
            // The SIP URI may be empty, and it is passed to CallHelper unchanged.
            String sipUri = getSipUri(contactId, contact);

            if (item.getItemId() == R.id.action_call_voice) {
                CallHelper ch = new CallHelper(activity);
                ch.makeVoiceCall(sipUri);
                return true;
            }
            if (item.getItemId() == R.id.action_call_video) {
                CallHelper ch = new CallHelper(activity);
                ch.makeVideoCall(sipUri);
                return true;
            }
        } else if (currentChatBean instanceof GroupChatBean) {
            if (item.getItemId() == R.id.action_call_voice) {
                startCall(false, currentChatBean, activity);
                return true;
            }
            if (item.getItemId() == R.id.action_call_video) {
                startCall(true, currentChatBean, activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Works out the number to dial. The own room uses the my-room data's number. Other rooms use
     * their conference data's number unless the type is "Other", which uses the room contact's
     * conference number. The number stays empty if no contact exists. The chosen conference data
     * is passed along with the number.
     */
    private static void startCall(final boolean video, ChatBean currentChatBean, Activity activity) {
        ChatManager chatManager = ChatManager.getInstance();
        final String roomId = currentChatBean.getId();
        String roomNumber;

        String ownRoomId = chatManager.getOwnRoomId();
        ConferenceData communityData;
        roomNumber = "";

        final XmppContact roomCard = ClientCommonApplication.getInstance().getXmppContactManager().getContactByRoomId(roomId);
        // getOwnRoomId must return non-null here, or this comparison throws.
        if (ownRoomId.equals(roomId)) {
            communityData = chatManager.getMyRoomData();
            roomNumber = communityData.getRoomNumber();
        } else {
            communityData = ((GroupChatBean) currentChatBean).getRoom().getConferenceData();
            final String type = communityData.getType();

            if (!"Other".equalsIgnoreCase(type)) {
                roomNumber = communityData.getRoomNumber();
            } else {
                if (roomCard != null) {
                    roomNumber = roomCard.getConferenceNumber();
                }
            }
        }

        final CallHelper ch = new CallHelper(activity);

        if (video) {
            ch.makeVideoCall(roomNumber, communityData);
        } else {
            ch.makeVoiceCall(roomNumber, communityData);
        }
    }

    /**
     * Starts from the XMPP contact's SIP URI, and the first address-book contact for the same JID
     * overrides it. The result is empty when contact is null.
     */
    private static String getSipUri(String contactId, XmppContact contact) {
        String sipUri = "";
        if (contact != null) {
            sipUri = contact.getSipUri();
            ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(contactId);

            if ((contacts!=null)&&(!contacts.isEmpty()))
            {
                sipUri = contacts.get(0).getSipUri();
            }
        }
        return sipUri;
    }

}
