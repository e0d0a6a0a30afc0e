/*
 * Stores the service's chat data in one SQLite database per package name, opened through an
 * SQLiteOpenHelper whose onCreate builds all five tables. Every public method reads or writes
 * through the db field, so open() must run after construction and after each setPackageName.
 * Contacts, rooms and guests are keyed by login plus ids and cards by user id alone, and their
 * saves upsert with CONFLICT_REPLACE. Messages have no key and are deduplicated by id in
 * insertMessage; message reads share queryMessages and read-marking shares markRead, each given a
 * WHERE clause and bound arguments.
 */
package com.belrito.xmpp.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import com.belrito.xmpp.android.service.ChatRoom;
import com.belrito.xmpp.android.service.ContactCard;

/**
 * The XMPP service's database: roster contacts, contact cards and avatars, 1:1 and room messages,
 * rooms and room guests, each kept per login. Callers serialise access (XmppManager locks on this
 * object) and call open() first.
 */
public class MessageRetention {

	private final Context context;
	/**
	 * Picks the database file, named packageName + "_xmpp.db"; changed only through
	 * setPackageName.
	 */
	private String packageName;
	private SQLiteOpenHelper helper;
	/**
	 * Null until open() and again after setPackageName switches files, so every other method needs
	 * open() first.
	 */
	private SQLiteDatabase db;

	public MessageRetention(Context context) {
		this.context = context;
		this.packageName = context.getPackageName();
	}

	/**
	 * Switches to the database of the given name; the next open() uses it.
	 */
	public void setPackageName(String name) {
		// A null or unchanged name keeps the current connection; a new one closes the old helper
		// and clears db, so the next open() builds a helper for the new file.
		if (name != null && !name.equals(packageName)) {
			if (helper != null) {
				helper.close();
			}
			helper = null;
			db = null;
			packageName = name;
		}
	}

	public void open() {
		// Returns early when a database is already open, so repeated calls keep one connection.
		if (db != null && db.isOpen()) {
			return;
		}
		// onCreate runs only when the file is first created; with the version fixed at 1 and
		// onUpgrade empty, an existing file keeps the tables it was made with.
		helper = new SQLiteOpenHelper(context, packageName + "_xmpp.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE contacts (login TEXT, user_id TEXT, name TEXT, sub_type TEXT, sub_status TEXT, PRIMARY KEY (login, user_id))");
				d.execSQL("CREATE TABLE cards (user_id TEXT PRIMARY KEY, card TEXT, avatar BLOB)");
				// No primary key: duplicates are kept out only by insertMessage's id check, and
				// room is NULL for 1:1 messages, which every 1:1 query tests with IS NULL.
				d.execSQL("CREATE TABLE messages (login TEXT, id TEXT, user_id TEXT, room TEXT, text TEXT, incoming INTEGER, system INTEGER,"
						+ " system_type INTEGER, timestamp INTEGER, read_state INTEGER)");
				d.execSQL("CREATE TABLE rooms (login TEXT, jid TEXT, name TEXT, type TEXT, PRIMARY KEY (login, jid))");
				d.execSQL("CREATE TABLE guests (login TEXT, room TEXT, guest_jid TEXT, first_name TEXT, last_name TEXT, PRIMARY KEY (login, room, guest_jid))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		};
		db = helper.getWritableDatabase();
	}

	// contacts

	public void saveContact(String login, DbContact contact) {
		ContentValues v = new ContentValues();
		v.put("login", login);
		v.put("user_id", contact.getUserId());
		v.put("name", contact.getName());
		v.put("sub_type", contact.getSubscriptionType());
		v.put("sub_status", contact.getSubscriptionStatus());
		// Replaces any row with the same (login, user_id), so saving again updates the contact;
		// SQLite's default collation compares user_id case-sensitively, unlike DbContact.equals.
		db.insertWithOnConflict("contacts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Reads columns by position, so both SELECTs must list user_id, name, sub_type, sub_status in
	 * that order.
	 */
	private static DbContact readContact(Cursor c) {
		DbContact contact = new DbContact();
		contact.setUserId(c.getString(0));
		contact.setName(c.getString(1));
		contact.setSubscriptionType(c.getString(2));
		contact.setSubscriptionStatus(c.getString(3));
		return contact;
	}

	public ArrayList<DbContact> getContacts(String login) {
		ArrayList<DbContact> contacts = new ArrayList<DbContact>();
		Cursor c = db.rawQuery("SELECT user_id, name, sub_type, sub_status FROM contacts WHERE login = ?", new String[] { login });
		try {
			while (c.moveToNext()) {
				contacts.add(readContact(c));
			}
		} finally {
			c.close();
		}
		return contacts;
	}

	public DbContact getContact(String login, String userId) {
		Cursor c = db.rawQuery("SELECT user_id, name, sub_type, sub_status FROM contacts WHERE login = ? AND user_id = ?",
				new String[] { login, userId });
		try {
			return c.moveToFirst() ? readContact(c) : null;
		} finally {
			c.close();
		}
	}

	public void deleteContact(String login, String userId) {
		db.delete("contacts", "login = ? AND user_id = ?", new String[] { login, userId });
	}

	public void updateSubscription(String userId, String subscriptionType) {
		ContentValues v = new ContentValues();
		v.put("sub_type", subscriptionType);
		// Matches on user_id alone, so the contact's row under every login gets the new type;
		// sub_status stays as it was.
		db.update("contacts", v, "user_id = ?", new String[] { userId });
	}

	// cards

	public void saveContactCard(String userId, ContactCard card, byte[] avatar) {
		// A replace overwrites card and avatar together, so saving with a null avatar clears a
		// stored one.
		ContentValues v = new ContentValues();
		v.put("user_id", userId);
		v.put("card", card.toJson());
		v.put("avatar", avatar);
		db.insertWithOnConflict("cards", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ContactCard getContactCard(String userId) {
		Cursor c = db.rawQuery("SELECT card FROM cards WHERE user_id = ?", new String[] { userId });
		try {
			// The card is kept as the JSON text of toJson and rebuilt with fromJson; null when no
			// card row exists.
			return c.moveToFirst() ? ContactCard.fromJson(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	public byte[] getAvatar(String userId) {
		Cursor c = db.rawQuery("SELECT avatar FROM cards WHERE user_id = ?", new String[] { userId });
		try {
			// Null both when there is no card row and when the row's avatar is NULL.
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	// messages

	/**
	 * A message already stored under its id is not stored again.
	 */
	private void insertMessage(String login, ChatMessage message, String room) {
		// Messages without an id skip this check and are always inserted; the lookup covers both
		// 1:1 and room messages of the login.
		if (message.getId() != null && getMessage(login, message.getId()) != null) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("login", login);
		v.put("id", message.getId());
		v.put("user_id", message.getUserId());
		v.put("room", room);
		v.put("text", message.getText());
		v.put("incoming", message.isIncoming() ? 1 : 0);
		v.put("system", message.isSystem() ? 1 : 0);
		v.put("system_type", message.getSystemType());
		v.put("timestamp", message.getTimestamp());
		v.put("read_state", message.getReadState());
		db.insert("messages", null, v);
	}

	public void saveMessage(String login, ChatMessage message) {
		insertMessage(login, message, null);
	}

	public void saveRoomMessage(String login, ChatMessage message, String roomJid) {
		insertMessage(login, message, roomJid);
	}

	/**
	 * Column order here fixes the indexes read in queryMessages; the trailing space lets a WHERE
	 * clause follow directly.
	 */
	private static final String MESSAGE_COLUMNS = "SELECT id, user_id, text, incoming, system, system_type, timestamp, read_state FROM messages ";

	/**
	 * The newest messages up to limit (0 for all), returned oldest first.
	 */
	private ArrayList<ChatMessage> queryMessages(String where, String[] args, int limit) {
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		// Sorting newest first with the LIMIT in SQL keeps the newest rows; a limit of 0 or less
		// adds no LIMIT.
		Cursor c = db.rawQuery(MESSAGE_COLUMNS + where + " ORDER BY timestamp DESC" + (limit > 0 ? " LIMIT " + limit : ""), args);
		try {
			while (c.moveToNext()) {
				ChatMessage m = new ChatMessage();
				m.setId(c.getString(0));
				m.setUserId(c.getString(1));
				m.setText(c.getString(2));
				m.setIncoming(c.getInt(3) != 0);
				m.setSystem(c.getInt(4) != 0);
				m.setSystemType(c.getInt(5));
				m.setTimestamp(c.getLong(6));
				m.setReadState(c.getInt(7));
				// Inserting at the front turns the order back to oldest first: with timestamps 10,
				// 20, 30 and limit 2, SQL yields 30, 20 and the list becomes [20, 30].
				messages.add(0, m);
			}
		} finally {
			c.close();
		}
		return messages;
	}

	public ArrayList<ChatMessage> getMessages(String login, String userId, int limit) {
		return queryMessages("WHERE login = ? AND room IS NULL AND user_id = ?", new String[] { login, userId }, limit);
	}

	public ArrayList<ChatMessage> getUnreadMessages(String login, String userId, int limit) {
		// A read_state of 2 is the value markRead writes, so any other value counts as unread.
		return queryMessages("WHERE login = ? AND room IS NULL AND user_id = ? AND read_state != 2", new String[] { login, userId }, limit);
	}

	public ArrayList<ChatMessage> getAllUnreadMessages(String login, int limit) {
		// Unread 1:1 messages across all conversations of the login; room messages are left out.
		return queryMessages("WHERE login = ? AND room IS NULL AND read_state != 2", new String[] { login }, limit);
	}

	public ArrayList<ChatMessage> getRoomMessages(String login, String roomJid, int limit) {
		return queryMessages("WHERE login = ? AND room = ?", new String[] { login, roomJid }, limit);
	}

	public ArrayList<ChatMessage> getRecentMessages(String login) {
		// For each conversation, the messages whose timestamp equals that user's newest; two
		// messages tied at the newest time both come back.
		ArrayList<ChatMessage> recent = queryMessages("WHERE login = ? AND room IS NULL AND timestamp = (SELECT MAX(m.timestamp) FROM messages m"
				+ " WHERE m.login = messages.login AND m.room IS NULL AND m.user_id = messages.user_id)", new String[] { login }, 0);
		// queryMessages returns oldest first, so reversing puts the newest conversation first.
		java.util.Collections.reverse(recent);
		return recent;
	}

	public ChatMessage getMessage(String login, String msgId) {
		// Limit 1 with no room filter finds the id among 1:1 and room messages alike; with
		// duplicate ids the newest wins.
		ArrayList<ChatMessage> found = queryMessages("WHERE login = ? AND id = ?", new String[] { login, msgId }, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * A message without an id (XMPP ids are optional) was never stored.
	 */
	public boolean hasMessage(String login, String msgId) {
		return msgId != null && getMessage(login, msgId) != null;
	}

	private ArrayList<String> markRead(String where, String[] args) {
		ArrayList<String> ids = new ArrayList<String>();
		// Collects only ids not yet read, before the update, so the returned list holds just the
		// messages this call changes.
		Cursor c = db.rawQuery("SELECT id FROM messages " + where + " AND read_state != 2", args);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("read_state", 2);
		// Stripping the leading "WHERE " gives the bare clause update expects, so every caller's
		// clause must begin with exactly that text; the update has no read_state test and rewrites
		// read rows to the same value.
		db.update("messages", v, where.substring("WHERE ".length()), args);
		return ids;
	}

	public ArrayList<String> markChatRead(String login, String userId) {
		return markRead("WHERE login = ? AND room IS NULL AND user_id = ?", new String[] { login, userId });
	}

	public ArrayList<String> markRoomRead(String login, String roomJid) {
		return markRead("WHERE login = ? AND room = ?", new String[] { login, roomJid });
	}

	public void markMessageRead(String login, String msgId) {
		markRead("WHERE login = ? AND room IS NULL AND id = ?", new String[] { login, msgId });
	}

	public void markRoomMessageRead(String login, String msgId) {
		// Matches this id in any room, since no room is given.
		markRead("WHERE login = ? AND room IS NOT NULL AND id = ?", new String[] { login, msgId });
	}

	public void deleteConversation(String login, String userId) {
		db.delete("messages", "login = ? AND room IS NULL AND user_id = ?", new String[] { login, userId });
	}

	public void deleteMessage(String login, String msgId) {
		// Deletes by id among 1:1 and room messages alike.
		db.delete("messages", "login = ? AND id = ?", new String[] { login, msgId });
	}

	public void deleteAllMessages(String login) {
		db.delete("messages", "login = ? AND room IS NULL", new String[] { login });
	}

	public void deleteAllRoomMessages(String login) {
		db.delete("messages", "login = ? AND room IS NOT NULL", new String[] { login });
	}

	public void clearRoomMessages(String login, String roomJid) {
		db.delete("messages", "login = ? AND room = ?", new String[] { login, roomJid });
	}

	/**
	 * Drops the room's messages and its guests; the room itself stays listed.
	 */
	public void clearRoomHistory(String login, String roomJid) {
		clearRoomMessages(login, roomJid);
		db.delete("guests", "login = ? AND room = ?", new String[] { login, roomJid });
	}

	// rooms

	public void saveRoom(String login, String jid, String name, String type) {
		ContentValues v = new ContentValues();
		v.put("login", login);
		v.put("jid", jid);
		v.put("name", name);
		v.put("type", type);
		// Upsert on (login, jid): saving a known room updates its name and type.
		db.insertWithOnConflict("rooms", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ArrayList<ChatRoom> getRooms(String login) {
		ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
		Cursor c = db.rawQuery("SELECT jid, name, type FROM rooms WHERE login = ?", new String[] { login });
		try {
			while (c.moveToNext()) {
				rooms.add(new ChatRoom(c.getString(0), c.getString(1), c.getString(2)));
			}
		} finally {
			c.close();
		}
		return rooms;
	}

	public ChatRoom getRoom(String login, String jid) {
		Cursor c = db.rawQuery("SELECT jid, name, type FROM rooms WHERE login = ? AND jid = ?", new String[] { login, jid });
		try {
			return c.moveToFirst() ? new ChatRoom(c.getString(0), c.getString(1), c.getString(2)) : null;
		} finally {
			c.close();
		}
	}

	public void deleteRoom(String login, String jid) {
		// The room row goes first; clearRoomHistory then drops its messages and guests.
		db.delete("rooms", "login = ? AND jid = ?", new String[] { login, jid });
		clearRoomHistory(login, jid);
	}

	// guests

	public void saveGuest(String login, String roomJid, String guestJid, String firstName, String lastName) {
		ContentValues v = new ContentValues();
		v.put("login", login);
		v.put("room", roomJid);
		v.put("guest_jid", guestJid);
		v.put("first_name", firstName);
		v.put("last_name", lastName);
		// Upsert on (login, room, guest_jid), so a guest saved twice keeps the newer names.
		db.insertWithOnConflict("guests", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Each guest's jid mapped to its first and last name.
	 */
	public HashMap<String, ArrayList<String>> getGuests(String login, String roomJid) {
		HashMap<String, ArrayList<String>> guests = new HashMap<String, ArrayList<String>>();
		Cursor c = db.rawQuery("SELECT guest_jid, first_name, last_name FROM guests WHERE login = ? AND room = ?", new String[] { login, roomJid });
		try {
			while (c.moveToNext()) {
				// Index 0 holds the first name and index 1 the last name; either may be null.
				ArrayList<String> names = new ArrayList<String>();
				names.add(c.getString(1));
				names.add(c.getString(2));
				// The primary key lets each guest jid appear once per room, so no entry is
				// overwritten here.
				guests.put(c.getString(0), names);
			}
		} finally {
			c.close();
		}
		return guests;
	}
}
