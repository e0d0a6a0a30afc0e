/*
 * Keeps one Smack XMPP connection for the app and mirrors its roster, vCards, messages and rooms
 * into a local MessageRetention store. goOnline builds one or more connection configurations and
 * connectToHosts tries them in turn; connectTo connects, follows SeeOtherHostException redirects
 * and logs in, then registers this object and helper listeners on the connection. Most public
 * methods put a command code into a Bundle and post it to CommandHandler, which runs on the
 * CommandThread Looper and hands network work to short-lived threads. Smack callbacks for the
 * roster, presence, subscriptions and chats update the store, which is only touched while holding
 * its monitor, and are passed on to the ListenerRegistry. While keepAwake is set, a
 * reference-counted partial wake lock is held around each packet received or sent.
 */
package com.belrito.xmpp.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.util.StringUtil;
import com.belrito.xmpp.android.bridge.CallBridgeFetchThread;
import com.belrito.xmpp.android.bridge.CallBridgeSetThread;
import com.belrito.xmpp.android.bridge.MyRoomCallBridge;
import com.belrito.xmpp.android.bridge.MyRoomCallBridgeListener;
import com.belrito.xmpp.android.extended.AddressbookSyncThread;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.extended.ExtendedManager;
import com.belrito.xmpp.android.extended.ProductInfo;
import com.belrito.xmpp.android.extended.RosterSyncThread;
import com.belrito.xmpp.android.service.core.AvatarDecoder;
import com.belrito.xmpp.android.service.core.ConnectionState;
import com.belrito.xmpp.android.service.core.ListenerRegistry;
import com.belrito.xmpp.android.service.core.PubsubDiscovery;
import com.belrito.xmpp.android.service.core.XmppConfig;
import com.belrito.xmpp.android.storage.ChatMessage;
import com.belrito.xmpp.android.storage.DbContact;
import com.belrito.xmpp.android.storage.MessageRetention;
import com.belrito.xmpp.android.sync.DataSyncThread;
import com.belrito.xmpp.android.sync.StatusSyncThread;
import com.belrito.xmpp.android.trace.PacketTrace;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketHook;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;

public class XmppManager implements InvitationListener, ChatManagerListener, ConnectionListener, PacketListener, RosterListener, PacketHook {

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile XmppManager instance;
	private ConnectionCreationListener connectionListener;
	private final MessageRetention contactDatabase;
	/**
	 * Replaced by connectTo on every new connection attempt and read from many worker threads
	 * without a lock; package-private so the helper listeners created with this manager can reach
	 * it.
	 */
	XMPPConnection connection;
	/**
	 * Holds the numeric connection state that the callbacks and connectTo switch on, plus the
	 * joined rooms, chats and cached contact cards.
	 */
	private ConnectionState connectionState;
	private CommandHandler commandHandler;
	/**
	 * Counted down exactly once, by CommandThread after it has created commandHandler; sendCommand
	 * waits on it, so commands posted right after construction are not lost.
	 */
	private final CountDownLatch commandHandlerReady = new CountDownLatch(1);
	/**
	 * Serializes every load, change and publish of a vCard so that two threads editing the own
	 * vCard cannot interleave and overwrite each other's fields.
	 */
	private Object vCardLock = new Object();
	XmppConfig config;
	Context context;
	ListenerRegistry listeners;
	private ExtendedManager extendedManager;
	private MyRoomCallBridgeListener myRoomBridgeListener;
	String mucServiceJid;
	private String pubsubServiceJid;
	/**
	 * Lower-cased bare addresses we asked to subscribe to; a later subscribe request from one of
	 * them is approved without asking the user. Guarded by synchronizing on the list itself.
	 */
	private ArrayList<String> pendingSubscriptions = new ArrayList<String>();
	private PowerManager.WakeLock wakeLock;
	/**
	 * Gates the packet hooks: true once a start command runs, false again when the stop thread has
	 * disconnected. Only while it is true do packets acquire the wake lock.
	 */
	private boolean keepAwake;
	/**
	 * User lists waiting for a room participants answer, keyed by the packet ID of the
	 * RoomParticipantsIq that carried them.
	 */
	HashMap<String, ArrayList<String>> pendingRoomParticipants = new HashMap<String, ArrayList<String>>();

	/**
	 * Only the context of the first call is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static XmppManager getInstance(Context context) {
		if (instance == null) {
			synchronized (XmppManager.class) {
				if (instance == null) {
					instance = new XmppManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The command thread assigns commandHandler only after its Looper is prepared, so sendCommand
	 * waits until that thread has assigned it.
	 */
	private XmppManager(Context context) {
		this.context = context;
		contactDatabase = new MessageRetention(context);
		connectionState = new ConnectionState();
		config = new XmppConfig();
		listeners = new ListenerRegistry();
		// Starts the Looper thread before anything can call sendCommand; sendCommand blocks on
		// commandHandlerReady until that thread has created the handler.
		new CommandThread("XMPPHandler Thread").start();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Reference counted, so each acquire in packetReceived or packetSending needs its own
		// release; ON_AFTER_RELEASE keeps the screen on briefly after the last release.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, XmppManager.class.getName());
		wakeLock.setReferenceCounted(true);
	}

	public final ConnectionState getConnectionState() {
		return connectionState;
	}

	public final ListenerRegistry getListeners() {
		return listeners;
	}

	public final void setConfig(XmppConfig config) {
		this.config = config;
	}

	public final XmppConfig getConfig() {
		return config;
	}

	/**
	 * Only passes the name to the store's setPackageName, under the store monitor like every other
	 * store access.
	 */
	public final void clearData(String name) {
		synchronized (contactDatabase) {
			contactDatabase.setPackageName(name);
		}
	}

	/**
	 * Starts from every stored contact of the current login and removes each roster entry from
	 * that list as it is saved, so what remains is deleted and returned. Removal relies on
	 * DbContact equality. Example: stored a, b, c and roster a, c leave b, which is deleted and
	 * returned. An entry whose save throws stays in the list and is therefore deleted too.
	 */
	private ArrayList<DbContact> syncContacts(Roster roster) {

		ArrayList<DbContact> contactsToDelete = new ArrayList<DbContact>();
		Collection<RosterEntry> entries = roster.getEntries();

		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			contactsToDelete = contactDatabase.getContacts(login);
			for (RosterEntry entry : entries) {
				if (entry.getUser() != null) {
					try {
						DbContact contactToStore = storeRosterEntry(login, entry);
						contactsToDelete.remove(contactToStore);
					} catch (Exception e) {
					}
				}
			}
			// remove all the stale contacts
			for (DbContact contactToDelete : contactsToDelete) {
				contactDatabase.deleteContact(login, contactToDelete.getUserId());
			}
			return contactsToDelete;
		}
	}

	/**
	 * The removed contacts are reported to each core listener even when the list is empty.
	 */
	private Roster loadRoster(ArrayList<CoreListener> coreListeners) {
		Roster roster = connection.getRoster();
		ArrayList<DbContact> contactsToDelete = syncContacts(roster);
		for (CoreListener eventListener : coreListeners) {
			eventListener.onContactsRemoved(contactsToDelete);
		}
		return roster;
	}

	@Override
	public final void connectionClosed() {
		// State 1000 is the value every closing path in this class sets; listeners learn of the
		// close only here.
		connectionState.setState(1000);
		for (CoreListener eventListener : listeners.getCoreListeners()) {
			eventListener.onConnectionClosed();
		}
	}

	/**
	 * What an error close means depends on how far connectTo got. States 4000 and 2000 are set
	 * during and just after connect, before login: a redirect there connects again to the named
	 * host, any other error sets 5000 and is reported. State 3000, set after a full login, is
	 * reported as a plain close. Other states are ignored.
	 */
	@Override
	public final void connectionClosedOnError(final Exception e) {
		Logger.error("com.belrito.xmpp.android.service", "connectionClosedOnError()", e);
		int currentState = connectionState.getState();
		final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
		switch (currentState) {
		case 4000:
		case 2000:
			if (e instanceof SeeOtherHostException) {
				// State 6000 marks the redirect in progress; connectTo checks it so that a failed
				// login during the redirect is not rethrown.
				connectionState.setState(6000);
				// The redirect host is "host" or "host:port". Example: "h:5223" gives port 5223;
				// "h" or "h:x" leave port 0, which buildConnectionConfig replaces by the
				// configured port.
				String[] hostinfo = ((SeeOtherHostException) e).getHost().split(":");
				String host = hostinfo[0];
				int port = 0;
				if (hostinfo.length > 1) {
					try {
						port = Integer.parseInt(hostinfo[1]);
					} catch (Exception ex) {
						port = 0;
					}
				}
				ConnectionConfiguration cc = buildConnectionConfig(host, port);
				if (config.useHostAsServiceName()) {
					cc.setServiceName(host);
				}
				try {
					String statusText = config.getStatusMessage();
					// Reconnects with the priority last saved in preferences rather than the one
					// the user first started with.
					int priority = getSavedPresenceMode();
					connectTo(cc, priority, statusText, true);
				} catch (Exception ex) {
					// Any connect or login failure after a redirect ends in the shared failure
					// path, which reports onConnectionFailed unless 5000 was already set.
					handleConnectFailure();
				}
			} else {
				connectionState.setState(5000);
				for (CoreListener eventListener : coreListeners) {
					eventListener.onConnectionError(e);
				}
			}
			break;
		case 3000:
			connectionState.setState(1000);
			for (CoreListener eventListener : coreListeners) {
				eventListener.onConnectionClosed();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void reconnectingIn(int seconds) {
	}

	@Override
	public final void reconnectionFailed(Exception e) {
	}

	@Override
	public final void reconnectionSuccessful() {
		// Runs on its own thread so listeners do not run on Smack's reconnection thread; true
		// tells onConnected this was an automatic reconnection, unlike the false passed after a
		// normal login.
		new Thread() {
			@Override
			public void run() {
				getConnectionState().setState(3000);
				for (CoreListener eventListener : getListeners().getCoreListeners()) {
					eventListener.onConnected(true);
				}
			}
		}.start();
	}

	@Override
	public final void entriesAdded(final Collection<String> addresses) {
		// Runs on a new thread because processRosterEntry loads each contact's vCard over the
		// network. Each address is resolved in the roster, its subscription state written, the
		// entries saved, then each vCard loaded, then the roster listeners called. Addresses
		// without a roster entry are skipped, and a failing vCard load does not stop the others.
		new Thread() {
			@Override
			public void run() {
				Logger.debug("com.belrito.xmpp.android.service", "entriesAdded()" + String.valueOf(addresses));
				ArrayList<RosterEntry> fetchedRoster = new ArrayList<RosterEntry>();
				ArrayList<CoreListener> coreEventsListeners = getListeners().getCoreListeners();
				try {
					Roster roster = connection.getRoster();
					for (String address : addresses) {
						RosterEntry entry = roster.getEntry(address);
						if (entry != null) {
							fetchedRoster.add(entry);
							updateRosterSubscriptionFor(entry);
						}
					}
					storeRosterEntries(fetchedRoster);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				for (RosterEntry rosterEntry : fetchedRoster) {
					try {
						processRosterEntry(getConnectionState(), rosterEntry, coreEventsListeners);
					} catch (Exception ex) {
					}
				}
				for (RosterListener listener : getListeners().getRosterListeners()) {
					listener.entriesAdded(addresses);
				}
			}
		}.start();
	}

	/**
	 * Skips null entries and entries without a user; the caller's list is not changed.
	 */
	public final void storeRosterEntries(ArrayList<RosterEntry> fetchedRoster) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			for (RosterEntry entry : fetchedRoster) {
				if (entry != null && entry.getUser() != null) {
					storeRosterEntry(login, entry);
				}
			}
		}
	}

	/**
	 * Runs on the calling thread. Also used by the remove-contact command for addresses that are
	 * not in the roster, so the stored contact still goes away.
	 */
	@Override
	public final void entriesDeleted(Collection<String> addresses) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			for (String address : addresses) {
				contactDatabase.deleteContact(login, address);
			}
		}
		for (RosterListener listener : listeners.getRosterListeners()) {
			listener.entriesDeleted(addresses);
		}
	}

	@Override
	public final void entriesUpdated(final Collection<String> addresses) {
		Logger.debug("com.belrito.xmpp.android.service", "entriesUpdated()" + addresses);
		// Same steps as entriesAdded except that vCards are not reloaded; roster listeners are
		// called even when fetching the roster failed.
		new Thread() {
			@Override
			public void run() {
				ArrayList<RosterEntry> fetchedRoster = new ArrayList<RosterEntry>();
				try {
					Roster roster = connection.getRoster();
					for (String address : addresses) {
						RosterEntry entry = roster.getEntry(address);
						if (entry != null) {
							fetchedRoster.add(entry);
							updateRosterSubscriptionFor(entry);
						}
					}
					storeRosterEntries(fetchedRoster);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				for (RosterListener listener : getListeners().getRosterListeners()) {
					listener.entriesUpdated(addresses);
				}
			}
		}.start();

	}

	/**
	 * Handles only available and unavailable presences with a sender. A vcard_update event reloads
	 * the sender's vCard; own presences carrying the manual flag may update the saved priority;
	 * extended presence may rewrite the packet; the result goes to the roster listeners. Own
	 * presences are not passed on while this client is invisible.
	 */
	@Override
	public final void presenceChanged(Presence p) {
		if (p != null && p.getFrom() != null && (p.getType() == Presence.Type.available || p.getType() == Presence.Type.unavailable)) {
			Object value = p.getProperty("event");
			if (value != null && value instanceof String && ((String) value).equals("vcard_update")) {
				final ArrayList<CoreListener> coreEventsListeners = listeners.getCoreListeners();
				// contains matches any full JID of the own account, so presences of the user's
				// other resources count as own.
				if (p.getFrom().contains(config.getJid())) {
					notifyOwnVCard(coreEventsListeners);
				} else {
					try {
						Roster roster = connection.getRoster();
						String address = StringUtils.parseBareAddress(p.getFrom());
						RosterEntry rosterEntry = roster.getEntry(address);
						if (rosterEntry != null) {
							processRosterEntry(connectionState, rosterEntry, coreEventsListeners);
						}
					} catch (Exception ex) {
					}
				}
			}
			if (!(p.getFrom().contains(config.getJid()) && isInvisible())) {
				boolean isUpdatedManualTabletPresence = false;
				if (p.getFrom().contains(config.getJid())) {
					// The manual flag may arrive as a Smack property or as a raw properties
					// extension with a value child, so both forms are checked.
					Object isManual = p.getProperty("manual");
					if (isManual == null) {
						for (PacketExtension ext : p.getExtensions()) {
							if (ext.getElementName().equals("properties")) {
								DefaultPacketExtension prop = (DefaultPacketExtension) ext;
								isManual = prop.getValue("value");
								break;
							}
						}
					}
					// The saved priority is replaced and presence re-sent only when the incoming
					// one is lower, or the tablet rule changed it. Example: saved 10, incoming 5
					// saves 5 and re-sends; incoming 20 keeps 10. On a tablet an incoming -10
					// becomes 0, differs from -10, and 0 is saved.
					if (isManual != null && isManual instanceof String && ((String) isManual).equals("true")) {
						Presence newpresence = new Presence(p.getType(), p.getStatus(), p.getPriority(), p.getMode());
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						final int savedPriority = prefs.getInt(getStatusKey(), -10);
						if (config.isTablet() && newpresence.getPriority() == -10) {
							newpresence.setPriority(0);
							isUpdatedManualTabletPresence = true;
						}
						if (savedPriority > newpresence.getPriority() || newpresence.getPriority() != p.getPriority()) {
							SharedPreferences.Editor e = prefs.edit();
							e.putInt(getStatusKey(), newpresence.getPriority());
							e.commit();
							sendCurrentPresence();
						}
					}
				}
				// Labeled block: when an extended presence extension is applied, the break skips
				// the roster lookup so the rewritten packet, not the roster's aggregate, goes to
				// the listeners.
				extendedPresence: {
					try {
						if (config.isExtendedPresenceEnabled()) {
							for (PacketExtension ex : p.getExtensions()) {
								if (ex.getElementName().equals("presence")) {
									DefaultPacketExtension c = (DefaultPacketExtension) ex;
									String show = c.getValue("show");
									String priority = c.getValue("priority");
									String status = c.getValue("freeText");
									String type = c.getValue("type");
									String region = c.getValue("region");
									String locality = c.getValue("locality");
									String timezone = c.getValue("timezone");
									String country = c.getValue("country");
									String locationtext = c.getValue("locationtext");
									// Applies only when both show and priority are present, or
									// when the extension says unavailable.
									if (!(TextUtils.isEmpty(show) || TextUtils.isEmpty(priority)) || "unavailable".equals(type)) {
										if ("unavailable".equals(type)) {
											p.setType(Presence.Type.unavailable);
										} else {
											p.setType(Presence.Type.available);
										}
										if (!TextUtils.isEmpty(priority)) {
											// A non-numeric priority throws; the catch below logs
											// it, and listeners then receive the packet as far as
											// it was rewritten.
											p.setPriority(Integer.parseInt(priority));
										}
										if (!TextUtils.isEmpty(show)) {
											// "away" and "dnd" map to their modes; any other show
											// value becomes available.
											p.setMode("away".equals(show) ? Presence.Mode.away
													: "dnd".equals(show) ? Presence.Mode.dnd : Presence.Mode.available);
										}
										p.setStatus(status);
										// A geoloc extension is added only when at least one
										// location field is set; all five are copied, empty ones
										// included.
										if (!(TextUtils.isEmpty(region) && TextUtils.isEmpty(locality) && TextUtils.isEmpty(timezone)
												&& TextUtils.isEmpty(country) && TextUtils.isEmpty(locationtext))) {
											c = new DefaultPacketExtension("geoloc", "jabber:client");
											c.setValue("locality", locality);
											c.setValue("region", region);
											c.setValue("timezone", timezone);
											c.setValue("country", country);
											c.setValue("locationtext", locationtext);
											p.addExtension(c);
										}
										break extendedPresence;
									}
								}
							}
						}
						// The roster's presence for the sender replaces the packet; for own
						// presences the status text comes from the configuration, and the -10
						// priority is raised to 0 again when the tablet rule applied above.
						Presence loaded = connection.getRoster().getPresence(p.getFrom());
						if (loaded.getFrom().contains(config.getJid())) {
							loaded.setStatus(config.getStatusMessage());
							if (isUpdatedManualTabletPresence && loaded.getPriority() == -10) {
								loaded.setPriority(0);
							}
						}
						p = loaded;
					} catch (Exception e) {
						Logger.error("com.belrito.xmpp.android.service", "", e);
					}
				}
				for (RosterListener listener : listeners.getRosterListeners()) {
					listener.presenceChanged(p);
				}
			}
		}
	}

	@Override
	public final void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
			org.jivesoftware.smack.packet.Message message) {
		Logger.debug("com.belrito.xmpp.android.service", "multichat invitation received");
		ArrayList<CoreListener> coreEventsListeners = listeners.getCoreListeners();
		// Strips the resource from the inviter. Example: "a@b/phone" becomes "a@b"; a slash at
		// position 0 leaves the value unchanged.
		if (!TextUtils.isEmpty(inviter)) {
			int resourcePos = inviter.indexOf("/");
			if (resourcePos > 0) {
				inviter = inviter.substring(0, resourcePos);
			}
		}
		for (CoreListener handler : coreEventsListeners) {
			handler.onInvitationReceived(room, inviter, password);
		}
	}

	@Override
	public final void processPacket(Packet packet) {
		Logger.debug("com.belrito.xmpp.android.service", "processPacket()#started   packet=" + packet);
		// Casts without a check, so it depends on the SubscriptionPacketFilter it is registered
		// with in connectTo passing only presences.
		Presence p = (Presence) packet;
		String address = StringUtils.parseBareAddress(p.getFrom());
		if (!TextUtils.isEmpty(address)) {
			try {
				// Lower-cased so the address matches the lower-cased entries of
				// pendingSubscriptions.
				address = address.toLowerCase();
				Roster roster = connection.getRoster();
				RosterEntry entry = roster.getEntry(address);
				if (entry != null) {

					RosterPacket.ItemType subscriptionMode = entry.getType();
					RosterPacket.ItemStatus status = entry.getStatus();
					// Subscription types none or from with a pending request are stored as
					// "requested"; anything else as the enum name. Example: from plus pending
					// gives "requested"; to gives "to".
					String subscriptionType = ((RosterPacket.ItemType.none.equals(subscriptionMode)
							|| RosterPacket.ItemType.from.equals(subscriptionMode)) && RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(status)) ? "requested"
							: subscriptionMode.name();
					updateRosterSubscription(address, subscriptionType);

					// A subscribe is approved without asking when we asked them first or both
					// sides are already subscribed; otherwise the contact listeners decide.
					if (p.getType() == Presence.Type.subscribe) {
						boolean handled = false;
						boolean wasPending;
						synchronized (pendingSubscriptions) {
							wasPending = pendingSubscriptions.remove(address);
						}
						if (wasPending) {
							sendSubscribed(address);
							handled = true;
						}
						if (!handled && subscriptionMode == RosterPacket.ItemType.both) {
							sendSubscribed(address);
							handled = true;
						}

						if (!handled) {
							for (ContactListener listener : listeners.getContactListeners()) {
								listener.onSubscriptionRequested(address);
							}
						}
					} else if (p.getType() == Presence.Type.unsubscribe) {
						// An unsubscribe is confirmed and answered with our own unsubscribe,
						// ending the subscription both ways.
						sendUnsubscribed(address);
						sendUnsubscribe(address);

					} else if (p.getType() == Presence.Type.subscribed && subscriptionMode == RosterPacket.ItemType.both) {
						synchronized (pendingSubscriptions) {
							pendingSubscriptions.remove(address);
						}
					} else if (p.getType() == Presence.Type.unsubscribed && subscriptionMode != RosterPacket.ItemType.none) {
						sendUnsubscribe(address);
					}
				} else {
					// For senders not in the roster only subscribe requests are surfaced; other
					// subscription presences are ignored.
					if (p.getType() == Presence.Type.subscribe) {
						for (ContactListener listener : listeners.getContactListeners()) {
							listener.onSubscriptionRequested(address);
						}
					}
				}
			} catch (Exception e) {
			}
			Logger.debug("com.belrito.xmpp.android.service", "processPacket()#finished");
		}
	}

	private void sendUnsubscribed(String address) {
		Presence response = new Presence(Presence.Type.unsubscribed);
		response.setTo(address);
		try {
			connection.sendPacket((Packet) response);
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * A missing roster entry is created first, named by the address itself, so the approved
	 * contact appears in the roster.
	 */
	private void sendSubscribed(String address) {
		Roster roster = connection.getRoster();
		if (roster.getEntry(address) == null) {
			try {
				roster.createEntry(address, address, null);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "", e);
			}
		}
		Presence response = new Presence(Presence.Type.subscribed);
		response.setTo(address);
		try {
			connection.sendPacket((Packet) response);
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	private void sendUnsubscribe(String address) {
		try {
			Presence response = new Presence(Presence.Type.unsubscribe);
			response.setTo(address);
			try {
				connection.sendPacket((Packet) response);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
			for (Object listener : listeners.getContactListeners()) {
			}
		}
	}

	/**
	 * Always yields a NONE proxy with no host, port or credentials, because the type string is
	 * fixed.
	 */
	private static ProxyInfo createProxyConfig() {
		String proxyTypeString = "NONE";
		ProxyInfo.ProxyType proxyType = ProxyInfo.ProxyType.NONE;
		if (!TextUtils.isEmpty(proxyTypeString)) {
			proxyType = ProxyInfo.ProxyType.valueOf(proxyTypeString);
		}
		return new ProxyInfo(proxyType, null, 0, null, null);
	}

	/**
	 * Synchronized with connectToHosts and connectTo, so only one connect sequence runs at a time.
	 * When already authenticated it just re-sends presence and reports onConnected(false).
	 */
	public final synchronized void goOnline(int priority, String statusText, boolean isReconnect) {
		// Called directly (not through command 101) it ends a stop too, so the commands that follow
		// (presence first) are handled again after a sign-out and sign-in.
		if (commandHandler != null) {
			commandHandler.stopped = false;
		}
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			Logger.debug("com.belrito.xmpp.android.service", "already connected!");
			final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
			sendCurrentPresence();
			connectionState.setState(3000);
			for (CoreListener eventListener : coreListeners) {
				eventListener.onConnected(false);
			}
		} else {
			// Loading SmackConfiguration first runs Smack's startup classes in their configured
			// order, so the discovery manager's connection listener comes before those that use it.
			SmackConfiguration.getVersion();
			// The discovery identity is static, so it must be set before the connection is created
			// for it to apply.
			ServiceDiscoveryManager.setIdentityName("Business Communicator");
			ServiceDiscoveryManager.setIdentityType("pc");
			// The creation listener is made once and removed before being added again, so repeated
			// calls keep a single registration.
			if (connectionListener == null) {
				connectionListener = new ConnectionCreationListener() {
					@Override
					public final void connectionCreated(final Connection connection) {
						// we don't want to block the connection's own thread, hence we create a separate one
						new Thread() {
							@Override
							public final void run() {
								try {
									// Waits until the discovery manager exists for the new
									// connection, since registerDiscoFeatures adds its features to
									// that manager.
									while (ServiceDiscoveryManager.getInstanceFor(connection) == null) {
										// the discovery manager is not available yet
									}
									registerDiscoFeatures((XMPPConnection) connection);
								} catch (Exception e) {
								}
							}
						}.start();
					}
				};
			} else {
				Connection.removeConnectionCreationListener(connectionListener);
			}
			Connection.addConnectionCreationListener(connectionListener);
			// One configuration per resolved SRV target, or a single one for the configured domain
			// and port when SRV lookup is off or yields nothing; the service name then overrides
			// them all when configured.
			if (config.isConfigured()) {
				ArrayList<ConnectionConfiguration> connections = new ArrayList<ConnectionConfiguration>();
				String fetchHost = config.getDomain();
				int fetchPort = config.getPort();
				String resource = config.getServiceName();
				if (config.isSrvLookupEnabled()) {
					String probeIF = "_xmpp-client._tcp." + fetchHost;
					// Smack 3.2.1 resolves one SRV target of _xmpp-client._tcp.<domain>.
					ArrayList<DNSUtil.HostAddress> srvRecords = new ArrayList<DNSUtil.HostAddress>(Collections.singletonList(DNSUtil.resolveXMPPDomain(fetchHost)));
					Logger.debug("com.belrito.xmpp.android.service", "Default host: " + fetchHost + "; default port: " + fetchPort);
					if (srvRecords != null && !srvRecords.isEmpty()) {
						Logger.debug("com.belrito.xmpp.android.service", "Updating values from srv querry");
						for (DNSUtil.HostAddress record : srvRecords) {
							ConnectionConfiguration cc = new ConnectionConfiguration(record.getHost(), record.getPort(), resource, createProxyConfig());
							connections.add(cc);
						}
					} else {
						ConnectionConfiguration cc = new ConnectionConfiguration(fetchHost, fetchPort, resource, createProxyConfig());
						connections.add(cc);
					}
				} else {
					ConnectionConfiguration cc = new ConnectionConfiguration(fetchHost, fetchPort, resource, createProxyConfig());
					connections.add(cc);
				}

				if (config.useHostAsServiceName()) {
					for (ConnectionConfiguration cc : connections) {
						cc.setServiceName(fetchHost);
					}
				}
				connectToHosts(connections, priority, statusText, isReconnect);
			} else {
				Logger.warn("com.belrito.xmpp.android.service", "wrong config");
				// An incomplete configuration takes the same failure path as a failed connect, so
				// listeners get onConnectionFailed.
				handleConnectFailure();
			}
		}
	}

	private void registerDiscoFeatures(XMPPConnection xmppConnection) {
		// Manual mode makes Smack hand subscription requests to processPacket instead of accepting
		// or rejecting them itself.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
		addDiscoFeature(sdm, "http://jabber.org/protocol/cap");
		addDiscoFeature(sdm, "urn:xmpp:ping");
		addDiscoFeature(sdm, "vcard-temp");
		addDiscoFeature(sdm, "jabber:iq:version");
		addDiscoFeature(sdm, "urn:xmpp:time");
		addDiscoFeature(sdm, "http://jabber.org/protocol/disco#info");

		if (config.isMucEnabled()) {
			addDiscoFeature(sdm, "http://jabber.org/protocol/muc");
			addDiscoFeature(sdm, "muc_passwordprotected");
			addDiscoFeature(sdm, "muc_hidden");
			addDiscoFeature(sdm, "muc_temporary");
			addDiscoFeature(sdm, "muc_open");
			addDiscoFeature(sdm, "muc_unmoderated");
			addDiscoFeature(sdm, "muc_nonanonymous");
			// The MUC features and invitation listener are registered only when MUC is enabled in
			// the configuration.
			sdm.setNodeInformationProvider("#", new MucNodeInformationProvider(this));
			MultiUserChat.addInvitationListener(connection, this);
		}
	}

	/**
	 * Disconnects only a connection that is up but not logged in. This object is removed as
	 * connection listener first so that disconnect does not also trigger connectionClosed.
	 * onConnectionFailed is skipped when state 5000 shows the error was already reported; the
	 * state always ends at 1000.
	 */
	private void handleConnectFailure() {
		if (connection != null && connection.isConnected() && !connection.isAuthenticated()) {
			connection.removeConnectionListener(this);
			connection.disconnect();
		}
		if (connectionState.getState() != 5000) {
			for (CoreListener eventListener : listeners.getCoreListeners()) {
				eventListener.onConnectionFailed();
			}
		}
		connectionState.setState(1000);
	}

	/**
	 * Takes configurations from the front of the list, so the caller's list is emptied as hosts
	 * fail. Example: with A and B, a failure on A tries B; a failure on B leaves the list empty
	 * and calls handleConnectFailure.
	 */
	private synchronized void connectToHosts(ArrayList<ConnectionConfiguration> connections, int priority, String statusText, boolean isReconnect) {
		// tries the hosts in order until one of them connects
		while (!connections.isEmpty()) {
			try {
				ConnectionConfiguration bestConnection = connections.remove(0);
				connectTo(bestConnection, priority, statusText, isReconnect);
				break;
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "failed to connect " + e.getMessage(), e);
				if (connections.isEmpty()) {
					handleConnectFailure();
				}
			}
		}
	}

	private synchronized void connectTo(ConnectionConfiguration connectionConfiguration, int priority, String statusText, final boolean isReconnect) throws Exception {
		// A new connection is built only when none is usable; otherwise the current one is kept
		// and only the login below runs.
		if (connectionState.getState() == 1000 || connection == null || !connection.isConnected()) {
			connection = createXmppConnection(connectionConfiguration);
			connectionState.setState(4000);
			try {
				// State 4000 covers the connect call and 2000 the time up to login, which is what
				// connectionClosedOnError uses to decide whether to follow a redirect.
				connection.connect();
				// Smack 3.2.1 takes connection listeners only once the connection is up.
				connection.addConnectionListener((ConnectionListener) XmppManager.this);
				connectionState.setState(2000);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "failed to connect " + e.getMessage(), e);
				// handle redirects
				if (e instanceof SeeOtherHostException) {
					String[] hostinfo = ((SeeOtherHostException) e).getHost().split(":");
					String host = hostinfo[0];
					int port = 0;
					if (hostinfo.length > 1) {
						try {
							port = Integer.parseInt(hostinfo[1]);
						} catch (Exception ex) {
							port = 0;
						}
					}
					ConnectionConfiguration cc = buildConnectionConfig(host, port);
					if (config.useHostAsServiceName()) {
						cc.setServiceName(host);
					}
					// The redirected attempt replaces this one; its outcome, success or exception,
					// is the outcome of this call.
					connectTo(cc, priority, statusText, isReconnect);
					return;
				}
				// Any other connect error is wrapped and rethrown so connectToHosts moves on to
				// the next host.
				throw new Exception(e);
			}
		}
		if (connection.isConnected() && !connection.isAuthenticated()) {
			try {
				connection.login(config.getLoginName(), config.getPassword(), config.getResource());
				// A login that returns without authenticating is turned into an exception so the
				// next host is tried.
				if (!connection.isAuthenticated()) {
					Logger.warn("com.belrito.xmpp.android.service", "failed to login");
					throw new Exception("failed to login");
				} else {
					// The reply timeout from the configuration, set in createXmppConnection, is
					// raised after login.
					SmackConfiguration.setPacketReplyTimeout(30000);
					Logger.debug("com.belrito.xmpp.android.service", "[trace] registerListeners");
					// Listeners go on only after login, so the roster, chat and packet callbacks
					// never run for a session that is not authenticated.
					connection.getRoster().addRosterListener(XmppManager.this);
					connection.getChatManager().addChatListener(XmppManager.this);
					connection.addPacketListener(XmppManager.this, new SubscriptionPacketFilter(this));
					new FileTransferManager(connection).addFileTransferListener(new IncomingRequestListener(this));
					connection.addPacketListener(new MessageEventListener(this), new MessageEventFilter(this));
					PacketHook.Registration.register(connection, (PacketHook) XmppManager.this);
					if (config.isMucEnabled()) {
						ConferenceInvitationListener conferenceHandler = new ConferenceInvitationListener(this);
						PacketExtensionFilter conferenceFilter = new PacketExtensionFilter("x", "jabber:x:conference");
						connection.addPacketListener(conferenceHandler, conferenceFilter);
						MultiUserChat.addInvitationListener(connection, this);
						MucPacketFilter mucPacketFilter = new MucPacketFilter(this);
						MucPacketListener mucPacketListener = new MucPacketListener(this);
						connection.addPacketListener(mucPacketListener, mucPacketFilter);
						MucPresenceFilter mucPresenceFilter = new MucPresenceFilter(this);
						MucPresenceListener mucPresenceListener = new MucPresenceListener(this);
						connection.addPacketListener(mucPresenceListener, mucPresenceFilter);
						MucMessageFilter mucMessageFilter = new MucMessageFilter(this);
						MucMessageListener mucMessageListener = new MucMessageListener(this);
						connection.addPacketListener(mucMessageListener, mucMessageFilter);
					}
					PubsubEventListener eventHandler = new PubsubEventListener(this);
					PacketExtensionFilter eventFilter = new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event");
					connection.addPacketListener(eventHandler, eventFilter);

					// The server's features decide the mobile and CPR flags; CPR is checked only
					// when enabled. On a discovery failure CPR becomes unsupported and the mobile
					// flag keeps its earlier value.
					ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
					try {
						DiscoverInfo discoInfo = discoManager.discoverInfo(connection.getServiceName());
						config.setMobileV2Supported(discoInfo.containsFeature("http://tigase.org/protocol/mobile#v2"));
						if (config.isCprEnabled()) {
							config.setCprSupported(discoInfo.containsFeature("urn:xmpp:belrito:cpr"));
						}
					} catch (Exception e) {
						config.setCprSupported(false);
						Logger.error("com.belrito.xmpp.android.service", "", e);
					}

					// Background mode follows the screen at login time: on turns it off, off turns
					// it on; both go through the command handler.
					if (config.isBackgroundModeEnabled()) {
						PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						if (powerManager.isScreenOn()) {
							stopBackgroundMode();
						} else {
							startBackgroundMode();
						}
					}
					Logger.debug("com.belrito.xmpp.android.service", "[trace] registerListeners end");

					final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
					// Roster sync, vCard loading and the MUC service lookup run on a worker so
					// login returns at once. loadRoster runs first so the store matches the roster
					// before the sync threads and vCard loads use it; the MUC service lookup runs
					// even when those fail.
					new Thread() {
						@Override
						public void run() {
							try {
								Roster roster = loadRoster(coreListeners);
								new RosterSyncThread(context, connection, config, true, getPubsubServiceJid()).start();
								new DataSyncThread(context, connection, config, true, getPubsubServiceJid()).start();
								loadRosterVCards(connectionState, roster, coreListeners, isReconnect);
							} catch (Exception ex) {
							}
							loadMucServiceJid();
						}
					}.start();
					// The state becomes 3000 before presence is posted, so the command handler
					// accepts it and later error closes are treated as plain closes.
					connectionState.setChatManager(connection.getChatManager());
					connectionState.setState(3000);
					setPresence(priority, statusText, false, false);
					for (CoreListener eventListener : coreListeners) {
						eventListener.onConnected(false);
					}
				}
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "failed to login", e);
				// During a redirect, state 6000, a failed login is only logged, so connectToHosts
				// counts this attempt as done.
				if (connectionState.getState() != 6000) {
					throw new Exception(e);
				}
			}
		}
	}

	/**
	 * Adds a feature only when it is not already listed, so repeated registration leaves one copy.
	 */
	private static void addDiscoFeature(ServiceDiscoveryManager sdm, String feature) {
		if (!sdm.includesFeature(feature)) {
			sdm.addFeature(feature);
		}
	}

	/**
	 * Loads the entry's vCard and decodes its avatar under vCardLock, saves card and avatar in the
	 * store, caches the card in the state, then notifies each core listener. A vCard load failure
	 * propagates to the caller, which skips that entry.
	 */
	private void processRosterEntry(ConnectionState state, RosterEntry entry, ArrayList<CoreListener> coreListeners)
			throws Exception {
		VCard card = new VCard();
		byte[] avatar;
		synchronized (vCardLock) {
			card.load(connection, entry.getUser());
			avatar = AvatarDecoder.decode(card.getAvatar());
		}
		ContactCard contact = new ContactCard(card);
		String address = entry.getUser();
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.saveContactCard(address, contact, avatar);
		}
		state.putContactCard(entry.getUser(), contact);
		for (CoreListener eventListener : coreListeners) {
			eventListener.onVCardChanged(entry.getUser());
		}
	}

	/**
	 * The own vCard is always reloaded. On a reconnect, stored cards are reused when the last full
	 * load is recent. Example: a 3600000 ms interval and a load 1000000 ms ago reuses them; with
	 * no saved time the default -1 makes the gap huge, so everything is reloaded. A full reload
	 * clears the cached cards and records the time even when some entries failed.
	 */
	private void loadRosterVCards(ConnectionState state, Roster roster, ArrayList<CoreListener> coreListeners,
			boolean isReconnect) {
		notifyOwnVCard(coreListeners);
		if (isReconnect) {
			long lastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong(getVCardKey(), -1L);
			// the stored vCards are recent enough to be reused
			if (System.currentTimeMillis() - lastSync < config.getVCardRefreshInterval()) {
				for (RosterEntry entry : roster.getEntries()) {
					try {
						ContactCard card = getVCard(entry.getUser());
						state.putContactCard(entry.getUser(), card);
						for (CoreListener eventListener : coreListeners) {
							eventListener.onVCardChanged(entry.getUser());
						}
					} catch (Exception e) {
						Logger.error("com.belrito.xmpp.android.service", "", e);
					}
				}
				return;
			}
		}
		state.setContactCards(new HashMap<String, ContactCard>());
		for (RosterEntry entry : roster.getEntries()) {
			try {
				processRosterEntry(state, entry, coreListeners);
			} catch (Exception e) {
			}
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(getVCardKey(), System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * A port of 0 means none was given and is replaced by the configured port.
	 */
	private ConnectionConfiguration buildConnectionConfig(String host, int port) {
		int usedPort = port == 0 ? config.getPort() : port;
		return new ConnectionConfiguration(host, usedPort, config.getServiceName(), createProxyConfig());
	}

	/**
	 * Discovers the service only while none is cached, so a failed discovery is retried on the
	 * next call; the first service found is kept. Without one a fixed default name is returned,
	 * never an empty value.
	 */
	final String getPubsubServiceJid() {
		if (TextUtils.isEmpty(pubsubServiceJid)) {
			try {
				Collection<String> services = PubsubDiscovery.discoverServices(connection);
				if (services.size() != 0) {
					pubsubServiceJid = services.iterator().next();
				}
			} catch (Exception e) {
			}
		}
		return TextUtils.isEmpty(pubsubServiceJid) ? "pubsub.provider.example" : pubsubServiceJid;
	}

	/**
	 * Loads the own vCard under vCardLock, Base64-decodes its room ID and passes SIP URI, avatar,
	 * room ID and conference data to the core listeners. A load failure leaves every value null;
	 * an undecodable room ID is logged and kept as it was. Conference data is filled only when a
	 * room ID exists.
	 */
	private void notifyOwnVCard(ArrayList<CoreListener> coreEventsListeners) {
		String sipUri = null;
		String roomId = null;
		String callId = null;
		byte[] avatar = null;
		try {
			VCard vCard = new VCard();
			synchronized (vCardLock) {
				vCard.load(connection);
				avatar = AvatarDecoder.decode(vCard.getAvatar());
				sipUri = vCard.getSipUri();
				callId = vCard.getCallId();
				roomId = vCard.getRoomId();
			}
		} catch (Exception e) {
		}

		try {
			roomId = new String(Base64.decode(roomId, Base64.NO_WRAP));
		} catch (Exception ex) {
			Logger.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", ex);
		}

		// With the room feature enabled but no room yet, a participants request with a single
		// placeholder entry is sent.
		if (config.isMyRoomEnabled() && TextUtils.isEmpty(roomId)) {
			ArrayList<String> dummyParticipants = new ArrayList<String>();
			dummyParticipants.add("-myroom-");
			requestRoomParticipants(dummyParticipants);
		}

		ConferenceData data = new ConferenceData();
		if (!TextUtils.isEmpty(roomId)) {
			data = buildMyRoomData(roomId);
			if (!TextUtils.isEmpty(callId)) {
				data.setCallId(decodeCallId(callId));
			}

		}
		for (CoreListener eventListener : coreEventsListeners) {
			eventListener.onOwnVCardLoaded(sipUri, avatar, roomId, data);
		}
	}

	/**
	 * Returns false and changes nothing when the vCard already names another room than oldRoomId.
	 * Otherwise it stores uri Base64-encoded, keeping call ID and web-collaboration URL,
	 * publishes, and notifies listeners. Example: stored "r1", oldRoomId "r1", uri "r2" replaces
	 * it; stored "r3" returns false. A load or publish failure is logged, and listeners are still
	 * told and true returned.
	 */
	final boolean updateOwnRoomId(String uri, String oldRoomId) {
		String ownSipUri = null;
		String ownRoomId = uri;
		String ownCallId = null;
		byte[] ownAvatar = null;
		try {
			VCard ownVCard = new VCard();
			synchronized (vCardLock) {
				ownVCard.load(connection);
				String chatRoomId = ownVCard.getRoomId();
				try {
					chatRoomId = new String(Base64.decode(chatRoomId, Base64.NO_WRAP));
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", e);
				}
				// another room is already stored as the own room
				if (!TextUtils.isEmpty(chatRoomId) && !chatRoomId.equals(oldRoomId)) {
					return false;
				}
				ownAvatar = AvatarDecoder.decode(ownVCard.getAvatar());
				ownSipUri = ownVCard.getSipUri();
				ownCallId = ownVCard.getCallId();
				String webcollabUrl = ownVCard.getWebCollabUrl();
				String encodedRoomID = Base64.encodeToString(ownRoomId.getBytes(), Base64.NO_WRAP);
				ownVCard.setMyRoom(encodedRoomID, ownCallId, webcollabUrl);
				publishVCard(ownVCard);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
		}
		ownCallId = decodeCallId(ownCallId);
		ConferenceData data = buildMyRoomData(ownRoomId);
		if (!TextUtils.isEmpty(ownCallId)) {
			data.setCallId(ownCallId);
		}
		for (CoreListener eventListener : listeners.getCoreListeners()) {
			eventListener.onOwnVCardLoaded(ownSipUri, ownAvatar, ownRoomId, data);
		}
		return true;
	}

	/**
	 * Any failure to read the room leaves an empty ConferenceData rather than null.
	 */
	private ConferenceData buildMyRoomData(String roomId) {
		ConferenceData data = new ConferenceData();
		try {
			MucRoomInfo roomInfo = MucRoomInfo.get(connection, roomId);
			copyRoomInfo(data, roomInfo);
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
		}
		return data;
	}

	private static void copyRoomInfo(ConferenceData data, MucRoomInfo roomInfo) {
		data.setType(roomInfo.getConferenceType());
		data.setDialNumber(roomInfo.getDialInNumber());
		data.setAccessCode(roomInfo.getConferenceId());
		data.setBridgeId(roomInfo.getBridgeId());
		data.setSecurityPin(roomInfo.getSecurityPin());
	}

	/**
	 * Returns the input unchanged when it is empty or not valid Base64.
	 */
	private static String decodeCallId(String callId) {
		if (!TextUtils.isEmpty(callId)) {
			try {
				callId = new String(Base64.decode(callId, Base64.NO_WRAP));
			} catch (Exception ex) {
				Logger.error("com.belrito.xmpp.android.service", "Cannot decode ownCallId", ex);
			}
		}
		return callId;
	}

	/**
	 * Sets the product ID, saves, then polls the server copy up to 10 times one second apart, so
	 * callers holding vCardLock may wait about ten seconds. If no copy matched and the room IDs
	 * differ, the room named by the published room ID is destroyed. A presence with the
	 * vcard_update event then tells other clients, and presenceChanged on the user's other
	 * resources, to reload the vCard.
	 */
	private void publishVCard(VCard vCard) throws XMPPException {
		String prodID = ProductInfo.getProductId(context);
		vCard.setProductId(prodID);
		vCard.save(connection);
		VCard currentVCard = new VCard();
		boolean success = false;
		// waits until the server returns the published vCard
		for (int i = 0; i < 10; i++) {
			currentVCard.load(connection);
			if (vCard.equals(currentVCard)) {
				success = true;
				break;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
		if (!success && !vCard.getRoomId().equals(currentVCard.getRoomId())) {
			String ownRoomId = new String(Base64.decode(vCard.getRoomId(), Base64.NO_WRAP));
			new MultiUserChat(connection, ownRoomId).destroy("", "");
		}
		Presence presence;
		// The announcement keeps the current visibility: invisible users send the same unavailable
		// "Invisible" presence as command 114, others their saved priority with the mode mapping
		// of sendPresenceCommand.
		if (isInvisible()) {
			presence = new Presence(Presence.Type.unavailable);
			presence.setStatus("Invisible");
		} else {
			int priority = PreferenceManager.getDefaultSharedPreferences(context).getInt(getStatusKey(), 0);
			presence = new Presence(Presence.Type.available);
			presence.setPriority(priority);
			switch (priority) {
			case -100:
			case -30:
				presence.setMode(Presence.Mode.away);
				break;
			case -75:
			case 58:
			case 60:
			case 78:
			case 80:
			case 98:
			case 100:
			case 108:
			case 110:
				presence.setMode(Presence.Mode.dnd);
				break;
			default:
				presence.setMode(Presence.Mode.available);
				break;
			}
			presence.setStatus(config.getStatusMessage());
		}
		presence.setProperty("event", "vcard_update");
		try {
			connection.sendPacket((Packet) presence);
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * Applies the configured TLS, SASL and reconnection options to cc and registers the parsers
	 * the client needs before creating the connection. Initial presence is not sent at login;
	 * connectTo sends it through setPresence after the listeners are in place.
	 */
	private XMPPConnection createXmppConnection(ConnectionConfiguration cc) {
		Logger.debug("com.belrito.xmpp.android.service", "Used host: " + cc.getHost() + "; used port: " + cc.getPort());
		cc.setCompressionEnabled(false);
		cc.setSASLAuthenticationEnabled(config.isSaslEnabled());
		cc.setSecurityMode(config.isTlsRequired() ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled);
		cc.setRosterLoadedAtLogin(true);
		cc.setSendPresence(false);
		cc.setDebuggerEnabled(false);
		cc.setReconnectionAllowed(!config.isReconnectionDisabled());

		// From API level 14 the system CA store is used; older devices use a BKS file from the
		// trustStore system property or the default path under java.home.
		if (Build.VERSION.SDK_INT >= 14) {
			cc.setTruststoreType("AndroidCAStore");
			cc.setTruststorePassword(null);
			cc.setTruststorePath(null);
		} else {
			cc.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
			cc.setTruststorePath(path);

		}
		Logger.debug("com.belrito.xmpp.android.service", "xmppconnect packet replay timeout: " + config.getPacketReplyTimeout());
		SmackConfiguration.setPacketReplyTimeout(config.getPacketReplyTimeout());
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		// A negative interval turns off Smack's keep-alive.
		SmackConfiguration.setKeepAliveInterval(-1);
		ProviderManager pm;
		// The provider registry is global, so every connection attempt registers the same element
		// and namespace pairs again, replacing the earlier entries.
		pm = ProviderManager.getInstance();

		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());

		try {
			// Loaded by name so a build without the Time class still connects; the failure is only
			// logged.
			pm.addIQProvider("query", "jabber:iq:time", Class.forName("org.jivesoftware.smackx.packet.Time"));
		} catch (ClassNotFoundException e1) {
			Logger.debug("com.belrito.xmpp.android.core", "Can't load class for org.jivesoftware.smackx.packet.Time");
		}

		pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());
		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addIQProvider("unique", "http://jabber.org/protocol/muc#unique", new UniqueProvider());

		pm.addIQProvider("query", "urn:xmpp:belrito:guestclient:query", new GuestQueryProvider());
		pm.addIQProvider("cpr", "urn:xmpp:belrito:cpr", new CprProvider());

		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		try {
			pm.addIQProvider("query", "jabber:iq:version", Class.forName("org.jivesoftware.smackx.packet.Version"));
		} catch (ClassNotFoundException e) {
		}
		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
		pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
		pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());
		pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());
		pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
		pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
		pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
		pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
		pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

		final XMPPConnection connection = new XMPPConnection(cc);

		return connection;
	}

	/**
	 * Joins with the configured JID as nickname, room password and join timeout, then answers the
	 * room form: not public, and the configured history fetch. Any failure propagates to the
	 * caller.
	 */
	static void configureNewRoom(XmppConfig roomConfig, MultiUserChat muc) throws Exception {
		muc.join(roomConfig.getJid(), roomConfig.getRoomPassword(), null, roomConfig.getRoomJoinTimeout());
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_publicroom", false);
		form.setAnswer("muc#maxhistoryfetch", roomConfig.getMaxHistoryFetch());
		muc.sendConfigurationForm(form);
	}

	/**
	 * Tells core listeners, stores the room, then sends each occupant an available presence from
	 * room/login carrying a MUC user extension and the room extension.
	 */
	void handleRoomCreated(ChatRoom room, XmppConfig roomConfig) {
		for (CoreListener eventListener : listeners.getCoreListeners()) {
			eventListener.onRoomCreated(room);
		}
		saveContactUri(room.getJid(), room.getName(), room.getType());
		// announces the room to every occupant
		Iterator<String> occupants = room.getMultiUserChat().getOccupants();
		while (occupants.hasNext()) {
			String occupant = occupants.next();
			Presence presence = new Presence(Presence.Type.available);
			presence.setFrom(room.getJid() + "/" + roomConfig.getLoginName());
			presence.setTo(occupant);
			presence.addExtension(new MUCUser());
			presence.addExtension(new RoomPresenceExtension(this, roomConfig));
			try {
				connection.sendPacket((Packet) presence);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "", e);
			}
		}
	}

	void startRoomJoinThread(String room) {
		new RoomJoinThread(this, room).start();
	}

	void startRoomInviteThread(String room, List<String> participants) {
		new RoomInviteThread(this, room, participants).start();
	}

	private void startGroupChatThread(String room, List<String> participants) {
		new GroupChatThread(this, room, participants).start();
	}

	/**
	 * The acquire happens only while keepAwake is true, so nothing is held before the first start
	 * or after a stop.
	 */
	@Override
	public final void packetReceived(Packet packet) {
		if (config.isPacketTraceEnabled()) {
			PacketTrace.log(packet, true);
		}
		// The acquires here and in packetSending() are each balanced by one release in packetProcessed() or packetSent(). Any counts
		// left unbalanced are cleared only by the stop command.
		synchronized (wakeLock) {
			if (keepAwake) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void packetProcessed() {
		synchronized (wakeLock) {
			// Releases only while the lock is held, so a call without a matching acquire does
			// nothing.
			if (keepAwake && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Override
	public final void packetSending() {
		synchronized (wakeLock) {
			if (keepAwake) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void packetSent() {
		synchronized (wakeLock) {
			if (keepAwake && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Priorities at or below -500 mean invisible; with nothing saved the default 0 means visible.
	 */
	public final boolean isInvisible() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int currentPriority = prefs.getInt(getStatusKey(), 0);
		return currentPriority <= -500;
	}

	/**
	 * Both branches only post a command: 114 for invisibility, 103 for a normal presence.
	 */
	public final void setPresence(int priority, String statusText, boolean isManual, boolean isNewStatus) {
		if (priority <= -500) {
			requestInvisiblePresence();
		} else {
			sendPresenceCommand(priority, statusText, isManual, isNewStatus);
		}
	}

	public final void sendCurrentPresence() {
		int priority = getSavedPresenceMode();
		String statusText = config.getStatusMessage();
		if (priority <= -500) {
			requestInvisiblePresence();
		} else {
			sendPresenceCommand(priority, statusText, false, false);
		}
	}

	/**
	 * The default is -10, or 0 on a tablet, when no priority was saved for this JID.
	 */
	private int getSavedPresenceMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultPriority = -10;
		if (config.isTablet()) {
			defaultPriority = 0;
		}
		return prefs.getInt(getStatusKey(), defaultPriority);
	}

	/**
	 * Maps the priority to a mode and posts command 103 with priority, manual flag, status and
	 * new-status flag. Example: 100 gives dnd, -30 away, 5 available.
	 */
	private void sendPresenceCommand(int priority, String statusText, boolean isManual, boolean isNewStatus) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 103);
		b.putInt("xmpp_command_priority_extra", priority);
		b.putBoolean("xmpp_command_manual_extra", isManual);
		Presence.Mode presenceMode;
		switch (priority) {
		case 58:
		case 98:
		case 100:
		case 108:
		case 110:
		case 60:
		case 78:
		case 80:
		case -75:
			presenceMode = Presence.Mode.dnd;
			break;
		case -100:
		case -30:
			presenceMode = Presence.Mode.away;
			break;
		default:
			presenceMode = Presence.Mode.available;
		}
		b.putSerializable("xmpp_command_mode_extra", presenceMode);
		b.putString("xmpp_command_status_extra", statusText);
		b.putBoolean("xmpp_command_new_status_extra", isNewStatus);
		sendCommand(b);
	}

	private void requestInvisiblePresence() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 114);
		sendCommand(b);
	}

	/**
	 * Like the senders below, it posts a Bundle whose xmpp_command_extra code selects the matching
	 * case in CommandHandler; nothing is sent directly.
	 */
	public final void startBackgroundMode() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 137);
		sendCommand(b);
	}

	public final void stopBackgroundMode() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 138);
		sendCommand(b);
	}

	public final void sendAvatarCommand(String avatarFile) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 112);
		b.putString("xmpp_command_avatar_uri_extra", avatarFile);
		sendCommand(b);
	}

	public final void sendSipUriCommand(String sipUri) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 113);
		b.putString("xmpp_command_sip_uri_extra", sipUri);
		sendCommand(b);
	}

	public final void sendMyRoomData(ConferenceData data) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 126);
		b.putSerializable("xmpp_command_my_room_data_extra", data);
		sendCommand(b);
	}

	public final void sendMyRoomIdCommand(String roomId) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 127);
		b.putString("xmpp_command_my_room_id_extra", roomId);
		sendCommand(b);
	}

	public final void sendRetrieveRoomsCommand() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 125);
		sendCommand(b);
	}

	/**
	 * Command 101 is the only one that clears the stopped flag inside the handler, besides a
	 * direct goOnline call.
	 */
	public final void sendStartCommand(int priority, String statusText, boolean isReconnect) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 101);
		b.putInt("xmpp_command_priority_extra", priority);
		b.putString("xmpp_command_status_extra", statusText);
		b.putBoolean("xmpp_command_reconnect_extra", isReconnect);
		sendCommand(b);
	}

	/**
	 * Command 110 stops the session; after it, every command except 101 and 110 is dropped.
	 */
	public final void sendStopCommand() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 110);
		sendCommand(b);
	}

	public final void sendSubscribeCommand(String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 106);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void sendUnsubscribeCommand(String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 107);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void sendReplySubscribedCommand(String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 108);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void sendReplyUnsubscribedCommand(String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 109);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void requestCustomPresenceRules() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 135);
		sendCommand(b);
	}

	public final void setCustomPresenceRules(ArrayList<PresenceRule> rules) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 136);
		b.putSerializable("xmpp_command_custom_presence_rules_extra", rules);
		sendCommand(b);
	}

	public final void sendRoomCreateCommand(String room, ArrayList<String> participants) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 117);
		b.putString("xmpp_command_room_name_extra", room);
		b.putStringArrayList("xmpp_command_user_list_extra", participants);
		sendCommand(b);
	}

	public final void joinGroupChatCommand(String room) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 119);
		b.putString("xmpp_command_room_name_extra", room);
		sendCommand(b);
	}

	public final void declineGroupChatCommand(String room, String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 118);
		b.putString("xmpp_command_room_name_extra", room);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void addContactCommand(String address, String nickname) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 105);
		b.putString("xmpp_command_user_extra", address);
		b.putString("xmpp_command_name_extra", nickname);
		sendCommand(b);
	}

	public final void removeContactCommand(String address) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 104);
		b.putString("xmpp_command_user_extra", address);
		sendCommand(b);
	}

	public final void sendUpdateRoomInfoCommand(String room) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 128);
		b.putString("xmpp_command_room_name_extra", room);
		sendCommand(b);
	}

	public final void sendAddressbookUpdate(ContactStore store) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 121);
		b.putString("xmpp_command_timestamp_extra", store.getTimestamp());
		sendCommand(b);
	}

	public final void checkAddressbook() {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 122);
		sendCommand(b);
	}

	/**
	 * The listener is stored before command 129 is posted, so it is in place before the bridge
	 * data is requested.
	 */
	public final void setMyRoomCallBridgeListener(MyRoomCallBridgeListener listener) {
		myRoomBridgeListener = listener;
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 129);
		sendCommand(b);
	}

	public final void sendMyRoomCallBridge(MyRoomCallBridge bridge) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 130);
		b.putString("xmpp_command_my_room_call_bridge_extra", bridge.toXml());
		sendCommand(b);
	}

	/**
	 * The listener is called on its own thread; with no listener nothing happens.
	 */
	public final void notifyMyRoomCallBridgeChanged(final MyRoomCallBridge bridge) {
		if (myRoomBridgeListener != null) {
			new Thread("ProvideCallBridgedataThread") {
				@Override
				public void run() {
					myRoomBridgeListener.onMyRoomCallBridgeChanged(bridge);
				}

			}.start();
		}
	}

	/**
	 * Action 0 is passed unchanged to onGuestLinkReceived by command 131.
	 */
	public final void sendGuestLinkRequest(String roomId) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 131);
		b.putString("xmpp_command_room_name_extra", roomId);
		b.putInt("xmpp_command_guest_link_action_extra", 0);
		sendCommand(b);
	}

	public final void sendGuestLinkReset(String roomId) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 132);
		b.putString("xmpp_command_room_name_extra", roomId);
		sendCommand(b);
	}

	public final void sendGuestIq(Guest guestIqRequest) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 133);
		b.putSerializable("xmpp_command_guest_iq_extra", guestIqRequest);
		sendCommand(b);
	}

	public final void sendGuestUpdateIq(Guest guestIqRequest) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 134);
		b.putSerializable("xmpp_command_guest_iq_extra", guestIqRequest);
		sendCommand(b);
	}

	/**
	 * Preference keys are per account: for JID "a@b" this gives "a@b_key_status".
	 */
	public final String getStatusKey() {
		return config.getJid() + "_key_status";
	}

	public final String getMessageKey() {
		return config.getJid() + "_key_message";
	}

	private String getVCardKey() {
		return config.getJid() + "_key_vcard";
	}

	/**
	 * Marks the address as pending unless the contact only subscribes to us, then sends a
	 * subscribe. An address without a roster entry is not marked. processPacket later approves a
	 * subscribe from a marked address without asking.
	 */
	private void updateSubscribeToBuddy(String address) {
		try {
			RosterEntry entry = connection.getRoster().getEntry(address);
			if (entry != null && entry.getType() != RosterPacket.ItemType.from) {
				synchronized (pendingSubscriptions) {
					pendingSubscriptions.add(address.toLowerCase());
				}
			}
			Presence request = new Presence(Presence.Type.subscribe);
			request.setTo(address);
			try {
				connection.sendPacket((Packet) request);
			} catch (Exception e) {
				Logger.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger.error("com.belrito.xmpp.android.service", "", e);
			for (Object listener : listeners.getContactListeners()) {
			}
		}
	}

	/**
	 * Keeps the first MUC service found; on failure or no services the previous value stays.
	 */
	private void loadMucServiceJid() {
		try {
			Collection<String> services = MultiUserChat.getServiceNames(connection);
			if (services.size() != 0) {
				mucServiceJid = services.iterator().next();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the derived subscription type, then: from notifies contact listeners; none with a
	 * pending request, or to with no status, marks the address pending; both, or none with no
	 * status, clears it and notifies. Other combinations only write the type.
	 */
	private void updateRosterSubscriptionFor(RosterEntry entry) {
		RosterPacket.ItemType subscriptionMode = entry.getType();
		RosterPacket.ItemStatus status = entry.getStatus();
		String address = entry.getUser().toLowerCase();
		Logger.debug("com.belrito.xmpp.android.service",
				"handleRosterSubscriptionState() " + address + " status: " + status + " type: " + subscriptionMode);
		String subscriptionType = ((RosterPacket.ItemType.none.equals(subscriptionMode)
				|| RosterPacket.ItemType.from.equals(subscriptionMode)) && RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(status)) ? "requested"
				: subscriptionMode.name();
		updateRosterSubscription(address, subscriptionType);
		if (RosterPacket.ItemType.from.equals(subscriptionMode)) {
			for (ContactListener listener : listeners.getContactListeners()) {
				listener.onSubscriptionUpdated(address);
			}
		} else if (((RosterPacket.ItemType.none.equals(subscriptionMode) && RosterPacket.ItemStatus.SUBSCRIPTION_PENDING
				.equals(status)) || (RosterPacket.ItemType.to.equals(subscriptionMode) && status == null))) {
			synchronized (pendingSubscriptions) {
				if (!pendingSubscriptions.contains(address)) {
					pendingSubscriptions.add(address);
				}
			}
		} else if (RosterPacket.ItemType.both.equals(subscriptionMode)
				|| (RosterPacket.ItemType.none.equals(subscriptionMode) && status == null)) {
			synchronized (pendingSubscriptions) {
				pendingSubscriptions.remove(address);
			}
			for (ContactListener listener : listeners.getContactListeners()) {
				listener.onSubscriptionUpdated(address);
			}
		}

	}

	/**
	 * The roster listeners hear of the update only when the contact is stored for the current
	 * login, and then as a one-address list.
	 */
	private void updateRosterSubscription(String address, String subscriptionType) {
		ArrayList<String> updatedContacts = new ArrayList<String>();
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			contactDatabase.updateSubscription(address, subscriptionType);
			if (contactDatabase.getContact(login, address) != null) {
				updatedContacts.add(address);
			}
		}
		if (!updatedContacts.isEmpty()) {
			for (RosterListener listener : listeners.getRosterListeners()) {
				listener.entriesUpdated(updatedContacts);
			}
		}
	}

	/**
	 * Callers must hold the store monitor and have opened the store, as all callers here do. The
	 * resource is cut from the user, and the subscription is stored as in processPacket,
	 * "requested" for a pending none or from.
	 */
	private DbContact storeRosterEntry(String login, RosterEntry entry) {
		DbContact dbContact = new DbContact();
		String address = entry.getUser();
		if (!TextUtils.isEmpty(address)) {
			int resourcePos = address.indexOf("/");
			if (resourcePos > 0) {
				address = address.substring(0, resourcePos);
			}
		}
		RosterPacket.ItemType subscriptionMode = entry.getType();

		RosterPacket.ItemStatus status = entry.getStatus();
		String subscriptionType = ((RosterPacket.ItemType.none.equals(subscriptionMode)
				|| RosterPacket.ItemType.from.equals(subscriptionMode)) && RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(status)) ? "requested"
				: subscriptionMode.name();
		dbContact.setUserId(address);
		dbContact.setName(entry.getName());
		dbContact.setSubscriptionType(subscriptionType);
		dbContact.setSubscriptionStatus(status != null ? status.toString() : null);
		contactDatabase.saveContact(login, dbContact);
		return dbContact;
	}

	/**
	 * This accessor and those below open the store and use it only while holding its monitor, the
	 * same lock the sync code uses.
	 */
	public final ArrayList<DbContact> getContacts(String loginName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ArrayList<DbContact> dbcontacts = contactDatabase.getContacts(loginName);
			return dbcontacts;
		}
	}

	public final byte[] getAvatar(String userId) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			byte[] avatar = contactDatabase.getAvatar(userId);
			return avatar;
		}
	}

	public final ContactCard getVCard(String user) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ContactCard card = contactDatabase.getContactCard(user);
			return card;
		}
	}

	public final ArrayList<ChatMessage> getUnreadMessages(String loginName, String chatParticipant) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			// Only the bare address is used, so messages of all the partner's resources match,
			// capped at the configured history limit.
			ArrayList<ChatMessage> dbMessages = contactDatabase.getUnreadMessages(loginName, StringUtils.parseBareAddress(chatParticipant),
					config.getMessageHistoryLimit());
			return dbMessages;
		}
	}

	public final ArrayList<ChatMessage> getAllUnreadMessages(String loginName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ArrayList<ChatMessage> dbMessages = contactDatabase.getAllUnreadMessages(loginName, config.getMessageHistoryLimit());
			return dbMessages;
		}
	}

	/**
	 * A null list marks the whole chat as read; otherwise only messages whose read state is not
	 * already 2 are marked. Returns the IDs that were marked.
	 */
	public final ArrayList<String> markMessagesRead(String loginName, String chatParticipant, List<ChatMessage> messages) {
		synchronized (contactDatabase) {
			contactDatabase.open();

			ArrayList<String> messageIDs;

			if (messages == null) {
				messageIDs = contactDatabase.markChatRead(loginName, chatParticipant);
			} else {
				messageIDs = new ArrayList<String>();
				for (ChatMessage message : messages) {
					if (message.getReadState() != 2) {
						messageIDs.add(message.getId());
						contactDatabase.markMessageRead(loginName, message.getId());
					}
				}
			}

			return messageIDs;
		}
	}

	public final XMPPConnection getConnection() {
		return connection;
	}

	public final ArrayList<ChatMessage> getMessages(String loginName, String chatParticipant) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			return contactDatabase.getMessages(loginName, StringUtils.parseBareAddress(chatParticipant), config.getMessageHistoryLimit());
		}
	}

	public final void deleteMessage(String loginName, String msgID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.deleteMessage(loginName, msgID);
		}
	}

	public final void inviteToRoom(String room, String user) {
		ArrayList<String> participants = new ArrayList<String>();
		participants.add(user);
		startRoomInviteThread(room, participants);
	}

	/**
	 * Leaves a joined room; the room stays in the stored room list.
	 */
	public final void leaveRoom(final String room) {
		// Removing the room from the state happens at once; leaving the room runs on a thread. A
		// room that was not joined is ignored.
		final ChatRoom chatRoom = connectionState.removeJoinedRoom(room);
		final MultiUserChat muc = chatRoom == null ? null : chatRoom.getMultiUserChat();
		if (muc != null) {
			new Thread() {
				@Override
				public void run() {
					muc.leave();
				}
			}.start();
		}
	}

	/**
	 * Makes a room the user owns members-only (locked: guests have to be admitted) or open again,
	 * and tells the core listeners.
	 */
	public final void lockRoom(final String room, final boolean locked) {
		// Runs on a thread; listeners hear of the change only after the room accepted the form,
		// and a failure is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					MultiUserChat muc = new MultiUserChat(connection, room);
					Form form = muc.getConfigurationForm().createAnswerForm();
					form.setAnswer("muc#roomconfig_membersonly", locked);
					muc.sendConfigurationForm(form);
					for (CoreListener eventListener : listeners.getCoreListeners()) {
						eventListener.onRoomRestricted(room, locked);
					}
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
			}
		}.start();
	}

	/**
	 * Writes the user's name into the published vCard.
	 */
	public final void updateUserName(final String firstName, final String lastName) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The load, change and publish run under vCardLock so they cannot interleave
					// with other vCard edits.
					VCard vcard = new VCard();
					synchronized (vCardLock) {
						vcard.load(connection);
						vcard.setFirstName(firstName);
						vcard.setLastName(lastName);
						publishVCard(vcard);
					}
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
			}
		}.start();
	}

	/**
	 * The newest message of each 1:1 conversation, newest conversation first.
	 */
	public final ArrayList<ChatMessage> getRecentMessages(String loginName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			return contactDatabase.getRecentMessages(loginName);
		}
	}

	/**
	 * The senders of the incoming messages, each once, in order; the chat partner when there is
	 * none.
	 */
	public final ArrayList<String> getParticipantNames(String loginName, String address, List<? extends ChatMessage> messages) {
		// Example: incoming messages from b, c, b and an outgoing one give b, c; with none
		// incoming the result is just address, or empty when address is null.
		ArrayList<String> names = new ArrayList<String>();
		if (messages != null) {
			for (ChatMessage message : messages) {
				if (message.isIncoming() && message.getUserId() != null && !names.contains(message.getUserId())) {
					names.add(message.getUserId());
				}
			}
		}
		if (names.isEmpty() && address != null) {
			names.add(address);
		}
		return names;
	}

	public final ArrayList<String> getRoomNames(String loginName, String roomJid, List<? extends ChatMessage> messages) {
		// Uses the room JID as the fallback name when no incoming message has a sender.
		return getParticipantNames(loginName, roomJid, messages);
	}

	/**
	 * Writes the user's directory user id into the published vCard.
	 */
	public final void updateUserId(final String userId) {
		new Thread() {
			@Override
			public void run() {
				try {
					VCard vcard = new VCard();
					synchronized (vCardLock) {
						vcard.load(connection);
						// A null user ID is written as an empty field.
						vcard.setField("USERID", userId == null ? "" : userId);
						publishVCard(vcard);
					}
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
			}
		}.start();
	}

	public final void markMessageRead(String loginName, String msgID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.markMessageRead(loginName, msgID);
		}
	}

	/**
	 * Unlike markMessagesRead, an explicit list marks only incoming messages; a null list marks
	 * the whole room.
	 */
	public final ArrayList<String> markRoomMessagesRead(String loginName, String roomJid, List<ChatMessage> messages) {
		synchronized (contactDatabase) {
			contactDatabase.open();

			ArrayList<String> messageIDs;

			if (messages == null) {
				messageIDs = contactDatabase.markRoomRead(loginName, roomJid);
			} else {
				messageIDs = new ArrayList<String>();
				for (ChatMessage message : messages) {
					if (message.isIncoming() && message.getReadState() != 2) {
						messageIDs.add(message.getId());
						contactDatabase.markRoomMessageRead(loginName, message.getId());
					}
				}
			}

			return messageIDs;
		}
	}

	public final DbContact getDbContact(String loginName, String user) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			DbContact dbContact = contactDatabase.getContact(loginName, user);
			return dbContact;
		}
	}

	public final void deleteContact(String loginName, String userId) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			// Removes the stored conversation with userId through deleteConversation.
			contactDatabase.deleteConversation(loginName, userId);
		}
	}

	public final ChatMessage saveMessage(String loginName, ChatMessage message) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.saveMessage(loginName, message);
			return message;
		}
	}

	/**
	 * A null date stamps the current time. Outgoing messages and those passed as read get read
	 * state 2, the value the mark-read methods skip.
	 */
	public static ChatMessage createMessage(String msgId, String message, String userId, boolean received, Date receivedDate,
			boolean isSystem, int systemType, boolean isRead) {
		ChatMessage dbMessage = new ChatMessage();
		dbMessage.setId(msgId);
		dbMessage.setText(message);
		dbMessage.setIncoming(received);
		dbMessage.setSystem(isSystem);
		dbMessage.setSystemType(systemType);
		if (receivedDate == null) {
			dbMessage.setTimestamp(System.currentTimeMillis());
		} else {
			dbMessage.setTimestamp(receivedDate.getTime());
		}
		if (isRead || !received) {
			dbMessage.setReadState(2);
		}
		dbMessage.setUserId(userId);
		Logger.debug("com.belrito.xmpp.android.core", "userId" + userId + ";");
		return dbMessage;
	}

	public final void saveRoomMessage(String loginName, ChatMessage message, String roomJID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.saveRoomMessage(loginName, message, roomJID);
		}
	}

	public final void clearRoomMessages(String loginName, String roomJID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.clearRoomMessages(loginName, roomJID);
		}
	}

	/**
	 * Clears both the chat and the room message tables of the login under one lock.
	 */
	public final void clearAllMessages(String loginName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.deleteAllMessages(loginName);
			contactDatabase.deleteAllRoomMessages(loginName);
		}

	}

	public final void clearRoomHistory(String loginName, String roomJID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.clearRoomHistory(loginName, roomJID);
		}
	}

	public final boolean hasMessage(String loginName, String msgID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			boolean hasMessage = contactDatabase.hasMessage(loginName, msgID);
			return hasMessage;
		}
	}

	public final ChatMessage getMessage(String loginName, String msgID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ChatMessage message = contactDatabase.getMessage(loginName, msgID);
			return message;
		}
	}

	public final ArrayList<ChatMessage> getRoomMessages(String loginName, String roomId) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ArrayList<ChatMessage> messages = contactDatabase.getRoomMessages(loginName, roomId, config.getMessageHistoryLimit());
			return messages;
		}
	}

	public final ArrayList<ChatRoom> getRooms(String loginName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			ArrayList<ChatRoom> rooms = contactDatabase.getRooms(loginName);
			return rooms;
		}
	}

	public final ChatRoom getRoom(String jid) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			ChatRoom chatRoom = contactDatabase.getRoom(login, jid);
			return chatRoom;
		}
	}

	public final void saveContactUri(String uri, String name, String type) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			contactDatabase.saveRoom(login, uri, name, type);
		}
	}

	public final void deleteContactUri(String loginName, String uri) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.deleteRoom(loginName, uri);
		}
	}

	/**
	 * Blocks until the handler exists; an interrupt during the wait is remembered and restored
	 * afterwards so the caller still sees it. The message is then queued on the command Looper.
	 */
	private void sendCommand(Bundle bundle) {
		Logger.debug("com.belrito.xmpp.android.service", "sending command");
		Message msg = new Message();
		msg.setData(bundle);
		boolean interrupted = false;
		while (commandHandlerReady.getCount() > 0) {
			try {
				commandHandlerReady.await();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		commandHandler.sendMessage(msg);
	}

	public final ExtendedManager getExtendedManager() {
		if (extendedManager == null) {
			extendedManager = new ExtendedManager(context);
		}
		return extendedManager;
	}

	public final HashMap<String, ArrayList<String>> getGuests(String loginName, String roomJID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			HashMap<String, ArrayList<String>> guests = contactDatabase.getGuests(loginName, roomJID);
			return guests;
		}
	}

	public final void saveGuest(String loginName, String roomJID, String guestJID, String guestName, String guestLastName) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.saveGuest(loginName, roomJID, guestJID, guestName, guestLastName);
		}

	}

	/**
	 * Looper.prepare must run before the Handler is created, since a Handler binds to the current
	 * thread's Looper; the latch is released only after commandHandler is assigned.
	 */
	class CommandThread extends Thread {

		public CommandThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Looper.prepare();
			commandHandler = new CommandHandler();
			commandHandlerReady.countDown();
			Looper.loop();
		}
	}

	private final class CommandHandler extends Handler {

		/**
		 * Written on the handler thread and by goOnline on other threads.
		 */
		private boolean stopped = false;

		@Override
		public final void handleMessage(final Message msg) {
			// Runs on the command Looper, so commands are taken one at a time in the order posted;
			// slow work is moved to new threads so later commands are not held up.
			final Bundle data = msg.getData();
			final int command = data.getInt("xmpp_command_extra");
			Logger.debug("com.belrito.xmpp.android.service", "received command");
			// After a stop (110), every command is dropped until a start (101, or goOnline) arrives. A
			// repeated stop still reports onStopped again.
			if (stopped) {
				// While stopped, a start clears the flag and is processed below; a repeated stop
				// only reports onStopped again; everything else is dropped.
				if (command == 101) {
					stopped = false;
				} else if (command == 110) {
					getConnectionState().setState(1000);
					for (CoreListener eventListener : getListeners().getCoreListeners()) {
						eventListener.onStopped();
					}
				}
				if (stopped) {
					return;
				}
			}

			if (command == 101) {
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_START");
				// goOnline runs on a worker so connecting does not block the Looper; keepAwake is
				// set first so packets during login already hold the wake lock.
				new Thread() {
					@Override
					public void run() {
						keepAwake = true;
						int priority = data.getInt("xmpp_command_priority_extra");
						String statusText = data.getString("xmpp_command_status_extra");
						boolean isReconnect = data.getBoolean("xmpp_command_reconnect_extra");
						XmppManager.this.goOnline(priority, statusText, isReconnect);
					}
				}.start();
				return;
			}

			// Without an authenticated connection only a stop has any effect, reporting onStopped;
			// all other commands are dropped silently.
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				if (command == 110) {
					getConnectionState().setState(1000);
					for (CoreListener eventListener : getListeners().getCoreListeners()) {
						eventListener.onStopped();
					}
				}
				return;
			}

			final String address = data.getString("xmpp_command_user_extra");
			final String nickname = data.getString("xmpp_command_name_extra");
			final Roster roster = connection.getRoster();
			final String roomName = data.getString("xmpp_command_room_name_extra");
			final ArrayList<String> userList = data.getStringArrayList("xmpp_command_user_list_extra");
			final Guest guestIq = (Guest) data.getSerializable("xmpp_command_guest_iq_extra");
			final XmppConfig config = XmppManager.this.getConfig();

			switch (command) {
			case 110:
				// Set first so commands queued behind this stop are dropped. Listeners are removed
				// on the handler thread; the disconnect, state reset and wake lock clearing run on
				// a worker. The loop releases every outstanding count, since packet hooks may have
				// left acquires unmatched.
				stopped = true;
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_STOP");
				connection.removeConnectionListener(XmppManager.this);
				connection.removePacketListener((PacketListener) XmppManager.this);
				connection.getChatManager().removeChatListener(XmppManager.this);
				roster.removeRosterListener(XmppManager.this);
				new Thread() {
					@Override
					public void run() {
						Presence unavailable = new Presence(Presence.Type.unavailable);
						connection.disconnect(unavailable);
						connectionState.setState(1000);
						connectionState.reset();
						for (CoreListener eventListener : getListeners().getCoreListeners()) {
							eventListener.onStopped();
						}
						synchronized (wakeLock) {
							keepAwake = false;
							while (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
					}
				}.start();
				break;
			// Starts an address book roster sync that is not the initial one, unlike the one
			// started after login.
			case 122:
				new Thread() {
					@Override
					public void run() {
						try {
							new RosterSyncThread(context, connection, config, false, getPubsubServiceJid()).start();
						} catch (Exception e) {
						}
					}
				}.start();
				break;
			case 129:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA");
				new Thread() {
					@Override
					public void run() {
						try {
							new CallBridgeFetchThread(context, connection, config, true, getPubsubServiceJid()).start();
						} catch (Exception e) {
						}
					}
				}.start();
				break;
			case 130:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA");
				final String bridgeXml = data.getString("xmpp_command_my_room_call_bridge_extra");
				new Thread() {
					@Override
					public void run() {
						new CallBridgeSetThread(connection, config, bridgeXml, getPubsubServiceJid()).start();
					}
				}.start();
				break;
			case 106:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						updateSubscribeToBuddy(address);
					}
				}.start();
				break;
			case 107:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						sendUnsubscribe(address);
						sendUnsubscribed(address);
					}
				}.start();
				break;
			case 108:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						// Approves the contact and then asks for their subscription in return.
						sendSubscribed(address);
						updateSubscribeToBuddy(address);
					}
				}.start();
				break;
			case 109:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						sendUnsubscribed(address);
					}
				}.start();
				break;
			case 105:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_ADD_BUDDY");
				new Thread() {
					@Override
					public void run() {
						try {
							roster.createEntry(address, nickname, null);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 104:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REMOVE_BUDDY");
				// An entry in the roster is removed on the server; otherwise the stored contact is
				// deleted at once through entriesDeleted.
				final RosterEntry re = roster.getEntry(address);
				if (re != null) {
					new Thread() {
						@Override
						public void run() {
							try {
								roster.removeEntry(re);
							} catch (Exception e) {
								Logger.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
				} else {
					ArrayList<String> addresses = new ArrayList<String>();
					addresses.add(address);
					XmppManager.this.entriesDeleted(addresses);
				}
				break;
			case 112:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
				final String avatarUrl = data.getString("xmpp_command_avatar_uri_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								// Sets the avatar from the given value as image/png before
								// publishing; listeners are told only after publishing returned.
								vcard.setAvatar(avatarUrl, "image/png");
								publishVCard(vcard);
								for (CoreListener eventListener : getListeners().getCoreListeners()) {
									eventListener.onAvatarUpdated();
								}
							}
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 113:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
				final String sipUri = data.getString("xmpp_command_sip_uri_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								vcard.setSipUri(sipUri);
								publishVCard(vcard);
							}
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			// Writes the conference fields into the configuration of the own room named by the
			// vCard, then republishes the vCard only when the call ID changed. Example: stored
			// "c1", new "c2" stores "c2" Base64-encoded; an empty new ID publishes nothing. A room
			// form failure is logged and the call ID step still runs.
			case 126:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
				final ConferenceData myRoomData = (ConferenceData) data.getSerializable("xmpp_command_my_room_data_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								String roomId = vcard.getRoomId();
								String decodedRoomId = new String(Base64.decode(roomId, Base64.NO_WRAP));
								try {
									MultiUserChat room = new MultiUserChat(connection, decodedRoomId);
									Form form = room.getConfigurationForm().createAnswerForm();
									form.setAnswer("muc#roomconfig_conferencetype", StringUtil.toFieldValue(myRoomData.getType()));
									form.setAnswer("muc#roomconfig_conferencedialinnumber", StringUtil.toFieldValue(myRoomData.getRoomNumber()));
									form.setAnswer("muc#roomconfig_conferenceid", StringUtil.toFieldValue(myRoomData.getConferenceId()));
									form.setAnswer("muc#roomconfig_conferencebridgeid", StringUtil.toFieldValue(myRoomData.getBridgeId()));
									form.setAnswer("muc#roomconfig_conferencesecuritypin", StringUtil.toFieldValue(myRoomData.getSecurityPin()));
									room.sendConfigurationForm(form);
								} catch (Exception e) {
									Logger.error("com.belrito.xmpp.android.service", "", e);
								}

								String newCallId = myRoomData.getCallId();
								String oldCallId = decodeCallId(vcard.getCallId());
								if (!TextUtils.isEmpty(newCallId) && !newCallId.equals(oldCallId)) {
									vcard.setCallId(Base64.encodeToString(newCallId.getBytes(), Base64.NO_WRAP));
									publishVCard(vcard);
								}
							}
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 127:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
				final String roomId = data.getString("xmpp_command_my_room_id_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								// The room ID is stored Base64-encoded, the form notifyOwnVCard
								// and updateOwnRoomId decode.
								vcard.setRoomId(Base64.encodeToString(roomId.getBytes(), Base64.NO_WRAP));
								publishVCard(vcard);

							}
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 117:
				new Thread() {
					@Override
					public void run() {
						// Without a room name the participant list goes into a room participants
						// request instead of a group chat.
						if (TextUtils.isEmpty(roomName)) {
							requestRoomParticipants(userList);
						} else {
							startGroupChatThread(roomName, userList);
						}
					}

				}.start();
				break;
			case 119:
				new Thread() {
					@Override
					public void run() {
						// An empty name is answered with a failed join result instead of an
						// attempt.
						if (TextUtils.isEmpty(roomName)) {
							for (CoreListener eventListener : getListeners().getCoreListeners()) {
								eventListener.onRoomJoinResult(roomName, false);
							}
						} else {
							startGroupChatThread(roomName, null);
						}
					}
				}.start();
				break;
			case 118:
				new Thread() {
					@Override
					public void run() {
						MultiUserChat.decline(connection, roomName, address, "Decline");
					}
				}.start();
				break;

			case 128:
				new Thread() {
					@Override
					public void run() {
						// Updates only rooms already stored: type from the room's persistence,
						// name only when the room reports one, and conference data, then saves and
						// notifies. Rooms not stored are ignored.
						if (!TextUtils.isEmpty(roomName)) {
							try {
								MucRoomInfo roomInfo = MucRoomInfo.get(connection, roomName);
								ChatRoom chatRoom = getRoom(roomName);
								if (chatRoom != null) {
									if (roomInfo.isPersistent()) {
										chatRoom.setType("persistent_room_type");
									} else {
										chatRoom.setType("add_hoc_room_type");
									}
									if (!TextUtils.isEmpty(roomInfo.getName())) {
										chatRoom.setName(roomInfo.getName());
									}
									ConferenceData data = new ConferenceData();
									copyRoomInfo(data, roomInfo);
									chatRoom.setConferenceData(data);
									saveContactUri(chatRoom.getJid(), chatRoom.getName(), chatRoom.getType());
									for (CoreListener eventListener : getListeners().getCoreListeners()) {
										eventListener.onRoomInfoUpdated(chatRoom);
									}
								}
							} catch (Exception e) {
								Logger.error("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", e);
							}
						}

					}
				}.start();
				break;
			case 114:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");
				new Thread() {
					@Override
					public void run() {
						Presence p = new Presence(Presence.Type.unavailable);
						p.setStatus("Invisible");
						try {
							connection.sendPacket((Packet) p);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 103:
				Logger.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SEND_PRESENCE");
				new Thread() {
					@Override
					public void run() {
						// The mode was chosen from the priority by sendPresenceCommand. A new
						// status is also pushed by StatusSyncThread and kept in the configuration
						// before the presence is sent.
						Presence p = new Presence(Presence.Type.available);
						p.setMode((Presence.Mode) data.getSerializable("xmpp_command_mode_extra"));
						p.setPriority(data.getInt("xmpp_command_priority_extra"));
						if (data.getBoolean("xmpp_command_manual_extra")) {
							p.setProperty("manual", "true");
						}
						final String status = data.getString("xmpp_command_status_extra");
						p.setStatus(status);
						if (data.getBoolean("xmpp_command_new_status_extra")) {
							new StatusSyncThread(connection, config, status, getPubsubServiceJid()).start();
							config.setStatusMessage(status);
						}
						try {
							connection.sendPacket((Packet) p);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 131:
				new Thread() {
					@Override
					public void run() {
						String link = null;
						try {
							MucRoomInfo roomInfo = MucRoomInfo.get(connection, roomName);
							// The link is URL and token joined by a comma, only when both are
							// present; otherwise listeners get null, also when the room lookup
							// fails.
							if (!TextUtils.isEmpty(roomInfo.getGuestUrl()) && !TextUtils.isEmpty(roomInfo.getGuestToken())) {
								link = roomInfo.getGuestUrl() + "," + roomInfo.getGuestToken();
							}
						} catch (Exception ex) {

						}
						ArrayList<CoreListener> coreListeners = getListeners().getCoreListeners();
						int action = data.getInt("xmpp_command_guest_link_action_extra");
						for (CoreListener listener : coreListeners) {
							listener.onGuestLinkReceived(link, roomName, action);
						}
					}
				}.start();
				break;
			case 132:
				new Thread() {
					@Override
					public void run() {
						// Sends an owner-namespace IQ with a guest-client reset child to the room.
						IQ iq = new IQ() {
							@Override
							public final String getChildElementXML() {
								return "<query xmlns=\"" + "http://jabber.org/protocol/muc#owner" + "\"><x xmlns=\""
										+ "urn:xmpp:belrito:guestclient:reset" + "\"/></query>";
							}
						};
						iq.setTo(roomName);
						iq.setType(IQ.Type.SET);
						try {
							connection.sendPacket(iq);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 133:
				new Thread() {
					@Override
					public void run() {
						// Answers the guest IQ with a result of action 1 to its sender, carrying
						// the same guest ID.
						Guest iq = new Guest();
						iq.setType(IQ.Type.RESULT);
						iq.setTo(guestIq.getFrom());
						iq.setAction(1);
						iq.setGuestId(guestIq.getGuestId());
						try {
							connection.sendPacket(iq);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 134:
				new Thread() {
					@Override
					public void run() {
						// Like command 133 but with action 2 and the guest's first and last names
						// copied.
						Guest iq = new Guest();
						iq.setType(IQ.Type.RESULT);
						iq.setTo(guestIq.getFrom());
						iq.setAction(2);
						iq.setGuestId(guestIq.getGuestId());
						iq.setFirstName(guestIq.getFirstName());
						iq.setLastName(guestIq.getLastName());
						try {
							connection.sendPacket(iq);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 135:
				// This case and 136 to 138 send their IQ directly from the handler thread, without
				// a worker.
				CustomPresenceRulesIq cprIqGet = new CustomPresenceRulesIq();
				cprIqGet.setType(IQ.Type.GET);
				try {
					connection.sendPacket(cprIqGet);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 136:
				CustomPresenceRulesIq cprIqSet = new CustomPresenceRulesIq();
				@SuppressWarnings("unchecked")
				ArrayList<PresenceRule> rules = (ArrayList<PresenceRule>) data.getSerializable("xmpp_command_custom_presence_rules_extra");
				cprIqSet.setRules(rules);
				cprIqSet.setType(IQ.Type.SET);
				try {
					connection.sendPacket(cprIqSet);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 137:
				BackgroundModeIq bgModeIqStart = new BackgroundModeIq();
				bgModeIqStart.setType(IQ.Type.SET);
				bgModeIqStart.setEnabled(true);
				try {
					connection.sendPacket(bgModeIqStart);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 138:
				BackgroundModeIq bgModeIqStop = new BackgroundModeIq();
				bgModeIqStop.setType(IQ.Type.SET);
				bgModeIqStop.setEnabled(false);
				try {
					connection.sendPacket(bgModeIqStop);
				} catch (Exception e) {
					Logger.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 125:
				new Thread() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(mucServiceJid)) {
							loadMucServiceJid();
						}
						// Listeners always get a collection, empty when the lookup failed.
						Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();
						try {
							rooms = MultiUserChat.getHostedRooms(connection, mucServiceJid);
						} catch (Exception ex) {
							Logger.error("com.belrito.xmpp.android.service", "", ex);
						}

						Logger.debug("com.belrito.xmpp.android.service", "already connected!");
						for (CoreListener eventListener : getListeners().getCoreListeners()) {
							eventListener.onRoomsRetrieved(rooms);
						}
					}
				}.start();
				break;

			case 124:
				new Thread() {
					@Override
					public void run() {
						// Sends a ping IQ from the configured JID to the configured domain without
						// waiting for the answer.
						IQ iq = new IQ() {
							@Override
							public final String getChildElementXML() {
								return "<" + "ping" + " xmlns=\"" + "urn:xmpp:ping" + "\"/>";
							}
						};
						iq.setFrom(config.getJid());
						iq.setTo(config.getDomain());
						iq.setType(IQ.Type.GET);
						try {
							connection.sendPacket(iq);
						} catch (Exception e) {
							Logger.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;

			case 121:
				// The address book is serialized on the handler thread and synced on a worker;
				// nothing is sent when no address book exists for the timestamp.
				final String timestamp = data.getString("xmpp_command_timestamp_extra");
				ContactStore store = getExtendedManager().getAddressbook(timestamp);
				if (store != null) {
					final String xml = store.toXml();
					new Thread() {
						@Override
						public void run() {
							new AddressbookSyncThread(context, connection, config, timestamp, xml, getPubsubServiceJid()).start();
						}
					}.start();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Looks up the MUC service first if unknown. The user list is stored under the request's
	 * packet ID before sending, so it stays in pendingRoomParticipants even when the send fails.
	 */
	protected final void requestRoomParticipants(ArrayList<String> userList) {
		XmppConfig config = this.config;
		if (TextUtils.isEmpty(mucServiceJid)) {
			loadMucServiceJid();
		}
		IQ iq = new RoomParticipantsIq();
		iq.setFrom(config.getJid() + "/" + config.getResource());
		iq.setTo(mucServiceJid);
		iq.setType(IQ.Type.GET);
		pendingRoomParticipants.put(iq.getPacketID(), userList);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
		}
	}

	@Override
	public final void chatCreated(final Chat chat, final boolean createdLocally) {
		// The chat is recorded and the chat listeners are called at once, before Smack hands the
		// chat its first message.
		connectionState.addChat(chat);
		ArrayList<ChatManagerListener> listeners = getListeners().getChatListeners();
		Logger.debug("com.belrito.xmpp.android.service", "chatCreated listeners:" + listeners.size());
		for (ChatManagerListener chatListener : listeners) {
			chatListener.chatCreated(chat, createdLocally);
		}
	}

	/**
	 * Needs a non-null address and compares it exactly with each chat's participant, resource
	 * included; returns null when none matches.
	 */
	public final Chat findChat(String partnerAddress) {
		for (Chat chat : connectionState.getChats()) {
			if (partnerAddress.equals(chat.getParticipant())) {
				return chat;
			}
		}
		return null;
	}
}
