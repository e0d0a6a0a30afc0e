/*
 * Searches chat rooms by text and lists the matches. A non-empty trimmed search text starts a
 * background RoomSearchTask through the chat manager. The search runs after each edit, after the
 * keyboard search action, and after each rooms refresh. The task's result replaces the shared
 * rooms field and is shown through a ChatRoomAdapter, and an item click opens the room at that
 * position through the XMPP manager. fetchRooms asks for a roster sync only when forced or when
 * the manager reports stale rooms, and sets the refreshing flag. That flag drives the menu refresh
 * item and decides what an empty result shows. onRoomsRefreshed clears the flag and reruns the
 * search.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapters.ChatRoomAdapter;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.listeners.ParticipantListener;
import com.belrito.android.groupchat.XmppManager;
import com.welmelin.android.common.helpers.ActivityHelper;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A fragment for searching chat rooms.
 */
public final class ChatRoomSearchFragment extends Fragment implements ParticipantListener
{
    /**
     * This asynchronous task handles the room searching by setting the room list
     * on the view as a result.
     */
    final class RoomSearchTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Filled in doInBackground and read only in onPostExecute, so the shared rooms field is
         * replaced on the UI thread, never from the worker thread.
         */
        private ArrayList<org.jivesoftware.smackx.muc.HostedRoom> foundRooms;

        /**
         * Runs off the UI thread and keeps its result in the task; onPostExecute hands it to the
         * shared rooms field, which item clicks read. Callers start it only with a trimmed,
         * non-empty search text.
         */
        @Override
        protected Void doInBackground(final String... params)
        {
            // Only the first parameter is read. The results are copied into a new ArrayList that
            // belongs to this task.
            foundRooms = new ArrayList<org.jivesoftware.smackx.muc.HostedRoom>(chatRoomManager.searchRooms(params[0]));
            return null;
        }

        /**
         * Runs on the UI thread once doInBackground finishes. It publishes the result to rooms and
         * then takes either the empty branch or the non-empty branch.
         */
        @Override
        protected void onPostExecute(final Void result)
        {
            rooms = foundRooms;
            if (rooms.isEmpty())
            {
                // An empty result during a refresh keeps the progress bar up instead of showing
                // "no matches". onRoomsRefreshed later hides the bar and searches again against
                // the refreshed data.
                if (refreshing)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    noMatchesText.setVisibility(View.VISIBLE);
                }
                // Empties an adapter that already exists, so results from an earlier search do not
                // stay visible after an empty one.
                clearRoomList();
            }
            else
            {
                // Hide the progress bar and the no matches message
                progressBar.setVisibility(View.GONE);
                noMatchesText.setVisibility(View.GONE);
    
                // getActivity() is used below and may be null once the fragment is detached, so
                // the adapter is only touched while the activity is alive.
                if (isActive())
                {
                    // The first non-empty result creates the adapter on rooms. Later results reuse
                    // it, passing rooms and the current trimmed search text to updateRooms.
                    if (roomsAdapter == null)
                    {
                        roomsAdapter = new ChatRoomAdapter(getActivity(), rooms);
                    }
                    else
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                roomsAdapter.updateRooms(rooms,
                                                         searchField.getText().toString().trim());
                            }
                        });
                    }
                
                    // Set on every non-empty result, whether the adapter was just created or only
                    // updated.
                    roomsList.setAdapter(roomsAdapter);
                }
            }
        }
    }

    /**
     * The room adapter which is showing the search results.
     */
    ChatRoomAdapter     roomsAdapter;
    /**
     * Latest search result, null until the first task completes. Item clicks look up the clicked
     * position in this list.
     */
    ArrayList<org.jivesoftware.smackx.muc.HostedRoom> rooms;

    private ListView          roomsList;
    EditText                  searchField;
    private Menu              optionsMenu;
    /**
     * True from the moment fetchRooms starts a sync until onRoomsRefreshed. It decides whether the
     * refresh item is expanded and whether an empty result shows the progress bar or the
     * no-matches text.
     */
    private boolean           refreshing;
    private ChatManager  chatRoomManager;
    private LinearLayout      progressBar;
    private XmppManager   roomService;
    private TextView          noMatchesText;
    private ImageButton       clearButton;

    /**
     * Enables the options menu.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Sets up the room list, the search field and the clear button, and sets
     * the search function to act accordingly.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.chat_room_search_fragment, container, false);

        chatRoomManager = ChatManager.getInstance();
        // Registers for refresh callbacks such as onRoomsRefreshed. The registration is removed in
        // onDestroy.
        chatRoomManager.addListener(this);
        roomService = ClientCommonApplication.getInstance().getXmppManager();

        progressBar = (LinearLayout)view.findViewById(R.id.rooms_progressbar);
        progressBar.setVisibility(View.GONE);
        noMatchesText = (TextView)view.findViewById(R.id.noMatchesMessage);
        noMatchesText.setVisibility(View.GONE);

        roomsList = (ListView)view.findViewById(R.id.roomsList);
        // The divider drawable is taken from a color resource, and the height is set to 1 pixel.
        roomsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        roomsList.setDividerHeight(1);
        roomsList.setCacheColorHint(ContextCompat.getColor(getContext(),
                                              R.color.ContentBackground));
        roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // The keyboard is hidden before the room is opened, because the search field may
                // still have focus.
                ActivityHelper.hideKeyboard(getActivity(), searchField);
                // Uses the room at the clicked position in rooms, the list last published by
                // onPostExecute.
                roomService.openRoom(rooms.get(position).getJid());
            }
        });

        TextWatcher searchRoomTextWatcher = new TextWatcher()
        {
            /**
             * Search the room in the list if the search text is not empty.
             */
            @Override
            public void afterTextChanged(final Editable editable)
            {
                // Show or hide the clear button
                if (TextUtils.isEmpty(editable))
                {
                    clearButton.setVisibility(View.GONE);
                }
                else
                {
                    clearButton.setVisibility(View.VISIBLE);
                }

                // The text is trimmed, so whitespace-only input counts as empty. For example, "  "
                // clears the list and starts no search, while the clear button above stays visible
                // because the raw text is not empty.
                String search = searchField.getText().toString().trim();

                if (search.length() > 0)
                {
                    noMatchesText.setVisibility(View.GONE);
                    // May start a roster sync if the rooms are stale. The search below still runs
                    // at once against the data the manager already holds.
                    fetchRooms(false);
                    // A new task is created for each change, because an AsyncTask instance can
                    // only be executed once.
                    new RoomSearchTask().execute(search);
                }
                else
                {
                    noMatchesText.setVisibility(View.GONE);
                    clearRoomList();
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                        int count, int after)
            {
            
            }
            @Override            
            public void onTextChanged(CharSequence s, int start,
                                    int before, int count)
            {
            }
        };

        // Registering a layout to be shown when the list is empty
        View emptyRoomsList = view.findViewById(R.id.emptyRoomsList);
        // Shown by the ListView whenever there is no adapter or the adapter is empty.
        roomsList.setEmptyView(emptyRoomsList);

        // Register an onTextChangedListener to the EditText
        searchField = (EditText)view.findViewById(R.id.search_chat_rooms_editfield);
        // The watcher reads searchField only when text changes, which is after this assignment, so
        // defining the watcher before the assignment is fine.
        searchField.addTextChangedListener(searchRoomTextWatcher);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId,
                                          final KeyEvent event)
            {
                boolean rc = false;

                // Handles the search action and IME_NULL, which is reported for a hardware Enter
                // key. Any other action returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
                {
                    // Unlike the text watcher, this path shows the clear button without checking
                    // the text.
                    clearButton.setVisibility(View.VISIBLE);

                    ActivityHelper.hideKeyboard(getActivity(), searchField);

                    String search = searchField.getText().toString().trim();

                    if (search.length() > 0)
                    {
                        noMatchesText.setVisibility(View.GONE);
                        fetchRooms(false);
                        new RoomSearchTask().execute(search);
                    }
                    else
                    {
                        noMatchesText.setVisibility(View.GONE);
                        clearRoomList();
                    }

                    // Returning true marks the editor action as consumed.
                    rc = true;
                }

                return rc;
            }
        });

        // Clear field button
        clearButton = (ImageButton)view.findViewById(R.id.clearbutton);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Setting the text to empty fires the text watcher, which hides this button and
                // empties the list.
                searchField.setText("");
            }
        });
        // Stays hidden until text is typed.
        clearButton.setVisibility(View.GONE);

        return view;
    }

    /**
     * Called by the chat manager when a refresh completes. refreshing is cleared first, so the
     * refresh item collapses and an empty result from the re-search shows "no matches" instead of
     * the progress bar.
     */
    @Override
    public void onRoomsRefreshed()
    {        
        refreshing = false;
        if (isActive())
        {
            // The view work is posted to the UI thread, and only while the activity is alive.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateRefreshIcon();
                    
                    // Hide the progress bar
                    progressBar.setVisibility(View.GONE);
    
                    // Search room, if the search text is not empty
                    String search = searchField.getText().toString().trim();
    
                    if (search.length() > 0)
                    {
                        noMatchesText.setVisibility(View.GONE);
                        // Starts another sync only if the manager still reports the rooms as
                        // stale.
                        fetchRooms(false);
                        new RoomSearchTask().execute(search);
                    }
                    else
                    {
                        noMatchesText.setVisibility(View.GONE);
                        clearRoomList();
                    }
                }
            });
        }
    }

    @Override
    public void onRoomsChanged()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Checks staleness each time the fragment comes back to the foreground, syncing only when
        // needed.
        fetchRooms(false);
    }

    @Override
    public void onDestroy()
    {
        // Removes the listener added in onCreateView, so the chat manager stops calling this
        // fragment.
        chatRoomManager.removeListener(this);
        super.onDestroy();
    }

    private boolean isActive()
    {
        // True only while an activity is attached and not finishing. Every callback that touches
        // the activity checks this first.
        return (getActivity() != null && !getActivity().isFinishing());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Saves the menu and updates the refresh item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The menu is kept so that updateRefreshIcon can reach the refresh item later, for example
        // from onRoomsRefreshed.
        optionsMenu = menu;

        updateRefreshIcon();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        boolean rc = true;

        // A tap on refresh forces a sync even when the rooms are not stale, and returns true. Any
        // other item returns false so it can be handled elsewhere.
        if (item.getItemId() == R.id.refresh)
        {
            fetchRooms(true);            
        }
        else
        {
            rc = false;
        }

        return rc;
    }

    /**
     * Fetches the rooms and shows the progress bar when forced or when the
     * rooms list is stale.
     */
    private void fetchRooms(final boolean forced)
    {
        // When not forced and not stale, nothing happens and refreshing keeps its current value.
        if (forced || chatRoomManager.isRoomsStale())
        {
            refreshing = true;
            updateRefreshIcon();
            roomService.syncRoster();
            // The progress bar stays visible until onRoomsRefreshed, or a non-empty search result,
            // hides it.
            progressBar.setVisibility(View.VISIBLE);            
            noMatchesText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the option menu refresh item according to the refreshing state.
     */
    public void updateRefreshIcon()
    {
        // optionsMenu is null until the first onPrepareOptionsMenu call, and until then the
        // refresh state is not shown.
        if (optionsMenu != null)
        {
            MenuItem item = optionsMenu.findItem(R.id.refresh);

            if (item != null)
            {
                if (refreshing)
                {
                    // The refresh item's action view is expanded while refreshing and collapsed
                    // otherwise.
                    android.support.v4.view.MenuItemCompat.expandActionView(item);
                }
                else
                {
                    android.support.v4.view.MenuItemCompat.collapseActionView(item);
                }
            }
        }
    }

    private void clearRoomList()
    {
        // If no adapter exists, no results were ever shown, so there is nothing to clear.
        if (roomsAdapter != null && isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hands the adapter an empty list and an empty search text.
                    roomsAdapter.updateRooms(new ArrayList<org.jivesoftware.smackx.muc.HostedRoom>(), "");
                }
            });
        }
    }
}
