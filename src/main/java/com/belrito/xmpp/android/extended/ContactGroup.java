package com.belrito.xmpp.android.extended;

import java.util.ArrayList;
import java.util.List;

import com.belrito.xmpp.android.service.model.Contact;

/**
 * A group of the address book (or the favourites), ordered by its order number. A new group has
 * id -1 (-101 from ContactGroupFragment) until the store gives it one. Two groups are equal when
 * their ids, names and members are (the group editor saves an edit only when they differ).
 */
public class ContactGroup implements Comparable<ContactGroup> {

	public static final String TYPE_GROUP = "group";
	public static final String TYPE_FAVORITES = "favorites";

	private int id = -1;
	private String name = "";
	private int order = -1;
	private String type = TYPE_GROUP;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isNew() {
		return id == -1 || id == -101;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isFavorites() {
		return TYPE_FAVORITES.equals(type);
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<? extends Contact> contacts) {
		this.contacts = new ArrayList<Contact>(contacts);
	}

	public void addContact(Contact contact) {
		if (!contacts.contains(contact)) {
			contacts.add(contact);
		}
	}

	public void removeContact(Contact contact) {
		contacts.remove(contact);
	}

	@Override
	public int compareTo(ContactGroup other) {
		return order < other.order ? -1 : order == other.order ? 0 : 1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContactGroup && ((ContactGroup) o).id == id && java.util.Objects.equals(((ContactGroup) o).name, name)
				&& ((ContactGroup) o).contacts.equals(contacts);
	}

	@Override
	public int hashCode() {
		return id;
	}
}
