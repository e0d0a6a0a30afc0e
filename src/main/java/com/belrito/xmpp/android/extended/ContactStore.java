/*
 * Holds the contact list and the contact groups in memory, and keeps several lookup indexes in
 * step with them: contacts by id, by JID (with a separate list for contacts that have none), by
 * the last four characters of each phone number, and groups by id. addContact, removeContact,
 * addGroup and removeGroup update the lists, the favorites and the indexes together. setContacts
 * and setGroups replace a list and rebuild its indexes from scratch. New items receive negative
 * temporary ids. reassignTempContactId and reassignTempGroupId later move an item to a random
 * positive id that no contact or group uses. Sync state, timestamp and version are plain fields
 * that isSyncComplete reads.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ContactStore
{
	/**
	 * Values for syncState. isSyncComplete compares the field against SYNC_COMPLETE.
	 */
	public static int SYNC_IDLE = 0;
	public static int SYNC_IN_PROGRESS = 1;
	public static int SYNC_COMPLETE = 2;

	/**
	 * Shared by contacts and groups. nextTempId returns the current value and then decrements it,
	 * so new items get -10, -11, -12 and so on, below the 1 to 1000000 range of generateTempId.
	 */
	private int tempIdCounter = -10;
	/**
	 * Typed as the service model Contact while the indexes hold this package's Contact.
	 * setContacts casts every element, so the list may hold only this package's type.
	 */
	private ArrayList<com.belrito.xmpp.android.service.model.Contact> contacts = new ArrayList<com.belrito.xmpp.android.service.model.Contact>();
	private HashMap<Integer, Contact> contactsById = new HashMap<Integer, Contact>();
	private HashMap<String, ArrayList<Contact>> contactsByJid = new HashMap<String, ArrayList<Contact>>();
    // contacts keyed by the last four characters of each of their numbers
    private HashMap<String, ArrayList<Contact>> contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();
	private ArrayList<Contact> contactsWithoutJid = new ArrayList<Contact>();
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	private HashMap<Integer, ContactGroup> groupsById = new HashMap<Integer, ContactGroup>();
	private ContactGroup favorites = new ContactGroup();
	/**
	 * Starting value handed to the serializer by toXml until setTimestamp replaces it.
	 */
	private String timestamp = "1970-01-01T00:00:00";
	private int version = 3;
	private int syncState = SYNC_IDLE;

	public final int getSyncState()
	{
		return this.syncState;
	}

	public final void setSyncState(int downloadState)
	{
		this.syncState = downloadState;
	}

	public final String getTimestamp()
	{
		return this.timestamp;
	}

	public final void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	public final int getVersion()
	{
		return this.version;
	}

	public final void setVersion(int version)
	{
		// Clamps to a floor of 3: setVersion(1) stores 3, while setVersion(7) stores 7.
		if (version < 3)
		{
			this.version = 3;
		}
		else
		{
			this.version = version;
		}
	}

	public final ArrayList<com.belrito.xmpp.android.service.model.Contact> getContacts()
	{
		return this.contacts;
	}

	public final ArrayList<ContactGroup> getGroups()
	{
		return this.groups;
	}

	public final ContactGroup getFavorites()
	{
		return this.favorites;
	}

	public final Contact getContact(int id)
	{
		return this.contactsById.get(id);
	}

	public final void reassignTempContactId(Integer tempId)
	{
		// An unknown tempId is removed from the map anyway and nothing else happens.
		Contact contact = this.contactsById.get(tempId);
		this.contactsById.remove(tempId);
		if (contact != null)
		{
			// The contact is removed from favorites while it still has its old id, and re-added
			// after it gets the new one. The contacts list and the JID index hold the same object
			// and are not changed.
			if (contact.isFavorite())
			{
				this.favorites.removeContact(contact);
			}
			contact.setId(this.generateTempId());
			this.contactsById.put(contact.getId(), contact);
			if (contact.isFavorite())
			{
				this.favorites.addContact(contact);
			}
		}
	}

	public final void addContact(Contact contact)
	{
	    Contact oldContact = null;
		if (this.contactsById.containsKey(contact.getId()))
		{
		    // The previous object is kept so that its JID and number entries can be cleared after
		    // the new object is stored.
		    oldContact = this.contactsById.get(contact.getId());
			this.contacts.remove(contact);
		}

		if (contact.isNew())
		{
			// A new contact gets the next negative id before it is stored under that id. For
			// example, the first new contact gets -10.
			contact.setId(this.nextTempId());
		}

		this.contacts.add(contact);
		this.contactsById.put(contact.getId(), contact);

		if (oldContact != null)
		{
			this.contactsWithoutJid.remove(oldContact);
			for (String oldJid : oldContact.getJids())
			{
				ArrayList<Contact> jidArray = this.contactsByJid.get(oldJid);
				if (jidArray != null)
				{
					jidArray.remove(oldContact);
					if (jidArray.isEmpty())
					{
						this.contactsByJid.remove(oldJid);
					}
				}
			}
		}

		this.indexContactJids(contact);

		// Removing first and then adding only for a favorite drops a contact that stopped being a
		// favorite and avoids a second entry for one that stays.
		this.favorites.removeContact(contact);
		if (contact.isFavorite())
		{
			this.favorites.addContact(contact);
		}

		// Groups that already list the contact have that entry replaced by this object, which
		// moves it to the end. Groups that don't list it are left alone, so membership is not read
		// from the contact.
		for (ContactGroup group : this.groups)
		{
			List<com.belrito.xmpp.android.service.model.Contact> list = group.getContacts();
			if (list.contains(contact))
			{
				list.remove(contact);
				list.add(contact);
			}
		}

		// Old numbers are unindexed before the new ones are indexed, so removing old entries
		// cannot take out entries just added for the new contact.
		if(oldContact != null)
		{
		    this.unindexContactNumbers(oldContact);
		}

        this.indexContactNumbers(contact);
	}

	private void indexContactJids(Contact contact)
	{
		// With no JIDs, the contact goes to contactsWithoutJid. Otherwise it is stored under each
		// JID, and an existing list first drops any equal entry, so the contact appears once per
		// JID.
		ArrayList<String> jidList = contact.getJids();
		if (jidList.isEmpty())
		{
			this.contactsWithoutJid.add(contact);
		}
		else
		{
			for (String jid : jidList)
			{
				if (this.contactsByJid.containsKey(jid))
				{
					this.contactsByJid.get(jid).remove(contact);
					this.contactsByJid.get(jid).add(contact);
				}
				else
				{
					ArrayList<Contact> jidContactList = new ArrayList<Contact>();
					jidContactList.add(contact);
					this.contactsByJid.put(jid, jidContactList);
				}
			}
		}
	}

	public final void removeContact(Contact contact)
	{
		// Every step tolerates a contact that is absent from that index. JID lists that become
		// empty are removed from the map. Number-suffix lists stay in the map even when emptied.
		if (this.contactsById.containsKey(contact.getId()))
		{
			this.contacts.remove(contact);
			this.contactsById.remove(contact.getId());
		}
		if (contact.isFavorite())
		{
			this.favorites.removeContact(contact);
		}

		for (ContactGroup group : this.groups)
		{
			group.removeContact(contact);
		}

		ArrayList<String> jidList = contact.getJids();
		if (jidList.isEmpty())
		{
			this.contactsWithoutJid.remove(contact);
		}
		else
		{
			for (String removedJID : jidList)
			{
				ArrayList<Contact> jidArray = this.contactsByJid.get(removedJID);
				if (jidArray != null && !jidArray.isEmpty())
				{
					jidArray.remove(contact);

					if (jidArray.isEmpty())
					{
						this.contactsByJid.remove(removedJID);
					}
				}
			}
		}

		unindexContactNumbers(contact);
	}

	public final void reassignTempGroupId(Integer tempId)
	{
		ContactGroup group = this.groupsById.get(tempId);
		this.groupsById.remove(tempId);
		if (group != null)
		{
			// The group is taken out and re-added, then the list is sorted, so groups stays in
			// ContactGroup's natural order after the id change.
			this.groups.remove(group);
			group.setId(this.generateTempId());
			this.groups.add(group);
			Collections.sort(this.groups);
			this.groupsById.put(group.getId(), group);
		}
	}

	public final void addGroup(ContactGroup group)
	{
		// Read before a new group is given a temporary id, so the lookup uses the id the caller
		// passed.
		ContactGroup oldGroup = this.groupsById.get(group.getId());
		if (this.groupsById.containsKey(group.getId()))
		{
			this.groups.remove(oldGroup);
		}

		// An order of -1 means unset. The group inherits the replaced group's order, or gets 0
		// when there is none.
		if (group.getOrder() == -1)
		{
			if (oldGroup != null)
			{
				group.setOrder(oldGroup.getOrder());
			}
			else
			{
				group.setOrder(0);
			}
		}

		// For a group that replaces nothing, the existing groups are renumbered from 1. With two
		// groups stored, they get 1 and 2, and a new group given -1 gets 0.
		if (oldGroup == null)
		{
			for (int i = 0; i < this.groups.size(); i++)
			{
				this.groups.get(i).setOrder(i + 1);
			}
		}

		if (group.isNew())
		{
			group.setId(this.nextTempId());
		}

		this.groups.add(group);
		Collections.sort(this.groups);
		this.groupsById.put(group.getId(), group);
		// Runs after the group is stored, so members drop the replaced object and gain the stored
		// one.
		linkMembers(group, oldGroup);
	}

	/**
	 * Keeps each member's own list of its groups (Contact.getGroups) in step: the old group's
	 * members lose it, the new group's members gain it.
	 */
	private static void linkMembers(ContactGroup group, ContactGroup oldGroup)
	{
		// Either argument may be null: removeGroup passes only the old group, and setGroups passes
		// only the new one.
		if (oldGroup != null)
		{
			for (com.belrito.xmpp.android.service.model.Contact member : oldGroup.getContacts())
			{
				((Contact) member).getGroups().remove(oldGroup);
			}
		}
		if (group != null)
		{
			for (com.belrito.xmpp.android.service.model.Contact member : group.getContacts())
			{
				// The contains check keeps a group from being listed twice for a member that is
				// already linked.
				if (!((Contact) member).getGroups().contains(group))
				{
					((Contact) member).getGroups().add(group);
				}
			}
		}
	}

	public final ContactGroup getGroupByName(String groupName)
	{
		ContactGroup group = null;

		// Returns the first match in the current sorted order, or null when no name equals
		// groupName, including when groupName is null.
		for (ContactGroup _group : this.groups)
		{
			if (_group.getName().equals(groupName))
			{
				group = _group;
				break;
			}
		}

		return group;
	}

	public final void removeGroup(ContactGroup group)
	{
		if (this.groupsById.containsKey(group.getId()))
		{
			linkMembers(null, this.groupsById.get(group.getId()));
			this.groups.remove(this.groupsById.get(group.getId())); // the stored group, also for a filtered copy
			this.groups.remove(group);
			this.groupsById.remove(group.getId());
		}
	}

	public final ArrayList<Contact> getContactsByJid(String jid)
	{
		// Returns the map's own list, or null for an unknown JID rather than an empty list.
		return this.contactsByJid.get(jid);
	}

	// returns the first contact with a number that matches exactly or by national significant number
	public final Contact findContactByNumber(String number) {
	    Contact ret = null;

	    if(!TextUtils.isEmpty(number)) {
	        // The key is cut the same way as in indexContactNumbers: the last four characters, or
	        // the whole string when it has four or fewer. For example, "+441234567890" gives
	        // "7890". The suffix only narrows the candidates, and isNumberMatch decides the match.
	        String key = number;
	        int l = key.length();
	        if(l > 4) {
	            key = key.substring(l - 4);
	        }
	        ArrayList<Contact> possibleContacts = this.contactsByNumberSuffix.get(key);

	        if(possibleContacts != null && !possibleContacts.isEmpty()) {
	            synchronized (possibleContacts) {
	                // Every number of a candidate is checked. A second match in the same contact
	                // only sets ret again, and the outer loop stops at the first contact with any
	                // match.
	                for(Contact contact:possibleContacts) {
	                    for(ContactNumber c : contact.getNumbers()) {
	                        PhoneNumberUtil.MatchType matchResult = PhoneNumberUtil.getInstance().isNumberMatch(number, c.getNumber());
	                        if(PhoneNumberUtil.MatchType.EXACT_MATCH.equals(matchResult)
	                                || PhoneNumberUtil.MatchType.NSN_MATCH.equals(matchResult)) {
	                            ret = contact;
	                        }
	                    }
	                    if(ret != null) {
	                        break;
	                    }
	                }
	            }
	        }
	    }

	    return ret;
	}

	public final ContactGroup getGroupById(int id)
	{
		return this.groupsById.get(id);
	}

	public final void setContacts(ArrayList<com.belrito.xmpp.android.service.model.Contact> arrayList)
	{
	    // Stores the caller's list itself and rebuilds every contact index from it. Favorites and
	    // groups are not touched.
	    this.contacts = arrayList;
		this.contactsById = new HashMap<Integer,Contact>();
		this.contactsByJid = new HashMap<String, ArrayList<Contact>>();
		this.contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();
		this.contactsWithoutJid = new ArrayList<Contact>();

		for (com.belrito.xmpp.android.service.model.Contact icontact : arrayList)
		{
			this.contactsById.put(icontact.getId(), (Contact) icontact);
			this.indexContactJids((Contact) icontact);

			Contact contact = (Contact) icontact;
			this.indexContactNumbers(contact);
		}
	}

	private void indexContactNumbers(Contact contact) {
	    // Numbers that are null or empty are skipped. The contains check keeps a contact once per
	    // suffix, even when two of its numbers share the same last four characters.
	    for(ContactNumber number:contact.getNumbers()) {
	        String numberString = number.getNumber();
	        if(!TextUtils.isEmpty(numberString)) {
	            int l = numberString.length();
	            if(l > 4) {
	                numberString = numberString.substring(l - 4);
	            }

	            ArrayList<Contact> possibleContacts = this.contactsByNumberSuffix.get(numberString);
	            if(possibleContacts == null) {
	                possibleContacts = new ArrayList<Contact>();
	                this.contactsByNumberSuffix.put(numberString, possibleContacts);
	            }

	            if(!possibleContacts.contains(contact)) {
	                possibleContacts.add(contact);
	            }
	        }
	    }
    }

    private void unindexContactNumbers(Contact contact) {
	    for(ContactNumber number:contact.getNumbers()) {
	        String numberString = number.getNumber();
	        if(!TextUtils.isEmpty(numberString)) {
                // Uses the same four-character key as indexContactNumbers. An emptied list stays
                // in the map, and findContactByNumber treats it like a missing one.
                if(numberString.length() > 4) {
                    numberString = numberString.substring(numberString.length() - 4);
                }

                ArrayList<Contact> possibleContacts = this.contactsByNumberSuffix.get(numberString);
                if(possibleContacts != null) {
                    synchronized (possibleContacts) {
                        possibleContacts.remove(contact);
                    }
                }
            }
	    }
    }

    public final void setGroups(ArrayList<ContactGroup> arrayList)
	{
		// Sorts the caller's list in place and stores it. Calling linkMembers with no old group
		// only adds each group to its members' lists.
		this.groups = arrayList;
		Collections.sort(this.groups);
		this.groupsById = new HashMap<Integer, ContactGroup>();
		for (ContactGroup group : arrayList)
		{
			this.groupsById.put(group.getId(), group);
			linkMembers(group, null);
		}
	}

	public final void setFavorites(ContactGroup contactGroup)
	{
		this.favorites = contactGroup;
	}

	public final String toXml()
	{
		return ContactStoreSerializer.serialize(this, this.timestamp);
	}

	private int nextTempId()
	{
		return tempIdCounter--;
	}

	private int generateTempId()
	{
		SecureRandom rand = new SecureRandom();
		Integer id;
		do
		{
			// nextInt(1000000) yields 0 to 999999, so ids run from 1 to 1000000. The loop draws
			// again until no contact or group uses the id.
			id = rand.nextInt(1000000) + 1;
		}
		while (this.contactsById.containsKey(id) || this.groupsById.containsKey(id));
		return id;
	}

	public final void sortContacts(Comparator<com.belrito.xmpp.android.service.model.Contact> comparator)
	{
		// The same comparator orders the main list, the favorites and each group's list, each in
		// place.
		Collections.sort(this.contacts, comparator);
		Collections.sort(this.favorites.getContacts(), comparator);
		for (ContactGroup group : this.groups)
		{
			Collections.sort(group.getContacts(), comparator);
		}
	}

	public final boolean isSyncComplete()
	{
		// True only when version is 3, 4 or 5 (setVersion never stores less than 3) and syncState
		// equals SYNC_COMPLETE.
		return this.version <= 5 && this.syncState == SYNC_COMPLETE;
	}
}
