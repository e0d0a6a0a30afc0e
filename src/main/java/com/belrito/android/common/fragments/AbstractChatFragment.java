/*
 * Base fragment for a chat screen. It builds the chat view: the message list, the input box, the
 * smiley popup, the send button, an optional own toolbar and a security/recording bar. It connects
 * that view to ChatManager and the XMPP manager. Chat and typing events arrive through listener
 * callbacks and are posted as numbered messages to uiHandler, which updates the adapter, the read
 * state and the typing label on the UI thread. Subclasses supply the chat-specific parts: choosing
 * the chat, loading history, reloading, typing notifications and the header. The chatBean field is
 * shared state: it is set from the arguments in onCreateView, may be swapped in onResume, and is
 * nulled by clear or by a confirmed delete, so most callbacks check it for null first.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.adapters.SmileyAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.interfaces.ChatHistoryListener;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.interfaces.ChatUpdateListener;
import com.belrito.android.common.listeners.ContactDetailsHost;
import com.belrito.android.common.listeners.ContactsHost;
import com.belrito.android.common.interfaces.ParticipantsHost;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.text.SmileyImageGetter;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.groupchat.ChatListener;
import com.belrito.android.groupchat.ChatMessageProcessor;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.android.util.Theme;
import com.belrito.xmpp.android.chat.ChatMessage;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.SmileyHtml;

import java.util.Arrays;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base class for chat window presentation layer.
 */
public abstract class AbstractChatFragment extends FocusFragment
                                           implements View.OnClickListener, ChatUpdateListener,
                                                      ChatHistoryListener, ChatEditText.InputListener, ChatListener,
                                                      ReshowSoftKeyboard, ContactsHost {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = Logger.getTag(AbstractChatFragment.class);

    /** Time to stay idle before resetting "is typing" state */
    final static int TYPING_TIMEOUT = 10000;
    /**
     * Sleep step of TypingTimer in milliseconds; each timeout check follows one sleep, so typing
     * can stop up to one DELAY after TYPING_TIMEOUT has passed.
     */
    final static int DELAY = 1000;

    /**
     * Tapping this layout or chatListFrame only closes the smiley popup, through onClick.
     */
    private LinearLayout chatListLayout;
    private FrameLayout chatListFrame;
    /**
     * Header row, shown only when the app has no action bar; tapping it also closes the smiley
     * popup.
     */
    protected LinearLayout topLayout;

    /**
     * Application context taken in onCreate, not the activity; it is used to inflate the smiley
     * grid, build the image getter and show toasts.
     */
    protected Context context;
    /**
     * Chat shown by this fragment; null before the arguments are read and again after clear or a
     * confirmed delete.
     */
    protected ChatBean chatBean;

    /**
     * Extra bottom margin toggled by setPageIndicatorVisible; null until onCreateView runs.
     */
    private View pageIndicatorMargin;

    protected ImageButton smileysButton;
    private LinearLayout smileysLayout;
    private GridView smileysGrid;
    /**
     * True while the popup is closed; showPopup and hideSmileyPopup keep it in step with whether
     * smileysGrid sits in smileysLayout.
     */
    private boolean popupHidden = true;
    /**
     * View returned by getDefaultFocusView, so default focus lands here rather than on the input.
     */
    private LinearLayout focusPool;

    protected ImageButton sendButton;
    protected Toolbar toolbar;
    protected ChatEditText messageInput;
    protected ListView messageList;
    protected TextView displayNameView;
    protected TextView typingView;
    protected ImageView roleBadge;
    protected TextView presenceView;
    /**
     * Renders smiley HTML as images in the input; created only when the fragment has arguments.
     */
    protected SmileyImageGetter imageGetter;
    protected LinearLayout securityBar;
    protected TextView securityStatus;
    protected TextView recordedIndicator;

    /**
     * Nothing in this class assigns it; it is read before each stopTyping call and by TypingTimer
     * to end its wait early.
     */
    protected boolean isTypingActive;
    protected TypingTimer typingTimer;

    protected ProgressDialog progressDialog;

    /**
     * Set in onCreate to the shared ChatMessageProcessor instance.
     */
    protected org.jivesoftware.smack.MessageListener xmppConnection;

    /**
     * Not assigned in this class; REFRESH messages replace its records and onDataChangedInUi
     * appends to it and moves the list selection to its end.
     */
    ChatAdapter chatAdapter;

    /**
     * Gates markAsRead together with the chat and the app's foreground state.
     */
    private boolean onFocus = false;


    protected ImageView roomTypeIcon;

    /**
     * Taken once, when the fragment is constructed, from the application; it holds the typing
     * listener registration.
     */
    protected XmppManager presenceService = ClientCommonApplication.getInstance().getXmppManager();

    /**
     * Marks the chat read straight away, so when focus arrives, read state is updated without
     * waiting for a new message; passes null instead of a message list, as onResume does.
     */
    public final void setOnFocus(final boolean onFocus) {
        this.onFocus = onFocus;
        markAsRead(null);
    }

    public final boolean isOnFocus() {
        return onFocus;
    }

    /**
     * All three conditions must hold: for example, a focused chat while the app is in the
     * background marks nothing read until onResume or a later message calls this again.
     */
    protected final void markAsRead(final List<ChatMessage> history) {
        if (chatBean != null && onFocus && ClientCommonApplication.getInstance().isInForeground()) {
            ChatManager.getInstance().markChatRead(chatBean, history);
        }
    }


    /**
     * Handler for chat events that need to be processed in UI thread, such as data changes.
     */
    protected Handler uiHandler = new Handler() {

        // Runs on the thread that created the fragment, so adapter and view changes here stay on
        // the UI thread even when the posting callback came from elsewhere.
        @Override
        public final void handleMessage(final Message msg) {
            Logger.logStart(TAG, "handler.dispatchMessage()#started");
            // Code 0 comes from onChatHistoryChanged; its object is either one new message or null
            // to rebuild the whole list.
            if (msg.what == 0 /* REFRESH_ACTION */) {
                if (chatBean != null) {
                    // With no message the full history is reloaded into the adapter, and the
                    // group-chat flag is passed along with it.
                    if (msg.obj == null) {
                        List<ChatMessage> list = getChatHistory();
                        chatAdapter.replaceRecords(list, chatBean instanceof GroupChatBean);
                        chatAdapter.setChatSession(chatBean);
                        onDataChangedInUi(null);
                    } else {
                        // A single new message is marked read first, then appended and scrolled to
                        // by onDataChangedInUi.
                        ChatMessage msgObj = (ChatMessage) msg.obj;
                        markAsRead(Arrays.asList(msgObj));
                        onDataChangedInUi((ChatMessage) msg.obj);
                    }
                }
            } else if (msg.what == 1 /* RELOAD_ACTION */) {
                // Code 1 is not posted in this class; when it arrives, the subclass reloads and
                // the list is redrawn.
                reloadChats();
                onDataChangedInUi(null);
            } else if (msg.what == 2 /* SHOW_TYPING_ACTION */) {
                // Codes 2 and 3 come from onUserTyping and onUserStoppedTyping; hiding uses
                // INVISIBLE so the label keeps its space.
                if (typingView != null && chatBean != null) {
                    showTyping();
                }
            } else if (msg.what == 3 /* REMOVE_TYPING_ACTION */) {
                if (typingView != null) {
                    typingView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };


    @Override
    public final void onReady() {
        // Rebuilds the action bar menu when attached and, with the own toolbar, reruns menu
        // preparation on it, because that menu is not managed by the activity.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Moves focus to the default view before the base class handles the new view, so the input
        // does not start focused.
        focusDefaultView();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here, before onCreateView, so it is set by the time any view exists.
        xmppConnection = ChatMessageProcessor.getInstance();
        // getActivity must be non-null here, since the application context is read from it without
        // a check.
        context = getActivity().getApplicationContext();

        // With an action bar the activity builds the menu through onCreateOptionsMenu; otherwise
        // the fragment's own toolbar carries it.
        if (ClientCommonApplication.getInstance().hasActionBar()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is not attached to the container; the fragment framework adds it.
        final View root = inflater.inflate(R.layout.chat_view_layout, container, false);
        Logger.logStart(TAG, "initView()#started");

        focusPool = (LinearLayout) root.findViewById(R.id.focusPool);

        // Without an action bar the layout's toolbar gets the same chat menu and icon tints that
        // onCreateOptionsMenu applies in the action bar case.
        if (!ClientCommonApplication.getInstance().hasActionBar()) {
            // Own toolbar when the options menu is not used
            toolbar = (Toolbar) root.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.xmpp_chat_menu);
            toolbar.getMenu().findItem(R.id.action_call_voice)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_voice_regular,
                            PresenceUi.getPrimaryIconColor()));
            toolbar.getMenu().findItem(R.id.action_call_video)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_video_regular,
                            PresenceUi.getPrimaryIconColor()));
            toolbar.getMenu().findItem(R.id.action_participants_add)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_groupchat_addparticipants_regular,
                            PresenceUi.getPrimaryIconColor()));
            toolbar.getMenu().findItem(R.id.action_participants_view)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_groupchat_viewparticipants_regular,
                            PresenceUi.getPrimaryIconColor()));
            toolbar.setVisibility(View.VISIBLE);
            // The toolbar's navigation icon acts like the hardware back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            // Starts with any expanded action view collapsed.
            toolbar.collapseActionView();
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toolbar item clicks go through onOptionsItemSelected, so both menu styles
                    // share one handler.
                    return onOptionsItemSelected(item);
                }
            });
        }

        UcConfiguration ucConfigCurrent = ClientCommonApplication.getInstance().getUcConfiguration();

        topLayout = (LinearLayout) root.findViewById(R.id.topLayout);

        // The header row and the action bar are exclusive: with an action bar the header is
        // removed from layout.
        if (ClientCommonApplication.getInstance().hasActionBar()) {
            topLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }

        securityBar = (LinearLayout) root.findViewById(R.id.security_bar);
        securityStatus = (TextView) root.findViewById(R.id.security_status);
        recordedIndicator = (TextView) root.findViewById(R.id.chat_recorded);

        // The bar shows if either feature is on; its two children are then set independently
        // below.
        if (ucConfigCurrent.isSecurityEnabled() || ucConfigCurrent.isRecordingEnabled()) {
            securityBar.setVisibility(View.VISIBLE);
        } else {
            securityBar.setVisibility(View.GONE);
        }

        if (ucConfigCurrent.isSecurityEnabled()) {
            securityStatus.setText(ucConfigCurrent.getSecurityStatusText());
        } else {
            // Cleared explicitly so a recycled view shows no stale security text.
            securityStatus.setText("");
        }

        if (ucConfigCurrent.isRecordingEnabled()) {
            recordedIndicator.setVisibility(View.VISIBLE);
        } else {
            recordedIndicator.setVisibility(View.GONE);
        }

        this.chatListFrame = (FrameLayout) root.findViewById(R.id.chatListFrameLayout);
        chatListFrame.setOnClickListener(this);

        chatListLayout = (LinearLayout) root.findViewById(R.id.chatListLayout);
        chatListLayout.setOnClickListener(this);

        pageIndicatorMargin = root.findViewById(R.id.pageIndicatorMargin);

        smileysLayout = (LinearLayout) root.findViewById(R.id.smileysLayout);
        // Inflated without a parent; it is added to smileysLayout only while the popup is shown.
        smileysGrid = (GridView) android.view.View.inflate(context, R.layout.smileys_grid, null);
        smileysGrid.setSelector(Theme.getSelector(root.getContext()));

        sendButton = (ImageButton) root.findViewById(R.id.btn_chat_send);
        sendButton.setOnClickListener(this);

        smileysButton = (ImageButton) root.findViewById(R.id.chat_smileys);
        smileysButton.setOnClickListener(this);
        Drawable scaledDrawable = PresenceUi.getTintedDrawable(R.drawable.action_smiley_regular, R.color.PrimaryButton);
        smileysButton.setImageDrawable( scaledDrawable );

        messageList = (ListView) root.findViewById(R.id.list);
        // A zero cache color hint makes the list's scroll cache transparent, so the background
        // shows through while scrolling.
        messageList.setCacheColorHint(0);
        // Normal transcript mode scrolls to new items only when the list is already at the bottom.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        messageInput = (ChatEditText) root.findViewById(R.id.edit_chat_msg);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touching the input closes the popup; returning false lets the input still
                    // handle the touch and open the keyboard.
                    hideSmileyPopup();
                    // do not consume the event
                    return false;
                }
            });
        // Caps input at 5000 characters; setInputEmpty shows a toast when the text reaches exactly
        // that length.
        messageInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5000) });
        // The input reports empty/non-empty changes to setInputEmpty, which drives the send button
        // and typing state.
        messageInput.setInputListener(this);

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press sends once; Enter is consumed even
                // when sending is disabled, so no newline is inserted.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (sendButton.isEnabled()) {
                            sendButton.performClick();
                        }
                        return true;
                    }
                }
                return false;

            }
        };
        messageInput.setOnKeyListener(keyListener);

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (sendButton.isEnabled()) {
                        sendButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        };
        messageInput.setOnEditorActionListener(editorActionListener);

        // The keyboard's Send action presses the send button if it is enabled, and is consumed
        // either way.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (sendButton.isEnabled()) {
                        sendButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        displayNameView = (TextView) root.findViewById(R.id.tv_chat_displayname);
        typingView = (TextView) root.findViewById(R.id.is_typing_text_view);
        // Registers for typing events; onDestroyView clears this registration.
        presenceService.setTypingNotificationListener(this);
        Logger.logEnd(TAG, "initView()#finished");

        roomTypeIcon = (ImageView) root.findViewById(R.id.room_type_icon);
        roleBadge = (ImageView) root.findViewById(R.id.badge_user_role);
        // Hidden by default; subclasses may show it when refreshing the header.
        roleBadge.setVisibility(View.GONE);

        presenceView = (TextView) root.findViewById(R.id.presenceTextView);

        Bundle intentData = getArguments();


        // Without arguments no chat is chosen, imageGetter stays null and initData is not run.
        if (intentData != null) {
            imageGetter = new SmileyImageGetter(context);
            String sessionId = intentData.getString("com.belrito.android.common.activity.SESSION_ID_EXTRA");
            // The session id from the arguments is looked up in ChatManager and passed to the
            // subclass, which sets chatBean.
            setChatBean(ChatManager.getInstance().findChatByUri(sessionId));

            FragmentActivity activity = getActivity();
            // Skips the menu rebuild when the activity is already finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.supportInvalidateOptionsMenu();
            }
            initData();
        }

        // Runs whether or not arguments were present, as the last step before the view is
        // returned.
        reloadChats();

        return root;
    }

    @Override
    public final void showSoftKeyboard() {
        if (messageInput != null) {
            // Only acts once onCreateView has created the input.
            showSoftInputDelayed(messageInput);
        }
    }

    public final ChatBean getChatBean() {
        return chatBean;
    }

    /**
     * Sets the chat shown by this fragment.
     *
     * @param chat      chat bean
     */
    protected abstract void setChatBean(final ChatBean chat);

    /**
     * Returns the messages of the current chat; used for REFRESH messages and by handleBackPressed
     * to test for an empty chat.
     */
    protected abstract List<ChatMessage> getChatHistory();

    /**
     * Reloads the subclass's chat data; called at the end of onCreateView and for handler code 1.
     */
    protected abstract void reloadChats();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the action bar case inflates here; the own toolbar already inflated the menu in
        // onCreateView.
        if (ClientCommonApplication.getInstance().hasActionBar()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_voice_regular,
                            PresenceUi.getPrimaryIconColor()));
            menu.findItem(R.id.action_call_video)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_video_regular,
                            PresenceUi.getPrimaryIconColor()));
            menu.findItem(R.id.action_participants_add)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_groupchat_addparticipants_regular,
                            PresenceUi.getPrimaryIconColor()));
            menu.findItem(R.id.action_participants_view)
                    .setIcon(PresenceUi.getTintedDrawable(R.drawable.action_groupchat_viewparticipants_regular,
                            PresenceUi.getPrimaryIconColor()));

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     *  Does chat initialization with data.
     */
    public void initData() {
        Logger.logStart(TAG, "onInitData()#started");
        // Starts receiving onChatHistoryChanged; clear removes this listener again.
        ChatManager.getInstance().addChatHistoryListener(this);
        onReady();
        Logger.logEnd(TAG, "onInitData()#finished");
    }

    /**
     * Teardown shared by onDestroy: closes the progress dialog, stops typing, clears the current
     * chat and listener, then drops chatBean so later callbacks ignore events.
     */
    public void clear() {
        Logger.logStart(TAG, "onClear()#started");
        /* Close the progress dialog if it is showing. */
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (isTypingActive) {
            stopTyping();
        }
        // Clears ChatManager's current chat before the listener is removed and the bean dropped.
        ChatManager.getInstance().setCurrentChat(null);
        ChatManager.getInstance().removeChatHistoryListener(this);

        chatBean = null;
        Logger.logEnd(TAG, "onClear()#finished");
    }

    @Override
    public final boolean handleBackPressed() {
        if (isTypingActive) {
            stopTyping();
        }
        boolean result = hideSmileyPopup();
        if (!result) {
            focusDefaultView();
            if (chatBean != null && chatBean.getType() != 2 && getChatHistory().isEmpty()) {
                ChatManager.getInstance().closeChat(chatBean);
            }
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // Balances the typing registration done in onCreateView.
        presenceService.setTypingNotificationListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Tears down chat state when the fragment is destroyed, after onDestroyView has removed
        // the typing listener.
        clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Logger.logStart(TAG, "onClick()#started   view=" + v);
        if (v == smileysButton) {
            if (popupHidden) {
                // Focus leaves the input before the popup opens.
                focusDefaultView();
                showPopup();
            } else {
                hideSmileyPopup();
            }
        } else if (v == chatListFrame || v == chatListLayout || v == topLayout) {
            hideSmileyPopup();
        }
        Logger.logEnd(TAG, "onClick()#finished");
    }

    /**
     * Returns false when the popup was already hidden. handleBackPressed relies on this to decide whether
     * back was consumed.
     */
    protected final boolean hideSmileyPopup() {
        // An already hidden popup is left as is and reported as not closed.
        if (popupHidden) {
            return false;
        }
        // Removes the grid so the next showPopup can add it again without it already having a
        // parent.
        smileysLayout.removeAllViews();
        smileysLayout.setVisibility(View.GONE);
        popupHidden = true;
        return true;
    }

    /**
     * Builds a fresh adapter from the current smiley set each time the popup opens.
     */
    private void showPopup() {
        Logger.logStart(TAG, "showPopup()#started");
        smileysGrid.setAdapter(new SmileyAdapter(getActivity(), SmileyHtml.getSmileys()));

        smileysLayout.addView(smileysGrid);
        smileysLayout.setVisibility(View.VISIBLE);
        smileysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                Logger.logStart(TAG, "onItemClick()#started i=" + i);

                // Ignores clicks unless the grid really holds a SmileyAdapter.
                if (adapterView != null && adapterView.getAdapter() instanceof SmileyAdapter) {
                    SmileyAdapter smileyAdapter = (SmileyAdapter) adapterView.getAdapter();
                    Smiley smiley = (Smiley) smileyAdapter.getItem(i);
                    // The smiley goes in as its image; sending turns it back into its text.
                    messageInput.append(Html.fromHtml(SmileyHtml.toHtml(smiley.getText()), imageGetter, null));
                }
                Logger.logEnd(TAG, "onItemClick()#finished ");
            }
        });
        // Focus goes to the popup so the input no longer holds it.
        smileysLayout.requestFocus();
        popupHidden = false;
        Logger.logEnd(TAG, "showPopup()#finished");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (isTypingActive) {
            stopTyping();
        }
        hideSmileyPopup();
        super.onHiddenChanged(hidden);
    }

    @Override
    public final void setInputEmpty(boolean empty) {
        if (sendButton != null) {

            sendButton.setEnabled(!empty);
            sendButton.setFocusable(!empty);
            // Focus returns to the input after the send button's focusability changes.
            messageInput.requestFocus();

            if ( empty ) {
                // A mutable drawable is used so that tinting one state does not change drawables
                // shared with other views.
                Drawable scaledDrawable = PresenceUi.getTintedDrawableMutable(R.drawable.action_send_regular, R.color.DimmedText);
                sendButton.setImageDrawable(scaledDrawable);
            } else {
                Drawable scaledDrawable = PresenceUi.getTintedDrawableMutable(R.drawable.action_send_regular, R.color.PrimaryButton);
                sendButton.setImageDrawable(scaledDrawable);
            }
        }
        // Typing starts on the first non-empty text and stops when the input empties; repeated
        // calls with the same state do nothing.
        if (empty && isTypingActive) {
            stopTyping();
        } else if (!isTypingActive && !empty) {
            startTyping();
        }
        // Compares with the same 5000 limit as the length filter; for example, pasting text that
        // is cut at 5000 characters triggers the toast.
        if (messageInput.getText().length() == 5000) {
            Toaster.show(
                    ClientCommonApplication.getInstance(),
                    ClientCommonApplication.getInstance().getString(R.string.max_message_length_error,
                            5000));
        }
    }

    /**
     * Stops the "is typing" state once no input has been made for
     * TYPING_TIMEOUT milliseconds.
     */
    final class TypingTimer extends Thread {

        /**
         * When set, the next check ends the thread without calling stopTyping.
         */
        boolean cancelled = false;

        /**
         * Time of the last keystroke in milliseconds, compared against the system clock.
         */
        long lastTypedTime;

        TypingTimer(final long lastTypedTime) {
            this.lastTypedTime = lastTypedTime;
        }

        @Override
        public final void run() {
            // For example, with lastTypedTime at T the loop sleeps in one-second steps until the
            // clock reaches T plus 10000, then stops typing; it exits early if cancelled or if
            // typing already ended.
            do {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                }
                if (cancelled || !isTypingActive) {
                    return;
                }
            } while (System.currentTimeMillis() < lastTypedTime + TYPING_TIMEOUT);
            // Called on this background thread, not on the UI thread.
            stopTyping();
        }
    }

    @Override
    public final void onUserTyping(final String participant) {
        if (this != null && uiHandler != null && chatBean != null && participant.equals(chatBean.getJid())) {
            uiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onUserStoppedTyping(final String participant) {
        if (this != null && uiHandler != null && chatBean != null && participant.equals(chatBean.getJid())) {
            uiHandler.sendEmptyMessage(3);
        }
    }

    @Override
    protected final View getDefaultFocusView() {
        return focusPool;
    }

    @Override
    public final void onChatHistoryChanged(final ChatBean affectedChat, final ChatMessage message) {

        Logger.logStart(TAG, "onChatHistoryChanged()#started");
        if (affectedChat != null && chatBean != null && affectedChat.getJid().equals(chatBean.getJid())
                && (message != null || chatAdapter != null)) {
            Message m = new Message();
            m.what = 0;
            m.obj = message;
            uiHandler.sendMessage(m);
        }
        Logger.logEnd(TAG, "onChatHistoryChanged()#finished");
    }

    /**
     * Refresh message list changed in UI thread.
     *
     * @param message new message bean, or null to refresh only.
     */
    public void onDataChangedInUi(ChatMessage message) {
        Logger.logStart(TAG, "onDataChangedInUi()#started");
        if (chatAdapter != null) {
            if (message != null) {
                chatAdapter.appendRecord(message);
            }
            chatAdapter.notifyDataSetChanged();
            // Selecting the count position scrolls to the last row.
            messageList.setSelection(chatAdapter.getCount());
        }
        // In a group chat, a type 2 system message whose text contains the user's own JID is treated
        // as this user being removed. The chat is exited and the host is told. Other
        // system messages of type 1 or 2 only refresh the header.
        if (chatBean instanceof GroupChatBean && message != null) {
            if (message.getText().contains(ClientCommonApplication.getInstance().getUcConfiguration().getOwnJid())
                    && message.isSystem() && message.getSystemType() == 2) {

                // Clears the last message before leaving the room, then tells the user they were
                // removed.
                chatBean.setLastMessage(null);
                ((GroupChatBean) chatBean).exit();

                Toaster.show(context, getString(R.string.group_chat_participant_kicked_message));

                // The host activity is only told when the fragment is still attached.
                if (!isDetached()) {
                    Activity activity = getActivity();
                    if (activity instanceof ChatHost) {
                        ((ChatHost) activity).onRoomClosed((GroupChatBean) chatBean);
                    }
                }
            } else if (message.isSystem() 
                        && (message.getSystemType() == 2 || message.getSystemType() == 1)) {
                refreshHeader();
            }
        }
        Logger.logEnd(TAG, "onDataChangedInUi()#finished");
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();

        // With no login and no saved restore info, the activity is closed instead of showing the
        // chat.
        if (!ClientCommonApplication.getInstance().isLoggedIn() && !PreferenceStore.isRestoreInfoAvailable()) {
            activity.finish();
        } else {
            // Registers for back presses; onPause clears this registration.
            activity.setBackPressListener(this);
            messageInput.setHint(R.string.type_your_message);

            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }

            // A chat with no last message is replaced by ChatManager's current chat; otherwise
            // only the header is refreshed.
            if (chatBean != null && ChatManager.getInstance().getCurrentChat() != null
                    && chatBean.getLastMessage() == null && ChatManager.getInstance().getCurrentChat() != null) {
                this.setChatBean(ChatManager.getInstance().getCurrentChat());
            } else {
                refreshHeader();
            }

            // Marks the chat read in case it became visible while focused.
            markAsRead(null);

            if (toolbar != null) {
                // Announces the toolbar title for accessibility when the own toolbar is used.
                AccessibilityAnnouncer.announceTitle(activity, getView(), toolbar.getTitle());
            }
        }
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).clearBackPressListener();
        super.onPause();
    }

    /**
     * Start "is typing" notifications.
     */
    protected abstract void startTyping();

    /**
     * Stop "is typing" notifications.
     */
    protected abstract void stopTyping();

    /**
     * Show "is typing" notifications.
     */
    protected abstract void showTyping();

    /**
     * Refresh chat header
     */
    protected abstract void refreshHeader();

    /**
     * The unread counts changed: the chat's toolbar menu and header are drawn again.
     */
    public final void updateActionBar() {
        if (getActivity() != null && getView() != null) {
            getActivity().supportInvalidateOptionsMenu();
            refreshHeader();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        final  Activity activity = getActivity();
         if (item.getItemId() == R.id.action_participants_add) {

            if (activity != null && activity instanceof ParticipantsHost) {
                ((ParticipantsHost) activity).onInviteParticipants(chatBean);
            }

        } else if (item.getItemId() == R.id.action_contactcard) {

            // The contact card only applies to one-to-one chats, which hold a Contact.
            if (chatBean instanceof ContactChatBean) {
                final Contact contact = ((ContactChatBean) chatBean).getContact();

                if (activity != null && activity instanceof ContactDetailsHost) {
                    ((ContactDetailsHost) activity).showContactDetails(contact);
                }
            }
        } else if (item.getItemId() == R.id.delete_chat) {
            // Deleting asks for confirmation; on OK the host leaves the chat, and this fragment
            // then drops its chatBean.
            if (activity != null && chatBean != null) {
                ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                builder.setTitleById(R.string.delete_chat).setMessageById(R.string.delete_chat_confirmation)
                        .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity != null && activity instanceof ChatHost) {
                                    ((ChatHost) activity).leaveChat(chatBean);
                                }
                                // Cleared after handing the chat to the host, so later events for
                                // it are ignored here.
                                chatBean = null;
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.call_cancel, null);
                builder.create().show();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shows or hides the extra margin bottom for the page indicator that shows below the pager.
     *
     * @param visible Whether the extra margin should be visible
     */
    public final void setPageIndicatorVisible(boolean visible) {
        // Safe to call before onCreateView; the margin view is null until then.
        if (pageIndicatorMargin != null) {
            pageIndicatorMargin.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
