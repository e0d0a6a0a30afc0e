/*
 * Connects the app's chat, presence, room and guest features to a shared XMPP service object.
 * Calls from screens become service commands, or storage queries keyed by the local user name.
 * Service, roster and contact callbacks come back through the listener interfaces and are passed
 * on to the app's managers and the registered room listeners. connect fills the service
 * configuration from the app settings and user profile, then brings the session online. Opening a
 * room, accepting a guest and rejecting a guest are parked while no session is active, and
 * onConnected replays them. Guest requests move through a pending stack, per-guest expiry timers
 * and accepted/rejected lists, while presence is kept in default shared preferences under the
 * service's status and message keys.
 */
package com.belrito.android.groupchat;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.bridge.MyRoomCallBridge;
import com.belrito.xmpp.android.bridge.MyRoomCallBridgeListener;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.xmpp.android.service.ChatRoom;
import com.belrito.xmpp.android.service.ContactCard;
import com.belrito.xmpp.android.service.ContactListener;
import com.belrito.xmpp.android.service.CoreListener;
import com.belrito.xmpp.android.service.PresenceRule;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.storage.DbContact;
import com.welmelin.android.common.helpers.ContactNames;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smack.packet.Presence;

/**
 * The constructor registers the instance with the service for core, roster and contact callbacks.
 * Only connect is synchronized; the guest lists, the room map and the listener list are plain
 * collections that are read and changed from whichever thread makes the call or callback.
 */
public class XmppManager implements CoreListener, RosterListener, ContactListener {

    /**
     * The service singleton obtained for the application context. All commands, configuration and
     * stored chat data pass through it.
     */
    private com.belrito.xmpp.android.service.XmppManager xmppService;
    private ClientCommonApplication application = ClientCommonApplication.getInstance();

    /**
     * Guests waiting for a decision, with the most recent request on top. peek supplies the guest
     * shown in the notification, and getPendingGuests hands out this same stack.
     */
    private Stack<com.belrito.xmpp.android.service.Guest> pendingGuests = new Stack<com.belrito.xmpp.android.service.Guest>();
    /**
     * Guests accepted while no session was active. onConnected admits them, and removeGuest drops
     * them if their timer fires first.
     */
    private java.util.ArrayList<com.belrito.xmpp.android.service.Guest> acceptedGuests = new java.util.ArrayList<com.belrito.xmpp.android.service.Guest>();
    /**
     * Guests rejected while no session was active. onConnected declines them once the session is
     * up.
     */
    private java.util.ArrayList<com.belrito.xmpp.android.service.Guest> rejectedGuests = new java.util.ArrayList<com.belrito.xmpp.android.service.Guest>();

    // xmpproom objects
    private HashMap<String, MultiUserChat> roomsById;

    /**
     * A java.util.Timer runs its tasks one at a time on its own background thread. Guest expiry
     * hands the removal to the main thread, where guests are accepted and rejected.
     */
    private Timer timer = new Timer();
    /**
     * One expiry task per guest request, so that cancelGuestTimer can find the task again. Lookups
     * rely on the Guest object's own equals and hashCode.
     */
    private HashMap<com.belrito.xmpp.android.service.Guest, GuestTimerTask> guestTimerTasks = new HashMap<com.belrito.xmpp.android.service.Guest, GuestTimerTask>();
    /**
     * Holds one room id waiting for a session. openRoomById sets it while inactive, and
     * onConnected joins it and clears it. A second call before connecting replaces the first id.
     */
    private String pendingRoomId;

    /**
     * Only one rules listener is kept. While it is null, rule results and save failures are
     * dropped.
     */
    private PresenceRulesListener rulesListener;

    /**
     * Starts as the default listener, so the connection callbacks can call it without a null check
     * as long as setXmppListener is not given null.
     */
    private com.belrito.android.common.listeners.XmppConnectionListener xmppListener = com.belrito.android.xmpp.DefaultXmppListener.getInstance();

    /**
     * Only stored here. Other code reads it back through getTypingNotificationListener.
     */
    private ChatListener typingNotificationListener;

    /**
     * Room and guest event listeners. addListener keeps duplicates out, so each listener is called
     * once per event from this list.
     */
    private java.util.ArrayList<com.belrito.android.common.listeners.ConferenceReceiveEventListener> listeners;

    /**
     * One task is created per guest request and scheduled for the guest's timeout. When it
     * expires, the guest is removed from every guest list.
     */
    private class GuestTimerTask extends TimerTask {

        private com.belrito.xmpp.android.service.Guest guestIq;

        public GuestTimerTask(com.belrito.xmpp.android.service.Guest iq) {
            this.guestIq = iq;
        }

        @Override
        public void run() {
            // GuestTimer triggered
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Cancelling the task after this post has been made does not withdraw the
                    // posted runnable, so the guest is still removed.
                    removeGuest(guestIq);
                }
            });
        }
    }

    private com.belrito.android.common.connection.ConnectionListener connectionListener;

    /**
     * Needs to exist before connect, because the callbacks registered here carry all of connect's
     * results back.
     */
    public XmppManager() {
        roomsById = new HashMap<String, MultiUserChat>();

        // Every instance of this class gets the same service object for the application, and each
        // one registers its own callbacks on it.
        this.xmppService = com.belrito.xmpp.android.service.XmppManager.getInstance(application);

        // set the library listener
        xmppService.getListeners().addContactListener((ContactListener) this);
        xmppService.getListeners().addCoreListener((CoreListener) this);
        xmppService.getListeners().addRosterListener((RosterListener) this);
        // every 1:1 chat, also one the other side opens, hands its messages to the processor
        xmppService.getListeners().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                // Replacing instead of adding means a chat reported twice still ends up with a
                // single processor listener, and any listener added to the chat earlier is
                // dropped.
                replaceChatListener(chat, ChatMessageProcessor.getInstance());
            }
        });
        this.listeners = new ArrayList<com.belrito.android.common.listeners.ConferenceReceiveEventListener>();
    }

    /**
     * Initialize a new connection and attempt to open it with the connection
     * settings.
     */

    public synchronized void connect(final com.belrito.android.common.connection.ConnectionListener listener, final int xmppTimeout, final boolean reconnecting, final boolean isUviAggregation){
    	
    	
    	// The listener kept here receives connected, reconnected, lost, failed, certificate and
    	// disconnected events until the next connect replaces it. The method is synchronized, so
    	// two connect calls cannot interleave their configuration writes.
    	connectionListener = listener;

        Logger.info(Logger.getTag(XmppManager.class), "starting xmpp");

        com.belrito.android.common.config.AppConfig config = ClientCommonApplication.getInstance().getUcConfiguration();
        UserProfileData userData = application.getUserProfileData();
        
        String confUsername = config.getUsername();

        String confPassword = config.getPassword();
        String confHost = config.getHost();
        int confPort = config.getPort();
        String confServiceName = config.getResource();

        boolean confSASLAuth = config.isSaslEnabled();
        boolean confTLSVerification = config.isSslEnabled();
        boolean confSRV = config.isSrvEnabled();

        // Smack splits the configured address at the last '@'. For example, "name@server" gives
        // the username "name" and the domain "server".
        String username = org.jivesoftware.smack.util.StringUtils.parseName(confUsername);
        String domain = org.jivesoftware.smack.util.StringUtils.parseServer(confUsername);

        // With no '@', Smack returns an empty name and the whole string as the server. For "name"
        // this gives username "" and domain "name", which these lines swap into username "name"
        // and domain "".
        if (TextUtils.isEmpty(username)) {
        	username = domain;
        	domain = "";        	
        }
        // An empty host falls back to the domain, and an empty domain falls back to the host. For
        // "name" with host "xmpp.host", both the host and the service name become "xmpp.host".
        if (TextUtils.isEmpty(confHost)) {
        	confHost = domain;
        } else if (TextUtils.isEmpty(domain)) {
        	domain = confHost;
        }

        // Writes into the service's own configuration object in place; no new config is created
        // here.
        XmppConfig cc = xmppService.getConfig();
        // The host goes into setDomain, while the domain parsed from the username goes into
        // setServiceName.
        cc.setDomain(confHost);
        cc.setPassword(confPassword);
        cc.setPort(confPort);
        cc.setServiceName(domain);
        cc.setResource(confServiceName);
        cc.setLoginName(username);
        cc.setSaslEnabled(confSASLAuth);
        cc.setTlsRequired(confTLSVerification);
        cc.setSrvLookupEnabled(confSRV);
        cc.setPacketReplyTimeout(xmppTimeout);
        cc.setMucDomain(config.getMucDomain());
        cc.setPubsubDomain(config.getPubsubDomain());
        // with My Room on, the service makes the user's own room when the vCard names none
        cc.setMyRoomEnabled(application.getUcConfiguration().isMyRoomEnabled());
        cc.setAuthMechanism(config.getAuthMechanism());
        cc.setClientId(config.getClientId());
        cc.setClientSecret(config.getClientSecret());
        cc.setDefaultAvailable(ClientCommonApplication.getInstance().isDefaultAvailable());
        // The auth type is compared case-insensitively, and a null auth type turns UVS off.
        cc.setUvsEnabled("UVS".equalsIgnoreCase(config.getAuthType()));
        cc.setProxy(config.getProxy());

    	ClientCommonApplication context = ClientCommonApplication.getInstance();
    	// Builds a string such as "Phone Android Mobile App Android (28)": the call controller's
    	// application name, the device kind, the app name from AppInfo, then the SDK level in
    	// brackets.
    	StringBuilder userAgentBuilder = new StringBuilder();
		userAgentBuilder.append(CallController.getInstance().getApplicationName());
		if (CallController.getInstance().isTablet()) {
			userAgentBuilder.append(" Android Tablet ");
		} else {
			userAgentBuilder.append(" Android Mobile ");
		}
		userAgentBuilder.append(com.belrito.android.logging.AppInfo.getAppName(context));
		userAgentBuilder.append(" Android (");
		userAgentBuilder.append(Build.VERSION.SDK_INT);
		userAgentBuilder.append(")");

        cc.setUserAgent(userAgentBuilder.toString());
        cc.setNickname(config.getNickname());
        //Sets whether the connection is UVI aggregated (is connected with the server of its group,
        //not with the server that it belongs to).
        cc.setAggregationSupported(isUviAggregation);
        cc.setDeviceId(com.belrito.android.common.config.DeviceInfo.getDeviceId());

        // set the name/surname from the user profile
        String firstName = "";
        String lastName = "";
        // With no profile loaded, the first and last names are sent as empty strings.
        if (userData != null) {
            firstName = userData.getFirstName();
            lastName = userData.getLastName();
        }
        cc.setFirstName(firstName);
        cc.setLastName(lastName);

        cc.setPushEnabled(config.isPushEnabled());	
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(application);
        // The free-text status saved by updatePresence is reused on every connect, whether or not
        // the client is reconnecting. It is an empty string when nothing was saved.
        String status = preference.getString(xmppService.getMessageKey(), "");
        
        int availability;        
        // The default availability used when nothing is stored. getPresenceState applies the same
        // default.
        if (ClientCommonApplication.getInstance().isDefaultAvailable()) {
        	availability = 0;
        } else {
        	availability = -10;
        }
        
        // reapply previous presence status
        if (reconnecting) {
        	// A reconnect restores the availability that updatePresence last stored. If nothing is
        	// stored, the default above is used.
        	availability = preference.getInt(xmppService.getStatusKey(), availability);
        } else {
	        // A fresh connect overwrites the stored availability with the default, so an
	        // availability chosen in an earlier session does not carry over. commit writes
	        // synchronously before goOnline runs.
	        SharedPreferences.Editor pedit = preference.edit();
	        pedit.putInt(xmppService.getStatusKey(), availability);
	        pedit.commit();
        }

        // create and set the settings for event handling
        XmppSettings conSettings = XmppSettings.getInstance();

        // The event settings are installed before going online, so they are in place for the first
        // events of the session.
        xmppService.getListeners().setSettings(conSettings);
        // open the connection
        xmppService.goOnline(availability, status, reconnecting);
    }

    /**
     * Check whether the connection is open.
     */
    public boolean isConnected() {
        // True while the service reports its connection state as active.
        return xmppService.getConnectionState().isActive();
    }

    /**
     * Check whether there is an active session for the connection.
     */
    public boolean isSessionActive() {
        // Reads the same state as isConnected. applyPresence, openRoomById, inviteToRoom and the
        // guest methods use this method to decide whether to act now or defer.
        return xmppService.getConnectionState().isActive();
    }

    public void resetConfiguration() {
        // Swaps in a default configuration; connect fills every setting again before the next
        // goOnline.
        XmppConfig defaultConfig = new XmppConfig();
        xmppService.setConfig(defaultConfig);

    }
    /**
     * Disconnects an active connection if one exists.
     */
    public void closeConnection() {
        Logger.info(Logger.getTag(XmppManager.class), "closing xmpp");
        // Only sends the stop command. onStopped is the callback that notifies listeners and
        // clears the room map.
        xmppService.sendStopCommand();
    }

    public boolean hasMessage(String msgId) {
        // Stored messages are keyed by the local part of the configured username, the text before
        // '@'. The other storage methods below use the same key.
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.hasMessage(localUser, msgId);
    }

    public com.belrito.xmpp.android.storage.ChatMessage getMessage(String msgId) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getMessage(localUser, msgId);
    }

    public void updatePresence(int avail, String statusTest) {
        // -1000 is not stored or sent as a presence. It is handed to the connection manager's
        // special presence handling instead.
        if (avail == -1000) {
            ClientCommonApplication.getInstance().getConnectionManager().handleSpecialPresence();
        } else {
	        // save the last status we set in the preferences
	        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
	        // Saving first means a later reconnect in connect restores this status even when the
	        // session is down now and applyPresence cannot send it.
	        editor.putString(xmppService.getMessageKey(), statusTest);
	        editor.putInt(xmppService.getStatusKey(), avail);
	        editor.commit();
	
	        // Passes true so the service fires its user presence event. setPresence passes false.
	        applyPresence(avail, statusTest, true);
        }
    }

    public void setPresence(int avail, String statusText) {
    	// Unlike updatePresence, nothing is written to preferences, so a reconnect brings back the
    	// last value saved by updatePresence and not this one.
    	applyPresence(avail, statusText, false);
    }

	/**
	 * With an active session, the presence goes to the service. Without one, only a connectivity
	 * check is started and the presence is not sent.
	 */
	private void applyPresence(int avail, String statusText, boolean fireUserPresenceEvent) {
        if (isSessionActive()) {
        	String prevFreeText = xmppService.getConfig().getStatusMessage();
        	if (prevFreeText == null) {
        		prevFreeText = "";
        	}
        	if (statusText == null) {
        		statusText = "";
        	}
        	// Null texts count as empty, so notify is true only when the text actually changes.
        	// For example, going from null to "" gives false, and going from "" to "away" gives
        	// true.
        	boolean notify = !(prevFreeText.equals(statusText));
        	xmppService.setPresence(avail, statusText, fireUserPresenceEvent, notify);
        } else {
        	ClientCommonApplication.getInstance().getConnectionManager().checkConnectivity();
        }
	}

	/**
	 * The screen told of connection events; DefaultXmppListener when none is. A screen that also
	 * takes room events (MainActivity) is registered for them too, until removeListener.
	 */
	public void setXmppListener(com.belrito.android.common.listeners.XmppConnectionListener listener) {
		// Connection events go only to the latest listener. A listener that is also a room event
		// listener stays in the room list until removeListener, even after it is replaced here.
		xmppListener = listener;
		if (listener instanceof com.belrito.android.common.listeners.ConferenceReceiveEventListener) {
			addListener((com.belrito.android.common.listeners.ConferenceReceiveEventListener) listener);
		}
	}

	public void addListener(com.belrito.android.common.listeners.ConferenceReceiveEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(com.belrito.android.common.listeners.ConferenceReceiveEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Replaces the chat listener for a chat with a new one.
     *
     * @param chat     the chat object for which the listener is added (or set)
     * @param listener the object listening for events from the chat
     */
    public static void replaceChatListener(Chat chat, MessageListener listener) {
        // The old listeners are copied first, so that removing them does not change the collection
        // the loop is walking over.
        ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();

        // add a temporary holder for the old listeners
        for (MessageListener oldListener : chat.getListeners()) {
            listeners.add(oldListener);
        }

        // remove old listeners
        for (MessageListener oldListener : listeners) {
            chat.removeMessageListener(oldListener);
        }

        // set the new listener
        chat.addMessageListener(listener);
    }

    /**
     * Adds a contact to the local user's roster.
     *
     * @param contact The contact to be added
     */
    public void addContact(XmppContact contact) {
        // The roster entry uses the contact's XMPP id and its nickname as the name.
        xmppService.addContactCommand(contact.getXmppId(), contact.getNickname());
    }

    /**
     * Removes a contact from the local user's roster.
     *
     * @param xmppUri The xmpp uri of the contact to be removed
     */
    public void removeContact(String xmppUri) {
        xmppService.removeContactCommand(xmppUri);
    }

    /**
     * Gets the local user's contact list.
     *
     * @return The local user's contact list
     */
    public ArrayList<DbContact> getContacts() {
        // Contacts come from the service's storage for the local user, not from the live roster.
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getContacts(localUser);
    }

    public DbContact getContact(String xmppUri) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getDbContact(localUser, xmppUri);
    }

    public byte[] getAvatar(String userUri) {
        return xmppService.getAvatar(userUri);
    }

    public XMPPConnection getConnection() {
        return xmppService.getConnection();
    }

    /**
     * Accepts a subscription request.
     *
     * @param xmppUri The xmpp uri of the user sending the request
     */
    public void acceptSubscription(String xmppUri) {
        xmppService.sendReplySubscribedCommand(xmppUri);
    }

    /**
     * Rejects a subscription request.
     *
     * @param xmppUri The xmpp uri of the user sending the request
     */
    public void rejectSubscription(String xmppUri) {
        xmppService.sendReplyUnsubscribedCommand(xmppUri);
    }

    /**
     * Requests a subscription with another user.
     *
     * @param xmppUri The xmpp uri of the user to which the request will be sent
     */
    public void requestSubscription(String xmppUri) {
        xmppService.sendSubscribeCommand(xmppUri);
    }

    /**
     * Unsubscribes the local user from another user.
     *
     * @param xmppUri The xmpp uri of the user from which will be unsubscribed
     */
    public void unsubscribeContact(String xmppUri) {
        xmppService.sendUnsubscribeCommand(xmppUri);
    }

    public ContactCard getXmppContact(String xmppUri) {
        // Reads the contact card cached in the current connection state. findContact asks the
        // service for the vCard instead.
        return xmppService.getConnectionState().getContactCard(xmppUri);
    }

    public ContactCard findContact(String xmppUri) {
        return xmppService.getVCard(xmppUri);
    }

    public void setAvatar(String path) {
        xmppService.sendAvatarCommand(path);
    }

    /**
     * Publishes the own avatar given in Base64 through a file in the cache; an empty string clears
     * it.
     */
    public void setOwnAvatarBase64(String avatarBase64) {
        // An empty path is passed on when there is no image, which clears the avatar.
        String path = "";
        if (!TextUtils.isEmpty(avatarBase64)) {
            // A fixed file name in the cache directory, so each call overwrites the previous
            // image.
            java.io.File file = new java.io.File(application.getCacheDir(), "avatar.png");
            try {
                java.io.FileOutputStream out = new java.io.FileOutputStream(file);
                try {
                    out.write(Base64.decode(avatarBase64, Base64.DEFAULT));
                } finally {
                    out.close();
                }
            } catch (java.io.IOException e) {
                // A write failure is logged and the method returns without calling setAvatar, so
                // the current avatar stays.
                Logger.error("com.belrito.xmpp.android.core", "setOwnAvatarBase64", e);
                return;
            }
            path = file.getPath();
        }
        setAvatar(path);
    }

    public void updateUserData(UserProfileData oldUserData, UserProfileData newUserData) {
        // A missing old profile is replaced by an empty one, so any new profile that differs from
        // an empty one triggers the name update.
        if (oldUserData == null) {
            oldUserData = new UserProfileData();
        }
        boolean update = !oldUserData.equals(newUserData);
        if (update) {
            xmppService.updateUserName(newUserData.getFirstName(), newUserData.getLastName());
        }
    }

    public void updateUserId(String oldUserId, String newUserId) {
        // A null old id counts as "", so a change from null to "" sends nothing.
        if (oldUserId == null) {
            oldUserId = "";
        }
        boolean update = !oldUserId.equals(newUserId);

        if (update) {
            xmppService.updateUserId(newUserId);
        }
    }

    public static com.belrito.xmpp.android.storage.ChatMessage createMessage(String msg, String userUri, boolean receiving, Date time, String msgId,
                                                               boolean isSystem, int type, boolean read) {
        // The service method takes the message id first, so the arguments are reordered here.
        return com.belrito.xmpp.android.service.XmppManager.createMessage(msgId, msg, userUri, receiving, time, isSystem, type, read);
    }

    /**
     * Send a message to another user.
     */
    public void sendMessage(com.belrito.xmpp.android.storage.ChatMessage message) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // The message is passed to the service's saveMessage under the local user.
        xmppService.saveMessage(localUser, message);
    }

    public List<com.belrito.xmpp.android.storage.ChatMessage> getMessages(String addressUri) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getMessages(localUser, addressUri);
    }

    public List<com.belrito.xmpp.android.storage.ChatMessage> getRecentMessages() {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getRecentMessages(localUser);
    }

    public ArrayList<String> getParticipantNames(String addressUri, List<com.belrito.xmpp.android.storage.ChatMessage> messages) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getParticipantNames(localUser, addressUri, messages);
    }

    public void deleteMessage(String msgId) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        xmppService.deleteMessage(localUser, msgId);
    }
    
    public ArrayList<String> getRoomNames(String addressUri, List<com.belrito.xmpp.android.storage.ChatMessage> messages) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getRoomNames(localUser, addressUri, messages);
    }

    /**
     * Remove all messages for a chat.
     */
    public void deleteChat(String userUri) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // All messages for the chat are removed through the service's deleteContact on the local
        // user's storage.
        xmppService.deleteContact(localUser, userUri);
    }

    /**
     * Remove a chat listener.
     */
    public void removeChatManagerListener(ChatManagerListener chatListener) {
        xmppService.getListeners().removeChatListener(chatListener);
    }

    /**
     * Find out if the given chat matches one of the chats that are already open.
     */
    public boolean hasChat(Chat newChat) {
        boolean hasChat = false;

        // A chat matches when its participant string equals the new chat's participant exactly.
        for (Chat chat : xmppService.getConnectionState().getChats()) {
            if (newChat.getParticipant().equals(chat.getParticipant())) {
                hasChat = true;
                break;
            }
        }

        return hasChat;
    }

    /**
     * Notify the chat manager listeners of the given chat so that they can update.
     */
    public void notifyChatClosed(Chat chat) {
        ArrayList<ChatManagerListener> listeners = xmppService.getListeners().getChatListeners();
        // Holds the list's lock while iterating, so the list cannot change during the loop if
        // other changes take the same lock. Each listener gets chatCreated with createdLocally set
        // to false.
        synchronized (listeners) {
            for (ChatManagerListener listener : listeners) {
                listener.chatCreated(chat, false);
            }
        }
    }

    public void createRoom(String roomName, ArrayList<String> xmppIdsToInvite) {
        // The progress screen appears only when the application asks for it, and then the service
        // creates the room and invites the given ids.
        showProgressIfNeeded();
        xmppService.sendRoomCreateCommand(roomName, xmppIdsToInvite);
    }

    public void openPendingRoom() {
        // When connected, the pending room id may not be set yet, so a background thread waits for
        // it.
        if (application.isConnected()) {
        showProgressIfNeeded();
            new Thread(){
                @Override
                public void run() {
                    // Polls every 200 ms with no limit until ChatManager reports a non-empty
                    // pending room id. An interrupt is ignored and polling goes on.
                    while (TextUtils.isEmpty(ChatManager.getInstance().getPendingRoomId())){
                    	try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
                    }
                    // Runs on the background thread, so openRoomById and its service calls run off
                    // the main thread here.
                    openRoomById(ChatManager.getInstance().getPendingRoomId());
                }
            }.start();
        } else {
        	// Login is requested only when the user is logged in and the connection manager says
        	// login is required. In every other offline case a network-settings toast is shown.
        	final boolean loginRequired ;
        	if (ClientCommonApplication.isLoggedIn()){
        		loginRequired = application.getConnectionManager().isLoginRequired();
        	} else {
        		loginRequired = false;
        	}

            if (loginRequired) {
                ChatManager.getInstance().requestLogin();
            } else {
                com.belrito.android.logging.Toaster.show(application, application.getString(R.string.check_network_settings));
            }
        }
    }

    public void openRoom(String uri) {
        showProgressIfNeeded();
        openRoomById(uri);
    }

    private void openRoomById(String id) {
        // A chat already known as a group chat is re-added as a contact using the room's jid and
        // name, and no join command is sent.
        ChatBean chatByID = ChatManager.getInstance().findChat(id);

        if (ChatManager.isGroupChat(chatByID)) {
            ChatRoom room = ((GroupChatBean) chatByID).getRoom();
            xmppService.addContactCommand(room.getJid(), room.getName());
        } else {
            if (isSessionActive()) {
                xmppService.joinGroupChatCommand(id);
            } else {
                // Keeps the id so that onConnected can join the room once the session is active.
                pendingRoomId = id;
            }
        }
    }

    public void inviteToRoom(String room, String inviter) {
        // With no active session the invitation is dropped; it is not queued.
        if (isSessionActive()) {
            xmppService.inviteToRoom(room, inviter);
        }
    }

    @Override
    public void onSubscriptionRequested(final String xmppID) {
        // Looks up the name first by e-mail, then from the first address book contact with this
        // jid, then from the XMPP contact manager. If all three fail, the name stays empty.
        String contactName = ContactNames.getContactNameByEmail(xmppID);
        if (TextUtils.isEmpty(contactName)) {
            ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(xmppID);
            if (contacts != null && !contacts.isEmpty()) {
                contactName = ContactNames.getFormattedName(contacts.get(0));
            } else {
                XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(xmppID);
                if (contact != null) {
                    contactName = contact.getName();
                }
            }
        }
        // The invite is queued even when no name was found.
        ClientCommonApplication.getInstance().getInvitationQueue().addInvite(xmppID, contactName);
    }

    @Override
    public void onSubscriptionUpdated(final String xmppID) {
        // Any update to the subscription takes the request out of the invitation queue.
        ClientCommonApplication.getInstance().getInvitationQueue().removeInvite(xmppID);
    }

    private void showProgressIfNeeded() {
        // The progress screen is shown only when the application asks for it.
        if (ClientCommonApplication.getInstance().shouldShowProgress()) {
            ProgressActivity.showChatProgress(application);
        }
    }


    @Override
    public void onConnected(boolean reconnecting) {
        // A reconnect only tells the connection listener. A first connect also loads the cached
        // contacts, which a reconnect skips.
        if (reconnecting) {
            if (connectionListener != null) {
                connectionListener.onReconnected();
            }
        } else {
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
            application.getXmppContactManager().loadCachedContacts();
        }
        xmppListener.onXmppConnected();
        // Joins a room that openRoomById could not open while offline, then clears it so it is
        // joined once.
        if (!TextUtils.isEmpty(pendingRoomId)) {
            xmppService.joinGroupChatCommand(pendingRoomId);
            pendingRoomId = null;
        }

        //Accept and reject the guests (in the case the user rejected/accepted the guest
        //and during that period did not have an active session)

        if (!acceptedGuests.isEmpty()) {
        	//copy accepted guests
        	final ArrayList<com.belrito.xmpp.android.service.Guest> acceptedGuestsCopy = new ArrayList<com.belrito.xmpp.android.service.Guest>(acceptedGuests);
        	// Loops over a copy, because admitGuest calls removeGuest, which removes the guest
        	// from acceptedGuests while the loop runs.
        	for (com.belrito.xmpp.android.service.Guest guest: acceptedGuestsCopy) {
        		admitGuest(guest);
        	}
        }

        if (!rejectedGuests.isEmpty()) {
        	//copy rejected guests
        	final ArrayList<com.belrito.xmpp.android.service.Guest> rejectedGuestsCopy = new ArrayList<com.belrito.xmpp.android.service.Guest>(rejectedGuests);
        	// Loops over a copy for the same reason, since declineGuest removes each guest from
        	// rejectedGuests.
        	for (com.belrito.xmpp.android.service.Guest guest: rejectedGuestsCopy) {
        		declineGuest(guest);
        	}
        }
    }

    @Override
    public void onConnectionClosed() {
    	if (connectionListener != null) {
            connectionListener.onConnectionLost();
        }
    }

    @Override
    public void onConnectionError(final Exception e) {

        if (connectionListener != null) {
            // A null exception or any non-certificate error counts as a lost connection. Only a
            // CertificateException leads to onCertificateError. Nothing happens when no connection
            // listener is set.
            if (e == null || !(e instanceof CertificateException)) {
                connectionListener.onConnectionLost();
                return;
            }
            connectionListener.onCertificateError();
        }
    }

    @Override
    public void onStopped() {
        // client disconnected
    	if (ClientCommonApplication.isXmppAvailable()) {
    		// Room listeners that also take connection events are told only when XMPP is
    		// available. A screen set through setXmppListener that is in this list also hears the
    		// call on xmppListener below.
    		for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
				if (listener instanceof com.belrito.android.common.listeners.XmppConnectionListener) {
					((com.belrito.android.common.listeners.XmppConnectionListener) listener).onXmppDisconnected();
				}
			}
    	}
        if (connectionListener != null) {
			connectionListener.onDisconnected();
		}
        xmppListener.onXmppDisconnected();
        // The stored room objects are dropped, so getRoomById returns null until onRoomCreated
        // fills the map again.
        roomsById.clear();
    }

    @Override
    public void onConnectionFailed() {
    	
    	if (connectionListener != null) {
    		connectionListener.onConnectionFailed();
        }
        xmppListener.onXmppConnectionFailed();
        roomsById.clear();
    }

    @Override
    public void entriesAdded(Collection<String> addedEntries) {
        // The addresses are added to the contact manager.
        application.getXmppContactManager().addContacts(addedEntries);
    }

    @Override
    public void entriesDeleted(Collection<String> addedEntries) {
        // The parameter holds the deleted addresses, which are removed from the contact manager.
        application.getXmppContactManager().removeContacts(addedEntries);
    }

    @Override
    public void entriesUpdated(Collection<String> addedEntries) {
        // Updated entries are handled by adding them again, the same as new entries.
        application.getXmppContactManager().addContacts(addedEntries);
    }

    @Override
    public void presenceChanged(Presence presence) {
        String from = presence.getFrom();
        if (!TextUtils.isEmpty(from)) {
            // Cuts the resource off at the first '/', for example "name@server/phone" becomes
            // "name@server". A '/' at position 0 is left in place.
            int indexOf = from.indexOf("/");
            if (indexOf > 0) {
                from = from.substring(0, indexOf);
            }
        }
        // The bare address is compared case-insensitively with the configured username. The user's
        // own presence goes to the presence manager, and every other presence goes to the contact
        // manager.
        if (from.equalsIgnoreCase(ClientCommonApplication.getInstance().getUcConfiguration().getUsername())) {
            ClientCommonApplication.getInstance().getPresenceManager().onPresenceChanged(presence);
        } else {
            application.getXmppContactManager().updatePresence(from, presence);
        }
    }

    @Override
    public void onContactsRemoved(ArrayList<DbContact> removedEntries) {
        application.getXmppContactManager().updateRoster(removedEntries);
    }

    @Override
    public void onVCardChanged(String addressUri) {
        Logger.info("com.belrito.xmpp.android.core", "onVCardsRetrieved " + addressUri);

    	application.getAvatarManager().refresh(addressUri);
    	application.getXmppContactManager().notifyVCardUpdated(addressUri);
    }

    @Override
    public void onOwnVCardLoaded(String sipUri, byte[] image, String roomJid, ConferenceData currentUserData) {
        // The avatar is replaced only when the vCard carries an image.
        if (image != null) {
            application.getAvatarManager().setAvatarBytes(image);
        }

        // The room data is filled even when the room jid or conference data is null, whatever the
        // manager does with them.
        application.getMyRoomManager().populateMyRoomData(roomJid, currentUserData);
        if (ClientCommonApplication.getInstance().getUcConfiguration().getSipUser() != null && ClientCommonApplication.getInstance().getUcConfiguration().isSipLoginEnabled()) {
            // Built only when a SIP user is set and SIP login is enabled, as "sip:" + user + "@" +
            // domain, for example "sip:user@domain".
            String profSipUri = "sip:" + application.getUcConfiguration().getSipUser() + "@" + application.getUcConfiguration().getSipDomain();
            // profSipUri always starts with "sip:", so this comes down to whether the vCard's uri
            // differs from it. A null vCard uri therefore triggers the update.
            boolean shouldUpdate = (TextUtils.isEmpty(profSipUri) && TextUtils.isEmpty(sipUri)) || (!TextUtils.isEmpty(profSipUri) && !profSipUri.equals(sipUri));
            if (shouldUpdate) {
                xmppService.sendSipUriCommand(profSipUri);
            }
        }
    }

    @Override
    public void onRoomCreated(ChatRoom room) {
        // Keyed by room jid. An existing entry for the same jid is replaced by the new session's
        // object.
        roomsById.put(room.getJid(), room.getMultiUserChat());
        // the room's chat is listed (or kept) and takes this session's messages and presences
        GroupChatBean chat = ChatManager.getInstance().getGroupChat(room.getJid());
        // An existing chat is reused so that its history stays. A new one starts with the member
        // map stored for the room.
        if (chat == null) {
            chat = new GroupChatBean(room, getRoomMemberMap(room.getJid()));
            ChatManager.getInstance().addGroupChat(chat);
        }
        // Binds the chat to this session's room object, whether the chat was found or just
        // created.
        chat.changeRoom(room, null);
        chat.setSessionActive(true);
        // the user's own presence came with the join, before the chat listened: the own room is shared now
        if (room.getJid().equals(ChatManager.getInstance().getOwnRoomId())) {
            ChatManager.getInstance().onSharingStarted(chat, application.getUcConfiguration().getUserJid());
        }
        // Asks the service to update the room's info after every create or join.
        registerRoom(room.getJid());
        // Every room listener is told on each create and each successful join.
        for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
            listener.onRoomJoined(room);
        }
    }

    /**
     * A room the user joined (or opened again) is handled like one the user created.
     */
    @Override
    public void onRoomJoinResult(String roomJid, boolean success) {
        // Nothing happens when the join failed or the connection state does not hold the room.
        // Otherwise the room is handled like a created one.
        ChatRoom room = success ? xmppService.getConnectionState().getJoinedRoom(roomJid) : null;
        if (room != null) {
            onRoomCreated(room);
        }
    }

    @Override
    public void onInvitationReceived(String room, String inviterJid, String password) {
        // Invitations arriving from the server have no inviter name. showRoomInvite is the path
        // that supplies one.
        ClientCommonApplication.getInstance().getInvitationQueue().addRoomInvite(inviterJid, "", room, password);
    }

    public static void showRoomInvite(String room, String inviterJid, String inviterName, String password){
        ClientCommonApplication.getInstance().getInvitationQueue().addRoomInvite(inviterJid, inviterName, room, password);
    }

    @Override
    public void onAddressbookUpdated(ContactStore addressbook) {
        application.getXmppContactManager().updateAddressBook(addressbook);
    }

    @Override
    public void onRoomsRetrieved(Collection<HostedRoom> rooms) {
        // The retrieved room list is handed over to ChatManager.
        ChatManager.getInstance().setRooms(rooms);
    }

    public void sendRoomMessage(com.belrito.xmpp.android.storage.ChatMessage message, String roomId) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // The message is passed to the service's saveRoomMessage for the room, under the local
        // user.
        xmppService.saveRoomMessage(localUser, message, roomId);
    }

    public void leaveRoom(String roomName) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // Leaves the room by its name through the service. roomsById keeps its entry until
        // removeRoom or a stop.
        xmppService.leaveRoom(roomName);
    }

    public void joinRoom(String roomName) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        xmppService.joinGroupChatCommand(roomName);
    }

    /**
     * Enters the user's own room.
     */
    public void joinMyRoom() {
        // Joins with whatever id ChatManager holds for the own room.
        joinRoom(ChatManager.getInstance().getOwnRoomId());
    }

    public void declineRoom(String roomName, String inviter) {
        // The decline goes to the service together with the inviter.
        xmppService.declineGroupChatCommand(roomName, inviter);
    }

    public ArrayList<com.belrito.xmpp.android.storage.ChatMessage> getRoomMessages(String roomId) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getRoomMessages(localUser, roomId);
    }

    public ArrayList<ChatRoom> getRooms() {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        return xmppService.getRooms(localUser);
    }

    public void setTypingNotificationListener(ChatListener mListener){
        typingNotificationListener = mListener;
    }

    public ChatListener getTypingNotificationListener(){
        return typingNotificationListener;
    }

    public Chat getChat(String userXmppId){
        return xmppService.findChat(userXmppId);
    }

    public MultiUserChat getRoomById(String roomId) {
        // Null for a room not created or joined in this session, and null after a stop, a failure
        // or removeRoom.
        return roomsById.get(roomId);
    }

    /**
     * Forgets the room's session object (the chat left it).
     */
    /**
     * A message of an existing 1:1 chat arrived: the chat list shows it.
     */
    public void updateChat(String uri) {
        // The uri is not used; the whole chat list is refreshed.
        ChatManager.getInstance().notifyChatsChanged();
    }

    public void removeRoom(String roomId) {
        // Only forgets the room object. The service is not told anything.
        roomsById.remove(roomId);
    }

    /**
     * A guest is in one of the user's rooms: the guest lists change.
     */
    public void onGuestOccupantJoined(String jid) {
        // The jid is not used; every room listener just re-reads the guest lists.
        for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
            listener.onPendingGuestsChanged();
        }
    }

    public void removeContactFromAddressbook(Contact contact, ContactStore forAddressbook) {
        // Address book changes go through the service's extended manager.
        xmppService.getExtendedManager().removeContact(contact, forAddressbook);
    }

    public void removeGroupFromAddressbook(ContactGroup group, ContactStore forAddressbook) {
        xmppService.getExtendedManager().removeGroup(group, forAddressbook);
    }

    public void editContactInAddressbook(Contact contact, ContactStore forAddressbook) {
        xmppService.getExtendedManager().editContact(contact, forAddressbook);
    }

    public void editGroupInAddressbook(ContactGroup group, ContactStore forAddressbook) {
        xmppService.getExtendedManager().editGroup(group, forAddressbook);
    }

    public int getPresenceState(){
        // Returns the stored availability, or the same default that connect uses when none is
        // stored.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(application);
        int available;
        if (ClientCommonApplication.getInstance().isDefaultAvailable()) {
        	available = 0;
        } else {
        	available = -10;
        }
        return preference.getInt(xmppService.getStatusKey(), available);
    }

    public String getStatusText(){
        String statusText = "";
        XmppConfig cc = xmppService.getConfig();
        // Returns "" when there is no config. The config's status message itself may still be
        // null.
        if (cc != null) {
        	statusText = cc.getStatusMessage();
        }
        return statusText;
    }

    /**
     * Fetches the rooms of the MUC service (the room search's refresh); they come back through
     * onRoomsRetrieved.
     */
    public void syncRoster(){
        // The results reach ChatManager through onRoomsRetrieved.
        xmppService.sendRetrieveRoomsCommand();
    }

    public void registerRoom(String roomId) {
        // Asks the service to update the room's info. onRoomCreated calls this for each room.
        xmppService.sendUpdateRoomInfoCommand(roomId);
    }
    
    @Override
    public void onRoomInfoUpdated(ChatRoom updatedRoom) {
        ((GroupChatBean) ChatManager.getInstance().findChat(updatedRoom.getJid())).updateRoom(updatedRoom);
        // The chat list is refreshed after the stored room is updated.
        ChatManager.getInstance().notifyChatsChanged();
    }

    @Override
    public void onRoomRestricted(String roomId, boolean isRestricted) {
        // The restriction is recorded only on a known group chat.
        ChatBean chatBean = ChatManager.getInstance().findChat(roomId);
        if (chatBean != null && chatBean instanceof GroupChatBean){
            ((GroupChatBean) chatBean).setRestricted();
        }

        // Listeners are told of a failed join even when the room's chat is not known.
        for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
            listener.onGroupChatJoinFailed(isRestricted);
        }
    }

    public void addBridgeListener(MyRoomCallBridgeListener bridgeListener) {
        xmppService.setMyRoomCallBridgeListener(bridgeListener);
    }

    public void addBridge(MyRoomCallBridge myRoomCallBridge) {
        xmppService.sendMyRoomCallBridge(myRoomCallBridge);
    }

    /**
     * Writes the My Room conference data into the own room's configuration when it differs from
     * the data the room holds (oldInfo, null when unknown).
     */
    public void updateMyRoomInfo(ConferenceData oldInfo, ConferenceData newInfo) {
        // Compares six fields with null-safe TextUtils.equals, so two null values count as equal.
        // For example, a change to the security pin alone still sends the new data.
        if (oldInfo == null || !TextUtils.equals(oldInfo.getType(), newInfo.getType())
                || !TextUtils.equals(oldInfo.getRoomNumber(), newInfo.getRoomNumber())
                || !TextUtils.equals(oldInfo.getConferenceId(), newInfo.getConferenceId())
                || !TextUtils.equals(oldInfo.getBridgeId(), newInfo.getBridgeId())
                || !TextUtils.equals(oldInfo.getSecurityPin(), newInfo.getSecurityPin())
                || !TextUtils.equals(oldInfo.getCallId(), newInfo.getCallId())) {
            xmppService.sendMyRoomData(newInfo);
        }
    }

    /**
     * Stores the own room id in the vCard when it changed.
     */
    public void changeMyRoomId(String oldRoomId, String newRoomId) {
        // Null-safe comparison: null to null sends nothing, while null to any id sends it.
        if (!TextUtils.equals(oldRoomId, newRoomId)) {
            xmppService.sendMyRoomIdCommand(newRoomId);
        }
    }

    @Override
    public void onGuestLinkReceived(String guestLinkData, String roomId, int action) {
        // A null link payload produces no event.
        if (guestLinkData != null) {
            try {
                // If the profile has to be fetched and XsiException is thrown, the exception is
                // swallowed and no link is delivered.
                XsiClient xsiManager = ClientCommonApplication.getInstance().getXsiClient();
                UserProfileData profileData = ClientCommonApplication.getInstance().getUserProfileData();
                // The cached profile is used first. Only when it is missing is it fetched through
                // the XSI client.
                if(profileData == null){
                    profileData = xsiManager.getUserProfile();
                }
                // For example "Ann Lee". Missing names show up as "null" in the string.
                String username = profileData.getFirstName() + " " + profileData.getLastName();
                String device = CallController.getInstance().getCurrentUsername();

                StringBuilder data = new StringBuilder();
                data.append(username);
                data.append(',');
                data.append(device);
                data.append(',');
                data.append(guestLinkData);

                //encoding all the data into one string
                String encodedString = Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
                // The link is the guest base URL plus "?join=" plus the Base64 of
                // "name,device,payload". NO_WRAP keeps the encoded text on one line with no
                // newline, and getBytes uses the platform default charset.
                StringBuilder clientLink = new StringBuilder();
                clientLink.append(ClientCommonApplication.getInstance().getUcConfiguration().getGuestBaseUrl());
                clientLink.append("?join=");
                clientLink.append(encodedString);

                // Each room listener gets the same link, the user's name, the room and the action.
                for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
                    listener.onGuestLinkReady(clientLink.toString(), username, roomId, action);
                }

            } catch (XsiException e) {
            }
        }
    }

    @Override
    public void onGuestRequest(com.belrito.xmpp.android.service.Guest guestIQ) {
    	// With guests turned off in the configuration, the request is ignored: it is not queued,
    	// timed or shown.
    	if (ClientCommonApplication.getInstance().getUcConfiguration().isGuestEnabled()) {
    		pendingGuests.push(guestIQ);
            GuestTimerTask timerTask = new GuestTimerTask(guestIQ);
            guestTimerTasks.put(guestIQ, timerTask);
            // The timeout is in seconds and scheduled in milliseconds; a timeout of 60 fires after
            // 60000 ms.
            timer.schedule(timerTask, guestIQ.getTimeout() * 1000);

            for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
                listener.onPendingGuestsChanged();
            }

            // Passes true to the notifier, unlike the false used after removals.
            updateGuestNotification(true);
    	}
    }

    /**
     * Queues a guest request and always shows the guest notification.
     * The guest is removed from the pending guest list after its timeout.
     *
     * @param guestIQ the Guest object;
     */
    public void onGuestRequestQueued(com.belrito.xmpp.android.service.Guest guestIQ) {
        if (ClientCommonApplication.getInstance().getUcConfiguration().isGuestEnabled()) {
            pendingGuests.push(guestIQ);
            GuestTimerTask timerTask = new GuestTimerTask(guestIQ);
            guestTimerTasks.put(guestIQ, timerTask);
            timer.schedule(timerTask, guestIQ.getTimeout() * 1000);

            for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
                listener.onPendingGuestsChanged();
            }

            // The count is at least one after the push. The notification for the top guest is
            // shown with no check of open rooms or foreground state, which is where this differs
            // from updateGuestNotification.
            int pendingGuestsCount = pendingGuests.size();
            boolean showGuestNotification = pendingGuestsCount > 0;

           if (showGuestNotification) {
                application.getChatNotifier().showPendingGuestNotification(pendingGuests.peek(), pendingGuestsCount, true);
            } else {
                application.getChatNotifier().cancelPendingGuestNotification();
            }
        }
    }

    public void lockRoom(String roomJid){
        // Locks the room through the service; unlockRoom below sends the same command with false.
        xmppService.lockRoom(roomJid, true);
    }

    public void unlockRoom(String roomJid){
        xmppService.lockRoom(roomJid, false);
    }

    public void acceptGuest(com.belrito.xmpp.android.service.Guest guestIQ) {
    	// With an active session the guest is admitted at once. Otherwise the acceptance is kept
    	// for onConnected.
    	if (isSessionActive()) {
    		admitGuest(guestIQ);
    	} else {
    		// The expiry timer keeps running. If it fires before the session returns, removeGuest
    		// takes the guest out of acceptedGuests as well, and onConnected no longer admits it.
    		acceptedGuests.add(guestIQ);
    		 //remove the guest from pendingGuests
            pendingGuests.remove(guestIQ);

            for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
                listener.onPendingGuestsChanged();
            }

            // Passes false to the notifier while the guest lists shrink.
            updateGuestNotification(false);

            // The connectivity check is what can bring the session back, and onConnected then
            // admits the guest.
            application.getConnectionManager().checkConnectivity();
    	}
    }

    /**
     * Accepts the guest on the server and removes it from the guest lists.
     *
     * @param guestIQ the Guest object.
     */
    private void admitGuest(com.belrito.xmpp.android.service.Guest guestIQ) {
    	// Only the log line is skipped for a null guest. The removal, timer cancel and send still
    	// run.
    	if (guestIQ != null) {
            Logger.info(Logger.getTag(XmppManager.class) + " GUEST_IQ",
                    "Accepting iq from " + guestIQ.getFrom() +
                            "; firstname: " + guestIQ.getFirstName() +
                            "; lastname: " + guestIQ.getLastName() +
                            "; displayname" + guestIQ.getDisplayName()
            );
        }

    	// The guest leaves the local lists and its timer is cancelled before the IQ goes out.
    	removeGuest(guestIQ);

        cancelGuestTimer(guestIQ);

        // Acceptance is sent with sendGuestIq. declineGuest uses sendGuestUpdateIq instead.
        xmppService.sendGuestIq(guestIQ);
	}

    public void rejectGuest(com.belrito.xmpp.android.service.Guest guestIQ) {
    	if (isSessionActive()) {
    		// With an active session the guest is declined at once. Otherwise the rejection waits
    		// in rejectedGuests, with the same timer caveat as acceptGuest.
    		declineGuest(guestIQ);
    	} else {
    		rejectedGuests.add(guestIQ);
    		//remove the guest from pendingGuests
            pendingGuests.remove(guestIQ);

            for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
                listener.onPendingGuestsChanged();
            }

            updateGuestNotification(false);

            application.getConnectionManager().checkConnectivity();
    	}
    }

    private void declineGuest(com.belrito.xmpp.android.service.Guest guestIQ) {
		if (guestIQ != null) {
            Logger.info(Logger.getTag(XmppManager.class) + " GUEST_IQ",
                    "Rejecting iq from " + guestIQ.getFrom() +
                            "; firstname: " + guestIQ.getFirstName() +
                            "; lastname: " + guestIQ.getLastName() +
                            "; displayname" + guestIQ.getDisplayName()
            );
        }

        removeGuest(guestIQ);

        cancelGuestTimer(guestIQ);
        // Rejection is sent as a guest update IQ.
        xmppService.sendGuestUpdateIq(guestIQ);
	}
    
    public void removeGuestFrom(String from) {
        // remove the first pending guest coming from the given address
        for (com.belrito.xmpp.android.service.Guest guestIQ : pendingGuests) {
            // Prefix match, so "guest@server" also matches "guest@server/res". Only pending guests
            // are searched.
            if (guestIQ.getFrom().startsWith(from)) {
                removeGuest(guestIQ);
                // Stopping after the first removal means the stack's iterator is never advanced
                // after a change to the stack.
                break;
            }
        }
    }

    /**
     * This runs on the main thread on expiry as well as on callers' threads. Each list loses only
     * its first matching entry.
     */
    private void removeGuest(com.belrito.xmpp.android.service.Guest guestIQ) {
    	// Removal uses Guest equality. Each list drops at most one matching entry, and the timer
    	// is left as it is.
    	pendingGuests.remove(guestIQ);
    	//remove the guest from both accepted and rejected guests list
    	acceptedGuests.remove(guestIQ);
    	rejectedGuests.remove(guestIQ);

        for (com.belrito.android.common.listeners.ConferenceReceiveEventListener listener : listeners) {
            listener.onPendingGuestsChanged();
        }

        // Passes false, so the notification is updated or cancelled without a new alert.
        updateGuestNotification(false);
	}

    private void cancelGuestTimer(com.belrito.xmpp.android.service.Guest guestIQ) {
		// The local variable shadows the Timer field, which is why this.timer is used below.
		GuestTimerTask timer = guestTimerTasks.get(guestIQ);
        if (timer != null) {
            timer.cancel();
            // purge clears cancelled tasks out of the timer's queue.
            this.timer.purge();
        }
	}

    /**
     * Asks the server for the room's guest link; it comes back through onGuestLinkReceived.
     */
    public void copyGuestLink(String roomId) {
        // The link comes back as data through onGuestLinkReceived.
        xmppService.sendGuestLinkRequest(roomId);
    }

    public void resetGuestLink(String roomId) {
        // Asks the service to reset the room's guest link.
        xmppService.sendGuestLinkReset(roomId);
    }

    public Stack<com.belrito.xmpp.android.service.Guest> getPendingGuests() {
        // Returns the stack itself, so any change a caller makes also changes the pending list
        // used here.
        return pendingGuests;
    }

    private void updateGuestNotification(boolean notify) {
        int pendingGuestsCount = pendingGuests.size();
        // Shown only with pending guests and either an open room, or the app in the foreground
        // while not connected. For example, two pending guests, no open room and the app in the
        // background cancel the notification.
        boolean showGuestNotification = pendingGuestsCount > 0 && (ChatManager.getInstance().hasOpenRoom() || (application.isInForeground() && !application.isConnected()));

        if (showGuestNotification) {
            // The most recent request is shown, together with the total count.
            application.getChatNotifier().showPendingGuestNotification(pendingGuests.peek(), pendingGuestsCount, notify);
        } else {
            application.getChatNotifier().cancelPendingGuestNotification();
        }
    }

    public HashMap<String,ArrayList<String>> getRoomMemberMap(String roomJid) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // The room's member map is read from stored guests through the service's getGuests.
        return xmppService.getGuests(localUser, roomJid);
    }

    public void addRoomGuest(String roomJid, String xmppId, String firstName, String lastName) {
        String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
        // Stores the guest for the room under the local user's storage.
        xmppService.saveGuest(localUser, roomJid, xmppId, firstName, lastName);
    }

    public void setRulesListener(PresenceRulesListener listener) {
    	this.rulesListener = listener;
    }

    public void clearRulesListener() {
    	this.rulesListener = null;
    }

    @Override
    public void onRulesUpdated(ArrayList<PresenceRule> rules) {
    	// Rules are dropped while no listener is set.
    	if (rulesListener != null) {
    		rulesListener.onRulesLoaded(rules);
    	}
    }

    /**
     * A plain method, not a callback override. Nothing happens while no listener is set.
     */
    public void onRulesSaveFailed() {
    	if (rulesListener != null) {
    		rulesListener.onSaveFailed();
    	}
    }

	public boolean isAggregatedSignIn() {
		// Reports the aggregation flag that connect last wrote into the configuration.
		return xmppService.getConfig().isAggregationSupported();
	}

	public void resetSession() {
		// Asks the service for the custom presence rules.
		xmppService.requestCustomPresenceRules();
	}

	public void sendRules(ArrayList<PresenceRule> rules) {
		// Hands the rules to the service's setCustomPresenceRules.
		xmppService.setCustomPresenceRules(rules);
	}
	
	public boolean isRecording() {
		return xmppService.getConfig().isRecording();
	}
	
	public String getDisplayName() {
		return xmppService.getConfig().getDisplayName();
	}

	public void fetchRoster() {
		String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
		xmppService.checkAddressbook();
	}

	public void fetchRoomDetails(String roomAddress) {
		String localUser = org.jivesoftware.smack.util.StringUtils.parseName(application.getUcConfiguration().getUsername());
		xmppService.sendUpdateRoomInfoCommand(roomAddress);
	}

	public void startPacketLog() {
		// Tracing is switched on only when packet logging is enabled. Otherwise the call does
		// nothing.
		if (xmppService.getConfig().isPacketLogEnabled()) {
			xmppService.getConfig().setPacketTraceEnabled(true);
		}
	}

	public void stopPacketLog() {
		if (xmppService.getConfig().isPacketLogEnabled()) {
			xmppService.getConfig().setPacketTraceEnabled(false);
		}
	}

	public void setLogPackets(boolean log) {
		// Sets only the enabled flag. Tracing starts with the next startPacketLog.
		xmppService.getConfig().setPacketLogEnabled(log);
	}
	
	public boolean isLogging() {
		// Reports tracing, not the enabled flag.
		return xmppService.getConfig().isPacketTraceEnabled();
	}

	public void setPackageName(String pgName) {
		// The package name is passed to the service's clearData.
		xmppService.clearData(pgName);
	}

    @Override
    public void onAvatarUpdated() {
        // Shows a toast with the avatar-updated text in the application context.
        com.belrito.android.logging.Toaster.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.avatar_updated));
    }
}
