/*
 * Lets the user pick one contact to start a single chat with. When the view is created, it builds
 * a contact list from the XMPP contact manager, swapping each extended contact for an XMPP
 * contact. That list becomes sorted Participant entries shown through a ContactSelectAdapter. Each
 * change in the search box cancels the running SearchBuddiesTask and starts a new one over the
 * full list, and its result becomes both filteredBuddies and the adapter's data. A tap on a row
 * takes the Participant at that position in filteredBuddies and hands its URI to the chooser
 * listener, so a listener must be set for taps to do anything.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.groupchat.ContactSelectAdapter;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.roster.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment to choose a contact for a new single chat
 */
public final class CreateSingleChatFragment extends FocusFragment {
    // context
    private Context context;
    // member adapter
    private ContactSelectAdapter buddyAdapter;
    // buddies list
    private ArrayList<Participant> buddies;
    // filtered buddies list
    private ArrayList<Participant> filteredBuddies;
    // search participant task
    private SearchBuddiesTask searchTask;
    // search box
    EditText searchBox;
    // single chat chooser listener
    private SingleChatChooserListener chooserListener;
    //toolbar
    private Toolbar toolbar;

    // Task to search buddies list
    private final class SearchBuddiesTask extends AsyncTask<String, Void, ArrayList<Participant>> {
        /**
         * The full, unfiltered list given at construction; every search starts from it, never from
         * an earlier filtered result.
         */
        private ArrayList<Participant> buddies;

        public SearchBuddiesTask(ArrayList<Participant> buddies) {
            this.buddies = buddies;
        }

        @Override
        protected ArrayList<Participant> doInBackground(String... queries) {
            // The watcher trims the query, so a whitespace-only query counts as empty here and
            // returns the whole list unchanged, which restores every contact when the box is
            // cleared. A non-empty query goes to the contact manager together with an unmodifiable
            // view of the list.
            if(!TextUtils.isEmpty(queries[0])) {
                return ClientCommonApplication.getInstance().getXmppContactManager()
                        .searchParticipants(queries[0], Collections.unmodifiableList(buddies));
            } else {
                return buddies;
            }

        }

        @Override
        protected void onPostExecute(ArrayList<Participant> participantPresenters) {
            // Runs on the UI thread, and AsyncTask skips it for a cancelled task, so a search that
            // was cancelled by a newer keystroke cannot overwrite the newer result. Storing the
            // result in filteredBuddies keeps click positions in step with the rows the adapter
            // was given.
            filteredBuddies = participantPresenters;
            buddyAdapter.setParticipants(filteredBuddies, searchBox.getText().toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity and is what the toast in onViewCreated
        // uses.
        context = getActivity().getApplicationContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_single_chat_fragment, container, false);
        return root;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // Called after the toolbar field is set, so onReady can prepare the toolbar's menu.
        onReady();
        toolbar.collapseActionView();
        toolbar.setTitle(R.string.start_new_chat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // extended contacts are replaced by the first XMPP contact found for one of their JIDs
        List<Contact> contactsList = new ArrayList<Contact>();
        // For each JID of an extended contact, in order, the manager's contact for that JID is
        // looked up, falling back to one built from the whole extended contact. The first non-null
        // result is added and the loop stops. So each extended contact adds at most one entry, and
        // none when it has no JIDs or every lookup returns null.
        for (Contact c : Collections
                .unmodifiableList(ClientCommonApplication.getInstance().getXmppContactManager().getContacts())) {
            if (c instanceof ExtendedContact) {
                ArrayList<String> numbers = ((ExtendedContact) c).getJids();

                if (!numbers.isEmpty()) {
                    for (String jid : numbers) {
                        Contact xc = ClientCommonApplication.getInstance()
                                .getXmppContactManager().getContact(jid);

                        if (xc == null) {
                            xc = ClientCommonApplication.getInstance().getXmppContactManager()
                                    .fromExtendedContact((com.belrito.xmpp.android.extended.Contact) c);
                        }
                        if (xc != null) {
                            contactsList.add(xc);
                            break;
                        }
                    }
                }
            } else {
                contactsList.add(c);
            }
        }

        // finish() only asks the activity to close, so the rest of this method still runs with the
        // empty list.
        if (contactsList.size() == 0) {
            Toast.makeText(context, R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        //load buddies
        loadBuddies(contactsList);

        //search box text listener
        TextWatcher searchRoomTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Cancelling before starting means at most one search is live, and only the latest
                // query's result reaches the adapter.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                if (buddies != null) {
                    searchTask = new SearchBuddiesTask(buddies);
                    searchTask.execute(searchBox.getText().toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        //search box
        searchBox = (EditText) view.findViewById(R.id.search_buddies);
        if (searchBox != null) {
            searchBox.addTextChangedListener(searchRoomTextWatcher);
        }

        //buddy adapter and list
        buddyAdapter = new ContactSelectAdapter(getActivity(), buddies, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(buddyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The position indexes filteredBuddies. Before any search this is the buddies list
                // itself (set in loadBuddies), which is the same list the adapter was built with.
                if (chooserListener != null) {
                    chooserListener
                            .onBuddySelected(filteredBuddies
                                    .get(position).getUri());
                }
            }
        });

        //show keyboard
        showSoftInputDelayed(searchBox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Announces the toolbar title for accessibility on every resume; toolbar stays null until
        // onViewCreated has run.
        if (toolbar != null) {
            AccessibilityAnnouncer
                    .announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReady() {
        // Asks the activity to rebuild its options menu and also prepares the toolbar's own menu.
        // Each step is skipped when its target is not available yet.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /**
     * Every contact is cast to XmppContact, so the list must hold only that type. For each
     * contact, the first address-book entry for its JID supplies the sort name (display name), the
     * formatted name and the first and last names. With no entry, the XMPP name fills both names
     * and first and last stay "". Example: a JID with no address-book match and name "Ana" gives
     * sortName and name "Ana" with empty first and last names.
     */
    private void loadBuddies(List<Contact> contactsList) {
        // filteredBuddies points at the same list object, so the sort at the end applies to it
        // too.
        buddies = new ArrayList<Participant>();
        filteredBuddies = buddies;

        for (Contact contact : contactsList) {
            String firstName = "";
            String lastName = "";
            XmppContact xContact = (XmppContact) contact;

            String jid = xContact.getJid();
            ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = ClientCommonApplication
                    .getInstance().getXmppContactManager().getAddressBook().getContactsByJid(xContact.getJid());
            String sortName;
            String name;
            if (contacts != null && !contacts.isEmpty()) {
                com.belrito.xmpp.android.extended.Contact exContact = contacts.get(0);
                sortName = exContact.getDisplayName();
                name = ContactNames.getFormattedName(exContact);

                firstName = exContact.getFirstName();
                lastName = exContact.getLastName();
            } else {
                sortName = xContact.getName();
                name = sortName;
            }

            buddies.add(new Participant(jid, xContact, sortName, name,
                    firstName, lastName));
        }
        ContactNames.sortParticipants(buddies);
    }

    /**
     * Sets the listener notified when a contact is chosen
     */
    public void setChooserListener(SingleChatChooserListener mSingleChatChooserListener) {
        // May be set at any time; taps made while it is null are ignored.
        chooserListener = mSingleChatChooserListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getDefaultFocusView() {
        return null;
    }
}
