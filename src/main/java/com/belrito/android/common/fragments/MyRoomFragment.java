/*
 * Shows the user's own conference room: call, chat and join/leave controls, the dial-in details,
 * and the list of people in the room's multi-user chat. ChatManager supplies the sharing state,
 * the own room id and the room data, and this fragment registers with it as a room listener when
 * its view is created. onCreateView wires the controls; onResume refreshes the dial-in details and
 * then binds or unbinds the current chat. bindChat and unbindChat set currentChat, which drives
 * refreshControls, loadParticipants and the guest-link menu items. Room, contact and participant
 * callbacks re-run refreshRoomInfo or loadParticipants, and view updates are posted with
 * runOnUiThread while the activity is alive.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listeners.ContactChangedListener;
import com.belrito.android.common.listeners.ContactDetailsHost;
import com.belrito.android.common.interfaces.GroupChatHost;
import com.belrito.android.common.interfaces.ParticipantListener;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.ParticipantAdapter;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;
import java.util.Collection;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * myRoom fragment that contains my room controls and participants
 *
 */
public class MyRoomFragment extends Fragment implements ContactChangedListener, ParticipantListener {

    /**
     * Log tag, used when kicking a participant fails.
     */
    private static final String TAG = MyRoomFragment.class.getName();

    /**
     * Singleton fetched in onCreate, so it is set before onCreateView registers this fragment as a
     * room listener; onDestroy removes that registration.
     */
    private ChatManager chatManager;

    /**
     * The own-room chat while one is bound, or null when none is. Set by bindChat and by onResume
     * while sharing; cleared by unbindChat once sharing has stopped. It decides what roomLabel
     * does, whether the guest-link items show, and which room loadParticipants reads.
     */
    private GroupChatBean currentChat;
    private LinearLayout actionsLayout;
    /**
     * Clickable row that expands or collapses dialInContent; refreshRoomInfo also uses it being
     * non-null as the sign that the view exists.
     */
    private LinearLayout dialInInfo;
    private LinearLayout dialInHeader;
    /**
     * Arrow whose image follows dialInContent's visibility, set in updateDialInGroup.
     */
    private ImageView groupIndicator;
    private RelativeLayout dialInContent;
    private TextView dialInNumberValue;
    private TextView conferenceIdValue;
    private TextView moderatorPinValue;
    private TextView securityPinValue;
    private TextView roomLabel;
    private TextView chatLabel;
    private TextView callLabel;
    private TextView dialInTitle;
    private TextView dialInNumber;
    private TextView conferenceId;
    private TextView moderatorPin;
    
    private TextView securityPin;

    private TextView emptyText;

    private ListView participantList;

    /**
     * Rebuilt as a new list on every loadParticipants call; the adapter built from it shares the
     * same list, which is why the kick handler can remove a row here and then notify the adapter.
     */
    private ArrayList<Participant> participants;
    /**
     * Built fresh on the UI thread by each load, and set to null by unbindChat when sharing stops.
     */
    private ParticipantAdapter participantAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here rather than in onCreateView because onCreateView's listeners and
        // refreshControls use it.
        chatManager = ChatManager.getInstance();
        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);

        // Registered each time a view is created, but removed only in onDestroy.
        chatManager.addRoomListener(this);

        actionsLayout = (LinearLayout) view.findViewById(R.id.room_actions);
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // In compact UI the call/chat/room action row is hidden, although the labels are still
        // wired below.
        if (app.isCompactUi()) {
            actionsLayout.setVisibility(View.GONE);
        }

        callLabel = (TextView) view.findViewById(R.id.callLabel);
        callLabel.setText(R.string.call_room);
        callLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getMyRoomData is dereferenced without a null check here and in refreshControls,
                // so room data must exist once the view is built.
                ConferenceData myRoomData = chatManager.getMyRoomData();
                String dialIn = myRoomData.getRoomNumber();
                // Audio-only applies only when the configuration asks for it and UVS audio is off;
                // for example config audio-only with UVS audio on gives false.
                boolean audioOnly = app.getUcConfiguration().isMyRoomAudioOnly()
                        && !ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled();
                // Video support is taken from the plain video flag when UVS audio is off, and from
                // the UVS video flag when it is on.
                boolean hasVideo = (!ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled() && ClientCommonApplication.getInstance().getCallController()
                        .isVideoEnabled())
                        || (ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled() && ClientCommonApplication.getInstance().getCallController()
                                .isUvsVideoEnabled());

                CallHelper callHelper = new CallHelper(getActivity());
                // Example: UVS audio off, video enabled and config not audio-only gives hasVideo
                // true and audioOnly false, so the audio-or-video call path is used; if the config
                // is audio-only, audioOnly becomes true and a voice call is made instead.
                if (hasVideo && !audioOnly) {
                    callHelper.makeAudioOrVideoCall(dialIn, myRoomData);
                } else {
                    callHelper.makeVoiceCall(dialIn, myRoomData);
                }
            }

        });

        chatLabel = (TextView) view.findViewById(R.id.chatLabel);
        chatLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientCommonApplication application = ClientCommonApplication.getInstance();
                // The own room is found by its id each tap, not taken from currentChat, so this
                // works even before bindChat runs.
                final GroupChatBean chat = (GroupChatBean) chatManager.findChatByUri(chatManager.getOwnRoomId());
                // The tap does nothing unless IM is enabled and connected and the own room chat
                // exists with its multi-user chat present and joined. The host activity must
                // also implement GroupChatHost.
                if (ClientCommonApplication.isImEnabled() && application.isImConnected() && chat != null
                        && chat.getRoom().getMultiUserChat() != null && chat.getRoom().getMultiUserChat().isJoined()) {
                    GroupChatHost host;

                    FragmentActivity activity = MyRoomFragment.this.getActivity();
                    if (activity instanceof GroupChatHost) {
                        host = (GroupChatHost) activity;
                        host.showChat(chat);
                    }
                }
            }
        });

        // roomLabel works as a toggle: leave when currentChat is joined, join otherwise.
        roomLabel = (TextView) view.findViewById(R.id.roomLabel);
        roomLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same joined test as onPrepareOptionsMenu uses for the guest-link items.
                if (currentChat != null && currentChat.getRoom().getMultiUserChat() != null
                        && currentChat.getRoom().getMultiUserChat().isJoined()) {
                    GroupChatHost host;

                    FragmentActivity activity = MyRoomFragment.this.getActivity();
                    // Leaving goes through the host activity and only while it is alive; otherwise
                    // the tap does nothing.
                    if (isActivityAlive() && activity instanceof GroupChatHost) {
                        host = (GroupChatHost) activity;
                        host.leaveRoom(currentChat);
                    }
                } else {
                    // Joining does not touch currentChat or the controls here; the label changes
                    // only when refreshControls next runs.
                    app.getXmppManager().joinMyRoom();
                }
            }
        });

        // Must stay after callLabel, chatLabel and roomLabel are assigned, since refreshControls
        // uses all three and nothing found below.
        refreshControls();

        dialInTitle = (TextView) view.findViewById(R.id.dial_in_title);
        dialInNumber = (TextView) view.findViewById(R.id.dial_in_number);
        conferenceId = (TextView) view.findViewById(R.id.conference_id);
        moderatorPin = (TextView) view.findViewById(R.id.moderator_pin);
        securityPin = (TextView) view.findViewById(R.id.security_pin);

        dialInHeader = (LinearLayout) view.findViewById(R.id.dial_in_header);

        dialInInfo = (LinearLayout) view.findViewById(R.id.dial_in_info);
        dialInInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isShown also needs every ancestor visible and attached, whereas
                // updateDialInGroup reads getVisibility, so the arrow always follows the value
                // just set.
                dialInContent.setVisibility(dialInContent.isShown() ? View.GONE : View.VISIBLE);
                updateDialInGroup();
            }

        });

        groupIndicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);

        dialInContent = (RelativeLayout) view.findViewById(R.id.dial_in_content);
        // Compact UI starts with the dial-in details collapsed.
        if (app.isCompactUi()) {
            dialInContent.setVisibility(View.GONE);
            groupIndicator.setImageResource(R.drawable.group_indicator_arrow);
        }

        // Needs dialInContent, groupIndicator, dialInHeader and dialInTitle all assigned first,
        // which is why it comes after them.
        updateDialInGroup();

        dialInNumberValue = (TextView) view.findViewById(R.id.dial_in_number_value);
        conferenceIdValue = (TextView) view.findViewById(R.id.conference_id_value);
        moderatorPinValue = (TextView) view.findViewById(R.id.moderator_pin_value);
        securityPinValue = (TextView) view.findViewById(R.id.security_pin_value);

        View participantEmptyView = view.findViewById(R.id.participantEmptyView);
        participantList = (ListView) view.findViewById(R.id.participantList);
        // The list shows participantEmptyView whenever it has no adapter or an empty one, as after
        // unbindChat clears the adapter.
        participantList.setEmptyView(participantEmptyView);

        emptyText = (TextView) view.findViewById(R.id.emptyText);

        return view;
    }

    /**
     * Keeps the arrow and the header's accessibility text in step with the expanded state; the
     * text is the title, a newline, the expanded or collapsed string, and a final newline.
     */
    private void updateDialInGroup() {
        if (dialInContent.getVisibility() == View.VISIBLE) {
            groupIndicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
            dialInHeader.setContentDescription(dialInTitle.getText() + "\n" + getString(R.string.accessibility_expanded) + "\n");
        } else {
            groupIndicator.setImageResource(R.drawable.group_indicator_arrow);
            dialInHeader.setContentDescription(dialInTitle.getText() + "\n" + getString(R.string.accessibility_collapsed) + "\n");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Guest-link items are shown only when guest links are enabled in configuration and
        // currentChat is present and joined; in all other cases both are hidden.
        boolean isVisible = false;
        if (ClientCommonApplication.getInstance().getUcConfiguration().isGuestLinkEnabled()) {
            isVisible = currentChat != null && currentChat.getRoom().getMultiUserChat() != null
                    && currentChat.getRoom().getMultiUserChat().isJoined();
        }

        final MenuItem copyGuestLink = menu.findItem(R.id.copy_guest_link);
        // findItem returns null when the menu was inflated without this item, so each item is
        // checked before use.
        if (copyGuestLink != null) {
            copyGuestLink.setVisible(isVisible);
        }

        final MenuItem resetGuestLink = menu.findItem(R.id.reset_guest_link);
        if (resetGuestLink != null) {
            resetGuestLink.setVisible(isVisible);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.copy_guest_link) {
            // Uses currentChat without a check, relying on both items being visible only while a
            // joined chat is bound.
            ClientCommonApplication.getInstance().getXmppManager().copyGuestLink(currentChat.getUri());
        } else if (item.getItemId() == R.id.reset_guest_link) {
            ClientCommonApplication.getInstance().getXmppManager().resetGuestLink(currentChat.getUri());
            // Only the reset action gives feedback here.
            Toaster.show(getActivity(), getString(R.string.guest_link_reset));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled so it goes no further.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dial-in details are refreshed on every resume, whether or not a chat is bound.
        refreshRoomInfo();

        // While sharing with nothing bound, the own room's chat is looked up and used.
        if (chatManager.isSharing() && currentChat == null) {
            currentChat = (GroupChatBean) chatManager.findChatByUri(chatManager.getOwnRoomId());
        }
        // A bound chat with sharing stopped is unbound, which clears currentChat and the list;
        // with sharing on, controls and participants are refreshed.
        if (currentChat != null) {
            if (chatManager.isSharing()) {
                refreshControls();
                loadParticipants();
            } else {
                unbindChat();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both registrations made by this fragment are dropped here, the room listener and the
        // contact listener added in bindChat.
        chatManager.removeRoomListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing before the view exists or when there is no room data. The room and its number
     * are read on the calling thread and then written to the views on the UI thread, only while
     * the activity is alive.
     */
    private void refreshRoomInfo() {
        if (dialInInfo != null) {
            final ConferenceData room = chatManager.getMyRoomData();
            if (room != null) {
                final String dialNumber = room.getRoomNumber();
                if (isActivityAlive()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each view is checked for null because the runnable may run after
                            // fields were cleared or before they were found.
                            if (dialInNumberValue != null) {
                                dialInNumberValue.setText(dialNumber);
                            }
                            if (conferenceIdValue != null) {
                                // For non-UVS bridges the conference id comes from the bridge
                                // data, and the field is left unchanged when that is null. For UVS
                                // it is the room's own conference id.
                                if (!"UVS".equalsIgnoreCase(room.getType())) {
                                    // Non-UVS bridges read their conference id from the my-room
                                    // manager's bridge data.
                                    final ConferenceRoomData bridgeData = ClientCommonApplication.getInstance().getMyRoomManager().getMyRoomBridgeData();
                                    if (bridgeData != null) {
                                        conferenceIdValue.setText(bridgeData.getConferenceId());
                                    }
                                } else {
                                    conferenceIdValue.setText(room.getConferenceId());
                                }
                            }

                            // UVS rooms hide both pin rows; other rooms show them and fill in
                            // their values.
                            if ("UVS".equalsIgnoreCase(room.getType())) {
                                if (moderatorPin != null) {
                                    moderatorPin.setVisibility(View.GONE);
                                }
                                if (moderatorPinValue != null) {
                                    moderatorPinValue.setVisibility(View.GONE);
                                }
                                if (securityPin != null) {
                                    securityPin.setVisibility(View.GONE);
                                }
                                if (securityPinValue != null) {
                                    securityPinValue.setVisibility(View.GONE);
                                }
                            } else {
                                if (moderatorPin != null) {
                                    moderatorPin.setVisibility(View.VISIBLE);
                                }
                                if (moderatorPinValue != null) {
                                    moderatorPinValue.setVisibility(View.VISIBLE);
                                    // The chat's copy of the room data holds the moderator pin
                                    // as its access code (MyRoomDataManager).
                                    moderatorPinValue.setText(room.getConferenceId());
                                }
                                if (securityPin != null) {
                                    securityPin.setVisibility(View.VISIBLE);
                                }
                                if (securityPinValue != null) {
                                    securityPinValue.setVisibility(View.VISIBLE);
                                    securityPinValue.setText(room.getSecurityPin());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * True only when attached to an activity that is not finishing; guards every UI post in this
     * class.
     */
    private boolean isActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Sets currentChat at once on the calling thread; the control refresh is posted to the UI
     * thread while participants load on the caller's thread and post their own adapter.
     * Invalidating the options menu makes onPrepareOptionsMenu re-evaluate the guest-link items
     * against the new chat.
     */
    public final void bindChat(GroupChatBean chat) {
        currentChat = chat;

        final Activity activity = getActivity();
        // refreshControls is posted only while attached, since it touches the views.
        if (isActivityAlive() && !isDetached()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshControls();
                }
            });
        }
        loadParticipants();
        if (isActivityAlive()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        // Registered on every bind. Removed in unbindChat when sharing has stopped, and in onDestroy.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedListener(this);
    }

    /**
     * Does nothing once detached. If sharing is still on, it only reloads participants and keeps
     * currentChat; otherwise it clears the chat, empties the list and menu state, and drops the
     * contact listener.
     */
    public final void unbindChat() {
        if (!isDetached()) {
            if (ChatManager.getInstance().isSharing()) {
                loadParticipants();
            } else {
                currentChat = null;
    
                final FragmentActivity activity = getActivity();
                if (isActivityAlive()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshControls();
                            // Removing the adapter makes the list show its empty view.
                            participantList.setAdapter(null);
                            participantAdapter = null;
                        }
                    });
                    activity.supportInvalidateOptionsMenu();
                    // Dropped only when the activity is alive; otherwise the listener stays until
                    // onDestroy.
                    ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedListener(this);
                }
            }
        }
    }

    /** Refresh view controls */
    protected final void refreshControls() {
        // The sharing state alone decides enabled/disabled for chat and join/leave styling.
        final boolean enabledBtns = chatManager.isSharing();
        
        // care about call button
        final String dialIn = chatManager.getMyRoomData().getRoomNumber();
        // Calling also needs a dial-in number: sharing on with an empty room number gives canCall
        // false and a grey call icon.
        final boolean canCall = enabledBtns && !TextUtils.isEmpty(dialIn);

        callLabel.setEnabled(canCall);
        callLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUi.getTintedDrawable(R.drawable.myroom_call, stateColor(canCall)),
                null, null);

        // handle others
        chatLabel.setEnabled(enabledBtns);
        chatLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUi.getTintedDrawable(R.drawable.contactcard_chat, stateColor(enabledBtns)),
                null, null);
        chatLabel.setText(R.string.chat);

        final int roomLabelLeftIcon = enabledBtns ? R.drawable.myroom_leave : R.drawable.myroom_join;

        // roomLabel is never disabled and always uses the primary tint; only its icon and text
        // switch between join and leave.
        roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUi.getTintedDrawable(roomLabelLeftIcon, R.color.PrimaryButton), null, null);

        final int roomLabelText = enabledBtns ? R.string.leave_room : R.string.join_room;
        roomLabel.setText(roomLabelText);
    }

    private static int stateColor(boolean btn) {
        // Enabled controls get the primary button colour, disabled ones the grey symbolic colour.
        return btn ? R.color.PrimaryButton : R.color.SymbolicGray;
    }

    /**
     * Sorts the shared list in place, locked on this fragment.
     */
    private synchronized void sortParticipants() {
        // sort the participants
        ContactNames.sortParticipants(participants);
    }

    /**
     * Builds a fresh participant list for currentChat, copied to a local so a concurrent unbind
     * cannot null it midway. Occupants come from the multi-user chat; if that throws or yields
     * none, the chat's own participant list is used. The user's own JID is skipped in both paths,
     * the list is sorted, and a new adapter is posted to the UI thread.
     */
    private void loadParticipants() {
        final GroupChatBean myRoom = currentChat;
        if (myRoom != null) {
            String user = ClientCommonApplication.getInstance().getUcConfiguration().getUserJid();
            // load participant information from room
            org.jivesoftware.smackx.muc.MultiUserChat room = myRoom.getRoom().getMultiUserChat();
            Collection<org.jivesoftware.smackx.muc.Occupant> participantJids = null;
            // Any failure, including a null multi-user chat, is caught and treated as no room
            // data, which selects the fallback list.
            try {
                participantJids = room.getParticipants();
            } catch (Exception e) {
                participantJids = null;
            }
            participants = new ArrayList<Participant>();
            if (participantJids == null || participantJids.isEmpty()) {
                // we do not have them in room data yet - use our own from chat class
                for (String jid : myRoom.getParticipants()) {
                    // do not add ourselves to the list
                    if (!jid.equals(user)) {
                        ContactNames.addParticipant(myRoom, participants, jid);
                    }
                }
            } else {
                // load information from room
                for (org.jivesoftware.smackx.muc.Occupant participant : participantJids) {
                    if (!participant.getJid().equals(user)) {
                        ContactNames.addParticipant(myRoom, participants, participant.getJid());
                    }
                }
            }
            sortParticipants();

            // The list is still rebuilt when detached, but the adapter is only posted while
            // attached and alive.
            if (isActivityAlive() && !isDetached()) {
                final Activity activity = getActivity();
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each load creates a new adapter over the new list and gives it the
                        // pending guests from the XMPP manager.
                        participantAdapter = new ParticipantAdapter(activity, participants);
                        participantAdapter.setGuests(ClientCommonApplication.getInstance().getXmppManager().getPendingGuests());
                        participantList.setAdapter(participantAdapter);
                        participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
                                // Only Participant rows open the options dialog.
                                Object o = participantAdapter.getItem(position);
                                if (o instanceof Participant) {
                                    final String jid = ((Participant) o).getUri();
                                    // open participant options dialog
                                    ArrayList<OptionItem> options = new ArrayList<OptionItem>();
                                    // ids maps each dialog row to an action: 0 dismisses, 1 views
                                    // the profile. A guest gets just [0], so row 0 kicks; anyone
                                    // else gets [0, 1].
                                    final ArrayList<Integer> ids = new ArrayList<Integer>();
                                    options.add(new OptionItem(getString(R.string.group_chat_participant_dismiss), 0));
                                    ids.add(0);
                                    
                                    if (!GroupChatBean.isGuestOccupant(jid)) {
                                        options.add(new OptionItem(getString(R.string.view_profile), 1));
                                        ids.add(1);
                                    }
                                    
                                    if (options.size() > 0) {
                                        OptionItem[] optionsArray = new OptionItem[options.size()];
                                        for (int i = 0; i < optionsArray.length; i++) {
                                            optionsArray[i] = options.get(i);
                                        }
                                        final OptionsAdapter optionsAdapter = new OptionsAdapter(activity, options);
                                        ListView optionsList = new ListView(activity);
                                        // A one-pixel separator-coloured divider between options.
                                        optionsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                                        optionsList.setDividerHeight(1);
                                        optionsList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                                        optionsList.setAdapter(optionsAdapter);
                                        ButtonDialog.Builder dialogBuilder = new ButtonDialog.Builder(activity);
                                        dialogBuilder.setTitleById(R.string.group_chat_participant_options)
                                            .setNegativeButton(R.string.call_cancel, null)
                                            .setCustomView(optionsList)
                                            .setCancelable(true)
                                            .setCanceledOnTouchOutside();
                                        // Created before the item listener is set so that the
                                        // listener can dismiss it after any action.
                                        final ButtonDialog optionsDialog = dialogBuilder.create();
                                        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                                int action = ids.get(pos);
                                                if (action == 0) {
                                                    // kick this user from the group chat
                                                    try {
                                                        org.jivesoftware.smackx.muc.MultiUserChat chatInstance = myRoom.getRoom().getMultiUserChat();
                                                        // On success the long-pressed row is removed locally
                                                        // without a reload. Any failure is logged, and the
                                                        // dialog is still dismissed.
                                                        // kicked under the nickname the room knows the occupant by
                                                        String nick = jid;
                                                        // Looks up the room nickname for the JID; the last
                                                        // match wins, and if none matches the JID itself is
                                                        // used as the nickname.
                                                        for (org.jivesoftware.smackx.muc.Occupant occupant : chatInstance.getParticipants()) {
                                                            if (jid.equals(occupant.getJid())) {
                                                                nick = occupant.getNick();
                                                            }
                                                        }
                                                        chatInstance.kickParticipant(nick, "kicked");
                                                        // Only the local list changes here; the room is not
                                                        // re-read.
                                                        participants.remove(o);
                                                        participantAdapter.notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                        Logger.error(TAG, "", e);
                                                    }
                                                } else if (action == 1) {
                                                    // Profile uses the known contact, or one built from
                                                    // the JID when the contact manager has none.
                                                    Contact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jid);
                                                    if (contact == null) {
                                                        // create a contact from the jid
                                                        ClientCommonApplication.getInstance().getXmppContactManager();
                                                        contact = XmppContactManager.createContactFromUri(jid);
                                                    }
                                                    
                                                    // Shown only if the host activity can display
                                                    // contact details; otherwise the dialog just closes.
                                                    if (activity instanceof ContactDetailsHost) {
                                                        ((ContactDetailsHost)activity).showContactDetails(contact);
                                                    }
                                                }
                                                
                                                optionsDialog.dismiss();
                                            }
                                        });
                                        optionsDialog.show();
                                    }
                                }
                                // The long click is reported as unhandled, so other long-click
                                // handling may still run.
                                return false;
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public final void onContactChanged(XmppContact contact) {
        // Reloads the list only when the changed contact is currently in the room, as decided by
        // refreshParticipant.
        final String contactJid = contact.getJid();
        refreshParticipant(contactJid);
    }

    @Override
    public final void onContactChanged(com.belrito.xmpp.android.extended.Contact contact) {
        // An address book entry changed, so the participants' names are shown again.
        reloadParticipants();
    }

    @Override
    public final void onParticipantJoined(ExtendedContact contact) {
        // Only the first JID is checked; a contact with none is ignored.
        if (!contact.getJids().isEmpty()) {
            String contactJid = contact.getJids().get(0);
            refreshParticipant(contactJid);
        }
    }

    @Override
    public final void onRoomUnavailable() {
    }

    /**
     * Reloads the whole list when contactJid is among the participants, reading the same sources
     * as loadParticipants: room occupants, or the chat's own list when those fail or are empty.
     * Example: occupants a and b with contactJid b reloads once; contactJid c does nothing.
     * Nothing happens without a bound chat.
     */
    private void refreshParticipant(String contactJid) {
        if (currentChat != null) {
            // load participant information from room
            org.jivesoftware.smackx.muc.MultiUserChat room = currentChat.getRoom().getMultiUserChat();
            Collection<org.jivesoftware.smackx.muc.Occupant> participantJids = null;
            try {
                participantJids = room.getParticipants();
            } catch (Exception e) {
                participantJids = null;
            }
            if (participantJids == null || participantJids.isEmpty()) {
                // we do not have room data yet - use data from our chat class
                for (String participant : currentChat.getParticipants()) {
                    if (participant.equals(contactJid)) {
                        loadParticipants();
                        break;
                    }
                }
            } else {
                for (org.jivesoftware.smackx.muc.Occupant participant : participantJids) {
                    if (participant.getJid().equals(contactJid)) {
                        loadParticipants();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onRoomChanged() {
        // Room data changes only affect the dial-in details, not the participant list.
        refreshRoomInfo();
    }

    /**
     * Public entry point for a full reload of the participant list.
     */
    public final void reloadParticipants() {
        loadParticipants();
    }
}
