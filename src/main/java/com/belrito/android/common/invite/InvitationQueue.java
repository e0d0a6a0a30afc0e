/*
 * Queues pending invitations, either presence subscription requests (type 0) or group chat room
 * invitations (type 1), and shows them one dialog at a time. The add methods skip an event equal
 * to the showing one or to one already queued. They notify the listener while nothing is showing.
 * showNext takes the newest queued event, marks it current and builds its dialog on the UI thread.
 * Each answer calls the XMPP manager and then showNext again, until the queue is empty and current
 * returns to null. Most access to the queue and current synchronizes on the events list.
 */
package com.belrito.android.common.invite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class InvitationQueue {

	/**
	 * New events are appended and takeLatest removes from the end, so the newest invitation is
	 * shown first. The list also serves as the lock for the queue's state.
	 */
	final ArrayList<InviteEvent> events = new ArrayList<InviteEvent>();
	/**
	 * Event whose dialog is showing, or null. The add methods notify only while this is null.
	 */
	InviteEvent current = null;
	private InviteListener listener;
	private ButtonDialog dialog;

	/**
	 * The listener is notified whenever nothing is showing, even when the new event was a
	 * duplicate and was not queued.
	 */
	public final void addInvite(String inviter, String contactName) {
		synchronized (events) {
			InviteEvent evt = new InviteEvent();
			// 0: presence subscription request
			evt.setType(0);
			evt.setJid(inviter);
			evt.setName(contactName);

			if (!evt.equals(current) && !events.contains(evt)) {
				events.add(evt);
			}

			if (current == null) {
				if (listener != null) {
					listener.onInviteChanged();
				}
			}
		}
	}

	public final void removeInvite(String inviter) {
		synchronized (events) {
			InviteEvent evt = new InviteEvent();
			evt.setType(0);
			evt.setJid(inviter);

			// The probe carries only a type and a JID. On a match with the showing event, the
			// dialog closes and current is cleared so the listener can move on. Otherwise a
			// matching queued event, if any, is dropped.
			if (evt.equals(current)) {
				dismissDialog();
				current = null;

				if (listener != null) {
					listener.onInviteChanged();
				}

			} else {
				events.remove(evt);
			}
		}
	}

	public final void addRoomInvite(String inviterJid, String contactName,
									String room, String password) {
		String name = "";

		// Name lookup order: the first matching address-book contact, then the XMPP contact's
		// display name, then a name derived from the JID, and finally the caller's contactName. A
		// null or empty JID goes straight to contactName.
		if (!TextUtils.isEmpty(inviterJid)) {
			ArrayList<Contact> matchingContacts = ClientCommonApplication.getInstance().getXmppContactManager()
					.getAddressBook().getContactsByJid(inviterJid);

			if ((matchingContacts != null) && !matchingContacts.isEmpty()) {
				name = ContactNames.getFormattedName(matchingContacts.get(0));
			} else {
				XmppContact matchingXmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
						.getContact(inviterJid);
				if (matchingXmppContact != null) {
					name = matchingXmppContact.getDisplayName();
				}
			}

			if (TextUtils.isEmpty(name)) {
				name = ContactNames.getContactNameByEmail(inviterJid);
			}
		}

		if (TextUtils.isEmpty(name)) {
			name = contactName;
		}

		synchronized (events) {
			InviteEvent evt = new InviteEvent();
			// 1: group chat room invitation
			evt.setType(1);
			evt.setJid(inviterJid);
			evt.setName(name);
			evt.setRoom(room);
			evt.setPassword(password);

			if (!evt.equals(current) && !events.contains(evt)) {
				events.add(evt);
			}

			// With no listener, the background-event notification is posted instead; showNext cancels it
			// once no invitation is left.
			if (current == null) {
				if (listener != null) {
					listener.onInviteChanged();
				} else {
					ClientCommonApplication.getInstance().getChatNotifier().showBackgroundEventNotification();
				}
			}
		}
	}

	/**
	 * Returns null on an empty queue, which makes showNext clear current.
	 */
	private InviteEvent takeLatest() {
		synchronized (events) {
			int count = events.size();
			if (count == 0) {
				return null;
			} else {
				return events.remove(count - 1);
			}
		}
	}

	public final void showNext(final Activity foregroundActivity) {
		synchronized (events) {
			final InviteEvent latest = takeLatest();

			// A finishing activity cannot host a dialog; in that case current is cleared instead.
			if ((latest != null) && !foregroundActivity.isFinishing()) {
				current = latest;

				// Clears the background-event notification that addRoomInvite posts when no
				// listener is set.
				ClientCommonApplication.getInstance().getChatNotifier().notifyBackgroundEventRead();

                // runOnUiThread runs the action at once when already on the UI thread, that is,
                // still inside the lock. The lock is reentrant, so nested showNext calls from this
                // runnable do not deadlock.
                foregroundActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						switch (latest.getType()) {
						case 0: {
							ButtonDialog.Builder builder = null;

							OnClickListener acceptListener = null;
							final String name = latest.getName();
							final String jid = latest.getJid();

							XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
									.getContact(jid);
							// There is nothing to ask for an already subscribed contact, so the
							// event is consumed and the queue advances.
							if ((contact != null) && contact.isSubscribed()) {
								// Already subscribed: display the next invitation
                                showNext(foregroundActivity);
							} else {
								builder = new ButtonDialog.Builder(foregroundActivity);

								acceptListener = new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ClientCommonApplication.getInstance().getXmppManager()
												.acceptSubscription(jid);
										dialog.dismiss();

                                        // Every answer ends by calling showNext, which chains the
                                        // dialogs until the queue is empty.
                                        showNext(foregroundActivity);
									}
								};

								OnClickListener declineListener = new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ClientCommonApplication.getInstance().getXmppManager()
												.rejectSubscription(jid);
										dialog.dismiss();

                                        showNext(foregroundActivity);
									}
								};

								// Cancelling counts as declining, so the subscription is rejected.
								OnCancelListener cancelListener = new OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										ClientCommonApplication.getInstance().getXmppManager()
												.rejectSubscription(jid);

                                        showNext(foregroundActivity);
									}
								};

								// The dialog shows the name when one is known, else the raw JID.
								String identifier = jid;
								if (!TextUtils.isEmpty(name)) {
									identifier = name;
								}

								String message = foregroundActivity.getString(
										R.string.buddy_request_dialog_message,
										identifier);

								// Stored in the field so removeInvite can close it through
								// dismissDialog.
								dialog = builder
										.setMessage(message)
										.setCancelable(true)
										.setTitleById(
												R.string.presence_request_title)
										.setPositiveButton(R.string.accept,
												acceptListener)
										.setNegativeButton(R.string.decline,
												declineListener)
										.setOnCancelListener(cancelListener)
										.create();

								dialog.show();
							}

							break;
						}

						case 1: {
							ButtonDialog.Builder builder = null;

							OnClickListener acceptListener = null;
							final String name = latest.getName();
							final String jid = latest.getJid();
							final String room = latest.getRoom();

							builder = new ButtonDialog.Builder(foregroundActivity);

							// Accepting a room joins it and then shows the next event, as the
							// other answers do.
							acceptListener = new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ClientCommonApplication.getInstance().getXmppManager()
											.joinRoom(room);
									dialog.dismiss();

                                    showNext(foregroundActivity);
								}
							};

							OnClickListener declineListener = new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ClientCommonApplication.getInstance().getXmppManager()
											.declineRoom(room, jid);
									dialog.dismiss();

                                    showNext(foregroundActivity);
								}
							};

							OnCancelListener cancelListener = new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ClientCommonApplication.getInstance().getXmppManager()
											.declineRoom(room, jid);

                                    showNext(foregroundActivity);
								}
							};

							String identifier = jid;
							if (!TextUtils.isEmpty(name)) {
								identifier = name;
							}

							int localizedMessageResId = R.string.group_chat_invite_dialog_message;
							int localizedTitleResId = R.string.group_chat_title;

							XmppContact roomContact = ClientCommonApplication.getInstance().getXmppContactManager()
									.getContactByRoomId(room);
							String myRoomId = ChatManager.getInstance()
									.getOwnRoomId();

							// A room that maps to a known contact, or the user's own room, gets
							// the my-room title and message instead of the group chat ones.
							if ((roomContact != null) || room.equals(myRoomId)) {
								localizedMessageResId = R.string.my_room_invite_dialog_message;
								localizedTitleResId = R.string.my_room_title;
							}

							String message = foregroundActivity.getString(
									localizedMessageResId, identifier);
							String title = foregroundActivity.getString(localizedTitleResId);

							builder.setMessage(message).setCancelable(true)
									.setTitle(title)
									.setPositiveButton(R.string.accept,
											acceptListener)
									.setNegativeButton(R.string.group_chat_decline,
											declineListener)
									.setOnCancelListener(cancelListener);
							ButtonDialog alertDialog = builder.create();
							alertDialog.show();

							break;
						}
						}
					}
				});
			} else {
				current = null;
			}
		}
	}

	/**
	 * Only the presence-request branch of showNext stores its dialog in the field, so this closes
	 * that kind of dialog.
	 */
	final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public final void setListener(InviteListener listener) {
		synchronized (events) {
			this.listener = listener;
		}
	}

	/**
	 * Counts queued events only, not the one being shown, and reads without taking the lock.
	 */
	public final boolean hasPending() {
		return events.size() > 0;
	}

	public final int pendingCount() {
		return events.size();
	}
}
