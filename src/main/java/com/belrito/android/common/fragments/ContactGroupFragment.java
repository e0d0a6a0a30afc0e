/*
 * Lets the user create or edit a contact group by choosing a name and ticking contacts from the
 * address book, then saves the group to the contact store. onViewCreated turns every address-book
 * contact into a sorted Participant list, preselects the members passed to the editing constructor
 * and wires the search field, the list and the toolbar. Three pieces of state move together:
 * buddies (the full list), filteredBuddies (the list currently shown, which item clicks index
 * into) and selectedBuddies (which is kept in step with each Participant's selected flag and the
 * tokens in the search field). Typing starts a SearchBuddiesTask whose result replaces
 * filteredBuddies, and the done menu item checks the name and saves the group.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.view.TokenTextView;
import com.belrito.android.groupchat.ContactSelectAdapter;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.service.model.BaseContact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ContactGroupFragment extends FocusFragment
        implements TokenTextView.OnTokenRemovedListener {
    public static final String TAG = ContactGroupFragment.class.getSimpleName();

    /**
     * Full participant list, built and sorted once in onViewCreated; every search runs over this
     * list, not over the previous results.
     */
    private ArrayList<Participant> buddies;

    /**
     * The list the adapter currently shows; item clicks use their position as an index here, so it
     * must always match what the adapter was last given. It starts as the same object as buddies
     * and is replaced in onPostExecute.
     */
    private ArrayList<Participant> filteredBuddies;

    private ContactSelectAdapter buddyAdapter;

    TokenTextView searchView;

    private Context context;

    private Toolbar toolbar;

    /**
     * The most recent search; a new keystroke cancels it, and a cancelled AsyncTask does not run
     * onPostExecute, so older results cannot overwrite newer ones.
     */
    private SearchBuddiesTask searchTask;

    /**
     * Selection state, updated in three places (the initial ids, item clicks and token removal);
     * each place also sets the Participant's selected flag and adds or removes its token.
     */
    private ArrayList<Participant> selectedBuddies = new ArrayList<Participant>();

    private EditText groupNameEdit;

    // -101 marks a group that has not been created yet
    private int groupId = -101;

    /**
     * Extended contact ids of the members to preselect; null for a new group, and then nothing is
     * preselected.
     */
    private ArrayList<Integer> initialBuddyIds;

    public ContactGroupFragment() {

    }

    /**
     * Editing constructor; the values are kept only in fields, not in fragment arguments.
     */
    public ContactGroupFragment(int groupID, ArrayList<Integer> buddiesInGroup) {
        this.groupId = groupID;
        initialBuddyIds = buddiesInGroup;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for hiding the keyboard when the group is saved.
        context = getActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.contact_group_fragment, container, false);
    }

    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        this.toolbar = ((Toolbar) view.findViewById(R.id.tool_bar));
        this.toolbar.setVisibility(View.VISIBLE);
        // The menu is inflated before onReady so that onPrepareOptionsMenu finds the done item to
        // tint.
        this.toolbar.inflateMenu(R.menu.choose_participants_menu);
        onReady();
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toolbar menu clicks go to onOptionsItemSelected, because this menu belongs to
                // the toolbar and not to the activity's options menu.
                return onOptionsItemSelected(menuItem);
            }
        });
        this.toolbar.collapseActionView();
        this.toolbar.setTitle(R.string.managegroup);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactGroupFragment.this.getActivity().onBackPressed();
            }
        });
        groupNameEdit = ((EditText) view.findViewById(R.id.groupName));

        // The name is prefilled only when editing; if no group has that id, the field stays empty.
        if (groupId != -101) {
            ContactGroup existingGroup = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressBook().getGroupById(groupId);
            if (existingGroup != null) {
                groupNameEdit.setText(existingGroup.
                        getName());
            }
        }

        FragmentActivity activity = getActivity();

        List<BaseContact> contacts = new ArrayList<BaseContact>(
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                        .getContacts());

        this.buddies = new ArrayList<Participant>();

        this.filteredBuddies = this.buddies;
        for (BaseContact baseContact : contacts) {
            // The cast assumes every contact in the store is a Contact; any other BaseContact
            // throws ClassCastException here.
            Contact contact = (Contact) baseContact;

            String displayName = ContactNames.getFormattedName(contact);

            String uri;
            XmppContact xmppContact;
            // A contact without a jid uses its id as the uri and has no XMPP contact; for example
            // id 42 gives the uri "42".
            if (contact.getJids().isEmpty()) {
                uri = "" + contact.getId();
                xmppContact = null;
            } else {
                // Only the first jid is used to look up the XMPP contact.
                uri = (String) contact.getJids().get(0);
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(uri);
            }

            Participant buddy = new Participant(uri,
                    xmppContact, contact.getDisplayName(),
                    displayName,
                    contact.getFirstName(),
                    contact.getLastName(),
                    contact.getId());

            this.buddies.add(buddy);
        }

        // Sorted before the adapter is built, so the unfiltered list appears in this order.
        ContactNames.sortParticipants(this.buddies);

        this.searchView = ((TokenTextView) view.findViewById(R.id.searchView));
        this.searchView.setOnTokenRemovedListener(this);
        this.searchView.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public final void afterTextChanged(Editable editable) {
                if (ContactGroupFragment.this.searchTask != null) {
                    ContactGroupFragment.this.searchTask.cancel(true);
                }
                if (ContactGroupFragment.this.buddies != null) {
                    ContactGroupFragment.this.searchTask =
                            new ContactGroupFragment.SearchBuddiesTask(
                                    ContactGroupFragment.this.buddies);
                    // Each search starts from the full buddies list, so deleting characters widens
                    // the results again.
                    ContactGroupFragment.this.searchTask.execute(
                            new String[] {ContactGroupFragment.this.searchView.getSearchText()});
                }
            }
        });

        showSoftInputDelayed(this.searchView);

        // Each id is compared with every participant; a repeated id adds the same participant to
        // selectedBuddies again.
        if (initialBuddyIds != null) {
            for (Integer integer : initialBuddyIds) {
                for (Participant buddy : buddies) {
                    if (buddy.getExtendedContactId() == integer.intValue()) {
                        buddy.setSelected(true);
                        selectedBuddies.add(buddy);
                    }
                }
            }
        }
        // Tokens are shown for the participants held as selected, members included.
        for (Participant buddy : this.selectedBuddies) {
            if (buddy.isSelected()) {
                this.searchView.addToken(buddy);
            }
        }

        this.buddyAdapter =
                new ContactSelectAdapter(activity, this.buddies, true);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(this.buddyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long row) {
                // Index into filteredBuddies, not buddies, because after a search the adapter
                // shows the filtered list.
                Participant buddy =
                        ContactGroupFragment.this.filteredBuddies.get(index);

                // The row's checkbox is flipped at once; whether the participant is in
                // selectedBuddies then decides whether it is removed or added.
                ContactGroupFragment.this.buddyAdapter.toggleCheckBox(view);
                if (ContactGroupFragment.this.selectedBuddies.contains(buddy)) {
                    ContactGroupFragment.this.selectedBuddies.remove(buddy);
                    buddy.setSelected(false);
                    ContactGroupFragment.this.searchView.removeToken(buddy);
                } else {
                    ContactGroupFragment.this.selectedBuddies.add(buddy);
                    buddy.setSelected(true);
                    ContactGroupFragment.this.searchView.addToken(buddy);
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // The toolbar title is announced for accessibility on every resume.
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), this.toolbar.getTitle());
        }
    }

    @Override
    public final void onReady() {
        // The activity's options menu is invalidated only while attached; the toolbar menu is then
        // prepared directly, because invalidating does not reach it.
        if ((getActivity() != null) && (!isDetached())) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (this.toolbar != null) {
            onPrepareOptionsMenu(this.toolbar.getMenu());
        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // The done icon is tinted with the primary icon color; findItem returns null if the menu
        // has not been inflated.
        MenuItem doneMenuItem = menu.findItem(R.id.done);
        if (doneMenuItem != null) {
            doneMenuItem.setIcon(PresenceUi.getTintedDrawable(
                    R.drawable.action_done_regular,
                    PresenceUi.getPrimaryIconColor()));
        }
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled = false;
        // The result of the super call is ignored; the returned value depends only on the done
        // branch below.
        super.onOptionsItemSelected(menuItem);
        if (menuItem.getItemId() == R.id.done) {
            // Checks run in order: the activity is alive, the address book is synced, the name is
            // not empty, and the name is unused or belongs to this group.
            String groupName = groupNameEdit.getText().toString();

            FragmentActivity activity = getActivity();
            if ((activity != null) && (!activity.isFinishing())) {
                // If the address book has not finished syncing, a toast is shown and false is
                // returned without saving.
                if (!ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                        .isSyncComplete()) {
                    Toaster.show(ClientCommonApplication.getInstance(),
                            ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));

                    return isHandled;
                }

                if (TextUtils.isEmpty(groupName)) {
                    Toast.makeText(activity, getString(R.string.please_input_group_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    ContactGroup sameNameGroup = ClientCommonApplication.getInstance().getXmppContactManager()
                            .getAddressBook().getGroupByName(groupName);
                    // A name clash is accepted only when the matching group is this one; editing
                    // group 7 named "Team" may keep "Team", but a new group (-101) named "Team"
                    // gets the group_exists toast.
                    if ((sameNameGroup == null) || (this.groupId == sameNameGroup.getId())) {
                        XmppContactManager xmppContactManager =
                                ClientCommonApplication.getInstance().getXmppContactManager();

                        ContactStore contactStore = xmppContactManager.getAddressBook();
                        // An empty store triggers a refresh before the selected contacts are
                        // looked up.
                        if (contactStore.getContacts().isEmpty()) {
                            xmppContactManager.refreshAddressBook();
                        }
                        Contact contact;
                        ArrayList<Contact> contacts = new ArrayList<Contact>();
                        for (Participant buddy : this.selectedBuddies) {
                            // Each selected participant is mapped back to its store contact by
                            // extended contact id, in selection order.
                            contact = contactStore.getContact(buddy.getExtendedContactId());

                            contacts.add(contact);
                        }
                        ActivityHelper.hideKeyboard(this.context, this.searchView);

                        // The group is built fresh from the name field and the selection; a new
                        // group keeps the id -101.
                        ContactGroup group = new ContactGroup();
                        group.setId(this.groupId);
                        group.setName(groupName);
                        group.setContacts(contacts);
                        if (this.groupId == -101) {
                            contactStore.addGroup(group);

                            ClientCommonApplication.getInstance().getXmppManager()
                                    .editGroupInAddressbook(group, contactStore);

                            isHandled = true;
                        } else {
                            ContactGroup existingGroup = contactStore.getGroupById(this.groupId);

                            // An existing group is written only if the new one differs from the
                            // stored one by ContactGroup.equals.
                            boolean updated = !group.equals(existingGroup);
                            if (updated) {
                                contactStore.addGroup(group);

                                ClientCommonApplication.getInstance().getXmppManager()
                                        .editGroupInAddressbook(group, contactStore);

                                isHandled = true;
                            }
                        }
                        // the buddy list shows the saved group
                        xmppContactManager.notifyContactsChanged();
                        // After saving, or when nothing changed, the screen closes by going back.
                        if ((activity != null) && (!activity.isFinishing())) {
                            activity.onBackPressed();
                        }

                        // True on every path past the name checks, including an unchanged group.
                        isHandled = true;
                    } else {
                        Toast.makeText(activity, getString(R.string.group_exists),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        return isHandled;
    }

    @Override
    protected View getDefaultFocusView() {
        return null;
    }

    @Override
    public final void onTokenRemoved(Object participant) {
        Participant buddy = (Participant) participant;
        if (this.selectedBuddies.contains(buddy)) {
            this.selectedBuddies.remove(buddy);
            buddy.setSelected(false);
            this.searchView.removeToken(buddy);

            this.buddyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Filters participants off the main thread and hands the result to the adapter on the main
     * thread.
     */
    private  final class SearchBuddiesTask extends AsyncTask<String, Object, ArrayList<Participant>> {
        private ArrayList<Participant> buddies;

        protected final ArrayList<Participant> doInBackground(String[] query) {
            Logger.e(ContactGroupFragment.TAG, "SearchBuddieTask::doInBackground");
            // An empty query returns the buddies list itself, so filteredBuddies becomes the full
            // list again.
            if (!TextUtils.isEmpty(query[0])) {
                ClientCommonApplication.getInstance().getXmppContactManager();

                // The search gets an unmodifiable view, so it cannot change the shared list.
                return XmppContactManager.searchParticipants(query[0],
                        Collections.unmodifiableList(this.buddies));
            }
            return this.buddies;
        }

        protected final void onPostExecute(ArrayList<Participant> filteredBuddies) {
            Logger.e(ContactGroupFragment.TAG, "SearchBuddieTask::onPostExecute");

            // filteredBuddies is replaced together with the adapter's data, so click positions
            // keep matching the shown rows.
            ContactGroupFragment.this.filteredBuddies = filteredBuddies;
            ContactGroupFragment.this.buddyAdapter.setParticipants(filteredBuddies,
                    ContactGroupFragment.this.searchView.getSearchText());
        }

        public SearchBuddiesTask(ArrayList<Participant> buddies) {
            this.buddies = buddies;
        }
    }
}
