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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.belrito.android.logging.Logger2;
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
import org.jivesoftware.a.c.r;
import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.f_2;
import org.jivesoftware.smack.s;
import org.jivesoftware.smack.u;
import org.jivesoftware.smack.v;
import org.jivesoftware.smack.w;

public class XmppManager implements org.jivesoftware.a.b.c, d_2, org.jivesoftware.smack.h, org.jivesoftware.smack.m, s, u {

	private static volatile XmppManager instance;
	private org.jivesoftware.smack.g connectionListener;
	private final MessageRetention contactDatabase;
	w connection;
	private ConnectionState connectionState;
	private CommandHandler commandHandler;
	private Object vCardLock = new Object();
	XmppConfig config;
	Context context;
	ListenerRegistry listeners;
	private ExtendedManager extendedManager;
	private MyRoomCallBridgeListener myRoomBridgeListener;
	String mucServiceJid;
	private String pubsubServiceJid;
	private ArrayList<String> pendingSubscriptions = new ArrayList<String>();
	private PowerManager.WakeLock wakeLock;
	private boolean keepAwake;
	HashMap<String, ArrayList<String>> pendingRoomParticipants = new HashMap<String, ArrayList<String>>();

	/**
	 * This uses double-checked locking on the volatile instance. Only the first caller's Context
	 * is kept, and later contexts are ignored.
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
	 * relies on that thread having started running.
	 */
	private XmppManager(Context context) {
		this.context = context;
		contactDatabase = new MessageRetention(context);
		connectionState = new ConnectionState();
		config = new XmppConfig();
		listeners = new ListenerRegistry();
		new CommandThread("XMPPHandler Thread").start();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The wake lock is reference counted. Every acquire in the packet callbacks below needs
		// its own release, and the stop command releases until the lock is no longer held.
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

	public final void clearData(String name) {
		synchronized (contactDatabase) {
			contactDatabase.setPackageName(name);
		}
	}

	/**
	 * Brings the stored contacts of the login in line with the roster. Every stored contact not
	 * matched by a roster entry is deleted and returned. Matching relies on DbContact equality
	 * through remove.
	 */
	private ArrayList<DbContact> syncContacts(org.jivesoftware.smack.p roster) {

		ArrayList<DbContact> contactsToDelete = new ArrayList<DbContact>();
		Collection<org.jivesoftware.smack.q> entries = roster.b();

		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			contactsToDelete = contactDatabase.getContacts(login);
			for (org.jivesoftware.smack.q entry : entries) {
				// An entry with no address, or one whose storing throws, is not taken off the
				// list, so its stored contact is deleted below.
				if (entry.a() != null) {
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
	 * Listeners always get onContactsRemoved, with an empty list when nothing was removed.
	 */
	private org.jivesoftware.smack.p loadRoster(ArrayList<CoreListener> coreListeners) {
		org.jivesoftware.smack.p roster = connection.l();
		ArrayList<DbContact> contactsToDelete = syncContacts(roster);
		for (CoreListener eventListener : coreListeners) {
			eventListener.onContactsRemoved(contactsToDelete);
		}
		return roster;
	}

	@Override
	public final void d() {
		connectionState.setState(1000);
		for (CoreListener eventListener : listeners.getCoreListeners()) {
			eventListener.onConnectionClosed();
		}
	}

	@Override
	public final void a(final Exception e) {
		Logger2.error("com.belrito.xmpp.android.service", "connectionClosedOnError()", e);
		int currentState = connectionState.getState();
		final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
		switch (currentState) {
		case 4000:
		case 2000:
			// A redirect while in state 4000 or 2000 sets 6000 and reconnects to the host the
			// server named. Any other error moves to 5000, and that state also stops
			// handleConnectFailure from sending onConnectionFailed after onConnectionError.
			if (e instanceof SeeOtherHostException) {
				connectionState.setState(6000);
				// The target is "host" or "host:port". A missing or non-numeric port stays 0, and
				// buildConnectionConfig then uses the configured port. Example:
				// "xmpp2.example.net:5223" gives port 5223, while "xmpp2.example.net" gives the
				// port from config.
				String[] hostinfo = ((SeeOtherHostException) e).a().split(":");
				String host = hostinfo[0];
				int port = 0;
				if (hostinfo.length > 1) {
					try {
						port = Integer.parseInt(hostinfo[1]);
					} catch (Exception ex) {
						port = 0;
					}
				}
				f_2 cc = buildConnectionConfig(host, port);
				if (config.useHostAsServiceName()) {
					cc.d(host);
				}
				try {
					String statusText = config.getStatusMessage();
					int priority = getSavedPresenceMode();
					connectTo(cc, priority, statusText, true);
				} catch (Exception ex) {
					handleConnectFailure();
				}
			} else {
				connectionState.setState(5000);
				for (CoreListener eventListener : coreListeners) {
					eventListener.onConnectionError(e);
				}
			}
			break;
		// In state 3000 an error ends as a plain close, not an error. Errors in any other state
		// are ignored.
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
	public final void e() {
		// Listeners run on a new thread, so this callback returns without waiting for them.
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

	/**
	 * Runs on a new thread. Each address found in the roster has its subscription updated and is
	 * stored, and then its vCard is fetched. Roster listeners get the addresses even when the
	 * lookup failed.
	 */
	@Override
	public final void a(final Collection<String> addresses) {
		new Thread() {
			@Override
			public void run() {
				Logger2.debug("com.belrito.xmpp.android.service", "entriesAdded()" + String.valueOf(addresses));
				ArrayList<org.jivesoftware.smack.q> fetchedRoster = new ArrayList<org.jivesoftware.smack.q>();
				ArrayList<CoreListener> coreEventsListeners = getListeners().getCoreListeners();
				try {
					org.jivesoftware.smack.p roster = connection.l();
					for (String address : addresses) {
						org.jivesoftware.smack.q entry = roster.b(address);
						if (entry != null) {
							fetchedRoster.add(entry);
							updateRosterSubscriptionFor(entry);
						}
					}
					storeRosterEntries(fetchedRoster);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				for (org.jivesoftware.smack.q rosterEntry : fetchedRoster) {
					try {
						processRosterEntry(getConnectionState(), rosterEntry, coreEventsListeners);
					} catch (Exception ex) {
					}
				}
				for (s listener : getListeners().getRosterListeners()) {
					listener.a(addresses);
				}
			}
		}.start();
	}

	/**
	 * Entries that are null or have no address are skipped. Callers do not need to hold the lock,
	 * since this method takes it itself.
	 */
	public final void storeRosterEntries(ArrayList<org.jivesoftware.smack.q> fetchedRoster) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			for (org.jivesoftware.smack.q entry : fetchedRoster) {
				if (entry != null && entry.a() != null) {
					storeRosterEntry(login, entry);
				}
			}
		}
	}

	/**
	 * Contacts are deleted synchronously before roster listeners are told.
	 */
	@Override
	public final void b(Collection<String> addresses) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			String login = config.getLoginName();
			for (String address : addresses) {
				contactDatabase.deleteContact(login, address);
			}
		}
		for (s listener : listeners.getRosterListeners()) {
			listener.b(addresses);
		}
	}

	@Override
	public final void c(final Collection<String> addresses) {
		Logger2.debug("com.belrito.xmpp.android.service", "entriesUpdated()" + addresses);
		new Thread() {
			@Override
			public void run() {
				ArrayList<org.jivesoftware.smack.q> fetchedRoster = new ArrayList<org.jivesoftware.smack.q>();
				try {
					org.jivesoftware.smack.p roster = connection.l();
					for (String address : addresses) {
						org.jivesoftware.smack.q entry = roster.b(address);
						if (entry != null) {
							fetchedRoster.add(entry);
							updateRosterSubscriptionFor(entry);
						}
					}
					storeRosterEntries(fetchedRoster);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				for (s listener : getListeners().getRosterListeners()) {
					listener.c(addresses);
				}
			}
		}.start();

	}

	@Override
	public final void a(org.jivesoftware.smack.c.h p) {
		if (p != null && p.i_() != null && (p.c() == org.jivesoftware.smack.c.h.b.available || p.c() == org.jivesoftware.smack.c.h.b.unavailable)) {
			Object value = p.s("event");
			// The "vcard_update" property is the one publishVCard attaches. The sender's card is
			// reloaded here, through notifyOwnVCard when the sender is this account.
			if (value != null && value instanceof String && ((String) value).equals("vcard_update")) {
				final ArrayList<CoreListener> coreEventsListeners = listeners.getCoreListeners();
				if (p.i_().contains(config.getJid())) {
					notifyOwnVCard(coreEventsListeners);
				} else {
					try {
						org.jivesoftware.smack.p roster = connection.l();
						String address = org.jivesoftware.smack.f.g.d(p.i_());
						org.jivesoftware.smack.q rosterEntry = roster.b(address);
						if (rosterEntry != null) {
							processRosterEntry(connectionState, rosterEntry, coreEventsListeners);
						}
					} catch (Exception ex) {
					}
				}
			}
			// While this account is invisible, its own presences are neither acted on nor passed
			// to roster listeners.
			if (!(p.i_().contains(config.getJid()) && isInvisible())) {
				boolean isUpdatedManualTabletPresence = false;
				if (p.i_().contains(config.getJid())) {
					// The manual flag is read from the "manual" property or, failing that, from
					// the "value" of the first "properties" extension. Command 103 sets "manual"
					// when a change is manual.
					Object isManual = p.s("manual");
					if (isManual == null) {
						for (org.jivesoftware.smack.c.g ext : p.t()) {
							if (ext.a().equals("properties")) {
								org.jivesoftware.smack.c.c prop = (org.jivesoftware.smack.c.c) ext;
								isManual = prop.a("value");
								break;
							}
						}
					}
					// A manual presence from this account becomes the saved status. On a tablet a
					// priority of -10 is raised to 0, the tablet default used by
					// getSavedPresenceMode. The saved value is replaced, and presence re-sent,
					// when it is higher than the new priority or when that tablet change was made.
					// Example on a phone: a saved 0 and an incoming -10 stores -10.
					if (isManual != null && isManual instanceof String && ((String) isManual).equals("true")) {
						org.jivesoftware.smack.c.h newpresence = new org.jivesoftware.smack.c.h(p.c(), p.d(), p.e(), p.f());
						org.jivesoftware.smack.p.a(newpresence);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						final int savedPriority = prefs.getInt(getStatusKey(), -10);
						if (config.isTablet() && newpresence.e() == -10) {
							newpresence.a(0);
							isUpdatedManualTabletPresence = true;
						}
						if (savedPriority > newpresence.e() || newpresence.e() != p.e()) {
							SharedPreferences.Editor e = prefs.edit();
							e.putInt(getStatusKey(), newpresence.e());
							e.commit();
							sendCurrentPresence();
						}
					}
				}
				extendedPresence: {
					try {
						if (config.isExtendedPresenceEnabled()) {
							for (org.jivesoftware.smack.c.g ex : p.t()) {
								if (ex.a().equals("presence")) {
									org.jivesoftware.smack.c.c c = (org.jivesoftware.smack.c.c) ex;
									String show = c.a("show");
									String priority = c.a("priority");
									String status = c.a("freeText");
									String type = c.a("type");
									String region = c.a("region");
									String locality = c.a("locality");
									String timezone = c.a("timezone");
									String country = c.a("country");
									String locationtext = c.a("locationtext");
									// The extension applies when it carries both show and
									// priority, or when its type is "unavailable". It then
									// rewrites p in place, and the break skips the roster lookup
									// below.
									if (!(TextUtils.isEmpty(show) || TextUtils.isEmpty(priority)) || "unavailable".equals(type)) {
										if ("unavailable".equals(type)) {
											p.a(org.jivesoftware.smack.c.h.b.unavailable);
										} else {
											p.a(org.jivesoftware.smack.c.h.b.available);
										}
										if (!TextUtils.isEmpty(priority)) {
											// A non-numeric priority throws into the catch below,
											// and listeners then get p with only the changes made
											// so far.
											p.a(Integer.parseInt(priority));
										}
										if (!TextUtils.isEmpty(show)) {
											// Any show value other than "away" or "dnd" becomes
											// available.
											p.a("away".equals(show) ? org.jivesoftware.smack.c.h.a_2.away
													: "dnd".equals(show) ? org.jivesoftware.smack.c.h.a_2.dnd : org.jivesoftware.smack.c.h.a_2.available);
										}
										p.b(status);
										// The geoloc extension is added only when at least one
										// location field is non-empty, and the empty fields are
										// copied into it as well.
										if (!(TextUtils.isEmpty(region) && TextUtils.isEmpty(locality) && TextUtils.isEmpty(timezone)
												&& TextUtils.isEmpty(country) && TextUtils.isEmpty(locationtext))) {
											c = new org.jivesoftware.smack.c.c("geoloc", "jabber:client");
											c.a("locality", locality);
											c.a("region", region);
											c.a("timezone", timezone);
											c.a("country", country);
											c.a("locationtext", locationtext);
											p.a(c);
										}
										org.jivesoftware.smack.p.b(p);
										break extendedPresence;
									}
								}
							}
						}
						// Without a usable extension, p is replaced by the presence the roster
						// holds for the sender. For this account the configured status text is put
						// in, and the tablet change is applied again because the roster copy still
						// has -10.
						org.jivesoftware.smack.c.h loaded = connection.l().d(p.i_());
						if (loaded.i_().contains(config.getJid())) {
							loaded.b(config.getStatusMessage());
							if (isUpdatedManualTabletPresence && loaded.e() == -10) {
								loaded.a(0);
							}
						}
						p = loaded;
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
				}
				for (s listener : listeners.getRosterListeners()) {
					listener.a(p);
				}
			}
		}
	}

	@Override
	public final void b(String room, String inviter, String password) {
		Logger2.debug("com.belrito.xmpp.android.service", "multichat invitation received");
		ArrayList<CoreListener> coreEventsListeners = listeners.getCoreListeners();
		if (!TextUtils.isEmpty(inviter)) {
			int resourcePos = inviter.indexOf("/");
			// Strips the resource the same way storeRosterEntry does, so listeners get a bare
			// address.
			if (resourcePos > 0) {
				inviter = inviter.substring(0, resourcePos);
			}
		}
		for (CoreListener handler : coreEventsListeners) {
			handler.onInvitationReceived(room, inviter, password);
		}
	}

	@Override
	public final void a(org.jivesoftware.smack.c.f packet) {
		Logger2.debug("com.belrito.xmpp.android.service", "processPacket()#started   packet=" + packet);
		// Every packet handed here must be a presence; any other type fails this cast.
		org.jivesoftware.smack.c.h p = (org.jivesoftware.smack.c.h) packet;
		String address = org.jivesoftware.smack.f.g.d(p.i_());
		if (!TextUtils.isEmpty(address)) {
			try {
				// The address is lowercased so it matches pendingSubscriptions, whose entries are
				// always stored lowercased.
				address = address.toLowerCase();
				org.jivesoftware.smack.p roster = connection.l();
				org.jivesoftware.smack.q entry = roster.b(address);
				if (entry != null) {

					org.jivesoftware.smack.c.l.c subscriptionMode = entry.d();
					org.jivesoftware.smack.c.l.b status = entry.e();
					// When the mode is none or from and the status is b.a, the stored type is
					// "requested"; otherwise it is the mode name. The same rule appears in
					// updateRosterSubscriptionFor and storeRosterEntry and must stay identical in
					// all three.
					String subscriptionType = ((org.jivesoftware.smack.c.l.c.none.equals(subscriptionMode)
							|| org.jivesoftware.smack.c.l.c.from.equals(subscriptionMode)) && org.jivesoftware.smack.c.l.b.a.equals(status)) ? "requested"
							: subscriptionMode.name();
					updateRosterSubscription(address, subscriptionType);

					if (p.c() == org.jivesoftware.smack.c.h.b.subscribe) {
						boolean handled = false;
						// A request is accepted without asking when this side asked first or when
						// both directions are already subscribed. Only in other cases are contact
						// listeners asked.
						if (pendingSubscriptions.contains(address)) {
							pendingSubscriptions.remove(address);
							sendSubscribed(address);
							handled = true;
						}
						if (!handled && subscriptionMode == org.jivesoftware.smack.c.l.c.both) {
							sendSubscribed(address);
							handled = true;
						}

						if (!handled) {
							for (ContactListener listener : listeners.getContactListeners()) {
								listener.onSubscriptionRequested(address);
							}
						}
					} else if (p.c() == org.jivesoftware.smack.c.h.b.unsubscribe) {
						// An unsubscribe from the contact is answered with unsubscribed and then
						// followed by an unsubscribe from this side, which ends both directions.
						sendUnsubscribed(address);
						sendUnsubscribe(address);

					} else if (p.c() == org.jivesoftware.smack.c.h.b.subscribed && subscriptionMode == org.jivesoftware.smack.c.l.c.both) {
						pendingSubscriptions.remove(address);
					} else if (p.c() == org.jivesoftware.smack.c.h.b.unsubscribed && subscriptionMode != org.jivesoftware.smack.c.l.c.none) {
						// After the contact cancels, any subscription still held from this side is
						// cancelled too.
						sendUnsubscribe(address);
					}
				} else {
					// For a sender not in the roster, only a subscribe request is passed on; other
					// types are ignored.
					if (p.c() == org.jivesoftware.smack.c.h.b.subscribe) {
						for (ContactListener listener : listeners.getContactListeners()) {
							listener.onSubscriptionRequested(address);
						}
					}
				}
			} catch (Exception e) {
			}
			Logger2.debug("com.belrito.xmpp.android.service", "processPacket()#finished");
		}
	}

	private void sendUnsubscribed(String address) {
		org.jivesoftware.smack.c.h response = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unsubscribed);
		response.q(address);
		try {
			connection.a((org.jivesoftware.smack.c.f) response);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	private void sendSubscribed(String address) {
		org.jivesoftware.smack.p roster = connection.l();
		// A subscriber not yet in the roster is added first, with the address used as its name.
		if (roster.b(address) == null) {
			try {
				roster.a(address, address);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		}
		org.jivesoftware.smack.c.h response = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.subscribed);
		response.q(address);
		try {
			connection.a((org.jivesoftware.smack.c.f) response);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	private void sendUnsubscribe(String address) {
		try {
			org.jivesoftware.smack.c.h response = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unsubscribe);
			response.q(address);
			try {
				connection.a((org.jivesoftware.smack.c.f) response);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
			for (Object listener : listeners.getContactListeners()) {
			}
		}
	}

	/**
	 * The type string is fixed, so this always yields a NONE proxy.
	 */
	private static org.jivesoftware.smack.proxy.c createProxyConfig() {
		String proxyTypeString = "NONE";
		org.jivesoftware.smack.proxy.c.a_2 proxyType = org.jivesoftware.smack.proxy.c.a_2.NONE;
		if (!TextUtils.isEmpty(proxyTypeString)) {
			proxyType = org.jivesoftware.smack.proxy.c.a_2.valueOf(proxyTypeString);
		}
		return new org.jivesoftware.smack.proxy.c(proxyType);
	}

	/**
	 * Synchronized. When g() and h() both hold, the connection is kept; the method only re-sends
	 * the saved presence and reports onConnected(false).
	 */
	public final synchronized void goOnline(int priority, String statusText, boolean isReconnect) {
		if (connection != null && connection.g() && connection.h()) {
			Logger2.debug("com.belrito.xmpp.android.service", "already connected!");
			final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
			sendCurrentPresence();
			connectionState.setState(3000);
			for (CoreListener eventListener : coreListeners) {
				eventListener.onConnected(false);
			}
		} else {
			org.jivesoftware.a.i.a("Business Communicator");
			org.jivesoftware.a.i.b("pc");
			// A single listener object is kept. It is removed before being added, so a repeated
			// goOnline does not register it twice.
			if (connectionListener == null) {
				connectionListener = new org.jivesoftware.smack.g() {
					@Override
					public final void a(final e_2 connection) {
						// we don't want to block the connection's own thread, hence we create a separate one
						new Thread() {
							@Override
							public final void run() {
								try {
									while (org.jivesoftware.a.i.a(connection) == null) {
										// the discovery manager is not available yet
									}
									registerDiscoFeatures((w) connection);
								} catch (Exception e) {
								}
							}
						}.start();
					}
				};
			} else {
				e_2.b(connectionListener);
			}
			e_2.a(connectionListener);
			if (config.isConfigured()) {
				ArrayList<f_2> connections = new ArrayList<f_2>();
				String fetchHost = config.getDomain();
				int fetchPort = config.getPort();
				String resource = config.getServiceName();
				if (config.isSrvLookupEnabled()) {
					// Example: domain example.com is looked up as _xmpp-client._tcp.example.com.
					// Each returned record becomes a candidate in the order returned, and with
					// none the configured domain and port are used.
					String probeIF = "_xmpp-client._tcp." + fetchHost;
					ArrayList<org.jivesoftware.smack.f.b.a_2> srvRecords = org.jivesoftware.smack.f.b.a(probeIF);
					Logger2.debug("com.belrito.xmpp.android.service", "Default host: " + fetchHost + "; default port: " + fetchPort);
					if (srvRecords != null && !srvRecords.isEmpty()) {
						Logger2.debug("com.belrito.xmpp.android.service", "Updating values from srv querry");
						for (org.jivesoftware.smack.f.b.a_2 record : srvRecords) {
							f_2 cc = new f_2(record.a(), record.b(), resource, createProxyConfig());
							connections.add(cc);
						}
					} else {
						f_2 cc = new f_2(fetchHost, fetchPort, resource, createProxyConfig());
						connections.add(cc);
					}
				} else {
					f_2 cc = new f_2(fetchHost, fetchPort, resource, createProxyConfig());
					connections.add(cc);
				}

				// The service name is set to the configured domain on every candidate, including
				// SRV targets.
				if (config.useHostAsServiceName()) {
					for (f_2 cc : connections) {
						cc.d(fetchHost);
					}
				}
				connectToHosts(connections, priority, statusText, isReconnect);
			} else {
				// An unconfigured manager reports onConnectionFailed and goes to state 1000.
				Logger2.warn("com.belrito.xmpp.android.service", "wrong config");
				handleConnectFailure();
			}
		}
	}

	/**
	 * Runs on the connection listener's thread. addDiscoFeature skips features that are already
	 * present, so repeated calls do not add a feature twice.
	 */
	private void registerDiscoFeatures(w xmppConnection) {
		org.jivesoftware.smack.p.a(org.jivesoftware.smack.p.c.c);
		org.jivesoftware.a.i sdm = org.jivesoftware.a.i.a(xmppConnection);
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
			sdm.a("#", new MucNodeInformationProvider(this));
			org.jivesoftware.a.b.e.a(connection, this);
		}
	}

	private void handleConnectFailure() {
		// onConnectionFailed is skipped in state 5000 because a(Exception) has already sent
		// onConnectionError for it. The state always ends at 1000.
		if (connectionState.getState() != 5000) {
			for (CoreListener eventListener : listeners.getCoreListeners()) {
				eventListener.onConnectionFailed();
			}
		}
		connectionState.setState(1000);
	}

	private synchronized void connectToHosts(ArrayList<f_2> connections, int priority, String statusText, boolean isReconnect) {
		// tries the hosts in order until one of them connects
		while (!connections.isEmpty()) {
			try {
				// Candidates are removed from the caller's list as they are tried, so the list is
				// changed by this call. An empty list on entry does nothing at all, not even a
				// failure callback.
				f_2 bestConnection = connections.remove(0);
				connectTo(bestConnection, priority, statusText, isReconnect);
				break;
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "failed to connect " + e.getMessage(), e);
				// Failure is reported only once, after the last candidate has failed.
				if (connections.isEmpty()) {
					handleConnectFailure();
				}
			}
		}
	}

	private synchronized void connectTo(f_2 connectionConfiguration, int priority, String statusText, final boolean isReconnect) throws Exception {
		// A new connection is built only when the state is 1000, when there is none, or when the
		// current one fails g(). Otherwise the existing one is reused and only login is attempted
		// below.
		if (connectionState.getState() == 1000 || connection == null || !connection.g()) {
			connection = createXmppConnection(connectionConfiguration);
			connection.a((org.jivesoftware.smack.h) XmppManager.this);
			// 4000 is set while the attempt is in progress and 2000 after it returns. a(Exception)
			// handles redirects only in these two states.
			connectionState.setState(4000);
			try {
				connection.v();
				connectionState.setState(2000);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "failed to connect " + e.getMessage(), e);
				// handle redirects
				if (e instanceof SeeOtherHostException) {
					// Each redirect recurses into connectTo with the new host. Nothing here limits
					// how many redirects are followed.
					String[] hostinfo = ((SeeOtherHostException) e).a().split(":");
					String host = hostinfo[0];
					int port = 0;
					if (hostinfo.length > 1) {
						try {
							port = Integer.parseInt(hostinfo[1]);
						} catch (Exception ex) {
							port = 0;
						}
					}
					f_2 cc = buildConnectionConfig(host, port);
					if (config.useHostAsServiceName()) {
						cc.d(host);
					}
					connectTo(cc, priority, statusText, isReconnect);
					return;
				}
				// Other failures are wrapped so that connectToHosts can try the next candidate.
				throw new Exception(e);
			}
		}
		// Login runs for a fresh connection and also for a reused one where h() is still false.
		if (connection.g() && !connection.h()) {
			try {
				connection.a(config.getLoginName(), config.getPassword(), config.getResource());
				// A login call that returns normally is still followed by the h() check, and a
				// false result is treated as a failure.
				if (!connection.h()) {
					Logger2.warn("com.belrito.xmpp.android.service", "failed to login");
					throw new Exception("failed to login");
				} else {
					v.a(30000);
					Logger2.debug("com.belrito.xmpp.android.service", "[trace] registerListeners");
					// Command 110 removes several of the registrations made on the next lines, so
					// the two lists must be kept in step.
					connection.l().a(XmppManager.this);
					connection.k().a(XmppManager.this);
					connection.a(XmppManager.this, new SubscriptionPacketFilter(this));
					org.jivesoftware.a.d.b_2.a(connection).a(new IncomingRequestListener(this));
					connection.a(new MessageEventListener(this), new MessageEventFilter(this));
					connection.a((u) XmppManager.this);
					if (config.isMucEnabled()) {
						ConferenceInvitationListener conferenceHandler = new ConferenceInvitationListener(this);
						org.jivesoftware.smack.b.e conferenceFilter = new org.jivesoftware.smack.b.e("x", "jabber:x:conference");
						connection.a(conferenceHandler, conferenceFilter);
						org.jivesoftware.a.b.e.a(connection, this);
						MucPacketFilter mucPacketFilter = new MucPacketFilter(this);
						MucPacketListener mucPacketListener = new MucPacketListener(this);
						connection.a(mucPacketListener, mucPacketFilter);
						MucPresenceFilter mucPresenceFilter = new MucPresenceFilter(this);
						MucPresenceListener mucPresenceListener = new MucPresenceListener(this);
						connection.a(mucPresenceListener, mucPresenceFilter);
						MucMessageFilter mucMessageFilter = new MucMessageFilter(this);
						MucMessageListener mucMessageListener = new MucMessageListener(this);
						connection.a(mucMessageListener, mucMessageFilter);
					}
					PubsubEventListener eventHandler = new PubsubEventListener(this);
					org.jivesoftware.smack.b.e eventFilter = new org.jivesoftware.smack.b.e("event", "http://jabber.org/protocol/pubsub#event");
					connection.a(eventHandler, eventFilter);

					org.jivesoftware.a.i discoManager = org.jivesoftware.a.i.a(connection);
					// Any failure of the feature query turns CPR support off, while the mobile v2
					// flag keeps its previous value. CPR is probed only when it is enabled in
					// config.
					try {
						org.jivesoftware.a.c.h discoInfo = discoManager.e(connection.b());
						config.setMobileV2Supported(discoInfo.d("http://tigase.org/protocol/mobile#v2"));
						if (config.isCprEnabled()) {
							config.setCprSupported(discoInfo.d("urn:xmpp:belrito:cpr"));
						}
					} catch (Exception e) {
						config.setCprSupported(false);
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}

					if (config.isBackgroundModeEnabled()) {
						PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						// The initial background mode follows the screen state at the moment of
						// login.
						if (powerManager.isScreenOn()) {
							stopBackgroundMode();
						} else {
							startBackgroundMode();
						}
					}
					Logger2.debug("com.belrito.xmpp.android.service", "[trace] registerListeners end");

					final ArrayList<CoreListener> coreListeners = listeners.getCoreListeners();
					// Roster, vCard and MUC service loading run on their own thread. State 3000,
					// the initial presence and onConnected(false) below therefore do not wait for
					// them, and onVCardChanged can arrive after onConnected.
					new Thread() {
						@Override
						public void run() {
							// A failure in roster or vCard loading skips the rest of this block,
							// but the MUC service lookup still runs.
							try {
								org.jivesoftware.smack.p roster = loadRoster(coreListeners);
								new RosterSyncThread(context, connection, config, true, getPubsubServiceJid()).start();
								new DataSyncThread(context, connection, config, true, getPubsubServiceJid()).start();
								loadRosterVCards(connectionState, roster, coreListeners, isReconnect);
							} catch (Exception ex) {
							}
							loadMucServiceJid();
						}
					}.start();
					connectionState.setChatManager(connection.k());
					connectionState.setState(3000);
					setPresence(priority, statusText, false, false);
					for (CoreListener eventListener : coreListeners) {
						eventListener.onConnected(false);
					}
				}
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "failed to login", e);
				// State 6000 is set only by the redirect branch of a(Exception), which starts its
				// own connect to the new host. Rethrowing here would make connectToHosts move on
				// to the next candidate or report a failure for a connection that has already been
				// replaced.
				if (connectionState.getState() != 6000) {
					throw new Exception(e);
				}
			}
		}
	}

	private static void addDiscoFeature(org.jivesoftware.a.i sdm, String feature) {
		if (!sdm.d(feature)) {
			sdm.c(feature);
		}
	}

	/**
	 * vCardLock is released before contactDatabase is taken, so the two locks are never held
	 * together here.
	 */
	private void processRosterEntry(ConnectionState connectionState1, org.jivesoftware.smack.q entry, ArrayList<CoreListener> coreListeners)
			throws Exception {
		VCard card = new VCard();
		byte[] avatar;
		synchronized (vCardLock) {
			card.load(connection, entry.a());
			avatar = AvatarDecoder.decode(card.getAvatar());
		}
		ContactCard contact = new ContactCard(card);
		String address = entry.a();
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.saveContactCard(address, contact, avatar);
		}
		connectionState1.putContactCard(entry.a(), contact);
		for (CoreListener eventListener : coreListeners) {
			eventListener.onVCardChanged(entry.a());
		}
	}

	/**
	 * The own card is always fetched. On a reconnect within the refresh interval, cards come from
	 * the database; otherwise all are fetched from the server and the sync time is saved.
	 */
	private void loadRosterVCards(ConnectionState state, org.jivesoftware.smack.p roster, ArrayList<CoreListener> coreListeners,
			boolean isReconnect) {
		notifyOwnVCard(coreListeners);
		if (isReconnect) {
			// With no saved time, the default -1 makes the difference larger than any interval, so
			// cards are refetched. Example: with an interval of 3600000 and a last sync 600000 ms
			// ago, the database copies are reused.
			long lastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong(getVCardKey(), -1L);
			// the stored vCards are recent enough to be reused
			if (System.currentTimeMillis() - lastSync < config.getVCardRefreshInterval()) {
				for (org.jivesoftware.smack.q entry : roster.b()) {
					try {
						ContactCard card = getVCard(entry.a());
						state.putContactCard(entry.a(), card);
						for (CoreListener eventListener : coreListeners) {
							eventListener.onVCardChanged(entry.a());
						}
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
				}
				return;
			}
		}
		// The in-memory cards are cleared before a full refetch, so an entry whose fetch fails has
		// no card until the next refetch.
		state.setContactCards(new HashMap<String, ContactCard>());
		for (org.jivesoftware.smack.q entry : roster.b()) {
			try {
				processRosterEntry(state, entry, coreListeners);
			} catch (Exception e) {
			}
		}
		// The sync time is saved even when some entries failed.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(getVCardKey(), System.currentTimeMillis());
		editor.commit();
	}

	private f_2 buildConnectionConfig(String host, int port) {
		// Port 0 means the configured port.
		int usedPort = port == 0 ? config.getPort() : port;
		return new f_2(host, usedPort, config.getServiceName(), createProxyConfig());
	}

	/**
	 * A discovered service is cached. The fallback is returned but not cached, so discovery is
	 * retried on the next call.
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
	 * A failed vCard load is ignored, and listeners are still told, with null fields.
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

		// The room id is stored in Base64 without line wrap. A missing id makes decode throw,
		// which is logged and leaves roomId unchanged.
		try {
			roomId = new String(Base64.decode(roomId, Base64.NO_WRAP));
		} catch (Exception ex) {
			Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", ex);
		}

		// With MyRoom enabled and no own room, a participants request is sent with the single
		// placeholder "-myroom-".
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
	 * Returns false when the vCard already names a room other than oldRoomId. Errors while loading
	 * or publishing are logged, and the method still returns true and notifies listeners.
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
					Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", e);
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
			Logger2.error("com.belrito.xmpp.android.service", "", e);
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

	private ConferenceData buildMyRoomData(String roomId) {
		ConferenceData data = new ConferenceData();
		try {
			org.jivesoftware.a.b.i roomInfo = org.jivesoftware.a.b.e.a(connection, roomId);
			copyRoomInfo(data, roomInfo);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
		return data;
	}

	private static void copyRoomInfo(ConferenceData data, org.jivesoftware.a.b.i roomInfo) {
		data.setConferenceType(roomInfo.f());
		data.setDialInNumber(roomInfo.h());
		data.setConferenceId(roomInfo.i());
		data.setBridgeId(roomInfo.g());
		data.setSecurityPin(roomInfo.j());
	}

	/**
	 * Empty input is returned unchanged, and undecodable input is logged and returned as given.
	 */
	private static String decodeCallId(String callId) {
		if (!TextUtils.isEmpty(callId)) {
			try {
				callId = new String(Base64.decode(callId, Base64.NO_WRAP));
			} catch (Exception ex) {
				Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownCallId", ex);
			}
		}
		return callId;
	}

	/**
	 * Call this with vCardLock held, as every caller here does.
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
			// Reads the card back up to 10 times, one second apart, which is about 10 seconds at
			// most. An interrupt only cuts one wait short.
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
			new org.jivesoftware.a.b.e(connection, ownRoomId).a("", "");
		}
		org.jivesoftware.smack.c.h presence;
		if (isInvisible()) {
			presence = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unavailable);
			presence.b("Invisible");
		} else {
			// With nothing saved, the priority here defaults to 0, unlike getSavedPresenceMode.
			// This priority-to-show mapping must match the one in sendPresenceCommand.
			int priority = PreferenceManager.getDefaultSharedPreferences(context).getInt(getStatusKey(), 0);
			presence = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.available);
			presence.a(priority);
			switch (priority) {
			case -100:
			case -30:
				presence.a(org.jivesoftware.smack.c.h.a_2.away);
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
				presence.a(org.jivesoftware.smack.c.h.a_2.dnd);
				break;
			default:
				presence.a(org.jivesoftware.smack.c.h.a_2.available);
				break;
			}
			presence.b(config.getStatusMessage());
		}
		// The presence handler above looks for this "vcard_update" property to reload this
		// account's card.
		presence.a("event", "vcard_update");
		try {
			connection.a((org.jivesoftware.smack.c.f) presence);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	private w createXmppConnection(f_2 cc) {
		Logger2.debug("com.belrito.xmpp.android.service", "Used host: " + cc.b() + "; used port: " + cc.c());
		cc.p();
		cc.b(config.isSaslEnabled());
		cc.a(config.isTlsRequired() ? f_2.a_2.a : f_2.a_2.c);
		cc.i();
		cc.g();
		cc.k();
		cc.a(!config.isReconnectionDisabled());

		// From API 14 the system AndroidCAStore is used without a file path. Older versions load a
		// BKS file from javax.net.ssl.trustStore or, if that is unset, from
		// java.home/etc/security/cacerts.bks.
		if (Build.VERSION.SDK_INT >= 14) {
			cc.c("AndroidCAStore");
			cc.e();
			cc.b(null);
		} else {
			cc.c("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
			cc.b(path);

		}
		Logger2.debug("com.belrito.xmpp.android.service", "xmppconnect packet replay timeout: " + config.getPacketReplyTimeout());
		v.a(config.getPacketReplyTimeout());
		v.d();
		v.f();
		org.jivesoftware.smack.d.d pm;
		pm = org.jivesoftware.smack.d.d.a();

		pm.a("query", "jabber:iq:private", new org.jivesoftware.a.f_2.a_2());

		// Class-based providers are looked up by name. If a class is absent, only that
		// registration is skipped and the rest still happen.
		try {
			pm.a("query", "jabber:iq:time", Class.forName("org.jivesoftware.a.c.w"));
		} catch (ClassNotFoundException e1) {
			Logger2.debug("com.belrito.xmpp.android.core", "Can't load class for org.jivesoftware.smackx.packet.Time");
		}

		pm.b("x", "jabber:x:roster", new org.jivesoftware.a.e.n());
		pm.b("x", "jabber:x:event", new org.jivesoftware.a.e.k());
		pm.b("active", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("composing", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("paused", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("inactive", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("gone", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("html", "http://jabber.org/protocol/xhtml-im", new org.jivesoftware.a.e.q());
		pm.b("x", "jabber:x:conference", new org.jivesoftware.a.d_2.a_2());
		pm.a("query", "http://jabber.org/protocol/disco#items", new org.jivesoftware.a.e.g());
		pm.a("query", "http://jabber.org/protocol/disco#info", new org.jivesoftware.a.e.f());
		pm.a("unique", "http://jabber.org/protocol/muc#unique", new UniqueProvider());

		pm.a("query", "urn:xmpp:belrito:guestclient:query", new GuestQueryProvider());
		pm.a("cpr", "urn:xmpp:belrito:cpr", new CprProvider());

		pm.b("x", "jabber:x:data", new org.jivesoftware.a.e.c());
		pm.b("x", "http://jabber.org/protocol/muc#user", new org.jivesoftware.a.e.j());
		pm.a("query", "http://jabber.org/protocol/muc#admin", new org.jivesoftware.a.e.h());
		pm.a("query", "http://jabber.org/protocol/muc#owner", new org.jivesoftware.a.e.i());
		pm.b("x", "jabber:x:delay", new org.jivesoftware.a.e.e());
		try {
			pm.a("query", "jabber:iq:version", Class.forName("org.jivesoftware.a.c.y"));
		} catch (ClassNotFoundException e) {
		}
		pm.a("vCard", "vcard-temp", new VCardProvider());
		pm.a("offline", "http://jabber.org/protocol/offline", new r.b());
		pm.b("offline", "http://jabber.org/protocol/offline", new org.jivesoftware.a.c.q.a_2());
		pm.a("query", "jabber:iq:last", new org.jivesoftware.a.c.j.a_2());
		pm.a("query", "jabber:iq:search", new org.jivesoftware.a.f.b.a_2());
		pm.a("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new org.jivesoftware.a.c.u.a_2());
		pm.b("addresses", "http://jabber.org/protocol/address", new org.jivesoftware.a.e.l());
		pm.a("si", "http://jabber.org/protocol/si", new org.jivesoftware.a.e.o());
		pm.a("query", "http://jabber.org/protocol/bytestreams", new org.jivesoftware.a.e.b());
		pm.a("query", "jabber:iq:privacy", new org.jivesoftware.smack.d.c());
		pm.a("command", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2());
		pm.b("malformed-action", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.d());
		pm.b("bad-locale", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.a_3());
		pm.b("bad-payload", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.b());
		pm.b("bad-sessionid", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.c());
		pm.b("x", "jabber:x:event", new org.jivesoftware.a.e.k());
		pm.b("session-expired", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.e());
		pm.b("delay", "urn:xmpp:delay", new org.jivesoftware.a.e.d());

		final w connection = new w(cc);

		return connection;
	}

	/**
	 * New rooms are configured as not public and with the configured history fetch limit.
	 */
	static void configureNewRoom(XmppConfig roomConfig, org.jivesoftware.a.b.e muc) throws Exception {
		muc.a(roomConfig.getJid(), roomConfig.getRoomPassword(), roomConfig.getRoomJoinTimeout());
		org.jivesoftware.a.b_2 form = muc.d().c();
		form.a("muc#roomconfig_publicroom", false);
		form.a("muc#maxhistoryfetch", roomConfig.getMaxHistoryFetch());
		muc.a(form);
	}

	void handleRoomCreated(ChatRoom room, XmppConfig roomConfig) {
		for (CoreListener eventListener : listeners.getCoreListeners()) {
			eventListener.onRoomCreated(room);
		}
		saveContactUri(room.getJid(), room.getName(), room.getType());
		// announces the room to every occupant
		Iterator<String> occupants = room.getMultiUserChat().e();
		while (occupants.hasNext()) {
			String occupant = occupants.next();
			// Each occupant gets a directed presence from room/login that carries the room
			// extensions.
			org.jivesoftware.smack.c.h presence = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.available);
			presence.a_(room.getJid() + "/" + roomConfig.getLoginName());
			presence.q(occupant);
			presence.a(new org.jivesoftware.a.c.n());
			presence.a(new RoomPresenceExtension(this, roomConfig));
			try {
				connection.a((org.jivesoftware.smack.c.f) presence);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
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

	@Override
	public final void b(org.jivesoftware.smack.c.f packet) {
		if (config.isPacketTraceEnabled()) {
			PacketTrace.log(packet, true);
		}
		// The acquires here and in g() are each balanced by one release in f() or h(). Any counts
		// left unbalanced are cleared only by the stop command.
		synchronized (wakeLock) {
			if (keepAwake) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void f() {
		synchronized (wakeLock) {
			// isHeld guards against releasing a reference-counted wake lock with no counts left,
			// which would throw.
			if (keepAwake && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Override
	public final void g() {
		synchronized (wakeLock) {
			if (keepAwake) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void h() {
		synchronized (wakeLock) {
			if (keepAwake && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Invisible means a saved priority of -500 or less. With nothing saved, the default 0 counts
	 * as visible.
	 */
	public final boolean isInvisible() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int currentPriority = prefs.getInt(getStatusKey(), 0);
		return currentPriority <= -500;
	}

	public final void setPresence(int priority, String statusText, boolean isManual, boolean isNewStatus) {
		// Priorities at or below -500 send the invisible command instead of a normal presence.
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
	 * Defaults to -10, or to 0 on a tablet. The presence handler raises a manual -10 to 0 on
	 * tablets to match.
	 */
	private int getSavedPresenceMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultPriority = -10;
		if (config.isTablet()) {
			defaultPriority = 0;
		}
		return prefs.getInt(getStatusKey(), defaultPriority);
	}

	private void sendPresenceCommand(int priority, String statusText, boolean isManual, boolean isNewStatus) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 103);
		b.putInt("xmpp_command_priority_extra", priority);
		b.putBoolean("xmpp_command_manual_extra", isManual);
		org.jivesoftware.smack.c.h.a_2 presenceMode;
		// This mapping must match the one in publishVCard. A priority missing from both lists
		// shows as available.
		switch (priority) {
		case 58:
		case 98:
		case 100:
		case 110:
		case 60:
		case 78:
		case 80:
		case -75:
			presenceMode = org.jivesoftware.smack.c.h.a_2.dnd;
			break;
		case -100:
		case -30:
			presenceMode = org.jivesoftware.smack.c.h.a_2.away;
			break;
		default:
			presenceMode = org.jivesoftware.smack.c.h.a_2.available;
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

	public final void sendStartCommand(int priority, String statusText, boolean isReconnect) {
		Bundle b = new Bundle();
		b.putInt("xmpp_command_extra", 101);
		b.putInt("xmpp_command_priority_extra", priority);
		b.putString("xmpp_command_status_extra", statusText);
		b.putBoolean("xmpp_command_reconnect_extra", isReconnect);
		sendCommand(b);
	}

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

	public final void notifyMyRoomCallBridgeChanged(final MyRoomCallBridge bridge) {
		// Without a listener the change is dropped; otherwise it is delivered on a new thread.
		if (myRoomBridgeListener != null) {
			new Thread("ProvideCallBridgedataThread") {
				@Override
				public void run() {
					myRoomBridgeListener.onMyRoomCallBridgeChanged(bridge);
				}

			}.start();
		}
	}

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
	 * The address is marked pending, lowercased, only when it is in the roster and its mode is not
	 * from. The subscribe is sent in every case.
	 */
	private void updateSubscribeToBuddy(String address) {
		try {
			org.jivesoftware.smack.q entry = connection.l().b(address);
			if (entry != null && entry.d() != org.jivesoftware.smack.c.l.c.from) {
				pendingSubscriptions.add(address.toLowerCase());
			}
			org.jivesoftware.smack.c.h request = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.subscribe);
			request.q(address);
			try {
				connection.a((org.jivesoftware.smack.c.f) request);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
			for (Object listener : listeners.getContactListeners()) {
			}
		}
	}

	private void loadMucServiceJid() {
		try {
			Collection<String> services = org.jivesoftware.a.b.e.a(connection);
			if (services.size() != 0) {
				mucServiceJid = services.iterator().next();
			}
		} catch (Exception e) {
		}
	}

	private void updateRosterSubscriptionFor(org.jivesoftware.smack.q entry) {
		org.jivesoftware.smack.c.l.c subscriptionMode = entry.d();
		org.jivesoftware.smack.c.l.b status = entry.e();
		String address = entry.a().toLowerCase();
		Logger2.debug("com.belrito.xmpp.android.service",
				"handleRosterSubscriptionState() " + address + " status: " + status + " type: " + subscriptionMode);
		String subscriptionType = ((org.jivesoftware.smack.c.l.c.none.equals(subscriptionMode)
				|| org.jivesoftware.smack.c.l.c.from.equals(subscriptionMode)) && org.jivesoftware.smack.c.l.b.a.equals(status)) ? "requested"
				: subscriptionMode.name();
		updateRosterSubscription(address, subscriptionType);
		// A from entry notifies contact listeners. none with status b.a, or to with no status, is
		// kept pending. both, or none with no status, clears pending and notifies. Other
		// combinations only update the stored type.
		if (org.jivesoftware.smack.c.l.c.from.equals(subscriptionMode)) {
			for (ContactListener listener : listeners.getContactListeners()) {
				listener.onSubscriptionUpdated(address);
			}
		} else if (((org.jivesoftware.smack.c.l.c.none.equals(subscriptionMode) && org.jivesoftware.smack.c.l.b.a
				.equals(status)) || (org.jivesoftware.smack.c.l.c.to.equals(subscriptionMode) && status == null))) {
			if (!pendingSubscriptions.contains(address)) {
				pendingSubscriptions.add(address);
			}
		} else if (org.jivesoftware.smack.c.l.c.both.equals(subscriptionMode)
				|| (org.jivesoftware.smack.c.l.c.none.equals(subscriptionMode) && status == null)) {
			pendingSubscriptions.remove(address);
			for (ContactListener listener : listeners.getContactListeners()) {
				listener.onSubscriptionUpdated(address);
			}
		}

	}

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
		// Roster listeners are told only when the contact is stored for this login.
		if (!updatedContacts.isEmpty()) {
			for (s listener : listeners.getRosterListeners()) {
				listener.c(updatedContacts);
			}
		}
	}

	/**
	 * The caller must hold the contactDatabase lock and have opened the database; both callers do.
	 */
	private DbContact storeRosterEntry(String login, org.jivesoftware.smack.q entry) {
		DbContact dbContact = new DbContact();
		String address = entry.a();
		if (!TextUtils.isEmpty(address)) {
			int resourcePos = address.indexOf("/");
			if (resourcePos > 0) {
				address = address.substring(0, resourcePos);
			}
		}
		org.jivesoftware.smack.c.l.c subscriptionMode = entry.d();

		org.jivesoftware.smack.c.l.b status = entry.e();
		String subscriptionType = ((org.jivesoftware.smack.c.l.c.none.equals(subscriptionMode)
				|| org.jivesoftware.smack.c.l.c.from.equals(subscriptionMode)) && org.jivesoftware.smack.c.l.b.a.equals(status)) ? "requested"
				: subscriptionMode.name();
		dbContact.setUserId(address);
		dbContact.setName(entry.b());
		dbContact.setSubscriptionType(subscriptionType);
		dbContact.setSubscriptionStatus(status != null ? status.toString() : null);
		contactDatabase.saveContact(login, dbContact);
		return dbContact;
	}

	/**
	 * Like every database method here, this opens the database under the contactDatabase lock,
	 * which serialises all access to it.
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
			ArrayList<ChatMessage> dbMessages = contactDatabase.getUnreadMessages(loginName, org.jivesoftware.smack.f.g.d(chatParticipant),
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

	public final ArrayList<String> markMessagesRead(String loginName, String chatParticipant, List<ChatMessage> messages) {
		synchronized (contactDatabase) {
			contactDatabase.open();

			ArrayList<String> messageIDs;

			// A null list marks the whole chat. Otherwise only messages not already in read state
			// 2, the state createMessage gives read and outgoing messages, are marked and
			// returned.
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

	public final void markMessageRead(String loginName, String msgID) {
		synchronized (contactDatabase) {
			contactDatabase.open();
			contactDatabase.markMessageRead(loginName, msgID);
		}
	}

	public final ArrayList<String> markRoomMessagesRead(String loginName, String roomJid, List<ChatMessage> messages) {
		synchronized (contactDatabase) {
			contactDatabase.open();

			ArrayList<String> messageIDs;

			if (messages == null) {
				messageIDs = contactDatabase.markRoomRead(loginName, roomJid);
			} else {
				messageIDs = new ArrayList<String>();
				for (ChatMessage message : messages) {
					// Only incoming room messages are marked; outgoing ones already have state 2.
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

	public static ChatMessage createMessage(String msgId, String message, String userId, boolean received, Date receivedDate,
			boolean isSystem, int systemType, boolean isRead) {
		ChatMessage dbMessage = new ChatMessage();
		dbMessage.setId(msgId);
		dbMessage.setText(message);
		dbMessage.setIncoming(received);
		dbMessage.setSystem(isSystem);
		dbMessage.setSystemType(systemType);
		// A null date is stamped with the current time.
		if (receivedDate == null) {
			dbMessage.setTimestamp(System.currentTimeMillis());
		} else {
			dbMessage.setTimestamp(receivedDate.getTime());
		}
		// Outgoing messages always count as read.
		if (isRead || !received) {
			dbMessage.setReadState(2);
		}
		dbMessage.setUserId(userId);
		Logger2.debug("com.belrito.xmpp.android.core", "userId" + userId + ";");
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
	 * Commands reach the handler in order on the command thread. Most then start their own thread,
	 * so their network work can finish in any order.
	 */
	private void sendCommand(Bundle bundle) {
		Logger2.debug("com.belrito.xmpp.android.service", "sending command");
		Message msg = new Message();
		msg.setData(bundle);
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

	class CommandThread extends Thread {

		public CommandThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			// The handler is created on this thread after Looper.prepare, so all commands run here
			// one at a time in the order they were sent.
			Looper.prepare();
			commandHandler = new CommandHandler();
			Looper.loop();
		}
	}

	private final class CommandHandler extends Handler {

		private boolean stopped = false;

		@Override
		public final void handleMessage(final Message msg) {
			final Bundle data = msg.getData();
			final int command = data.getInt("xmpp_command_extra");
			Logger2.debug("com.belrito.xmpp.android.service", "received command");
			// After a stop (110), every command is dropped until a start (101) arrives. A repeated
			// stop still reports onStopped again.
			if (stopped) {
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

			// goOnline runs on its own thread so this handler thread stays free. Because goOnline
			// is synchronized, overlapping starts connect one at a time.
			if (command == 101) {
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_START");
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

			// Without a logged-in connection, every other command is dropped. A stop still reports
			// onStopped on this path, but stopped stays false.
			if (connection == null || !connection.g() || !connection.h()) {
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
			final org.jivesoftware.smack.p roster = connection.l();
			final String roomName = data.getString("xmpp_command_room_name_extra");
			final ArrayList<String> userList = data.getStringArrayList("xmpp_command_user_list_extra");
			final Guest guestIq = (Guest) data.getSerializable("xmpp_command_guest_iq_extra");
			final XmppConfig config = XmppManager.this.getConfig();

			switch (command) {
			case 110:
				// Listener registrations are removed synchronously, before the thread below sends
				// the unavailable presence.
				stopped = true;
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_STOP");
				connection.b(XmppManager.this);
				connection.a((org.jivesoftware.smack.m) XmppManager.this);
				connection.k().b(XmppManager.this);
				roster.b(XmppManager.this);
				new Thread() {
					@Override
					public void run() {
						org.jivesoftware.smack.c.h unavailable = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unavailable);
						connection.a(unavailable);
						connectionState.setState(1000);
						connectionState.reset();
						for (CoreListener eventListener : getListeners().getCoreListeners()) {
							eventListener.onStopped();
						}
						// keepAwake is cleared under the same lock before draining. The lock is
						// reference counted, so it is released until no count is held.
						synchronized (wakeLock) {
							keepAwake = false;
							while (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
					}
				}.start();
				break;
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
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA");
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
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA");
				final String bridgeXml = data.getString("xmpp_command_my_room_call_bridge_extra");
				new Thread() {
					@Override
					public void run() {
						new CallBridgeSetThread(connection, config, bridgeXml, getPubsubServiceJid()).start();
					}
				}.start();
				break;
			case 106:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						updateSubscribeToBuddy(address);
					}
				}.start();
				break;
			case 107:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						sendUnsubscribe(address);
						sendUnsubscribed(address);
					}
				}.start();
				break;
			case 108:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						sendSubscribed(address);
						// Accepting a request also asks for a subscription back, so the result is
						// mutual.
						updateSubscribeToBuddy(address);
					}
				}.start();
				break;
			case 109:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
				new Thread() {
					@Override
					public void run() {
						sendUnsubscribed(address);
					}
				}.start();
				break;
			case 105:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_ADD_BUDDY");
				new Thread() {
					@Override
					public void run() {
						try {
							roster.a(address, nickname);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 104:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_REMOVE_BUDDY");
				// An address missing from the roster is removed from the database directly through
				// b(), which also notifies roster listeners.
				final org.jivesoftware.smack.q re = roster.b(address);
				if (re != null) {
					new Thread() {
						@Override
						public void run() {
							try {
								roster.a(re);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
				} else {
					ArrayList<String> addresses = new ArrayList<String>();
					addresses.add(address);
					XmppManager.this.b(addresses);
				}
				break;
			case 112:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
				final String avatarUrl = data.getString("xmpp_command_avatar_uri_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								vcard.setAvatar(avatarUrl, "image/png");
								publishVCard(vcard);
								for (CoreListener eventListener : getListeners().getCoreListeners()) {
									eventListener.onAvatarUpdated();
								}
							}
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 113:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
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
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 126:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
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
									org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(connection, decodedRoomId);
									org.jivesoftware.a.b_2 form = room.d().c();
									form.a("muc#roomconfig_conferencetype", StringUtil.toFieldValue(myRoomData.getConferenceType()));
									form.a("muc#roomconfig_conferencedialinnumber", StringUtil.toFieldValue(myRoomData.getDialInNumber()));
									form.a("muc#roomconfig_conferenceid", StringUtil.toFieldValue(myRoomData.getConferenceId()));
									form.a("muc#roomconfig_conferencebridgeid", StringUtil.toFieldValue(myRoomData.getBridgeId()));
									form.a("muc#roomconfig_conferencesecuritypin", StringUtil.toFieldValue(myRoomData.getSecurityPin()));
									room.a(form);
								} catch (Exception e) {
									Logger2.error("com.belrito.xmpp.android.service", "", e);
								}

								String newCallId = myRoomData.getCallId();
								String oldCallId = decodeCallId(vcard.getCallId());
								// The vCard is published again only when the call id has changed.
								if (TextUtils.isEmpty(newCallId) || !newCallId.equals(oldCallId)) {
									vcard.setCallId(Base64.encodeToString(newCallId.getBytes(), Base64.NO_WRAP));
									publishVCard(vcard);
								}
							}
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 127:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
				final String roomId = data.getString("xmpp_command_my_room_id_extra");
				new Thread() {
					@Override
					public void run() {
						try {

							VCard vcard = new VCard();
							synchronized (vCardLock) {
								vcard.load(connection);
								vcard.setRoomId(Base64.encodeToString(roomId.getBytes(), Base64.NO_WRAP));
								publishVCard(vcard);

							}
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 117:
				new Thread() {
					@Override
					public void run() {
						// Without a room name, the participants go to the MUC service in a
						// RoomParticipantsIq instead of opening a group chat.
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
						// An empty room name is reported as a failed join.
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
						org.jivesoftware.a.b.e.a(connection, roomName, address, "Decline");
					}
				}.start();
				break;

			case 128:
				new Thread() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(roomName)) {
							try {
								org.jivesoftware.a.b.i roomInfo = org.jivesoftware.a.b.e.a(connection, roomName);
								ChatRoom chatRoom = getRoom(roomName);
								if (chatRoom != null) {
									if (roomInfo.c()) {
										chatRoom.setType("persistent_room_type");
									} else {
										chatRoom.setType("add_hoc_room_type");
									}
									if (!TextUtils.isEmpty(roomInfo.a())) {
										chatRoom.setName(roomInfo.a());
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
								Logger2.error("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", e);
							}
						}

					}
				}.start();
				break;
			case 114:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");
				new Thread() {
					@Override
					public void run() {
						org.jivesoftware.smack.c.h p = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unavailable);
						p.b("Invisible");
						try {
							connection.a((org.jivesoftware.smack.c.f) p);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 103:
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SEND_PRESENCE");
				new Thread() {
					@Override
					public void run() {
						org.jivesoftware.smack.c.h p = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.available);
						p.a((org.jivesoftware.smack.c.h.a_2) data.getSerializable("xmpp_command_mode_extra"));
						p.a(data.getInt("xmpp_command_priority_extra"));
						if (data.getBoolean("xmpp_command_manual_extra")) {
							p.a("manual", "true");
						}
						final String status = data.getString("xmpp_command_status_extra");
						p.b(status);
						if (data.getBoolean("xmpp_command_new_status_extra")) {
							new StatusSyncThread(connection, config, status, getPubsubServiceJid()).start();
							config.setStatusMessage(status);
						}
						try {
							connection.a((org.jivesoftware.smack.c.f) p);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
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
							org.jivesoftware.a.b.i roomInfo = org.jivesoftware.a.b.e.a(connection, roomName);
							// The guest link is the two room info values joined by a comma, and
							// only when both are non-empty. Otherwise listeners get a null link,
							// which also happens when the lookup fails.
							if (!TextUtils.isEmpty(roomInfo.d()) && !TextUtils.isEmpty(roomInfo.e())) {
								link = roomInfo.d() + "," + roomInfo.e();
							}
						} catch (Exception ex) {

						}
						ArrayList<CoreListener> coreListeners = getListeners().getCoreListeners();
						// sendGuestLinkRequest always passes action 0.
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
						org.jivesoftware.smack.c.d iq = new org.jivesoftware.smack.c.d() {
							@Override
							public final String a() {
								return "<query xmlns=\"" + "http://jabber.org/protocol/muc#owner" + "\"><x xmlns=\""
										+ "urn:xmpp:belrito:guestclient:reset" + "\"/></query>";
							}
						};
						iq.q(roomName);
						iq.a(org.jivesoftware.smack.c.d.a_2.b);
						try {
							connection.a(iq);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 133:
				new Thread() {
					@Override
					public void run() {
						Guest iq = new Guest();
						iq.a(org.jivesoftware.smack.c.d.a_2.c);
						iq.q(guestIq.i_());
						iq.setAction(1);
						iq.setGuestId(guestIq.getGuestId());
						try {
							connection.a(iq);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 134:
				new Thread() {
					@Override
					public void run() {
						Guest iq = new Guest();
						iq.a(org.jivesoftware.smack.c.d.a_2.c);
						iq.q(guestIq.i_());
						iq.setAction(2);
						iq.setGuestId(guestIq.getGuestId());
						iq.setFirstName(guestIq.getFirstName());
						iq.setLastName(guestIq.getLastName());
						try {
							connection.a(iq);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;
			case 135:
				// Commands 135 to 138 send on this handler thread rather than a new one, so later
				// commands wait until the send returns.
				CustomPresenceRulesIq cprIqGet = new CustomPresenceRulesIq();
				cprIqGet.a(org.jivesoftware.smack.c.d.a_2.a);
				try {
					connection.a(cprIqGet);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 136:
				CustomPresenceRulesIq cprIqSet = new CustomPresenceRulesIq();
				@SuppressWarnings("unchecked")
				ArrayList<PresenceRule> rules = (ArrayList<PresenceRule>) data.getSerializable("xmpp_command_custom_presence_rules_extra");
				cprIqSet.setRules(rules);
				cprIqSet.a(org.jivesoftware.smack.c.d.a_2.b);
				try {
					connection.a(cprIqSet);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 137:
				BackgroundModeIq bgModeIqStart = new BackgroundModeIq();
				bgModeIqStart.a(org.jivesoftware.smack.c.d.a_2.b);
				bgModeIqStart.setEnabled(true);
				try {
					connection.a(bgModeIqStart);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 138:
				BackgroundModeIq bgModeIqStop = new BackgroundModeIq();
				bgModeIqStop.a(org.jivesoftware.smack.c.d.a_2.b);
				bgModeIqStop.setEnabled(false);
				try {
					connection.a(bgModeIqStop);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "", e);
				}
				break;
			case 125:
				new Thread() {
					@Override
					public void run() {
						// A failed room lookup still notifies listeners, with an empty collection.
						if (TextUtils.isEmpty(mucServiceJid)) {
							loadMucServiceJid();
						}
						Collection<org.jivesoftware.a.b.b> rooms = new ArrayList<org.jivesoftware.a.b.b>();
						try {
							rooms = org.jivesoftware.a.b.e.b(connection, mucServiceJid);
						} catch (Exception ex) {
							Logger2.error("com.belrito.xmpp.android.service", "", ex);
						}

						Logger2.debug("com.belrito.xmpp.android.service", "already connected!");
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
						org.jivesoftware.smack.c.d iq = new org.jivesoftware.smack.c.d() {
							@Override
							public final String a() {
								return "<" + "ping" + " xmlns=\"" + "urn:xmpp:ping" + "\"/>";
							}
						};
						iq.a_(config.getJid());
						iq.q(config.getDomain());
						iq.a(org.jivesoftware.smack.c.d.a_2.a);
						try {
							connection.a(iq);
						} catch (Exception e) {
							Logger2.error("com.belrito.xmpp.android.service", "", e);
						}
					}
				}.start();
				break;

			case 121:
				final String timestamp = data.getString("xmpp_command_timestamp_extra");
				ContactStore store = getExtendedManager().getAddressbook(timestamp);
				// Nothing is synced when getAddressbook has no store for the timestamp.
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

	protected final void requestRoomParticipants(ArrayList<String> userList) {
		XmppConfig config = this.config;
		if (TextUtils.isEmpty(mucServiceJid)) {
			loadMucServiceJid();
		}
		org.jivesoftware.smack.c.d iq = new RoomParticipantsIq();
		iq.a_(config.getJid() + "/" + config.getResource());
		iq.q(mucServiceJid);
		iq.a(org.jivesoftware.smack.c.d.a_2.a);
		// The user list is kept in pendingRoomParticipants under the key taken from the request. A
		// send failure is ignored, and the entry stays.
		pendingRoomParticipants.put(iq.q(), userList);
		try {
			connection.a(iq);
		} catch (Exception e) {
		}
	}

	@Override
	public final void a(final org.jivesoftware.smack.b_2 chat, final boolean createdLocally) {
		// The chat is recorded at once, and chat listeners are called on a new thread.
		connectionState.addChat(chat);
		new Thread() {
			@Override
			public void run() {
				ArrayList<d_2> listeners = getListeners().getChatListeners();
				Logger2.debug("com.belrito.xmpp.android.service", "chatCreated listeners:" + listeners.size());
				for (d_2 chatListener : listeners) {
					chatListener.a(chat, createdLocally);
				}
			}
		}.start();
	}

	/**
	 * Linear search with exact equals, so case and any resource part must match. partnerAddress
	 * must not be null.
	 */
	public final org.jivesoftware.smack.b_2 findChat(String partnerAddress) {
		for (org.jivesoftware.smack.b_2 chat : connectionState.getChats()) {
			if (partnerAddress.equals(chat.a())) {
				return chat;
			}
		}
		return null;
	}
}
