/*
 * Saves one contact into the XMPP address book on a background thread, with a progress dialog
 * before the save and a toast or listener callback after it. A constructor either builds the
 * Contact from loose fields or takes a ready one. onPreExecute shows the dialog, and
 * doInBackground runs saveContact, which merges directory data and any stored entry into the
 * contact, then stores, sorts, pushes and announces it. onPostExecute closes the dialog and
 * reports the result. The newContact flag is written during the save and read afterwards, so it
 * ties the two phases together.
 */
package com.belrito.android.common.contactadd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.view.contact.ContactAddListener;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ContactStore;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Boolean result is true only when XMPP was connected and the contact was written; it reaches
 * onPostExecute as added.
 */
public class ContactAddTask extends AsyncTask<Void, Boolean, Boolean> {

	private static final String TAG = ContactAddTask.class.getSimpleName();

	protected ProgressDialog progressDialog;

	private Activity activity;

	private Contact contact;

	private ContactAddListener listener;

	/** Whether the task began with a new entry (id -1); the store's ids may be negative, so an edit can't tell by them. */
	private boolean newContact;

	@Override
	protected Boolean doInBackground(final Void... params) {
		return saveContact();
	}

	@Override
	protected void onPostExecute(final Boolean added) {
		if (activity == null) {
			// no reference, do nothing
			return;
		}

		// dismiss the progress
		dismissProgress();

		if (isCancelled()) {
			// task is cancelled, do nothing
			return;
		}

		// new contact name.
		String newContactName = contact.getDisplayName();
		// With no display name, the label falls back to the first jid, then the first number, then
		// the first home number, and otherwise stays empty; for example a contact holding only jid
		// a@b is shown as ContactNames.toIdentity("a@b").
		if (TextUtils.isEmpty(newContactName)) {
			if (!contact.getJids().isEmpty()) {
				newContactName = ContactNames.toIdentity(contact.getJids().get(0));
			} else if (!contact.getNumbers().isEmpty()) {
				newContactName = ContactNames.toIdentity(contact.getNumbers().get(0).getNumber());
			} else if (!contact.getHomeNumbers().isEmpty()) {
				newContactName = ContactNames.toIdentity(contact.getHomeNumbers().get(0).getNumber());
			} else {
				newContactName = "";
			}
		}

		// Toasts appear only for a new contact. An edit only notifies the listener.
		if (newContact) {
			if (added) {
				ClientCommonApplication.getInstance();
				// A successful add is reported, toast and listener alike, only while the app is in
				// the foreground; otherwise nothing is shown and the listener is not called.
				if (ClientCommonApplication.isInForeground()) {
					String msg;
					try {
						// The formatted string is tried first; on any exception the plain string
						// without the name is used.
						msg = activity.getString(R.string.contact_addtrue, newContactName);
					} catch (Exception e) {
						msg = activity.getString(R.string.contact_addtrue);
					}
					Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
					toast.show();
					Logger.log(TAG, newContactName);

					if (listener != null) {
						listener.onContactAdded();
					}
				}
			} else {
				String msg;
				try {
					msg = activity.getString(R.string.contact_addfalse, newContactName);
				} catch (Exception e) {
					msg = activity.getString(R.string.contact_addfalse);
				}
				// show toast message
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			// An edit that failed produces no message or callback.
			if (added) {
				if (listener != null) {
					listener.onContactAdded();
				}
			}
		}

	}

	/**
	 * Create a new contact from a jid and a display name.
	 */
	public ContactAddTask(final Activity activity, final String jid, final String displayName) {
		// Id -1 marks the contact as new, and with no conference flag no contact type is set.
		this(activity, jid, displayName, null, null, null, null, null, -1, false);
	}

	/**
	 * Only non-empty fields are copied into the new Contact; the conference number keeps its id
	 * and pin beside it, and isReqForCalloutContact sets type "conference".
	 */
	public ContactAddTask(final Activity activity, final String jid, final String contactName, final String callNumber,
			final String conferenceNumber, final String conferenceId, final String securityPin, final String webUrl,
			final int contactId, final boolean isReqForCalloutContact) {
		this.activity = activity;

		Contact vContact = new Contact();
		if (!TextUtils.isEmpty(contactName)) {
			vContact.setDisplayName(contactName);
		}
		if (!TextUtils.isEmpty(webUrl)) {
			vContact.setWebUrl(webUrl);
		}
		if (isReqForCalloutContact) {
			vContact.setContactType("conference");
		}
		if (!TextUtils.isEmpty(callNumber)) {
			vContact.addHomeNumber(callNumber);
		}
		if (!TextUtils.isEmpty(conferenceNumber)) {
			vContact.addConferenceNumber(conferenceNumber, conferenceId, securityPin);
		}
		if (!TextUtils.isEmpty(jid)) {
			vContact.addJid(jid);
		}
		vContact.setContactId(contactId);
		contact = vContact;
	}

	/**
	 * The given contact is used as is and is changed in place by saveContact.
	 */
	public ContactAddTask(final Activity activity, final Contact contact) {
		this.activity = activity;
		this.contact = contact;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// show progress
		if (activity != null && !activity.isFinishing()) {
			final String message = activity.getString(R.string.processing);
			progressDialog = ProgressDialog.show(activity, "", message, true);
		}
	}

	private Boolean saveContact() {
		boolean ret = true;
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if(app.isXmppConnected()) {
		final XmppContactManager xmppContactManager = app.getXmppContactManager();
		ContactStore contactStore = xmppContactManager.getAddressBook();
		
		final XmppManager xmppManager = app.getXmppManager();
		
		// An empty store is refreshed before the lookups by jid and id below.
		if (contactStore.getContacts().isEmpty()) {
			xmppContactManager.refreshAddressBook();
		}
		
		final XsiClient xsiRequestManager = app.getXsiClient();

		// keep the contact id and xsi user
		final int cid = contact.getContactId();
		// Recorded here because the id may be overwritten by a stored entry further down.
		newContact = cid == -1;
		if (!contact.getJids().isEmpty()) {
			final String userId = contact.getJids().get(0);
			// fetch user using the xsi interface.
			if (app.getUcConfiguration().isXsiEnabled()) {
				// The enterprise directory is searched by the first jid when refresh is enabled or
				// the contact is new, and the results are merged into the contact.
				if ((app.getUcConfiguration().isXsiRefreshEnabled()) || (cid == -1)) {
					try {
						ArrayList<com.belrito.android.xsilibrary.model.Contact> xsiContacts = xsiRequestManager.searchEnterpriseDirectory(userId);
						ContactNames.fillExtendedContact(contact, xsiContacts);
					} catch (final XsiException xse) {
					}
				}
			}
			// copy from existing contact.
			ArrayList<Contact> contactList = contactStore.getContactsByJid(userId);
			// The first stored match for the jid lends its id, type, groups and names; its numbers
			// are appended to those the contact already has.
			if (contactList != null && contactList.size() > 0) {
				Contact exist = contactList.get(0);
				contact.setContactId(exist.getContactId());
				for (ContactNumber number : exist.getNumbers()) {
					contact.addNumber(number);
				}
				contact.setContactType(exist.getContactType());
				contact.setGroups(exist.getGroups());
				contact.setFirstName(exist.getFirstName());
				contact.setLastName(exist.getLastName());
			}
		} else if (cid != -1) {
			// update an existing contact.
			contact.setContactId(cid);
			// Here cid must name an entry in the store, since its numbers, avatar, company, type,
			// groups and names are copied without a check.
			Contact existingContact = contactStore.getContact(cid);

			// copy the contact numbers.
			for (ContactNumber number : existingContact.getNumbers()) {
				contact.addNumber(number);
			}
			contact.setAvatar(existingContact.getAvatar());

			contact.setContactType(existingContact.getContactType());

			contact.setCompany(existingContact.getCompany());

			contact.setGroups(existingContact.getGroups());
			contact.setFirstName(existingContact.getFirstName());
			contact.setLastName(existingContact.getLastName());
		}

		// The contact is stored, then the book is sorted, then the change is pushed to the server,
		// and the notifications come last so listeners see the final book.
		contactStore.addContact(contact);

		ContactNames.sortAddressBook(contactStore);

		xmppManager.editContactInAddressbook(contact, contactStore);

		// a chat id not yet among the buddies goes into the roster too
		if (!contact.getJids().isEmpty() && xmppContactManager.getContact(contact.getJids().get(0)) == null) {
			xmppManager.addContact(XmppContactManager.fromExtendedContact(contact));
		}
		
		xmppContactManager.notifyExtendedContactChanged(contact);

		xmppContactManager.notifyContactsChanged();

		ret = true;
		} else {
			// Offline nothing is saved and the result is false, but newContact is still set so
			// onPostExecute picks the right message.
			newContact = contact.getContactId() == -1;
			ret = false;
		}
		return ret;
	}

	/**
	 * Stops a save still in progress and closes its progress dialog.
	 */
	public final void cancelTask() {
		// cancel(true) may interrupt the background save; the dialog is closed here directly.
		cancel(true);
		dismissProgress();
	}

	/**
	 * Dismiss the progress
	 */
	public final void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	public final void setListener(final ContactAddListener listener) {
		this.listener = listener;
	}
}
