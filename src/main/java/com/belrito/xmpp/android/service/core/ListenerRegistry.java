package com.belrito.xmpp.android.service.core;

import java.util.ArrayList;

import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.RosterListener;

import com.belrito.xmpp.android.service.ContactListener;
import com.belrito.xmpp.android.service.CoreListener;

/**
 * The listeners of the XMPP service. Each getter returns a copy, so callers may walk it while
 * listeners are added or removed.
 */
public class ListenerRegistry {

	private final ArrayList<CoreListener> coreListeners = new ArrayList<CoreListener>();
	private final ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();
	private final ArrayList<ChatManagerListener> chatListeners = new ArrayList<ChatManagerListener>();
	private final ArrayList<ContactListener> contactListeners = new ArrayList<ContactListener>();

	private static <T> void add(ArrayList<T> list, T listener) {
		synchronized (list) {
			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	private static <T> void remove(ArrayList<T> list, T listener) {
		synchronized (list) {
			list.remove(listener);
		}
	}

	private static <T> ArrayList<T> copy(ArrayList<T> list) {
		synchronized (list) {
			return new ArrayList<T>(list);
		}
	}

	public void addCoreListener(CoreListener listener) {
		add(coreListeners, listener);
	}

	public void removeCoreListener(CoreListener listener) {
		remove(coreListeners, listener);
	}

	public ArrayList<CoreListener> getCoreListeners() {
		return copy(coreListeners);
	}

	public void addRosterListener(RosterListener listener) {
		add(rosterListeners, listener);
	}

	public void removeRosterListener(RosterListener listener) {
		remove(rosterListeners, listener);
	}

	public ArrayList<RosterListener> getRosterListeners() {
		return copy(rosterListeners);
	}

	public void addChatListener(ChatManagerListener listener) {
		add(chatListeners, listener);
	}

	public void removeChatListener(ChatManagerListener listener) {
		remove(chatListeners, listener);
	}

	public ArrayList<ChatManagerListener> getChatListeners() {
		return copy(chatListeners);
	}

	public void addContactListener(ContactListener listener) {
		add(contactListeners, listener);
	}

	public void removeContactListener(ContactListener listener) {
		remove(contactListeners, listener);
	}

	public ArrayList<ContactListener> getContactListeners() {
		return copy(contactListeners);
	}
}
