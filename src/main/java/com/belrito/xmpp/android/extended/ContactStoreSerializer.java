/*
 * Turns a ContactStore into addressbook XML and back. serialize writes every contact and then
 * every group, recording each group's members only as contact ids. parse reads the XML in one
 * pass, collecting contacts, groups and per-group member ids in lists kept in step. After
 * setContacts it resolves those ids through store.getContact, so groups hold the store's own
 * Contact objects. Favourites are not stored as a group; they are rebuilt from each contact's
 * favorite attribute.
 */
package com.belrito.xmpp.android.extended;

import java.io.StringReader;
import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes and reads the address book as it is stored on the server:
 * &lt;addressbook xmlns="urn:xmpp:belrito:addressbook" version="3" timestamp=""&gt; with a
 * &lt;contact&gt; per entry (its fields as attributes, &lt;jid&gt; and &lt;number&gt; children) and a
 * &lt;group&gt; per group (&lt;member id=""/&gt; children); favourites are the contacts marked favorite.
 */
final class ContactStoreSerializer {

	static final String ELEMENT = "addressbook";
	static final String NAMESPACE = "urn:xmpp:belrito:addressbook";

	private ContactStoreSerializer() {
	}

	/**
	 * A null value writes no attribute at all, so parse gets null back for it; values are escaped
	 * so quotes and angle brackets survive.
	 */
	private static void attribute(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
		}
	}

	static String serialize(ContactStore store, String timestamp) {
		StringBuilder xml = new StringBuilder();
		xml.append('<').append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append('"');
		attribute(xml, "version", String.valueOf(store.getVersion()));
		attribute(xml, "timestamp", timestamp);
		xml.append('>');
		for (com.belrito.xmpp.android.service.model.Contact c : store.getContacts()) {
			// Every contact in the store must be the extended Contact, or this cast throws a
			// ClassCastException and ends serialization.
			Contact contact = (Contact) c;
			xml.append("<contact");
			attribute(xml, "id", String.valueOf(contact.getId()));
			attribute(xml, "name", contact.getName());
			attribute(xml, "firstname", contact.getFirstName());
			attribute(xml, "lastname", contact.getLastName());
			attribute(xml, "nickname", contact.getNickname());
			attribute(xml, "type", contact.getContactType());
			attribute(xml, "weburl", contact.getWebUrl());
			attribute(xml, "email", contact.getEmail());
			attribute(xml, "company", contact.getCompany());
			attribute(xml, "department", contact.getDepartment());
			attribute(xml, "title", contact.getTitle());
			attribute(xml, "groupid", contact.getGroupId());
			// Always written as "true" or "false"; parse treats any value but "true" as not a
			// favourite.
			attribute(xml, "favorite", String.valueOf(contact.isFavorite()));
			xml.append('>');
			for (String jid : contact.getJids()) {
				xml.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
			}
			for (ContactNumber number : contact.getNumbers()) {
				xml.append("<number");
				attribute(xml, "type", number.getType());
				attribute(xml, "conferenceid", number.getConferenceId());
				attribute(xml, "securitypin", number.getSecurityPin());
				// A null number is written as empty text, which parse reads back as "" rather than
				// null.
				xml.append('>').append(StringUtils.escapeForXML(number.getNumber() == null ? "" : number.getNumber())).append("</number>");
			}
			xml.append("</contact>");
		}
		for (ContactGroup group : store.getGroups()) {
			xml.append("<group");
			attribute(xml, "id", String.valueOf(group.getId()));
			attribute(xml, "name", group.getName());
			attribute(xml, "order", String.valueOf(group.getOrder()));
			xml.append('>');
			for (com.belrito.xmpp.android.service.model.Contact member : group.getContacts()) {
				// Members are written by id only; on reading, an id that matches no contact is
				// dropped.
				xml.append("<member id=\"").append(member.getId()).append("\"/>");
			}
			xml.append("</group>");
		}
		return xml.append("</").append(ELEMENT).append('>').toString();
	}

	/**
	 * Returns the fallback when the value is absent or not a decimal int; for example
	 * intValue("abc", -1) gives -1 and intValue(null, 3) gives 3.
	 */
	private static int intValue(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Builds a store from stored XML; its sync state is left to the caller.
	 */
	static ContactStore parse(String xmlText) throws Exception {
		ContactStore store = new ContactStore();
		ArrayList<com.belrito.xmpp.android.service.model.Contact> contacts = new ArrayList<com.belrito.xmpp.android.service.model.Contact>();
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		// members.get(i) holds the member ids of groups.get(i); both lists grow together and must
		// stay the same length.
		ArrayList<ArrayList<Integer>> members = new ArrayList<ArrayList<Integer>>();
		ContactGroup favorites = new ContactGroup();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlText));
		// The most recently opened contact, which later jid and number elements attach to; such
		// elements that come before any contact are ignored.
		Contact contact = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (ELEMENT.equals(name)) {
				// A missing or unreadable version becomes 3; a missing timestamp leaves the
				// store's own value untouched.
				store.setVersion(intValue(parser.getAttributeValue(null, "version"), 3));
				String timestamp = parser.getAttributeValue(null, "timestamp");
				if (timestamp != null) {
					store.setTimestamp(timestamp);
				}
			} else if ("contact".equals(name)) {
				contact = new Contact();
				// A missing id gives -1, which makes the contact count as new.
				contact.setId(intValue(parser.getAttributeValue(null, "id"), -1));
				contact.setName(parser.getAttributeValue(null, "name"));
				contact.setFirstName(parser.getAttributeValue(null, "firstname"));
				contact.setLastName(parser.getAttributeValue(null, "lastname"));
				contact.setNickname(parser.getAttributeValue(null, "nickname"));
				contact.setContactType(parser.getAttributeValue(null, "type"));
				contact.setWebUrl(parser.getAttributeValue(null, "weburl"));
				contact.setEmail(parser.getAttributeValue(null, "email"));
				contact.setCompany(parser.getAttributeValue(null, "company"));
				contact.setDepartment(parser.getAttributeValue(null, "department"));
				contact.setTitle(parser.getAttributeValue(null, "title"));
				contact.setGroupId(parser.getAttributeValue(null, "groupid"));
				contact.setFavorite("true".equals(parser.getAttributeValue(null, "favorite")));
				contacts.add(contact);
				if (contact.isFavorite()) {
					favorites.addContact(contact);
				}
			} else if ("jid".equals(name) && contact != null) {
				contact.addJid(parser.nextText());
			} else if ("number".equals(name) && contact != null) {
				ContactNumber number = new ContactNumber();
				number.setType(parser.getAttributeValue(null, "type"));
				number.setConferenceId(parser.getAttributeValue(null, "conferenceid"));
				number.setSecurityPin(parser.getAttributeValue(null, "securitypin"));
				// Attributes are read before nextText, because nextText moves the parser past the
				// start tag.
				number.setValue(parser.nextText());
				// addNumber drops a number whose value and type equal those of one the contact
				// already has.
				contact.addNumber(number);
			} else if ("group".equals(name)) {
				ContactGroup group = new ContactGroup();
				group.setId(intValue(parser.getAttributeValue(null, "id"), -1));
				group.setName(parser.getAttributeValue(null, "name"));
				// A missing order gives 0, not the -1 that a new ContactGroup starts with; the
				// type is never read, so each parsed group has type group.
				group.setOrder(intValue(parser.getAttributeValue(null, "order"), 0));
				groups.add(group);
				members.add(new ArrayList<Integer>());
			} else if ("member".equals(name) && !members.isEmpty()) {
				members.get(members.size() - 1).add(intValue(parser.getAttributeValue(null, "id"), -1));
			}
		}
		// Contacts must be in the store before members are resolved, because the lookups below go
		// through store.getContact.
		store.setContacts(contacts);
		for (int i = 0; i < groups.size(); i++) {
			for (Integer id : members.get(i)) {
				Contact member = store.getContact(id);
				if (member != null) {
					// addContact skips duplicates, so an id listed twice in one group yields one
					// member.
					groups.get(i).addContact(member);
				}
			}
		}
		store.setGroups(groups);
		store.setFavorites(favorites);
		return store;
	}
}
