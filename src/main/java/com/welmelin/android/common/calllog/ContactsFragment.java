/*
 * Shows the contacts tab, which has three views: a grouped or filtered buddy list, local address
 * book search results and directory search results, chosen with a filter spinner. Typed text is
 * stored in searchText by onQueryTextChange, which either rebuilds the buddy list through
 * refreshContactList or runs performSearch. performSearch starts a LocalSearchTask and, when the
 * user is logged in and directory search is enabled, an Xsi directory search whose callbacks
 * (onDirectorySearchResults, onSearchComplete, onSearchError) feed updateSearchResults. filterMode
 * and onlineOnly, set from the spinner, decide which layout is visible and which results are
 * drawn. Long presses open option dialogs whose choices go to onContactCommand, CallHelper or the
 * favorites group. Tablets use a search bar and an add-contact bar in the layout, while phones get
 * search and add from the toolbar.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.adapters.ContactFilterAdapter;
import com.belrito.android.common.adapters.ContactGroupAdapter;
import com.belrito.android.common.adapters.ContactListAdapter;
import com.belrito.android.common.adapters.ContactSearchAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.contacts.LocalContactSearch;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactMenuFragment;
import com.belrito.android.common.interfaces.ContactAddHost;
import com.belrito.android.common.listeners.ContactDetailsHost;
import com.belrito.android.common.interfaces.ContactMenuListener;
import com.belrito.android.common.listeners.BuddyRequestHost;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.android.common.view.DrawerItem;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.StringUtils;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.SearchListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.model.contacts.AbstractContact;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.XsiErrors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contacts fragment for displaying buddy list, contact directory and local contacts
 */
public class ContactsFragment extends BaseContactFragment implements SearchView.OnQueryTextListener,
                                                                     View.OnCreateContextMenuListener,
                                                                     ContactGroupAdapter.GroupEventListener,
                                                                     ContactMenuListener,
                                                                     SearchListener {
    private static final String TAG = Logger.getTag(ContactsFragment.class);

    /**
     * Set by the spinner: true only for the online filter (id 8) and false for all (id 1). When
     * true, refreshContactList keeps just the contacts that pass filterContacts. The directory and
     * local filters leave it unchanged.
     */
    boolean onlineOnly;
    /**
     * Set by refreshWithExpand to ask for every group to be expanded on the next refresh that
     * reuses the existing group adapter. That refresh clears it after expanding, so each request
     * expands the groups once.
     */
    boolean shouldExpandGroups;

    /**
     * On tablets this is found in the layout by onViewCreated. On phones it is taken from the
     * toolbar search item in onCreateOptionsMenu. It stays null until one of those runs, hence the
     * null checks around it.
     */
    private SearchView searchView;

    private
    View searchSeparator;

    private
    ImageButton searchButton;

    /**
     * The hosting MainActivity, set in onCreate. Both buddy contacts and directory or local
     * entries open their details through it.
     */
    private ContactDetailsHost contactDetailsHost;

    /**
     * Tablet-only container behind the add-contact overflow fragment. A click on it closes the
     * overflow. It stays null on phones.
     */
    private RelativeLayout addContactMenuOverflow;
    private RelativeLayout addContactBarTablet;

    /**
     * Returned by getDefaultFocusView as the focus target. Its non-null value also tells
     * setModeChooser that the view has been built.
     */
    private LinearLayout focusPool;

    RelativeLayout contactsLayout;

    ExpandableListView contactExpandableListView;

    private ListView contactListView;

    private ContactFilterSpinner contactFilterSpinner;

    private RelativeLayout directoryLayout;
    private RelativeLayout localLayout;

    private ListView directoryListView;
    private ListView localListView;

    LinearLayout progressBarWidget;
    TextView progressMessage;
    TextView noMatchesMessage;

    private TextView minLettersErrorText;

    TextView contactsEmptyText;
    private TextView directoryEmptyText;

    /**
     * Value 3 suppresses the buddy context menus and hides the add-contact toolbar item. It is set
     * from the activity's chooser mode in onCreate and can be changed later through
     * setModeChooser.
     */
    private int viewMode = 1;							// 1 = navigation, 3 = chooser

    /**
     * Null means the next empty-filter refresh builds a new adapter and expands every group.
     * onTabReselected sets it back to null.
     */
    ContactGroupAdapter groupAdapter = null;
    private ContactListAdapter contactAdapter = null;
    private ContactFilterAdapter filterAdapter = null;
    private ContactSearchAdapter directoryAdapter = null;
    private ContactSearchAdapter localAdapter = null;
    /**
     * Filled by the directory callbacks. Partial batches are appended, a completed search replaces
     * the whole list, and performSearch clears it when a new search starts. updateSearchResults
     * sorts it in place before drawing.
     */
    private ArrayList<com.belrito.android.xsilibrary.model.Contact> directorySearchResults = new ArrayList<>();
    /**
     * Replaced as a whole by LocalSearchTask. Without contacts permission it keeps its previous
     * contents.
     */
    private ArrayList<com.belrito.android.xsilibrary.model.Contact> localSearchResults = new ArrayList<>();
    /**
     * Held while refreshContactList reads from the contact manager, so two refreshes never gather
     * data at the same time. The UI runnables posted from inside run later, after the lock is
     * released.
     */
    private Object lock = new Object();
    /**
     * Text of the last search that performSearch actually started. A repeated non-empty text is
     * not searched again. onSearchError also uses it to finish that search.
     */
    private String lastSearchString = "";
    int filterMode = 0;									// Mode of filter selected by user: 0 buddy list, 1 directory, 2 local
    /**
     * False while a directory search is running. Until it becomes true, an empty directory result
     * does not show the no-matches message, so pending or partial searches never claim there are
     * no matches.
     */
    private boolean directorySearchDone = false;

    /**
     * Searches the device address book for LocalSearchTask. It is built from the application
     * instance, not the activity.
     */
    private LocalContactSearch contactStore = new LocalContactSearch(ClientCommonApplication.getInstance());

    /**
     * Listener interface for activities containing this fragment
     */
    public interface ContactSelectListener {
        /**
         * Receives buddy contacts picked through onContactSelected. onAttach requires the host
         * activity to implement this interface.
         */
        void onContactSelected(AbstractContact contact);
    }

    private ContactSelectListener contactSelectListener = null;

    /**
     * Current text of the search box, updated by onQueryTextChange. It decides which buddy list
     * refreshContactList builds, which adapter setSelectedContact uses and which directory results
     * are accepted, and onResume uses it to restore the search box.
     */
    private String searchText = "";
    /**
     * Fragment-manager tag that lets the add button, hideOverflowMenu and onOverflowCommand all
     * find the same ContactMenuFragment.
     */
    private String overflowFragmentTag = "MENU_OVERFLOW_FRAGMENT_CONTACTTAB";

    /**
     * Spinner position selected when the view is built. buildFilterItems always recomputes it
     * before setSelection reads it, so this starting value is replaced.
     */
    private int defaultFilterIndex = 1;

    /**
     * Runs the address book search on a background thread. It passes the key back to
     * onPostExecute, which runs on the UI thread and redraws the results for that key.
     */
    private final class LocalSearchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // execute is only ever given a String[], so the varargs array can be cast, and its
            // first element is the search text.
            String[] params1 = (String[]) params;
            Logger.debug(TAG, "LocalSearchTask::doInBackground");
            String searchKey = params1[0];
            // Without contacts permission no query is made, and localSearchResults keeps whatever
            // it held before.
            if (DeviceCapabilities.hasContactsPermission()) {
                localSearchResults = contactStore.searchContacts(searchKey);
            }
            // Returning the key lets onPostExecute redraw with the text this search was started
            // for, even if searchText has changed since.
            return searchKey;
        }

        @Override
        protected void onPostExecute(Object result) {
            String searchKey = (String) result;
            Logger.debug(TAG, "LocalSearchTask::onPostExecute");
            updateSearchResults(searchKey);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, because it supplies chooser mode and serves as the
        // ContactDetailsHost. Any other activity fails this cast.
        MainActivity mainActivity = (MainActivity) getActivity();
        contactDetailsHost = mainActivity;
        if (mainActivity.isChooserMode()) {
            viewMode = 3;
        } else {
            viewMode = 1;
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes sure the host implements ContactSelectListener. A host that does not
            // gets a ClassCastException at attach time rather than later, when a contact is
            // selected.
            contactSelectListener = (ContactSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChatEventListener");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View inflation
        View rootView = inflater.inflate(R.layout.contactnogroup, container, false);

        // Find some views
        // this needs to be focusable in the case the keyboard disappears.
        focusPool = (LinearLayout) rootView.findViewById(R.id.focusPool);

        // The progress widget starts visible with the loading text. refreshContactList hides it
        // once the buddy list is drawn, and the search paths reuse it with the searching text.
        progressBarWidget = (LinearLayout) rootView.findViewById(R.id.progressbarwidget);
        progressBarWidget.setVisibility(View.VISIBLE);
        progressMessage = (TextView) rootView.findViewById(R.id.progressmessage);
        progressMessage.setText(R.string.loadingcontacts);
        progressMessage.setVisibility(View.VISIBLE);
        noMatchesMessage = (TextView) rootView.findViewById(R.id.noMatchesMessage);
        noMatchesMessage.setVisibility(View.GONE);

        minLettersErrorText = (TextView) rootView.findViewById(R.id.min_letters_error_text_view);
        minLettersErrorText.setVisibility(View.GONE);
        // Fills the minimum-length hint with the configured length; a minimum of 3, for example,
        // puts 3 into the message. If formatting with the argument throws, the string is read
        // without an argument instead.
        if (!isDetached() && getActivity() != null) {
            int minimumLetters = ClientCommonApplication.getInstance().getUcConfiguration().getMinDirectorySearchLength();
            String message;
            try {
                message = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search, Integer.toString(minimumLetters));
            } catch (Exception e) {
                message = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search);
            }

            if (minLettersErrorText != null) {
                minLettersErrorText.setText(message);
            }
        }

        // Add scroll views for contact lists
        contactsLayout = (RelativeLayout) rootView.findViewById(R.id.contactsLayout);

        contactListView = (ListView) rootView.findViewById(R.id.contactListView);
        // Long presses on this flat list reach onCreateContextMenu, which looks the item up in
        // contactAdapter by position.
        contactListView.setOnCreateContextMenuListener(this);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();

                // The keyboard is hidden even when the click is blocked, because hideKeyboard runs
                // before the check.
                if (isClickBlocked()) {
                    return;
                }

                // Only Contact items open details. Any other item type in the adapter is ignored.
                Object item = contactAdapter.getItem(position);
                if (item instanceof Contact) {
                    Contact contact = (Contact) item;
                    if (contact != null) {
                        showContact(contact);
                    }
                }
            }
        });

        contactExpandableListView = (ExpandableListView) rootView.findViewById(R.id.contactExpandableListView);
        contactExpandableListView.setItemsCanFocus(true);

        // buildFilterItems runs before setSelection because it also computes defaultFilterIndex,
        // which setSelection needs.
        filterAdapter = new ContactFilterAdapter(getActivity(), buildFilterItems());
        contactFilterSpinner = (ContactFilterSpinner) rootView.findViewById(R.id.contactFilterSpinner);
        contactFilterSpinner.setAdapter(filterAdapter);
        contactFilterSpinner.setSelection(defaultFilterIndex);
        contactFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectPosition records the choice in the adapter. The min-letters hint is hidden
                // so that the newly chosen mode can show it again only if that mode needs it.
                filterAdapter.selectPosition(position);
                Object item = filterAdapter.getItem(position);
                if (item instanceof DrawerItem) {
                    DrawerItem selection = (DrawerItem) item;
                    minLettersErrorText.setVisibility(View.GONE);
                    // Filter item ids: 1 all, 2 directory, 4 local, 8 online
                    switch (selection.getItemId()) {
                        // Example: choosing the directory item (id 2) sets filterMode 1 and calls
                        // showSearchList, which shows the directory layout and runs performSearch.
                        // Choosing the online item (id 8) keeps filterMode 0 but sets onlineOnly
                        // before the buddy list is redrawn.
                        case 1: {
                            filterMode = 0;
                            onlineOnly = false;
                            showContactList();
                            break;
                        }
                        case 2: {
                            filterMode = 1;
                            showSearchList();
                            break;
                        }
                        case 4: {
                            filterMode = 2;
                            showSearchList();
                            break;
                        }
                        case 8: {
                            filterMode = 0;
                            onlineOnly = true;
                            showContactList();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Add scroll views for directory lists
        directoryLayout = (RelativeLayout) rootView.findViewById(R.id.directoryLayout);
        directoryLayout.setVisibility(View.GONE);
        directoryListView = (ListView) rootView.findViewById(R.id.directoryListView);
        directoryListView.setOnCreateContextMenuListener(this);
        // One listener serves both the directory list and the local list, since both hold the same
        // directory Contact type and both open through showDirectoryEntry.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                hideKeyboard();
                if (isClickBlocked()) {
                    return;
                }
                Object item = adapter.getItemAtPosition(position);
                if (!(item instanceof com.belrito.android.xsilibrary.model.Contact)) {
                    return;
                }

                com.belrito.android.xsilibrary.model.Contact listDataEntry = (com.belrito.android.xsilibrary.model.Contact) item;
                if (listDataEntry != null) {
                    showDirectoryEntry(listDataEntry);
                }
            }
        };
        directoryListView.setOnItemClickListener(itemClickListener);

        // Add scroll views for local contacts
        localLayout = (RelativeLayout) rootView.findViewById(R.id.localLayout);
        localLayout.setVisibility(View.GONE);
        localListView = (ListView) rootView.findViewById(R.id.localListView);
        localListView.setOnCreateContextMenuListener(this);

        localListView.setOnItemClickListener(itemClickListener);
        View emptyViewLocal = rootView.findViewById(R.id.emptyLocalContacts);
        // With empty views set, each list swaps in its placeholder by itself whenever its adapter
        // has no rows.
        localListView.setEmptyView(emptyViewLocal);

        View emptyViewContacts = rootView.findViewById(R.id.emptyContacts);
        // The grouped and flat buddy lists share one empty view.
        contactExpandableListView.setEmptyView(emptyViewContacts);

        contactListView.setEmptyView(emptyViewContacts);

        View emptyViewDirectory = rootView.findViewById(R.id.emptyDirectory);
        directoryListView.setEmptyView(emptyViewDirectory);

        contactsEmptyText = (TextView) rootView.findViewById(R.id.contactsEmptyText);
        // INVISIBLE keeps the view's space in the layout, unlike GONE. refreshContactList shows it
        // when there are no groups.
        contactsEmptyText.setVisibility(View.INVISIBLE);
        directoryEmptyText = (TextView) rootView.findViewById(R.id.directoryEmptyText);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Called by ContactGroupAdapter through GroupEventListener; it passes the adapter's
        // collapse on to the list view.
        contactExpandableListView.collapseGroup(groupPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        // Same route as onGroupCollapsed, for expanding a group.
        contactExpandableListView.expandGroup(groupPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onChildClick(int groupPosition, int childPosition) {
        // Returns true only when the child was a Contact and its details were opened. A blocked
        // click returns false.
        boolean found = false;

        hideKeyboard();

        if (isClickBlocked()) {
            return false;
        }

        Object item = groupAdapter.getChild(groupPosition, childPosition);
        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            if (contact != null) {
                showContact(contact);
                found = true;
            }
        }
        return found;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChildLongClick(int groupPosition, int childPosition) {
        // Opens the same option dialog as a long press through onCreateContextMenu. Children that
        // are not Contact objects are ignored.
        if (groupAdapter != null) {
            Object contact = groupAdapter.getChild(groupPosition, childPosition);
            if (contact != null) {
                if (contact instanceof Contact) {
                    Logger.info(TAG, "onCreateContextMenu contact=" + ((Contact)contact).getAddress());
                    showContactContextMenu((Contact) contact);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        handler.sendEmptyMessageDelayed(1, 100L);

        // Tablets use the search view and add-contact bar from the layout. Phones hide that bar
        // and get search and add from the toolbar in onCreateOptionsMenu.
        if (ClientCommonApplication.getInstance().isTablet()) {
            searchSeparator = view.findViewById(R.id.search_separator);
            searchView = (SearchView) view.findViewById(R.id.searchView);
            if (searchView != null) {
                searchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                searchView.setOnQueryTextListener(this);
                searchView.setFocusable(true);
                searchView.setFocusableInTouchMode(true);

                // Closing the tablet search swaps the search bar back for the add-contact bar.
                // Returning false lets the SearchView run its own close handling as well.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        hideSearchBar();
                        showAddContactBar();
                        return false;
                    }
                });
            }
            //Setup Add contact bar
            addContactBarTablet = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);
            searchButton = (ImageButton) addContactBarTablet.findViewById(R.id.search_button);
            if (searchButton != null) {
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSearch();
                        hideAddContactBar();
                    }
                });
                Drawable drawable = PresenceUi.getTintedDrawable(R.drawable.action_search_regular,
                        R.color.PrimaryButton);
                searchButton.setImageDrawable(drawable);
            }
            addContactMenuOverflow = (RelativeLayout) view.findViewById(R.id.addContactMenuOverflow);
            addContactMenuOverflow.setVisibility(View.GONE);
            addContactMenuOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideOverflowMenu();
                }
            });

            ImageButton addContactButton = (ImageButton) view.findViewById(R.id.add_contact_bottom_bar);

            if (addContactButton != null) {
                addContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without isUcOneEnabled the button opens the address book editor
                        // directly. With it, the button toggles the overflow menu instead.
                        if(!ClientCommonApplication.getInstance().isUcOneEnabled()) {
                            addLocalContact();
                        } else {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Fragment menuOverflow = fm.findFragmentByTag(overflowFragmentTag);
                            // The first press adds the overflow fragment, with this fragment as
                            // its listener. Later presses show or hide that same instance, and the
                            // backing container's visibility follows each time.
                            if (menuOverflow == null) {
                                FragmentTransaction transaction = fm.beginTransaction();
                                menuOverflow = new ContactMenuFragment();
                                ((ContactMenuFragment)menuOverflow).setEventListener(ContactsFragment.this);
                                transaction.add(R.id.addContactMenuOverflowContainer, menuOverflow, overflowFragmentTag);
                                transaction.commit();
                                addContactMenuOverflow.setVisibility(View.VISIBLE);
                            } else {
                                FragmentTransaction transaction = fm.beginTransaction();
                                if (menuOverflow.isHidden()) {
                                    transaction.show(menuOverflow);
                                    addContactMenuOverflow.setVisibility(View.VISIBLE);
                                } else {
                                    transaction.hide(menuOverflow);
                                    addContactMenuOverflow.setVisibility(View.GONE);
                                }
                                transaction.commit();
                            }
                        }
                    }
                });
                addContactButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showViewToast(v, getString(R.string.add_contact));
                        // Returning false leaves the long click unconsumed after the toast is
                        // shown.
                        return false;
                    }
                });
                Drawable drawable = PresenceUi.getTintedDrawable(R.drawable.action_add_regular,
                        R.color.PrimaryButton);
                addContactButton.setImageDrawable(drawable);
            }
        } else {
            ((RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet)).setVisibility(View.GONE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Removes the overflow fragment and hides the keyboard, so neither stays on screen while
        // the fragment is paused.
        hideOverflowMenu();
        hideKeyboard();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // On phones, the toolbar search box is reopened with the remembered searchText, or cleared
        // if the text is blank. performSearch then runs; with empty text it always starts a new
        // search.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            if (!StringUtils.isBlank(searchText)) {
                showSearch();
            } else {
                clearSearch();
            }
        }
        performSearch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    /**
     * Shows the details of a buddy list contact.
     */
    private void showContact(Contact contact) {
        contactDetailsHost.showContactDetails(contact);
    }

    /**
     * Shows the details of a directory or local search entry.
     */
    private void showDirectoryEntry(com.belrito.android.xsilibrary.model.Contact listDataEntry) {
        contactDetailsHost.showContactDetails(listDataEntry);
    }

    /**
     * Called when buddy list contact is selected.
     */
    protected void onContactSelected(Contact contact) {
        // Forwards to the listener that onAttach took from the host activity.
        contactSelectListener.onContactSelected(contact);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabReselected() {
        Logger.enter(TAG, "onClear()#started");
        super.onTabReselected();

        // Dropping both adapters means the next empty-filter refresh builds a new
        // ContactGroupAdapter and expands every group, and the next filtered refresh builds a new
        // ContactListAdapter. The context-menu and search listeners are detached here as well.
        groupAdapter = null;
        contactExpandableListView.setAdapter(groupAdapter);

        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.setOnCloseListener(null);
        }

        if (directoryListView != null) {
            directoryListView.setOnCreateContextMenuListener(null);
        }

        if (localListView != null) {
            localListView.setOnCreateContextMenuListener(null);
        }

        contactAdapter = null;
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnCreateContextMenuListener(null);

        Logger.exit(TAG, "onClear()#finished");
    }

    /**
     * Refresh contact list displayed in a fragment. If expandGroups is set to TRUE groups will be automatically expanded.
     */
    @Override
    protected void refreshWithExpand(boolean expandGroups) {
        // The flag is used by the next refresh that reuses the adapter. A refresh that builds a
        // new adapter expands all groups anyway and leaves the flag set.
        this.shouldExpandGroups = expandGroups;
        refreshContactList(searchText);
    }

    /**
     * Switches chooser mode, in which contact context menus and the add contact item are not shown.
     */
    public void setModeChooser(boolean on) {
        // Has no effect before onCreateView, because focusPool is still null then. Afterwards the
        // new mode applies to the next context menu or options menu that is built.
        if (focusPool != null) {
           if (on) {
               viewMode = 3;
           } else {
               viewMode = 1;
           }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
        Logger.enter(TAG, "onCreateContextMenu()#started");
        // Only child rows of the grouped list get a menu. A long press on a group header returns
        // early.
        if ((v == contactExpandableListView) && (menuInfoIn instanceof ExpandableListView.ExpandableListContextMenuInfo) && groupAdapter != null) {
            // Expandable List menu
            ExpandableListView.ExpandableListContextMenuInfo expListLongPressInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfoIn;
            long packedPos = expListLongPressInfo.packedPosition;
            if (ExpandableListView.getPackedPositionType(packedPos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return;
            }

            int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
            int childPos = ExpandableListView.getPackedPositionChild(packedPos);

            Object contact = groupAdapter.getChild(groupPos, childPos);
            if (contact != null) {
                if (contact instanceof Contact) {
                    Logger.info(TAG, "onCreateContextMenu contact=" + ((Contact)contact).getAddress());
                    showContactContextMenu((Contact) contact);
                }
            }

        } else if (v == contactListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
            // filtered buddy list menu
            AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
            // In the flat list, the menu position maps directly to a contactAdapter item.
            Object contact = contactAdapter.getItem(listInfo.position);
            if (contact != null) {
                if (contact instanceof Contact) {
                    Logger.info(TAG, "onCreateContextMenu contact=" + ((Contact)contact).getAddress());
                    showContactContextMenu((Contact) contact);
                }
            }

        } else if ((v == directoryListView) && (menuInfoIn instanceof AdapterView.AdapterContextMenuInfo)) {
            // directory list menu
            AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
            // Only the directory list opens this dialog. Long presses on the local list match none
            // of these branches and open nothing.
            final com.belrito.android.xsilibrary.model.Contact entry = (com.belrito.android.xsilibrary.model.Contact) directoryListView.getItemAtPosition(listInfo.position);
            Logger.info(TAG, "onCreateContextMenu directoryListView");
            if (entry != null) {
                Logger.enter(TAG, "onCreateSearchContextMenu()#started");

                // Perform haptic feedback
                getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // Create menu adapter
                ArrayList<OptionItem> items = new ArrayList<>();
                // menuActions is filled in the same order as items, so a tapped position maps to
                // its action. For example, with audio off and video on, position 0 is 1012 and
                // position 1 is 1013.
                final ArrayList<Integer> menuActions = new ArrayList<>();

                // Voice and video calls are offered only when the call controller enables them.
                // View profile is always offered.
                if (ClientCommonApplication.getInstance().getCallController().isAudioEnabled()) {
                    items.add(new OptionItem(getString(R.string.contextmenu_voicecall),
                            1000));
                    menuActions.add(1000);
                }

                if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                    items.add(new OptionItem(getString(R.string.contextmenu_videocall),
                            1012));
                    menuActions.add(1012);
                }

                items.add(new OptionItem(getString(R.string.view_profile), 1013));
                menuActions.add(1013);

                OptionsAdapter adapter = new OptionsAdapter(getActivity(), items);
                ListView optionsList = new ListView(getActivity());
                optionsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                optionsList.setDividerHeight(1);
                optionsList.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
                optionsList.setAdapter(adapter);

                ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
                builder.setTitle(ContactNames.getDirectoryContactName(entry)).setCustomView(optionsList).setCancelable(true).setCanceledOnTouchOutside();

                dialog = builder.create();
                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onSearchResultMenuItemSelected(menuActions.get(position), entry);
                        dismissDialog();
                    }
                });

                dialog.show();

                Logger.exit(TAG, "onCreateSearchContextMenu()#finished");
            }
        }
        Logger.exit(TAG, "onCreateContextMenu()#finished");
    }

    /**
     * Show menu for buddy list contact.
     */
    private void showContactContextMenu(final Contact contact) {
        Logger.enter(TAG, "onCreateContactContextMenu()#started   contact=" + contact);
        // In chooser mode (viewMode 3) a long press opens nothing.
        if (viewMode != 3) {

            // Perform haptic feedback
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // Create menu adapter
            final ArrayList<OptionItem> items = new ArrayList<>();

            // Menu actions: 1000 voice call, 1002 chat, 1005 remove, 1012 video call, 1013 view profile,
            // 1014 subscribe, 1015 unsubscribe, 1018 add to favorites, 1019 remove from favorites, 1021 join room
            if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                // Add voice/video call options
                if (!(TextUtils.isEmpty(((com.belrito.xmpp.android.extended.Contact)contact).getPhoneNumber()))) {
                    // Call options need a phone number on an extended contact. Any other contact
                    // type needs an address from which UriUtils can extract a number. In both
                    // cases, voice also needs a call capability from LicenseManager and video
                    // needs video enabled.
                    if (LicenseManager.getInstance().hasAnyCallCapability()) {
                        items.add(new OptionItem(getString(R.string.contextmenu_voicecall),
                                1000));
                    }
                    if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                        items.add(new OptionItem(getString(R.string.contextmenu_videocall),
                                1012));
                    }
                }
            } else {
                String address = (String) contact.getAddress();
                if (!(TextUtils.isEmpty(address)) && !(TextUtils.isEmpty(UriUtils.extractNumber(address)))) {
                    if (LicenseManager.getInstance().hasAnyCallCapability()) {
                        items.add(new OptionItem(getString(R.string.contextmenu_voicecall),
                                1000));
                    }
                    if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                        items.add(new OptionItem(getString(R.string.contextmenu_videocall),
                                1012));
                    }
                }
            }

            // XMPP options depend on the license. XmppContact is tested before the extended
            // Contact type, so a contact that matches both gets the first set of options.
            if (LicenseManager.getInstance().isXmppEnabled()) {
                if (contact instanceof XmppContact) {
                    items.add(new OptionItem(getString(R.string.contextmenu_chat), 1002));

                    XmppContact xmppContact = (XmppContact) contact;

                    if (!TextUtils.isEmpty(xmppContact.getRoomJid())) {
                        items.add(new OptionItem(getString(R.string.join_room), 1021));
                    }

                    items.add(new OptionItem(getString(R.string.view_profile), 1013));

                    int optionString;
                    int menuAction;
                    // A contact that needs subscription is offered subscribe (1014); otherwise it
                    // is offered unsubscribe (1015).
                    if (xmppContact.needsSubscription()) {
                        optionString = R.string.contextmenu_subscribe;
                        menuAction = 1014;
                    } else {
                        optionString = R.string.contextmenu_unsubscribe;
                        menuAction = 1015;
                    }
                    items.add(new OptionItem(getString(optionString), menuAction));
                } else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                    com.belrito.xmpp.android.extended.Contact extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
                    XmppContact xmppContact = null;
                    // Chat and the subscription item need at least one jid. The first jid is
                    // looked up in the XMPP contact manager to find its room and subscription
                    // state.
                    final List<String> jids = extendedContact.getJids();
                    if (jids.size() > 0) {
                        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jids.get(0));
                        items.add(new OptionItem(getString(R.string.contextmenu_chat), 1002));
                    }

                    if (xmppContact != null) {
                        if (!TextUtils.isEmpty(xmppContact.getRoomJid())) {
                            items.add(new OptionItem(getString(R.string.join_room), 1021));
                        }
                    }

                    items.add(new OptionItem(getString(R.string.view_profile), 1013));

                    if (extendedContact.isFavorite()) {
                        items.add(new OptionItem(getString(R.string.remove_from_favorites), 1019));
                    } else {
                        items.add(new OptionItem(getString(R.string.add_to_favorites), 1018));
                    }

                    if (jids.size() > 0) {
                        int optionString;
                        int menuAction;
                        // With no known XMPP contact for the jid, subscribe is offered. Example:
                        // an extended contact with a phone number, call capability, video off,
                        // XMPP on, one known subscribed jid without a room and not a favorite gets
                        // voice call, chat, view profile, add to favorites, unsubscribe and
                        // remove.
                        if (xmppContact != null && xmppContact.needsSubscription() == false) {
                            optionString = R.string.contextmenu_unsubscribe;
                            menuAction = 1015;
                        } else {
                            optionString = R.string.contextmenu_subscribe;
                            menuAction = 1014;
                        }
                        items.add(new OptionItem(getString(optionString), menuAction));
                    }
                }
            }

            // Add remove option
            items.add(new OptionItem(getString(R.string.remove), 1005));

            // Create context menu
            final OptionsAdapter adapter = new OptionsAdapter(getActivity(), items);
            ListView menu = new ListView(getActivity());
            menu.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
            menu.setDividerHeight(1);
            menu.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
            menu.setAdapter(adapter);

            ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
            builder.setTitle(ContactNames.getContactName(contact)).setCustomView(menu).setCancelable(true).setCanceledOnTouchOutside();

            dialog = builder.create();

            menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The action is read from the tapped item's own id, so this dialog needs no
                    // separate position table.
                    int action = adapter.getItem(position).getId();
                    dismissDialog();
                    Logger.enter(TAG, "onSelectContactMenuItem()#started   contact=" + contact);
                    switch (action) {
                        case 1000:
                        case 1012:
                        case 1005: {
                            ContactsFragment.this.onContactCommand(contact, action);
                            break;
                        }
                        case 1013: {
                            ContactsFragment.this.showContact(contact);
                            break;
                        }
                        case 1018:
                        case 1019: {
                            // The favorite state changes only while XMPP is connected. The flag is
                            // flipped, the contact is added to or removed from the favorites
                            // group, the edited group is sent for the address book, and contact
                            // listeners are notified. When disconnected, a connection-lost toast
                            // is shown instead.
                            if (ClientCommonApplication.getInstance().isXmppConnected()) {
                                if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                                    com.belrito.xmpp.android.extended.Contact extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
                                    final ContactStore xmppAddressBook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook();
                                    final ContactGroup favoriteContactGroup = xmppAddressBook.getFavorites();
                                    final boolean isFavorite = extendedContact.isFavorite();
                                    extendedContact.setFavorite(!isFavorite);
                                    if (isFavorite) {
                                        favoriteContactGroup.removeContact(extendedContact);
                                    } else {
                                        favoriteContactGroup.addContact(extendedContact);
                                    }
                                    ClientCommonApplication.getInstance().getXmppManager().editGroupInAddressbook(favoriteContactGroup, xmppAddressBook);
                                    ClientCommonApplication.getInstance().getXmppContactManager().notifyContactsChanged();
                                }
                            } else if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                                Toast.makeText(ContactsFragment.this.getActivity(),
                                        ContactsFragment.this.getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1002:
                        case 1014:
                        case 1015:
                        case 1021:
                        case 1022:
                        case 1023:
                            // An extended contact is first turned into an XmppContact: the
                            // manager's contact for its first jid, or one built from the extended
                            // contact if the manager has none. With no jids nothing is sent. Other
                            // contact types are passed on unchanged.
                            if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                                com.belrito.xmpp.android.extended.Contact extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;

                                final List<String> jids = extendedContact.getJids();
                                XmppContact xmppContact = null;
                                if (jids.size() > 0) {
                                    xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jids.get(0));

                                    if (xmppContact == null) {
                                        xmppContact = XmppContactManager.fromExtendedContact(extendedContact);
                                    }
                                }

                                if (xmppContact != null) {
                                    ContactsFragment.this.onContactCommand(xmppContact, action);
                                }
                            } else {
                                ContactsFragment.this.onContactCommand(contact, action);
                            }
                            break;
                        default:
                            break;
                    }
                    Logger.exit(TAG, "onSelectContactMenuItem()#finished   contact=" + contact);
                }
            });

            dialog.show();
            Logger.exit(TAG, "onCreateContactContextMenu()#finished");
        }
    }

    /**
     * Called when menu item for directory or local search entry is selected.
     */
    public boolean onSearchResultMenuItemSelected(int action, com.belrito.android.xsilibrary.model.Contact entry) {
        Logger.enter(TAG, "onSelectSearchResultMenuItem()#started");
        // A new CallHelper is built for each selection from the current activity. Voice and video
        // calls dial the entry's number.
        CallHelper callHelper = new CallHelper(getActivity());

        switch(action) {
            case 1013:
                showDirectoryEntry(entry);
                break;
            case 1000:
                callHelper.makeVoiceCall(entry.getNumber());
                break;
            case 1012:
                callHelper.makeVideoCall(entry.getNumber());
                break;
            default:
                break;
        }
        // Returns true for every action, unknown ones included.
        return true;
    }


    /**
     * Shows the buddy list for the selected filter.
     */
    public void showContactList() {
        // The layouts are switched only when the buddy layout was hidden. The list is refreshed
        // with the current searchText in either case.
        if (contactsLayout.getVisibility() != View.VISIBLE) {
            noMatchesMessage.setVisibility(View.GONE);
            contactsLayout.setVisibility(View.VISIBLE);
            localLayout.setVisibility(View.GONE);
            directoryLayout.setVisibility(View.GONE);
        }
        refreshContactList(searchText);
    }

    /**
     * Shows the directory or local search list for the selected filter.
     */
    public void showSearchList() {
        // The buddy layout is always hidden. filterMode 1 shows the directory layout and
        // filterMode 2 shows the local layout. The progress text is switched to the searching
        // message before performSearch runs.
        contactsLayout.setVisibility(View.GONE);
        if (filterMode == 1) {
            if (directoryLayout.getVisibility() != View.VISIBLE) {
                localLayout.setVisibility(View.GONE);
                directoryLayout.setVisibility(View.VISIBLE);
            }
        } else if (filterMode == 2) {
            if (localLayout.getVisibility() != View.VISIBLE) {
                directoryLayout.setVisibility(View.GONE);
                localLayout.setVisibility(View.VISIBLE);
            }
        }
        // update messages to display
        progressMessage.setText(R.string.searchingcontacts);
        noMatchesMessage.setVisibility(View.GONE);

        // Make sure the directory result list exists
        if (directorySearchResults == null) {
            directorySearchResults = new ArrayList<com.belrito.android.xsilibrary.model.Contact>();
        }
        performSearch();
    }

    /**
     * On tablets, the search bar is swapped back for the add-contact bar. Setting the query to
     * empty passes the empty text to onQueryTextChange, which resets searchText and refreshes the
     * visible list. Iconifying and clearing focus then collapse the box.
     */
    private void clearSearch() {
       if (ClientCommonApplication.getInstance().isTablet()) {
           hideSearchBar();
           showAddContactBar();
       }
        if (searchView != null) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
            searchView.clearFocus();
        }
        hideKeyboard();
    }

    /**
     * Puts searchText back into the box. On tablets it shows the search bar in place of the
     * add-contact bar and opens the keyboard. On phones the keyboard is hidden instead.
     */
    private void showSearch() {
        if (ClientCommonApplication.getInstance().isTablet() ) {
            if (searchSeparator != null) {
                searchSeparator.setVisibility(View.VISIBLE);
            }
            if (searchView.getVisibility() == View.GONE) {
                searchView.setVisibility(View.VISIBLE);
            }
            hideAddContactBar();
        }
        if (searchView != null) {
            searchView.setQuery(searchText, true);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
        if (ClientCommonApplication.getInstance().isTablet() ) {
            if (searchView != null) {
                searchView.requestFocus();
                Context context  = getActivity();
                SearchView v =  searchView;
                if (context != null && v != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Using toggleSoftInput on menu expand from tablet as Keyboard is not opening when we call showSoftInput.
                    imm.showSoftInput(v, 0);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } else {
            hideKeyboard();

        }
    }

    /**
     * Guards fragment-manager and menu work. It is false when the fragment has no activity or the
     * activity is finishing.
     */
    private boolean isActivityAlive() {
        return getActivity() != null && (getActivity().isFinishing() == false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the search item is already there, the menu has been inflated, and inflating again
        // would duplicate its items.
        if (menu.findItem(R.id.action_search) != null) {
            // Search menu already inflated
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            inflater.inflate(R.menu.contacts_menu, menu);
            if (isActivityAlive()) {
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                // Tablets remove the toolbar search and add items, because their layout has its
                // own search bar and add button.
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (searchMenuItem != null) {
                        menu.removeItem(searchMenuItem.getItemId());
                    }

                    MenuItem addContactMenuItem = menu.findItem(R.id.addcontact);
                    if (addContactMenuItem != null) {
                        menu.removeItem(addContactMenuItem.getItemId());
                    }
                } else {
                    if (searchMenuItem != null) {
                        // On phones, the toolbar's action view becomes searchView, replacing any
                        // earlier one, and this fragment listens to its text.
                        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                        if (searchView != null) {
                            searchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
                            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            searchView.setOnQueryTextListener(this);
                            searchView.setFocusable(true);
                            searchView.setFocusableInTouchMode(true);
                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(
                                    getActivity(), PresenceUi.getPrimaryIconColor()), PorterDuff.Mode.SRC_ATOP);
                            ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
                            if (searchIcon != null) {
                                searchIcon.getDrawable().setColorFilter(colorFilter);
                            }

                        }
                    }

                    MenuItem addContactMenuItem = menu.findItem(R.id.addcontact);

                    Drawable drawable = PresenceUi.getTintedDrawable(R.drawable.action_add_regular,
                            PresenceUi.getPrimaryIconColor());
                    addContactMenuItem.setIcon(drawable);
                    // Chooser mode hides add-contact. Without isUcOneEnabled, the IM, conference
                    // and local entries are removed from its submenu, and the add-group entry is
                    // always removed.
                    if (viewMode == 3) {
                        addContactMenuItem.setVisible(false);
                    } else {
                        addContactMenuItem.setVisible(true);
                    }
                    if (!ClientCommonApplication.getInstance().isUcOneEnabled()) {
                        addContactMenuItem.getSubMenu().removeItem(R.id.addimcontact);
                        addContactMenuItem.getSubMenu().removeItem(R.id.addconferencecontact);
                        addContactMenuItem.getSubMenu().removeItem(R.id.addlocalcontact);
                    }
                    addContactMenuItem.getSubMenu().removeItem(R.id.addgroup);
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Closes the overflow, then syncs the phone search box with searchText. Non-empty text
        // reopens a collapsed box, and empty text collapses an open one.
        hideOverflowMenu();
        // Prepare search view to display any search term that might be set
        if ( !ClientCommonApplication.getInstance().isTablet() && searchView != null ) {
            if (!TextUtils.isEmpty(searchText) && searchView.isIconified()) {
                showSearch();
            } else if (TextUtils.isEmpty(searchText) && !searchView.isIconified()) {
                clearSearch();
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Without isUcOneEnabled, add-contact opens the address book editor directly. With it, the
        // item is not handled here and falls through to super.
        if( item.getItemId() == R.id.addcontact ) {
            if (!ClientCommonApplication.getInstance().isUcOneEnabled()) {
                addLocalContact();
                return true;
            }
        } 
        else if( item.getItemId() == R.id.addimcontact ) {
            addImContact();
            return true;
        }
        else if( item.getItemId() == R.id.addconferencecontact ) {
            addConferenceContact();
            return true;
        }
        else if( item.getItemId() == R.id.addlocalcontact ) {
            addLocalContact();
            return true;
        }
        else if( item.getItemId() == R.id.addgroup ) {
            // addGroup is not marked as handled, so the result comes from super.
            addGroup();
        }

        return super.onOptionsItemSelected(item);
    }

    private void addGroup() {
        Activity activity = getActivity();
        // the main screen opens the group editor as BuddyRequestHost.openContactGroups
        if (activity instanceof BuddyRequestHost) {
            BuddyRequestHost host = (BuddyRequestHost) activity;
            host.openContactGroups();
        }
    }

    private void addLocalContact() {
        // Opens the system insert-or-edit contact screen with an empty phone field of mobile type.
        // If no app handles the intent, a feature-not-supported toast is shown instead.
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        try {
            startActivity(addContactIntent);
        } catch (ActivityNotFoundException  e) {
            Toaster.show(getContext(), getString(R.string.feature_not_supported));

        }
    }

    private void addConferenceContact() {
        Activity activity = getActivity();
        // Does nothing when the host activity is not a ContactAddHost. Otherwise it asks the host
        // for the conference add screen.
        if (activity instanceof ContactAddHost) {
            ContactAddHost host = ((ContactAddHost)activity);
            host.showAddContact(ContactAddFragment.TYPE_CONFERENCE);
        }
    }

    private void addImContact() {
        Activity activity = getActivity();
        // Same route as addConferenceContact, but passes TYPE_IM.
        if (activity instanceof ContactAddHost) {
            ContactAddHost host = ((ContactAddHost)activity);
            host.showAddContact(ContactAddFragment.TYPE_IM);
        }
    }

    private void updateSearchResults(String searchString) {
       // Draws the list for the active search filter: mode 1 uses the directory list and mode 2
       // the local list, while mode 0 returns with no change. The first call for a list builds its
       // adapter, and later calls update that adapter in place.
       if (filterMode == 1 || filterMode == 2) {
            ArrayList<com.belrito.android.xsilibrary.model.Contact> searchResults;
            // Directory search
            if (filterMode == 1) {
                searchResults = directorySearchResults;
                // Directory results are sorted in place by formatted name on the shared result
                // list before the fragment's attachment is checked.
                ContactNames.sortContactList(searchResults);
            } else if (filterMode == 2) {
                searchResults = localSearchResults;
            } else {
                return;
            }
           // A null list is drawn as empty.
           if (searchResults == null) {
               searchResults = new ArrayList<>();
           }

            // Results can arrive after the fragment has left its activity, so a detached fragment
            // or a missing activity skips all view work.
            Activity activity = getActivity();
            if (isDetached() || activity == null) {
                return;
            }
            if (filterMode == 2) {
                if (localAdapter == null) {
                    localAdapter = new ContactSearchAdapter(activity, searchResults, searchString);
                    localListView.setAdapter(localAdapter);
                } else {
                    localAdapter.updateResults(searchResults, searchString);
                    localAdapter.notifyDataSetChanged();
                }
            } else {
                // performSearch hides the directory list while a search runs, and drawing results
                // brings it back.
                if (directoryListView.getVisibility() == View.GONE) {
                    directoryListView.setVisibility(View.VISIBLE);
                }
                if (directoryAdapter == null) {
                    directoryAdapter = new ContactSearchAdapter(activity, searchResults, searchString);
                    directoryListView.setAdapter(directoryAdapter);
                } else {
                    directoryAdapter.updateResults(searchResults, searchString);
                    directoryAdapter.notifyDataSetChanged();
                }
            }
            // Example: in local mode, the text zz with no hits shows the no-matches message at
            // once. In directory mode the same empty result waits until onSearchComplete sets
            // directorySearchDone. Empty text never shows the message.
            boolean empty = (searchResults == null) || searchResults.isEmpty();
            boolean searching = !TextUtils.isEmpty(searchString);
            if (empty && searching && (filterMode == 2 || directorySearchDone)) {
                noMatchesMessage.setVisibility(View.VISIBLE);
            } else {
                noMatchesMessage.setVisibility(View.GONE);
            }
            // Refreshes the min-letters hint for the text these results belong to.
            updateMinLettersError(searchString);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDirectorySearchResults(final ArrayList<com.belrito.android.xsilibrary.model.Contact> searchResult, final String searchString) {
        // A partial batch from the Xsi client is appended and redrawn only if its search string
        // still matches searchText, ignoring case. A batch for ann is dropped once the box reads
        // anna.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && searchString.equalsIgnoreCase(searchText)) {
                    if (searchResult != null) {
                        directorySearchResults.addAll(searchResult);
                    }
                    updateSearchResults(searchString);
                }
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchComplete(final ArrayList<com.belrito.android.xsilibrary.model.Contact> searchResult, final String searchString) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The done flag and hidden progress are set before the stale check, so they apply
                // even to a finished search whose text no longer matches.
                directorySearchDone = true;
                progressBarWidget.setVisibility(View.GONE);
                final Context context = getContext();
                if (context != null && searchString.equalsIgnoreCase(searchText)) {
                    if (searchResult != null) {
                        // A non-null result replaces the list, including any partial batches
                        // appended earlier. A null result means the search failed: a toast is
                        // shown and the earlier list is kept.
                        directorySearchResults = searchResult;
                    } else {
                        Toast.makeText(context, R.string.search_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Announces the result count for accessibility, for example 12 results, or the
                    // no-results text when the result is null or empty.
                    if (searchResult != null && searchResult.size() != 0) {
                        AccessibilityAnnouncer.announceTitle(context, new View(context),
                                getString(R.string.accessibility_search_results,
                                        Integer.toString(searchResult.size())));
                    } else {
                        AccessibilityAnnouncer.announceTitle(context, new View(context),
                                getString(R.string.accessibility_search_no_results));
                    }
                    updateSearchResults(searchString);
                }
            }
        });
    }

    /**
     * Called when search error occurred
     */
    @Override
    public void onSearchError(XsiException xsiError) {
        // After the error is shown, the search is finished with an empty list for
        // lastSearchString. Because that list is not null, no search-failed toast follows, and if
        // the text still matches, the directory shows no matches.
        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        XsiErrors.showXsiError(activity, xsiError);
        onSearchComplete(new ArrayList<com.belrito.android.xsilibrary.model.Contact>(), lastSearchString);
    }
 
    /**
     * Runs the local search and, when available, the directory search for the current search text.
     */
    private void performSearch() {
        String searchString = searchText;

        // A new search starts when the text differs from lastSearchString or is empty. A repeated
        // non-empty text only redraws: typing bob and then reselecting the directory filter does
        // not send a second query.
        if (!lastSearchString.equals(searchString) || TextUtils.isEmpty(searchString)) {
            lastSearchString = searchString;

            // Update current directory results
            directorySearchResults.clear();
            // Clearing the results and the done flag first means old matches disappear and the
            // no-matches message stays hidden until the new search completes.
            directorySearchDone = false;

            // do local search
        	LocalSearchTask task = new LocalSearchTask();
    	    // The local search runs on every new search, whether or not the user is logged in.
    	    task.execute(new String[]{searchString});

            // Perform directory search
            ClientCommonApplication application = ClientCommonApplication.getInstance();
            // Directory search needs a logged-in session. When not logged in, only the local task
            // redraws results.
            if(application.isLoggedIn()) {
                UcConfiguration ucConfig = application.getUcConfiguration();
                boolean directorySearchEnabled = ucConfig.isDirectorySearchEnabled();
                boolean submitOnOpenSearch = ucConfig.isXsiCacheEnabled();
                int minDirectorySearchStringLength = ucConfig.getMinDirectorySearchLength();
                int directorySearchDelay = ucConfig.getDirectorySearchDelay();
            	List<DirectoryType> types = ucConfig.getDirectoryTypes();
            	// There are three cases. With the Xsi cache enabled, every text is searched at
            	// once. Otherwise, text of at least the minimum length, or *, is searched after
            	// the configured delay. Shorter text skips the directory and only redraws, leaving
            	// directorySearchDone false so no-matches stays hidden. Example: with a minimum of
            	// 3 and the cache off, jo takes the third path and the min-letters hint appears.
            	if (directorySearchEnabled && submitOnOpenSearch) {
                    // Show searching indications
                    directoryListView.setVisibility(View.GONE);
                    progressBarWidget.setVisibility(View.VISIBLE);
                    progressMessage.setVisibility(View.VISIBLE);
                    noMatchesMessage.setVisibility(View.GONE);
            		application.getXsiClient().searchContacts(searchString, this, types);
            	} else if (directorySearchEnabled && ("*".equals(searchString)
                        || searchString.length() >= minDirectorySearchStringLength)) {
                    // Show searching indications only if the directory list is shown
                    if (directoryLayout.isShown()) {
                        progressBarWidget.setVisibility(View.VISIBLE);
                        progressMessage.setVisibility(View.VISIBLE);
                        noMatchesMessage.setVisibility(View.GONE);
                    }
                    application.getXsiClient().searchContactsWithDelay(searchString, this, directorySearchDelay, types);
                } else {
                    progressBarWidget.setVisibility(View.GONE);
                    progressMessage.setVisibility(View.GONE);
                    updateSearchResults(searchString);
                }
            }
        } else if (!TextUtils.isEmpty(searchString)) {
            updateSearchResults(searchString);
        }
    }

    /**
     * Creates new buddy list. Contacts are filtered out based on provided input string.
     */
    private void refreshContactList(final String filter) {
        // An empty filter builds the grouped list from contacts, favorites and groups. Non-empty
        // text shows a flat list from the contact manager's search. In both cases the data is read
        // under lock on the calling thread, and the views are changed in a posted runnable.
        if (TextUtils.isEmpty(filter)) {
            if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
                contactListView.setVisibility(View.GONE);
            }
            if (contactExpandableListView != null && contactExpandableListView.getVisibility() == View.GONE) {
                contactExpandableListView.setVisibility(View.VISIBLE);
            }
            Logger.enter(TAG, "refreshBuddyList()#started");

            synchronized (lock) {
                // A new list is passed to the adapter, not the address book's own group list.
                final ArrayList<ContactGroup> groups = new ArrayList<>();

                // Default buddy list contacts
                final List<Contact> contactList = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();

                // Favorites group
                final ContactGroup favoritesGroup = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getFavorites();

                // Contact groups
                groups.addAll(ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getGroups());

                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        List<Contact> shownContacts = contactList;
                        ContactGroup shownFavorites = favoritesGroup;
                        List<ContactGroup> shownGroups = groups;
                        // the buddy list has loaded ("Loading contacts…" goes; a search shows its own progress)
                        if (contactsLayout.getVisibility() == View.VISIBLE) {
                            progressBarWidget.setVisibility(View.GONE);
                        }
                        // Keep only online contacts when the online filter is selected
                        if (onlineOnly) {
                            // The online filter works on copies: filterContacts and
                            // copyGroupsFiltered build new lists, so the manager's contacts and
                            // groups are not changed.
                            shownContacts = filterContacts(contactList);
                            shownFavorites = copyGroupFiltered(favoritesGroup);
                            shownGroups = copyGroupsFiltered(groups);
                        }

                        if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
                            contactListView.setVisibility(View.GONE);
                        }
                        if (contactExpandableListView != null && contactExpandableListView.getVisibility() == View.GONE) {
                            contactExpandableListView.setVisibility(View.VISIBLE);
                        }
                        // The empty text depends only on the group count. Favorites and contacts
                        // outside groups do not hide it.
                        if (shownGroups.size() == 0) {
                            contactsEmptyText.setVisibility(View.VISIBLE);
                        } else {
                            contactsEmptyText.setVisibility(View.INVISIBLE);
                        }

                        // A new adapter expands every group once. After that, groups expand only
                        // when shouldExpandGroups was set, and the flag is cleared so the
                        // expansion happens once per request.
                        // A recreated view has a list without the adapter, so it gets a new one too.
                        if (groupAdapter == null || contactExpandableListView.getExpandableListAdapter() == null) {
                            // Initialize adapter
                            groupAdapter = new ContactGroupAdapter(getActivity(), shownContacts, shownFavorites, shownGroups,
                                    ContactsFragment.this);
                            // Every group is expanded here regardless of shouldExpandGroups, which
                            // this branch neither reads nor clears.
                            contactExpandableListView.setAdapter(groupAdapter);

                            // Auto-expand groups
                            groupAdapter.notifyDataSetChanged();
                            int shownCount = groupAdapter.getGroupCount();
                            for (int i = 0; i < shownCount; i++) {
                                contactExpandableListView.expandGroup(i);
                            }
                        } else {
                            groupAdapter.updateData(shownContacts, shownFavorites, shownGroups);

                            // Auto-expand groups
                            if (shouldExpandGroups) {
                                int shownCount = groupAdapter.getGroupCount();
                                for (int i = 0; i < shownCount; i++) {
                                    contactExpandableListView.expandGroup(i);
                                }
                                shouldExpandGroups = false;
                            }
                        }
                    }
                });
            }
            Logger.exit(TAG, "refreshBuddyList()#finished");
        } else {
            if (contactExpandableListView != null && contactExpandableListView.getVisibility() == View.VISIBLE) {
                contactExpandableListView.setVisibility(View.GONE);
            }
            if (contactListView != null && contactListView.getVisibility() == View.GONE) {
                contactListView.setVisibility(View.VISIBLE);
            }

            synchronized(lock) {
                // The search runs under lock on the calling thread, and only its result list is
                // handed to the UI runnable.
                final List<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().searchContacts(filter);

                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        // The no-matches message is changed only while the buddy layout is
                        // visible, so it never covers a directory or local search list.
                        if (contactsLayout.getVisibility() == View.VISIBLE) {
                            if (contacts.size() == 0) {
                                noMatchesMessage.setVisibility(View.VISIBLE);
                            } else {
                                noMatchesMessage.setVisibility(View.GONE);
                            }
                        }
                        // A buddy search never shows the empty-groups text.
                        contactsEmptyText.setVisibility(View.INVISIBLE);
                        if (contactAdapter == null) {
                            contactAdapter = new ContactListAdapter(getActivity(), contacts, filter);
                            contactListView.setAdapter(contactAdapter);
                        } else {
                            contactAdapter.updateContacts(contacts, filter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Works on a copy of the list. Extended contacts stay only when isOnline, XmppContacts are
     * dropped when isOffline, and any other Contact type is kept. Example: [online extended,
     * offline XmppContact, plain Contact] gives [online extended, plain Contact].
     */
    private static List<Contact> filterContacts(List<Contact> list) {
        List<Contact> contactList = new ArrayList<Contact>();
        contactList.addAll(list);
        Iterator<Contact> contactIterator = contactList.iterator();

        while (contactIterator.hasNext()) {
            Contact contact = contactIterator.next();
            if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                if (!((com.belrito.xmpp.android.extended.Contact)contact).isOnline()) {
                    contactIterator.remove();
                }
            } else if (contact instanceof XmppContact) {
                if (((XmppContact)contact).isOffline()) {
                    contactIterator.remove();
                }
            }
        }

        return contactList;
    }

    /**
     * Builds a new group with the same name, id and type, holding only the contacts that pass
     * filterContacts. The original group is not changed.
     */
    private static ContactGroup copyGroupFiltered(ContactGroup group) {
        List<Contact> contactList = new ArrayList<Contact>();

        contactList.addAll(group.getContacts());

        final ContactGroup model = new ContactGroup();
        model.setName(group.getName());
        model.setId(group.getId());
        model.setType(group.getType());
        model.setContacts(filterContacts(contactList));

        return model;
    }

    /**
     * Makes one filtered copy per group, in the same order. Groups left without contacts are still
     * kept, so the group count does not change.
     */
    private static List<ContactGroup> copyGroupsFiltered(List<ContactGroup> groups) {
        List<ContactGroup> filteredGroups = new ArrayList<>();
        for (ContactGroup group : groups) {
            filteredGroups.add(copyGroupFiltered(group));
        }
        return filteredGroups;
    }

    /**
     * Updates the shown results for the new search text.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Whether the buddy layout is visible decides between a buddy-list refresh and a search.
        // The min-letters hint is updated in both cases. Returning false leaves the SearchView's
        // default handling in place.
        searchText = newText;
        if (contactsLayout.getVisibility() == View.VISIBLE) {
            refreshContactList(newText);
        } else {
            performSearch();
        }
        updateMinLettersError(newText);
        return false;
    }

    /**
     * A submitted search runs like a changed one.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the same handling as a text change. performSearch therefore skips an
        // identical non-empty text.
        return onQueryTextChange(query);
    }

    private void updateMinLettersError(String newText) {
        boolean shouldShowError;

        UcConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUcConfiguration();
        boolean directorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
        int minDirectorySearchStringLength = ucConfiguration.getMinDirectorySearchLength();

        // The hint shows only in directory mode, with directory search enabled and the cache off,
        // for non-empty text other than * that is shorter than the minimum. Example: with a
        // minimum of 3, ab shows it, while abc, * or empty text hide it.
        shouldShowError = (directorySearchEnabled &&
                filterMode == 1 &&
                !TextUtils.isEmpty(newText) &&
                !("*".equals(newText)) &&
                newText.length() <  minDirectorySearchStringLength) &&
                (!ucConfiguration.isXsiCacheEnabled());

        if (shouldShowError) {
            minLettersErrorText.setVisibility(View.VISIBLE);
        } else {
            minLettersErrorText.setVisibility(View.GONE);
         }
    }

    /**
     * Returns false when the back press closed an open search box.
     */
    public boolean handleBackPressed() {
        // Only an expanded search box consumes the back press. Callers read true as meaning the
        // press was not handled.
        boolean backNotHandled = true;

        // If the search box is open, we should collapse it first.
        if (searchView != null && searchView.isIconified() == false) {
            clearSearch();
            backNotHandled = false;
        }
        return backNotHandled;
    }

    /**
     * Called whenever activity toolbar state changes. Used to close search field if it's needed.
     */
    public void collapseSearch() {
        // Hides the keyboard when the tablet search bar is visible or the search box is expanded.
        // The search text and the box itself stay as they are.
        if ((searchView != null && ClientCommonApplication.getInstance().isTablet()
                && searchView.getVisibility() == View.VISIBLE)
                || (searchView != null && searchView.isIconified() == false)) {
            hideKeyboard();
        }
    }

    public void hideOverflowMenu() {
        // Removes the overflow fragment entirely, unlike onOverflowCommand, which only hides it.
        // The next add press therefore creates a new one.
        if (isActivityAlive()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment menuOverflow = fm.findFragmentByTag(overflowFragmentTag);
            if (menuOverflow != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(menuOverflow).commit();
            }
            if (addContactMenuOverflow != null) {
                addContactMenuOverflow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onOverflowCommand(int commandId) {
        // Command ids from ContactMenuFragment: 0 adds an IM contact, 1 a conference contact, 2 a
        // local contact and 3 a group. Any other id does nothing, but the overflow is still hidden
        // afterwards.
        switch (commandId) {
            case 0:
                addImContact();
                break;
            case 1:
                addConferenceContact();
                break;
            case 2:
                addLocalContact();
                break;
            case 3:
                addGroup();
                break;
            default:
                break;
        }

        if (isActivityAlive()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment menuOverflow = fm.findFragmentByTag(overflowFragmentTag);
            if (menuOverflow != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                if (!menuOverflow.isHidden()) {
                    transaction.hide(menuOverflow).commit();
                }
            }
            addContactMenuOverflow.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the spinner items from configuration and sets defaultFilterIndex to the position of
     * the configured default. The all and online items need isUcOneEnabled and an attached
     * activity. The local item is always added, and the directory item needs directory search
     * enabled.
     */
    private List<DrawerItem> buildFilterItems() {
        List<DrawerItem> items = new ArrayList<>();

        // Filter item ids: 1 all, 2 directory, 4 local, 8 online
        if (ClientCommonApplication.getInstance().isUcOneEnabled() && !isDetached() && getActivity() != null) {
            items.add(new DrawerItem(getString(R.string.uc_one_contacts),
                    getString(R.string.all),
                    R.drawable.contacts_filter_all,
                    1));
            items.add(new DrawerItem(null,
                    getString(R.string.online),
                    R.drawable.contacts_filter_online,
                    8));
        }

        items.add(new DrawerItem(getString(R.string.contact_directories),
                getString(R.string.local_address_book),
                getString(R.string.local)));

        if (ClientCommonApplication.getInstance().getUcConfiguration().isDirectorySearchEnabled()) {
            items.add(new DrawerItem(null,
                    getString(R.string.directory),
                    R.drawable.contacts_filter_directory,
                    2));
        }

        // Example: with isUcOneEnabled false and a default of Online, requestedFilter becomes 2,
        // so the directory item's position is chosen; if directory search is disabled nothing
        // matches and index 0 stays. With isUcOneEnabled true and no recognised default, All (id
        // 1) is chosen at index 0.
        defaultFilterIndex = 0;
        int requestedFilter = -1;
        String filter = ClientCommonApplication.getInstance().getUcConfiguration().getDefaultContactFilter();
        if ("All".equalsIgnoreCase(filter)) {
            requestedFilter = 1;
        } else if ("Online".equalsIgnoreCase(filter)) {
            requestedFilter = 8;
        } else if ("Local".equalsIgnoreCase(filter)) {
            requestedFilter = 4;
        } else if ("Directory".equalsIgnoreCase(filter)) {
            requestedFilter = 2;
        }
        if (!ClientCommonApplication.getInstance().isUcOneEnabled()) {
            if (requestedFilter == -1 || requestedFilter == 1
                    || requestedFilter == 8) {
                requestedFilter = 2;
            }
        } else {
            if (requestedFilter == -1) {
                requestedFilter = 1;
            }
        }
        for (DrawerItem itemToCheck : items) {
            if (itemToCheck.getItemId() == requestedFilter) {
                defaultFilterIndex = items.indexOf(itemToCheck);
                break;
            }
        }
        return items;
    }

    /**
     * A buddy changed (name, presence, numbers): the list is shown again.
     */
    public final void onContactChanged(Contact contact) {
        // The changed contact itself is not used; reloadContacts redraws the list as a whole.
        reloadContacts();
    }

    /**
     * A directory entry changed: the search results are redrawn.
     */
    public final void onDirectoryContactChanged(com.belrito.android.xsilibrary.model.Contact entry) {
        // Only redraws the directory rows; the result list itself is left as it is.
        if (directoryAdapter != null) {
            directoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the given directory entry as selected.
     */
    @Override
    public void addDirectoryEntry(com.belrito.android.xsilibrary.model.Contact resultContact) {
        if (directoryAdapter!= null) {
            directoryAdapter.setSelectedContact(resultContact);
        }
    }

    /**
     * Set contact as selected.
     */
    public void setSelectedContact(Contact contact) {
        // Picks the adapter from searchText the same way refreshContactList does: empty text uses
        // the grouped adapter, and any other text uses the flat search adapter.
        if (TextUtils.isEmpty(searchText)) {
            if (groupAdapter != null) {
                groupAdapter.setSelectedContact(contact);
            }
        } else {
            if (contactAdapter != null) {
                contactAdapter.setSelectedContact(contact);
            }
        }
    }

    /**
     * Clear currently selected contact item.
     */
    public void clearSelection() {
        // Clears the selection only on lists that are visible and have an adapter. Hidden lists
        // keep their selection.
        if ((contactExpandableListView != null) &&
            (contactExpandableListView.getVisibility() == View.VISIBLE) &&
            (groupAdapter != null)) {

            groupAdapter.clearSelection();
        }
        if ((directoryListView != null) &&
            (directoryListView.getVisibility() == View.VISIBLE) &&
            (directoryAdapter != null)) {

             directoryAdapter.clearSelection();
        }
        if ((contactListView != null) &&
            (contactListView.getVisibility() == View.VISIBLE) &&
            (contactAdapter != null)) {

            contactAdapter.clearSelection();
        }
    }

    /**
     * Tablet-only helper: it expects searchView to have been found in the layout by onViewCreated.
     */
    private void hideSearchBar() {
        if (searchSeparator != null) {
            searchSeparator.setVisibility(View.GONE);
        }
        if (searchView.getVisibility() == View.VISIBLE) {
            searchView.setVisibility(View.GONE);
        }
    }

    private void hideAddContactBar() {
        // Tablet-only helper: it expects addContactBarTablet to have been found by onViewCreated;
        // showAddContactBar relies on the same.
        if (addContactBarTablet.getVisibility() == View.VISIBLE) {
            addContactBarTablet.setVisibility(View.GONE);
        }
    }

    private void showAddContactBar() {
        if (addContactBarTablet.getVisibility() == View.GONE) {
            addContactBarTablet.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View getDefaultFocusView() {
        return focusPool;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReady() {
        // Invalidating the options menu makes the activity call onCreateOptionsMenu and
        // onPrepareOptionsMenu again, which rebuilds search and add items for the current state.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
 }
