package com.belrito.xmpp.android.extended;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import com.belrito.xmpp.android.service.XmppManager;

/**
 * Applies the user's edits to the address book and sends the edited book to the server. Each
 * edited store is stamped with a new timestamp and kept under it until the write command picks it
 * up (getAddressbook).
 */
public class ExtendedManager {

	private final Context context;
	private final HashMap<String, ContactStore> outgoing = new HashMap<String, ContactStore>();

	public ExtendedManager(Context context) {
		this.context = context;
	}

	public void editContact(Contact contact, ContactStore store) {
		synchronized (store) {
			store.addContact(contact);
		}
		send(store);
	}

	public void removeContact(Contact contact, ContactStore store) {
		synchronized (store) {
			store.removeContact(contact);
		}
		send(store);
	}

	public void editGroup(ContactGroup group, ContactStore store) {
		synchronized (store) {
			// the favourites are stored as the entries' favourite marks, not as a group of the book
			if (group != store.getFavorites()) {
				store.addGroup(group);
			}
		}
		send(store);
	}

	public void removeGroup(ContactGroup group, ContactStore store) {
		synchronized (store) {
			store.removeGroup(group);
		}
		send(store);
	}

	private void send(ContactStore store) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = format.format(new Date());
		store.setTimestamp(timestamp);
		synchronized (outgoing) {
			outgoing.put(timestamp, store);
		}
		XmppManager.getInstance(context).sendAddressbookUpdate(store);
	}

	/**
	 * The store sent under the timestamp, once; null when there is none.
	 */
	public ContactStore getAddressbook(String timestamp) {
		synchronized (outgoing) {
			return outgoing.remove(timestamp);
		}
	}

	/**
	 * Reads a stored address book; it counts as completely synced. Entries and groups stored with
	 * a temporary id (negative) get lasting ones, so the store's next temporary ids can't meet them.
	 */
	public static ContactStore parse(String xml) throws Exception {
		ContactStore store = ContactStoreSerializer.parse(xml);
		for (com.belrito.xmpp.android.service.model.Contact contact : store.getContacts()) {
			if (contact.getId() < 0) {
				store.reassignTempContactId(contact.getId());
			}
		}
		for (ContactGroup group : new java.util.ArrayList<ContactGroup>(store.getGroups())) {
			if (group.getId() < 0) {
				store.reassignTempGroupId(group.getId());
			}
		}
		store.setSyncState(ContactStore.SYNC_COMPLETE);
		return store;
	}
}
