/*
 * Lets the user pick contacts for a group chat. It builds a participant list from the app's XMPP
 * contact manager, shows it through ContactSelectAdapter, and mirrors each pick as a token in a
 * TokenTextView search field. Each edit of that field cancels the previous BuddyFilterTask and
 * starts a new one, which filters every participant in the background and swaps the adapter's
 * contents and displayedBuddies when it finishes. List taps, token removal and pre-selection from
 * the arguments all keep selectedBuddies in step, and doneEnabled is pushed to the toolbar's Done
 * item through onReady. Pressing Done passes the session id and the selected URIs to the listener.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listeners.GroupCreationListener;
import com.belrito.android.common.view.TokenTextView;
import com.belrito.android.groupchat.ContactSelectAdapter;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.service.contacts.Contact;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The done listener is only held in a field, so setDoneListener must be called before Done is
 * pressed, or the selection is handed to no one while the tap still counts as handled.
 */
public final class CreateGroupChatFragment extends FocusFragment implements
		TokenTextView.OnTokenRemovedListener {

	/* Arguments */
	private String buddyJid;
	/**
	 * Passed back unchanged on Done; null when the fragment was made with newInstanceForBuddy.
	 */
	private String sessionId;
	/**
	 * URIs of people already in the chat; matching participants are marked as already in the chat,
	 * not selected.
	 */
	private ArrayList<String> initialBuddies;

	private GroupCreationListener doneListener;

	private Context appContext;

	private ContactSelectAdapter buddyAdapter;
	private ArrayList<Participant> allBuddies;
	private ArrayList<Participant> selectedBuddies = new ArrayList<Participant>();
	/**
	 * Points at whichever list the adapter shows: allBuddies at first, later a filter result. List
	 * positions must be resolved against it, not against allBuddies.
	 */
	private ArrayList<Participant> displayedBuddies;

	/**
	 * Kept so the running filter can be cancelled when the next keystroke arrives.
	 */
	private BuddyFilterTask searchTask;
	TokenTextView searchView;

	private boolean doneEnabled;

	private Toolbar toolbar;

	/**
	 * Done starts enabled for this form, because onViewCreated pre-selects the given JID.
	 */
	public static CreateGroupChatFragment newInstanceForBuddy(String buddyJID) {
		CreateGroupChatFragment fragment = new CreateGroupChatFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_BUDDY_JID", buddyJID);
		fragment.setArguments(args);
		return fragment;
	}

	public static CreateGroupChatFragment newInstanceForSession(
			String sessionID, ArrayList<String> buddies) {
		CreateGroupChatFragment fragment = new CreateGroupChatFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_SESSION_ID", sessionID);
		args.putStringArrayList("EXTRA_BUDDIES", buddies);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used for the toast and for hiding the keyboard.
		appContext = getActivity().getApplicationContext();

		// Arguments
		Bundle arguments = getArguments();
		if (arguments != null) {
			buddyJid = arguments.getString("EXTRA_BUDDY_JID");
			sessionId = arguments.getString("EXTRA_SESSION_ID");
			initialBuddies = arguments.getStringArrayList("EXTRA_BUDDIES");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_group_chat_fragment,
				container, false);
		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.inflateMenu(R.menu.choose_participants_menu);
		onReady();

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		
		toolbar.collapseActionView();
		toolbar.setTitle(R.string.group_chat_add_participants);
		
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		
		FragmentActivity activity = getActivity();

		// An unmodifiable view, so this method cannot alter the manager's contact list.
		List<Contact> contactList = Collections
				.unmodifiableList(ClientCommonApplication.getInstance().getXmppContactManager()
						.getContacts());

		// Show a warning and quit if no contacts can be found
		if (contactList.size() == 0) {
			Toast.makeText(appContext, R.string.group_chat_no_contacts_found, 0)
					.show();
			activity.finish();
		}

		// Get a list of buddies appropriate to the session
		allBuddies = new ArrayList<Participant>();
		displayedBuddies = allBuddies;

		// An ExtendedContact contributes at most one participant: its JIDs are tried in order, and
		// the break stops at the first that resolves. Other contacts are cast straight to
		// XmppContact.
		for (Contact contact : contactList) {
			// Refine Contact to XmppContact if possible
			if (contact instanceof ExtendedContact) {
				ArrayList<String> clientList = ((ExtendedContact) contact)
						.getJids();
				if (!clientList.isEmpty()) {
					for (String client : clientList) {
						XmppContact user = ClientCommonApplication.getInstance().getXmppContactManager()
								.getContact(client);
						// The manager has no entry for this JID, so a contact is built from the
						// extended contact itself.
						if (user == null) {
							ClientCommonApplication.getInstance().getXmppContactManager();
							user = XmppContactManager
									.fromExtendedContact(
											(com.belrito.xmpp.android.extended.Contact) contact);
						}
						if (user != null) {
							allBuddies
									.add(new Participant(
											user.getJid(),
											user,
											((ExtendedContact) contact).getDisplayName(),
											((com.belrito.xmpp.android.extended.Contact) contact).getName(),
											((com.belrito.xmpp.android.extended.Contact) contact)
													.getFirstName(),
											((com.belrito.xmpp.android.extended.Contact) contact)
													.getLastName()));
							break;
						}
					}
				}
			} else {
				XmppContact xmppContact = (XmppContact) contact;
				allBuddies.add(new Participant(
						xmppContact.getJid(),
						xmppContact,
						xmppContact.getDisplayName()));
			}
		}

		searchView = (TokenTextView) view.findViewById(R.id.searchView);
		searchView.setOnTokenRemovedListener(this);
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filter buddies in the background on each keypress
				if (searchTask != null) {
					searchTask.cancel(true);
				}
				if (allBuddies != null) {
					searchTask = new BuddyFilterTask(allBuddies);
					searchTask.execute(new String[] { searchView.getSearchText() });
				}
			}
		});
		// On a first creation selectedBuddies is empty; if the view is rebuilt while the fragment
		// keeps its fields, this restores the tokens.
		for (Participant selectBuddy : selectedBuddies) {
			if (selectBuddy.isSelected()) {
				searchView.addToken(selectBuddy);
			}
		}

		// Pre-select a buddy
		if (!TextUtils.isEmpty(buddyJid)) {

			// For example, with buddyJid "a@x": a roster entry with that URI is selected; if none
			// exists, a participant is created from the URI alone.
			boolean found = false;

			for (Participant buddy : allBuddies) {

				if ((buddy.getUri().equals(buddyJid))
						&& (!buddy.isSelected())) {

					buddy.setSelected(true);
					selectedBuddies.add(buddy);
					searchView.addToken(buddy);
					found = true;
				}
			}
			// Buddy not in roster
			if (!found) {

				ClientCommonApplication.getInstance().getXmppContactManager();
				XmppContact contact = XmppContactManager
						.createContactFromUri(buddyJid);
				Participant participant = new Participant(contact.getJid(),
						contact, buddyJid);

				// Inserted at the front, but the sort of allBuddies further down reorders it with
				// the rest.
				allBuddies.add(0, participant);
				participant.setSelected(true);
				selectedBuddies.add(participant);
				searchView.addToken(participant);
			}

			// Only the pre-select path sorts selectedBuddies; later taps append in tap order.
			ContactNames.sortParticipants(selectedBuddies);
			// The preselected buddy can be sent with Done straight away.
			doneEnabled = true;
		}

		// Pre-select buddies
		if (initialBuddies != null) {

			// Each initial URI is compared against every participant, so the cost grows with both
			// list sizes.
			for (String buddyURI : initialBuddies) {

				for (Participant buddy : allBuddies) {
					if (buddy.getUri().equals(buddyURI)) {
						buddy.markAlreadyInChat();
					}
				}
			}
		}

		ContactNames.sortParticipants(allBuddies);
		buddyAdapter = new ContactSelectAdapter(activity, allBuddies, true);
		ListView buddyList = (ListView) view.findViewById(R.id.list);
		buddyList.setAdapter(buddyAdapter);

		buddyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {
				// pos indexes the list the adapter currently shows, which may be a filter result.
				Participant buddy = displayedBuddies.get(pos);
				// Flips the row's checkbox directly instead of refreshing the whole adapter.
				ContactSelectAdapter.toggleCheckBox(v);

				if (selectedBuddies.contains(buddy)) {
					selectedBuddies.remove(buddy);
					buddy.setSelected(false);
					searchView.removeToken(buddy);

					// Update button state
					boolean found = false;
					// Done is disabled only when no remaining entry has its selected flag set.
					for (Participant participant : selectedBuddies) {
						if (participant.isSelected()) {
							found = true;
							break;
						}
					}

					if (!found) {
						doneEnabled = false;
						onReady();
					}
				} else {
					selectedBuddies.add(buddy);
					buddy.setSelected(true);
					searchView.addToken(buddy);

					// Update button state
					doneEnabled = true;
					onReady();
				}

			}
		});

		showSoftInputDelayed(searchView);
	}

	@Override
	public final void onResume() {

		super.onResume();

		if (toolbar != null) {
			AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
		}

	}

	@Override
	public final void onReady() {
		// Invalidating the activity's menu does not reach the fragment's own toolbar menu, so
		// onPrepareOptionsMenu is also applied to it directly.
		if (getActivity() != null && !isDetached()) {

			getActivity().supportInvalidateOptionsMenu();

		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {

		MenuItem done = menu.findItem(R.id.done);
		if (done != null) {
			done.setEnabled(doneEnabled);

			done.setIcon(PresenceUi.getTintedDrawable(
					R.drawable.action_done_regular,
					PresenceUi.getPrimaryIconColor()));
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// The result of super is ignored; only Done is reported as handled.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.done) {

			// URIs are collected in the order of selectedBuddies.
			ArrayList<String> selected = new ArrayList<String>();
			for (Participant buddy : selectedBuddies) {
				selected.add(buddy.getUri());
			}

			ActivityHelper.hideKeyboard(appContext, searchView);

			if (doneListener != null) {
				doneListener.onGroupChatCreated(sessionId, selected);
			}

			return true;
		}
		return false;
	}

	@Override
	protected final View getDefaultFocusView() {
		// Returning null means the fragment names no default focus view; the search field gets the
		// keyboard through showSoftInputDelayed instead.
		return null;
	}

	/**
	 * Takes the full list in its constructor and the search text as its single parameter.
	 */
	private final class BuddyFilterTask extends
			AsyncTask<String, Integer, Object> {

		private ArrayList<Participant> buddies;

		@Override
		protected Object doInBackground(String... constraint) {

			ArrayList<Participant> matches;

			// Do filter
			if (!TextUtils.isEmpty(constraint[0])) {

				ClientCommonApplication.getInstance().getXmppContactManager();
				matches = XmppContactManager.searchParticipants(constraint[0],
						Collections.unmodifiableList(buddies));

			} else {
				matches = buddies;
			}

			return matches;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object matches) {
			// AsyncTask runs this on the UI thread and skips it for a cancelled task, so only the
			// latest filter updates the list.
			displayedBuddies = (ArrayList<Participant>) matches;
			// Show filtered items
			buddyAdapter.setParticipants(
					(ArrayList<Participant>) matches,
					searchView.getSearchText());
		}

		public BuddyFilterTask(ArrayList<Participant> leaves) {
			buddies = leaves;
		}
	}

	@Override
	public final void onTokenRemoved(Object token) {
		// Tokens are always Participants, because that is the only type this fragment adds.
		Participant participant = (Participant) token;
		if (selectedBuddies.contains(participant)) {
			selectedBuddies.remove(participant);
			participant.setSelected(false);
			searchView.removeToken(participant);

			// Refreshes the rows so the removed participant's checkbox clears.
			buddyAdapter.notifyDataSetChanged();

			// Update button state
			if (selectedBuddies.isEmpty()) {
				doneEnabled = false;
				onReady();
			}
		}
	}

	public final void setDoneListener(GroupCreationListener mDoneListener) {
		doneListener = mDoneListener;
	}
}
