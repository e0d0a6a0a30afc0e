/*
 * Keeps the roster's XMPP contacts in memory and mirrors them into an address-book ContactStore,
 * telling listeners when either one changes. Roster entries from the XmppManager become
 * XmppContact objects held in contactsByUri, contactsByRoom and the sorted contacts list. Presence
 * updates and VCard arrivals then patch those objects and the availability flag of matching
 * address-book entries. A presence from an unknown URI creates a temporary contact, which a later
 * roster update promotes. Compound changes to the three structures, and swaps of the store, happen
 * under one shared lock. addContacts and removeContacts run in submission order on one background
 * thread.
 */
package com.belrito.android.groupchat;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.listeners.ContactChangedListener;
import com.belrito.android.common.listeners.ContactsListener;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.storage.DbContact;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.service.ContactCard;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class XmppContactManager
{
    private static final String TAG = Logger.getTag(XmppContactManager.class);

    /**
     * A single thread, so the Runnables queued by addContacts and removeContacts run one at a
     * time, in the order they were submitted, off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Roster contacts keyed by bare URI. Keys are stored as given by the roster or presence
     * source, while getContact lowercases before its lookup.
     */
    protected final Map<String, XmppContact> contactsByUri = Collections.synchronizedMap(new HashMap<String, XmppContact>());
    /**
     * Filled only by updateVCard from each card's room id and emptied only by clearAll, so it maps
     * a room to the contact whose card named it last.
     */
    protected final Map<String, XmppContact> contactsByRoom = Collections.synchronizedMap(new HashMap<String, XmppContact>());
    /**
     * Kept sorted with Collections.sort after every add or remove, so listeners reloading from
     * getContacts see a stable order.
     */
    protected final List<XmppContact> contacts = Collections.synchronizedList(new ArrayList<XmppContact>());

    /**
     * Copy-on-write, so a listener may add or remove listeners while a notify loop is iterating
     * without disturbing that loop.
     */
    protected final List<ContactsListener> contactsListeners = new CopyOnWriteArrayList<ContactsListener>();
    protected final List<ContactChangedListener> contactChangedListeners = new CopyOnWriteArrayList<ContactChangedListener>();
    /**
     * Guards changes that must touch contacts, contactsByUri and addressBook together. The
     * synchronized wrappers alone only make single calls atomic.
     */
    private final Object lock = new Object();

    /**
     * Taken from the application once, at construction. All roster reads, VCard lookups and
     * address-book pushes go through it.
     */
    private XmppManager roster = ClientCommonApplication.getInstance().getXmppManager();
    /**
     * Replaced wholesale by updateAddressBook and clearAll, so callers should not keep a reference
     * across those calls.
     */
    private ContactStore addressBook = new ContactStore();

    public XmppContactManager()
    {
        Logger.info(TAG, "XMPPContactManager()#");
    }

    public final void loadCachedContacts()
    {
        Logger.info(TAG, "loadCashedContactList()#started");

        // Returns null when the user is not authenticated, and the whole update, including the
        // chat reload, is then skipped. It has already put each new contact into contactsByUri.
        List<XmppContact> list = loadContacts();

        if (list != null)
        {
            synchronized (lock)
            {
                //Replace whole list
                contacts.clear();
                contacts.addAll(list);
                // A buddy the roster added (addContacts) while the list was read stays listed.
                for (XmppContact known : contactsByUri.values())
                {
                    if (!contacts.contains(known))
                    {
                        contacts.add(known);
                    }
                }

                Collections.sort(contacts);
            }

            // Chats are reloaded only after the contact list is rebuilt, so they can resolve their
            // participants against it.
            ChatManager.getInstance().reloadChats();

            notifyContactsChanged();
            Logger.warn(TAG, "loadCashedContactList()#finished");
        }

    }

    /**
     * Each URI is looked up in the roster on the executor thread. URIs the roster no longer knows
     * are skipped silently. Listeners get one reload after the whole batch.
     */
    public final void addContacts(final Collection<String> entries) {
        executor.execute(new Runnable()
        {
            @Override
            public final void run()
            {
                for (String entryStr : entries)
                {
                    DbContact listEntry = roster.getContact(entryStr);
                    // A null entry means the roster has no record for this URI, so nothing is
                    // added for it.
                    if (listEntry != null)
                    {
                        updateOrAddContact(listEntry, entryStr);
                    }
                }
                synchronized (lock)
                    {Collections.sort(contacts);}
                notifyContactsChanged();
            }
        });
    }

    /**
     * Removes each URI from both the list and the map in one locked pass on the executor, then
     * sends a single reload. A URI that is not present is a no-op.
     */
    public final void removeContacts(final Collection<String> entries)
    {
        executor.execute(new Runnable()
        {
            @Override
            public final void run()
            {
                synchronized (lock)
                {
                    for (String uri : entries)
                    {
                        contacts.remove(getContact(uri));
                        contactsByUri.remove(uri);
                    }
                    Collections.sort(contacts);
                }
                notifyContactsChanged();
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike addContacts. Removed entries are dropped first, then
     * every current roster entry is updated or added, so an entry present in both lists ends up
     * listed.
     */
    public final void updateRoster(ArrayList<DbContact> removed)
    {
        List<DbContact> list = roster.getContacts();
        synchronized (lock)
        {
            for (DbContact entry : removed)
            {
                contacts.remove(getContact(entry.getUserId()));
                contactsByUri.remove(entry.getUserId());
            }
        }
        // updateOrAddContact takes the lock itself for each entry, so other threads can interleave
        // between entries.
        for (DbContact listEntry : list)
        {
            String uri = listEntry.getUserId();
            updateOrAddContact(listEntry, uri);
        }
        synchronized (lock)
            {Collections.sort(contacts);}
        notifyContactsChanged();
    }

    /**
     * Reads the synchronized map directly without the shared lock; returns null for an unknown or
     * null room id.
     */
    public final XmppContact getContactByRoomId(String roomId)
    {
        return contactsByRoom.get(roomId);
    }

    /**
     * Either builds a new contact or refreshes the existing one for this URI, and may seed the
     * address book when this is the very first contact. The chat notification runs after the lock
     * is released.
     */
    private void updateOrAddContact(DbContact listEntry, String uri)
    {
        ContactCard listEntryCard = null;
        synchronized (lock)
        {
            Logger.verbose(TAG, "updateOrAddContact");
            XmppContact oldContact = contactsByUri.get(uri);

            // firstContact starts as whether the address book is empty, and each branch then
            // narrows it further.
            boolean firstContact = addressBook.getContacts().isEmpty();

            XmppContact contact;

            if (oldContact == null)
            {
                // For a new contact this is the first one only if the list is also still empty
                // before the add below. For example, an empty book plus an empty list gives true.
                firstContact = firstContact && contacts.isEmpty();
                contact = createContactFromListEntry(listEntry);
                listEntryCard = roster.getXmppContact(contact.getUri());
                contacts.add(contact);
                contactsByUri.put(uri, contact);
            }
            else
            {
                // For an existing contact this counts as first only when it is the single,
                // temporary contact that updatePresence created.
                firstContact = firstContact && contacts.size() == 1 && oldContact.isTemporary();
                oldContact.setDisplayName(listEntry.getName());
                oldContact.setSubscription(listEntry.getSubscriptionType());
                // A stored roster entry has no phone; updateVCard takes it from the card.
                updateVCard(oldContact);

                listEntryCard = roster.getXmppContact(oldContact.getUri());

                ArrayList<Contact> found = addressBook.getContactsByJid(uri);

                // Promotes a contact created by updatePresence to a roster contact. It is pushed
                // to the address book only if the book already has entries, none of them for this
                // JID, sync is complete and the user is authenticated.
                if (oldContact.isTemporary())
                {
                    oldContact.setTemporary(false);

                    if (!addressBook.getContacts().isEmpty() && (found == null || found.size() == 0))
                    {
                        if (addressBook.isSyncComplete() && ClientCommonApplication.getInstance().isAuthenticated())
                        {
                            addToAddressBook(oldContact, uri, true);
                        }
                    }
                }

                // Availability follows the rule used throughout this class: subscribed and not
                // offline.
                if (found != null && found.size() > 0)
                {
                    for (Contact extendedContact : found)
                    {
                        extendedContact.setAvailable(oldContact.isSubscribed() && !oldContact.isOffline());

                        Logger.verbose(TAG, "presenceChanged for " + uri + " isSubscribed " + oldContact.isSubscribed() + " isOffline " + oldContact.isOffline());

                    }
                    ContactNames.sortAddressBook(addressBook);
                }
            }

            // The book is checked again because createContactFromListEntry may already have added
            // an entry for this URI. refreshAddressBook then seeds the book from every listed
            // contact.
            if (addressBook.getContacts().isEmpty() && firstContact && addressBook.isSyncComplete() && ClientCommonApplication.getInstance().isAuthenticated())
            {
                refreshAddressBook();
            }

        }
        // Uses the card fetched inside the lock. When a chat exists for its room, chat listeners
        // are told to refresh.
        if (listEntryCard != null)
        {
            String roomId = listEntryCard.getRoomId();
            if (ChatManager.getInstance().findChatByUri(roomId) != null)
            {
                ChatManager.getInstance().notifyChatsChanged();
            }
        }
    }

    /**
     * Adds every listed contact to the store without a per-contact push and clears favorites. It
     * then hands the same store to updateAddressBook, so there the old and new store are one
     * object.
     */
    public final void refreshAddressBook()
    {
        synchronized (lock)
        {
            for(XmppContact contact : contacts)
            {
                addToAddressBook(contact, contact.getUri(), false);
            }
        }
        addressBook.setFavorites(new ContactGroup());
        updateAddressBook(addressBook);
    }

    /**
     * When sync is true, the new entry is also sent through the roster, outside the lock, to be
     * edited into the address book.
     */
    private void addToAddressBook(XmppContact contact, String uri, boolean sync)
    {
        Contact extended = createExtendedContact(contact, uri);
        synchronized (lock)
        {
            addressBook.addContact(extended);
        }

        if (sync)
        {
            roster.editContactInAddressbook(extended, addressBook);
        }
    }

    /**
     * The name is copied only when it is non-empty and differs from the URI and from
     * org.jivesoftware.smack.util.StringUtils.parseName(uri). A missing phone falls back to the VCard.
     */
    public static Contact createExtendedContact(XmppContact contact, String uri)
    {
        // Available means subscribed and not offline, the same rule applied when presence changes.
        Contact result = new Contact();
        result.setJid(uri);
        result.setAvailable(contact.isSubscribed() && !contact.isOffline());
        
        String name = contact.getDisplayName();
        
        if (!TextUtils.isEmpty(name) && !name.equals(uri) && !name.equals(org.jivesoftware.smack.util.StringUtils.parseName(uri)))
        {
            result.setName(name);
        }
        String phone = contact.getSipPhone();

        ClientCommonApplication session = ClientCommonApplication.getInstance();
        if (TextUtils.isEmpty(phone))
        {
            ContactCard VCard = session.getXmppManager().getXmppContact(uri);
            if (VCard != null)
            {
                phone = VCard.getPhoneNumber();
            }
        }
        
        if (!TextUtils.isEmpty(phone))
        {
            result.setPhoneNumber(phone);
        }
        // The directory is searched by the URI only when enterprise directory is enabled in the UC
        // configuration. A match fills in extra fields on top of the name and phone set above.
        if (session.getUcConfiguration().isEnterpriseDirectoryEnabled())
        {
            XsiClient xsiRequestManager = session.getXsiClient();
            try
            {
                ArrayList<com.belrito.android.xsilibrary.model.Contact> searchEnterpriseDirectory = xsiRequestManager.searchEnterpriseDirectory(uri);
                ContactNames.fillExtendedContact(result, searchEnterpriseDirectory);
            }
            catch (XsiException exception)
            {
              // a failed lookup leaves the contact without directory data
            }
        }
        return result;
    }

    /**
     * Empties all contact state under the lock and starts a fresh store. Listeners are told to
     * reload once, and then both listener lists are emptied, so later notifications reach only
     * listeners registered afterwards.
     */
    public final void clearAll()
    {
        Logger.debug(TAG, "clearAll()#started");

        synchronized (lock)
        {
            contactsByUri.clear();
            contactsByRoom.clear();
            contacts.clear();

            addressBook = new ContactStore();
        }

        for (ContactsListener listener : contactsListeners)
            {listener.onReloadRequested();}

        contactsListeners.clear();
        contactChangedListeners.clear();

        Logger.debug(TAG, "clearAll()#finished");
    }

    /**
     * While the store's sync state is SYNC_IDLE, this returns a copy of the roster contacts.
     * Otherwise it returns a copy of the address-book entries. Either way the caller gets a fresh
     * list it may change.
     */
    public final List<com.belrito.xmpp.android.service.model.Contact> getContacts()
    {
        if (ContactStore.SYNC_IDLE == addressBook.getSyncState())
        {
            ArrayList<com.belrito.xmpp.android.service.model.Contact> list;
            synchronized (lock)
            {
                list = new ArrayList<com.belrito.xmpp.android.service.model.Contact>(contacts);
            }
            return list;
        }

        return new ArrayList<com.belrito.xmpp.android.service.model.Contact>(addressBook.getContacts());
    }

    /**
     * Case-insensitive substring match on display name. Both key and every display name must be
     * non-null, because each is lowercased before the test.
     */
    public static ArrayList<Participant> searchParticipants(String key,
            List<Participant> list)
    {
        ArrayList<Participant> found = new ArrayList<Participant>();
        String lowerKey = key.toLowerCase();

        for (Participant contact : list)
        {
            if (StringUtils.containsIgnoreCase(contact.getDisplayName().toLowerCase(), lowerKey))
            {
                found.add(contact);
            }
        }
        return found;
    }

    /**
     * A contact matches on its display name first. Extended contacts can also match on name
     * orders: "first last", "last first", "last, first", and alternate last and first names joined
     * with no space. For example, first Ann and last Lee match the key "lee, a" through "Lee,
     * Ann".
     */
    public final List<com.belrito.xmpp.android.service.model.Contact> searchContacts(String key)
    {
        List<com.belrito.xmpp.android.service.model.Contact> list = Collections.unmodifiableList(getContacts());
        List<com.belrito.xmpp.android.service.model.Contact> found = new ArrayList<com.belrito.xmpp.android.service.model.Contact>();

        for (com.belrito.xmpp.android.service.model.Contact contact : list)
        {
            if (StringUtils.containsIgnoreCase(contact.getDisplayName(), key))
            {
                found.add(contact);
                // Skips the name-order checks so that a contact is added at most once.
                continue;
            }

            if (contact instanceof Contact)
            {
                Contact extended = (Contact) contact;

                if (    StringUtils.containsIgnoreCase(extended.getFirstName() + " " + extended.getLastName(), key)
                        || StringUtils.containsIgnoreCase(extended.getLastName() + " " + extended.getFirstName(), key)
                        || StringUtils.containsIgnoreCase(extended.getLastName() + ", " + extended.getFirstName(), key)
                        || StringUtils.containsIgnoreCase(extended.getAlternateLastName() + extended.getAlternateFirstName(), key))
                {
                    found.add(contact);
                }
            }
        }
        return found;
    }

    public final Contact getExtendedContact(String uri)
    {
        // Passes the URI to the store's number lookup, not to its JID lookup.
        return addressBook.findContactByNumber(uri);
    }

    /**
     * Lowercases and drops any resource part before the lookup. For example, "Alice@Host/Mobile"
     * becomes "alice@host". A null uri throws.
     */
    public final XmppContact getContact(String uri)
    {
        String bareUri = uri.toLowerCase();
        if (bareUri.indexOf('/') != -1)
        {
            bareUri = bareUri.substring(0, bareUri.indexOf('/') != -1 ? bareUri.indexOf('/') : bareUri.length());
        }
        synchronized (lock)
        {
            return contactsByUri.get(bareUri);
        }
    }

    /**
     * Returns true unless roster.removeContact throws. Any exception is logged and turned into
     * false.
     */
    public final boolean sendSubscriptionRequest(String uri)
    {
        boolean fail = true;
        try
        {
            roster.removeContact(uri);
            fail = false;
        }
        catch (Exception exception)
        {
            Logger.error(Logger.getTag(this.getClass()), "", exception);
        }
        return !fail;
    }

    /**
     * Builds a fresh contact for every roster entry and records each one in contactsByUri as it
     * goes. Returns null when not authenticated, and an empty list when the roster returns null.
     */
    private List<XmppContact> loadContacts()
    {
        Logger.info(TAG, "xmppconnect loadContacts()#started");

        ArrayList<DbContact> listEntries = roster.getContacts();

        List<XmppContact> temp;
        if (!ClientCommonApplication.getInstance().isAuthenticated())
        {
            Logger.debug(TAG, "xmppconnect loadContacts()#    USER hasn't been authenticated");
            temp = null;
        }
        else
        {
            temp = new ArrayList<XmppContact>();

            if (listEntries != null)
            {
                for (DbContact listEntry : listEntries)
                {
                    synchronized (lock)
                    {
                        XmppContact contact = createContactFromListEntry(listEntry);

                        contactsByUri.put(contact.getUri(), contact);
                        temp.add(contact);
                    }
                }
            }
        }

        return temp;
    }

    /**
     * Builds a contact from a roster entry and applies its VCard. It keeps the live presence,
     * location, phone and status of any existing contact with the same URI, then updates or
     * creates the matching address-book entry.
     */
    private XmppContact createContactFromListEntry(DbContact listEntry)
    {
        Logger.verbose(TAG, "createContactFromListEntry ");

        
        String name = listEntry.getName();
        String uri = listEntry.getUserId();

        
        
        XmppContact xmppContact = createContact(uri, name);
        xmppContact.setSubscription(listEntry.getSubscriptionType());
        // A stored roster entry has no phone; updateVCard below takes it from the card.

        updateVCard(xmppContact);
        XmppContact oldContact;

        synchronized (lock)
        {
            // The old contact is read after updateVCard, so the phone copied below replaces the
            // one taken from the card whenever an older contact exists.
            oldContact = contactsByUri.get(uri);
        }
        if (oldContact != null)
        {
            xmppContact.setGeoLocation(oldContact.getGeoLocation());
            xmppContact.setPresenceState(oldContact.getPresenceState());
            xmppContact.setPhoneNumber(oldContact.getPhoneNumber());
            xmppContact.setPresenceStatus(oldContact.getPresenceStatus());
        }

        ArrayList<Contact> found = addressBook.getContactsByJid(uri);

        // A new address-book entry is pushed only when none exists for the JID, sync is complete
        // and the user is authenticated. In every other case, existing entries just get their
        // availability refreshed.
        if (found != null && found.size() != 0 || !addressBook.isSyncComplete() || !ClientCommonApplication.getInstance().isAuthenticated())
        {

            if (found != null && found.size() > 0)
            {
                for (Contact extendedContact : found)
                {
                    extendedContact.setAvailable(xmppContact.isSubscribed() && !xmppContact.isOffline());
                    Logger.verbose(TAG, "presenceChanged for " + uri + " isSubscribed " + xmppContact.isSubscribed() + " isOffline " + xmppContact.isOffline());

                }
                ContactNames.sortAddressBook(addressBook);
            }
        }
        else
        {
            addToAddressBook(xmppContact, uri, true);
        }

        return xmppContact;
    }

    /**
     * Finds the card through getXmppContact and falls back to findContact. It applies the card
     * only when it differs from the one stored on the contact, and returns true only in that case.
     * On apply, listeners of that contact are notified.
     */
    private boolean updateVCard(XmppContact contact)
    {
        boolean updated = false;
        if (contact != null)
        {
            Logger.verbose(TAG, "initVCard "+contact.getUri());
            ContactCard listEntryCard = roster.getXmppContact(contact.getUri());
            if (listEntryCard == null) {
            	listEntryCard = roster.findContact(contact.getUri());
            }
            if ((listEntryCard != null) && !listEntryCard.equals(contact.getVCard()))
            {
                contact.setPhoneNumber(listEntryCard.getPhoneNumber());
                contact.setVCard(listEntryCard);
                // The buddy's address-book entries, made before the card came, carry its SIP address.
                ArrayList<Contact> entries = addressBook.getContactsByJid(contact.getUri());
                for (int i = 0; entries != null && i < entries.size(); i++)
                {
                    entries.get(i).setSipUri(contact.getSipUri());
                }

                Logger.verbose(TAG, "handleMyRoomData");

                // Room data is applied to every contact except the user's own JID. For that one it
                // is applied only when own-room data is enabled.
                if (ClientCommonApplication.getInstance().getUcConfiguration().isOwnRoomDataEnabled() || !contact.getUri().equalsIgnoreCase(ClientCommonApplication.getInstance().getUcConfiguration().getOwnJid()))
                {
                    String extension = listEntryCard.getExtension();
                    // An extension ending in a digit gets "#" appended. For example, "1234"
                    // becomes "1234#", while "12a" and an empty extension stay as they are.
                    extension = !TextUtils.isEmpty(extension) && Character.isDigit(extension.charAt(extension.length() - 1)) ? extension + "#" : extension;
                    contact.setExtension(extension);

                    String roomId = listEntryCard.getRoomId();
                    contact.setRoomId(roomId);

                    // An empty room id is still stored on the contact but is not indexed in
                    // contactsByRoom.
                    if (!TextUtils.isEmpty(roomId))
                    {
                        contactsByRoom.put(roomId, contact);
                    }
                }
                updated = true;
                notifyContactChanged(contact);
            }
        }
        return updated;
    }

    /**
     * Keeps only the part before any '/' as the URI. For example, "bob@host/desk" becomes
     * "bob@host". The contact starts with subscription "none" and presence state -1000, the same
     * state updatePresence gives an unavailable presence.
     */
    private static XmppContact createContact(String uri, String name)
    {
        XmppContact contact = new XmppContact();
        contact.setUri(uri.indexOf('/') != -1 ? uri.substring(0, uri.indexOf('/') != -1 ? uri.indexOf('/') : uri.length()) : uri);
        contact.setSubscription("none");
        contact.setPresenceState(-1000);
        contact.setDisplayName(name);

        return contact;
    }

    /**
     * The URI doubles as the display name.
     */
    public static XmppContact createContactFromUri(String uri)
    {
        return createContact(uri, uri);
    }

    public final void notifyContactsChanged()
    {
        for (ContactsListener listener : contactsListeners)
        {
            listener.onReloadRequested();
        }
    }

    private void notifyContactChanged(XmppContact contact)
    {
        for (ContactChangedListener listener : contactChangedListeners)
        {
            listener.onContactChanged(contact);
        }
    }

    public final void notifyExtendedContactChanged(Contact contact)
    {
        for (ContactChangedListener listener : contactChangedListeners)
        {
            listener.onContactChanged(contact);
        }
    }

    public final void addContactsListener(ContactsListener listener)
    {
        if (listener != null && !contactsListeners.contains(listener))
        {
            contactsListeners.add(listener);
        }
    }

    public final void removeContactsListener(ContactsListener listener)
    {
        if (listener != null)
        {
            contactsListeners.remove(listener);
        }
    }

    public final void addContactChangedListener(ContactChangedListener listener)
    {
        Logger.debug(TAG, "addContactChangedEventListener()#started listener=" + listener);
        if (listener != null && !contactChangedListeners.contains(listener))
        {
            contactChangedListeners.add(listener);
        }
        Logger.debug(TAG, "addContactChangedEventListener()#finished");
    }

    public final void removeContactChangedListener(ContactChangedListener listener)
    {
        if (listener != null)
        {
            contactChangedListeners.remove(listener);
        }
    }

    /**
     * Presences carrying an error are ignored. For an unknown URI a temporary contact is made, but
     * it is only stored if the presence is not dropped as unchanged.
     */
    public final void updatePresence(String uri, org.jivesoftware.smack.packet.Presence presence)
    {
        if (presence.getError() == null)
        {
            XmppContact contact = new XmppContact();

            synchronized (lock)
            {
                XmppContact temp = contactsByUri.get(uri);

                if (temp != null)
                {
                    contact = temp;
                }
                else
                {
                    contact.setTemporary(true);
                }

                // A missing mode counts as available. The mode's ordinal is passed on to
                // PresenceUi together with the presence priority and type name.
                int priority = presence.getMode() == null ? org.jivesoftware.smack.packet.Presence.Mode.available.ordinal() : presence.getMode().ordinal();
                String type = presence.getType() == null ? null : presence.getType().name();
                // An unavailable presence always maps to -1000, whatever its mode or priority.
                int presenceState = presence.getType() == org.jivesoftware.smack.packet.Presence.Type.unavailable ? -1000 : PresenceUi.mapPresenceType(presence.getPriority(), type, priority);
                String status = presence.getStatus();

                // Status text is cut to its first 160 characters, so a longer status compares as
                // its 160-character prefix.
                if (status != null && status.length() > 160)
                {
                    status = status.substring(0, 160);
                }
                GeoLocation geolocation = null;

                // Only the first extension named "geoloc" is used. No such extension
                // clears the stored location.
                for (org.jivesoftware.smack.packet.PacketExtension extension : presence.getExtensions())
                {
                    if (extension.getElementName().equals("geoloc"))
                    {
                        geolocation = new GeoLocation((org.jivesoftware.smack.packet.DefaultPacketExtension) extension);
                        break;
                    }
                }

                String oldStatus = contact.getPresenceStatus();
                boolean sameState = contact.getPresenceState() == presenceState;

                // An empty status and a null status count as the same.
                boolean sameStatus = TextUtils.isEmpty(status) && TextUtils.isEmpty(oldStatus)
                        || oldStatus != null && oldStatus.equals(status);
                GeoLocation oldLocation = contact.getGeoLocation();

                boolean sameLocation = geolocation == null && oldLocation == null || geolocation != null && geolocation.equals(oldLocation);

                // A contact without a URI is the placeholder made above. It is never dropped as
                // unchanged, because it still has to be stored.
                boolean temporary = TextUtils.isEmpty(contact.getUri());

                if (sameState && sameStatus && sameLocation && !temporary)
                {
                    return;
                }
                contact.setPresenceStatus(status);
                contact.setGeoLocation(geolocation);
                contact.setPresenceState(presenceState);

                Logger.verbose(TAG, "presenceChanged for " + uri + " to " + type + " " + priority);

                if (temporary)
                {
                    contact.setUri(uri);
                    contactsByUri.put(uri, contact);
                    contacts.add(contact);
                }
                // The list is re-sorted even for a known contact, since its presence state may
                // affect its order.
                Collections.sort(contacts);

                ArrayList<Contact> found = addressBook.getContactsByJid(uri);

                if (found != null)
                {
                    for (Contact extendedContact : found)
                    {
                        extendedContact.setAvailable(contact.isSubscribed() && !contact.isOffline());
                        Logger.verbose(TAG, "presenceChanged for " + uri + " isSubscribed " + contact.isSubscribed() + " isOffline " + contact.isOffline());

                    }
                }
                // The store is re-sorted even when it has no entry for this URI.
                ContactNames.sortAddressBook(addressBook);

            }

            // Both notifications run after the lock is released: first a full reload, then the
            // per-contact change.
            notifyContactsChanged();
            notifyContactChanged(contact);

        }
    }

    /**
     * Looks the contact up by the exact URI, without lowercasing. It reloads listeners only if the
     * card actually changed, but checks the room's chat whenever a card exists.
     */
    public final void notifyVCardUpdated(String uri) {
        Logger.verbose(TAG, "notifyVCardsUpdated "+ uri);
        XmppContact contact;
        synchronized (lock)
        {
            contact = contactsByUri.get(uri);
        }
        if (contact != null)
        {
            if (updateVCard(contact)) {
                notifyContactsChanged();
            }

            ContactCard VCard = roster.getXmppContact(contact.getUri());
            if (VCard != null)
            {
                String roomId = VCard.getRoomId();
                if (ChatManager.getInstance().findChatByUri(roomId)!=null) {
                    ChatManager.getInstance().notifyChatsChanged();
                }
            }
        }
    }

    /**
     * The contact must have at least one JID. The first one becomes the URI, and it also becomes
     * the display name when the contact has no name.
     */
    public static XmppContact fromExtendedContact(Contact contact)
    {
        XmppContact result = new XmppContact();
        result.setUri(contact.getJids().get(0));

        if (TextUtils.isEmpty(contact.getName()))
        {
            result.setDisplayName(result.getUri());
        }
        else
        {
            result.setDisplayName(contact.getName());
        }

        return result;
    }

    /**
     * Refreshes availability in an incoming synced store, makes it the current store, and pushes
     * roster contacts that are missing from it. Listeners are told to reload whether or not the
     * sync is complete.
     */
    public final void updateAddressBook(ContactStore addressbook)
    {
        synchronized (lock)
        {
            if (addressbook.isSyncComplete())
            {
                for (com.belrito.xmpp.android.service.model.Contact c : addressbook.getContacts())
                {
                    Contact extended = (Contact) c;
                    XmppContact xmppContact;
                    // Entries without a JID are skipped. Otherwise only the first JID is matched
                    // against the roster.
                    if (extended.getJids().isEmpty())
                    {
                        continue;
                    }
                    else
                    {
                        xmppContact = contactsByUri.get(extended.getJids().get(0));
                    }

                    if (xmppContact != null)
                    {
                        extended.setAvailable(xmppContact.isSubscribed() && !xmppContact.isOffline());
                    }

                }
            }

            ContactStore oldAddressbook = addressBook;
            addressBook = addressbook;

            if (addressBook.isSyncComplete())
            {
                for (XmppContact contact : contacts)
                {
                    String uri = contact.getUri();
                    // A contact is pushed only if neither the new nor the previous store had an
                    // entry for it, the user is authenticated, and the contact is not temporary.
                    // So a contact already known to the old store is not re-added.
                    if (addressBook.getContactsByJid(uri) == null && ClientCommonApplication.getInstance().isAuthenticated() && !contact.isTemporary() && oldAddressbook.getContactsByJid(uri) == null)
                    {
                        addToAddressBook(contact, uri, true);
                    }
                }
            }

            ContactNames.sortAddressBook(addressbook);
        }

        for (ContactsListener listener : contactsListeners)
        {
            listener.onReloadRequested();
        }

        // An unsynced store is still installed above. A toast then shows
        // R.string.address_book_schema_error.
        if (!addressbook.isSyncComplete())
        {
            Toaster.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
        }
    }

    /**
     * Marks every contact with the -1000 state and an empty status. Each contact is notified, then
     * one full reload is sent, all while the lock is held.
     */
    public final void resetPresence()
    {
        synchronized (lock)
        {
            for (XmppContact contact : contacts)
            {
                contact.setPresenceState(-1000);
                contact.setPresenceStatus("");

                notifyContactChanged(contact);
            }
            
            notifyContactsChanged();
        }
    }

    /**
     * Returns the current store without locking. updateAddressBook and clearAll may replace it
     * afterwards.
     */
    public final ContactStore getAddressBook()
    {
        return addressBook;
    }
}
