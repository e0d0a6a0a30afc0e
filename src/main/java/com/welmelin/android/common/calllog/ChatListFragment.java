/*
 * Tab fragment listing chats from `ChatManager`. It opens them through a `ChatHost` activity and
 * offers per-chat actions in a long-press dialog. Contact, chat-bean and screen-sharing events all
 * funnel into `notifyChatDataChanged`, which posts to a handler that redraws the adapter. On
 * tablets, new-chat and mark-read actions live in a bottom bar and are stripped from the options
 * menu; on phones the bar is hidden and the menu is used. The listener registrations made in
 * `onCreateView` and `onViewCreated` are undone in `onDestroyView` and in `onTabReselected`, which
 * also drops the adapter.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.adapters.ChatListAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.listeners.ContactsListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.xmpp.ChatBeanListener;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ChatListFragment extends Fragment implements View.OnCreateContextMenuListener, ContactsListener, ChatBeanListener, TabContent {

    private static final String TAG = Logger.getTag(ChatListFragment.class);

    /**
     * Set only when the host activity implements `ChatHost`; otherwise it stays null and the
     * guarded chat actions do nothing.
     */
    private ChatHost listener;
    protected ListView listView;
    private TextView emptyText;

    protected ChatListAdapter adapter;
    /**
     * The long-press options dialog; while it shows, `isMenuShowing` makes list taps ignored.
     */
    protected ButtonDialog dialog;

    /**
     * Every message redraws the adapter, whatever its `what` code. Nothing happens once the
     * adapter has been dropped by `onTabReselected`.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            Logger.info(TAG, "notifyDataSetChanged");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for `onCreateOptionsMenu` and `onPrepareOptionsMenu` to be called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChatHost) {
            listener = (ChatHost) activity;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before the view is inflated; removed again in `onDestroyView` or
        // `onTabReselected`.
        ChatManager.getInstance().addScreenSharingListener(this);
        View root = inflater.inflate(R.layout.chatlist_tab, container, false);
        listView = (ListView) root.findViewById(R.id.chat_tab_listview);
        emptyText = (TextView) root.findViewById(R.id.txt_chat_null);
        View emptyView = root.findViewById(R.id.emptyChatList);
        // The list shows `emptyChatList` instead of rows whenever the adapter has no items.
        listView.setEmptyView(emptyView);
        return root;
    }

    @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built only here, once per view. Later refreshes only call
        // `notifyDataSetChanged` and never fetch a new list.
        final List<ChatBean> list = ChatManager.getInstance().getChatList();
        adapter = new ChatListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the chat options dialog is open.
                if (!isMenuShowing()) {
                    ChatBean chatBean = (ChatBean) parent.getItemAtPosition(position);
                    if (chatBean instanceof GroupChatBean) {
                        // Group chats need a live connection; without one a toast explains and
                        // nothing opens.
                        if (!ClientCommonApplication.getInstance().isConnected()) {
                            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
                        } else {
                            final org.jivesoftware.smackx.muc.MultiUserChat room = ((GroupChatBean) chatBean).getRoom().getMultiUserChat();
                            // A room that is missing or not joined is joined instead of opened, so
                            // the tap does not show the chat this time.
                            if (room == null || !room.isJoined()) {
                                // rejoin room
                                ClientCommonApplication.getInstance().getXmppManager().joinRoom(((GroupChatBean) chatBean).getJid());
                            } else if (listener != null){
                                listener.showChat(chatBean);
                            }
                        }
                    } else if (chatBean instanceof ContactChatBean) {
                        if (listener != null) {
                            listener.showChat(chatBean);
                        }
                    }
                }
            }
        });
        // Tablets wire up the bottom-bar buttons, and `onPrepareOptionsMenu` removes the same
        // three items from the menu. Each action therefore appears in only one place.
        if (ClientCommonApplication.getInstance().isTablet()) {
            ImageButton buttonNewSingleMessage = (ImageButton) view.findViewById(R.id.new_chat_single);
            if (buttonNewSingleMessage != null) {
                buttonNewSingleMessage.setOnClickListener(new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        // Calls `listener` without a null check, so on tablets the host activity
                        // must implement `ChatHost`.
                        listener.openSingleChatChooser();
                    }
                });

                buttonNewSingleMessage.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A long press shows the button's label as a toast.
                        MainActivity.showViewToast(v, ChatListFragment.this.getString(R.string.start_new_chat));
                        return false;
                    }
                });
                Drawable newDrawablesinglechat = PresenceUi.getTintedDrawable(R.drawable.action_singlechat_regular,R.color.PrimaryButton);
                buttonNewSingleMessage.setImageDrawable(newDrawablesinglechat);
            }
            ImageButton buttonNewGroupMessage = (ImageButton) view.findViewById(R.id.new_chat_group);
            if (buttonNewGroupMessage != null) {
                // The group-chat button is visible only when the license enables XMPP chat. It is
                // tinted either way.
                if( LicenseManager.getInstance().isXmppChatEnabled()){
                    buttonNewGroupMessage.setVisibility(View.VISIBLE);
                    buttonNewGroupMessage.setOnClickListener(new View.OnClickListener() {
                        @Override public final void onClick(View v) {
                            listener.startGroupChat(null);
                        }
                    });
                    buttonNewGroupMessage.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            MainActivity.showViewToast(v, ChatListFragment.this.getString(R.string.start_group_chat));
                            return false;
                        }
                    });
                } else {
                    buttonNewGroupMessage.setVisibility(View.GONE);
                }
                Drawable newDrawableMuliplechat = PresenceUi.getTintedDrawable(R.drawable.action_group_chat_regular,R.color.PrimaryButton);
                buttonNewGroupMessage.setImageDrawable(newDrawableMuliplechat);
            }
            ImageButton markAllReadButton = (ImageButton) view.findViewById(R.id.mark_all_read);
            if(markAllReadButton != null){
                markAllReadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void  onClick(View v) {
                        markAllRead();
                    }
                });
                markAllReadButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showViewToast(v, ChatListFragment.this.getString(R.string.mark_all_read));
                        return false;
                    }
                });
                final Drawable newDrawablemarkread = PresenceUi.getTintedDrawable(R.drawable.action_markread_regular,R.color.PrimaryButton);
                markAllReadButton.setImageDrawable(newDrawablemarkread);
            }
        } else {
            ((RelativeLayout) view.findViewById(R.id.bottomActionBar)).setVisibility(View.GONE);
        }
        // This registration and the screen-sharing one in onCreateView are undone in this class
        // by onTabReselected and onDestroyView.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactsListener(this);
    }

    @Override
    public void onPause() {
        dismissMenu();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations so a destroyed view receives no more callbacks.
        ChatManager.getInstance().removeScreenSharingListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactsListener(this);
        super.onDestroyView();
    }

    @Override
    public final void onTabSelected() {
        refreshCallHistory();
    }

    @Override
    public final void onTabUnselected() {
        // do nothing
    }

    @Override
    public final void onTabReselected() {
        ChatManager.getInstance().removeScreenSharingListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactsListener(this);
        // With the adapter null, every later refresh, selection and redraw here does nothing until
        // `onViewCreated` builds a new one.
        adapter = null;
        listView.setAdapter(null);
    }

    @Override
    public final void refreshCallHistory() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_manager, menu);
        // The single-chat icon is tinted with the primary icon colour at runtime.
        menu.findItem(R.id.new_chat_single).setIcon(
                PresenceUi.getTintedDrawable(R.drawable.action_singlechat_regular,
                        PresenceUi.getPrimaryIconColor()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            // On tablets these actions are in the bottom bar instead.
            menu.removeItem(R.id.new_chat_single);
            menu.removeItem(R.id.new_chat_group);
            menu.removeItem(R.id.mark_all_read);
        } else if (!LicenseManager.getInstance().isXmppChatEnabled() && menu.findItem(R.id.new_chat_group) != null) {
            menu.removeItem(R.id.new_chat_group);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; only unknown items are passed to the superclass for its answer.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.mark_all_read:
                markAllRead();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void markAllRead() {
        // Marks every chat read in `ChatManager`, clears the notifications, then redraws so unread
        // counts disappear.
        ChatManager.getInstance().markAllAsRead();
        ClientCommonApplication.getInstance().getChatNotifier().notifyAllMessagesRead();
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    protected final boolean isMenuShowing() {
        return dialog != null &&
                dialog.isShowing();
    }

    protected final void dismissMenu() {
        if (isMenuShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on this list that carry adapter position info build the dialog.
        if (v == listView &&
                menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final ChatBean chatBean = (ChatBean) listView.getItemAtPosition(info.position);

            if (null == chatBean)
                return;

            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            // Option ids are 2000 open, 1021 join room, 2003 view profile, 2001 delete and 2002
            // leave. A contact chat with a room JID gets four options (2000, 1021, 2003, 2001); a
            // group chat whose room is not joined gets two (2000, 2001).
            ArrayList<OptionItem> items = new ArrayList<OptionItem>();
            items.add(new OptionItem(getString(R.string.open_chat), 2000));

            if (chatBean instanceof ContactChatBean) {
                if (!TextUtils.isEmpty((((ContactChatBean) chatBean).getContact()).getRoomJid()) ) {
                    items.add(new OptionItem(getString(R.string.join_room), 1021));
                }
                items.add(new OptionItem(getString(R.string.view_profile), 2003));
                items.add(new OptionItem(getString(R.string.delete_chat), 2001));
            } else if (chatBean instanceof GroupChatBean) {
                if (((GroupChatBean) chatBean).getRoom().getMultiUserChat() != null
                        && ((GroupChatBean) chatBean).getRoom().getMultiUserChat().isJoined()) {
                    items.add(new OptionItem(getString(R.string.leave_conversation), 2002));
                }
                items.add(new OptionItem(getString(R.string.delete_chat), 2001));
            }

            // This local adapter holds the options only; the `adapter` field for chats is
            // untouched.
            final OptionsAdapter adapter = new OptionsAdapter(activity, items);
            final ListView list = new ListView(activity);
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
            list.setAdapter(adapter);

            ButtonDialog.Builder menuBuilder = new ButtonDialog.Builder(activity);
            menuBuilder.setTitleById(R.string.chat).setCustomView(list)
                   .setCancelable(true).setCanceledOnTouchOutside();

            // Kept in the field so `isMenuShowing` and `dismissMenu` can find it.
            dialog = menuBuilder.create();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final int action = adapter.getItem(position).getId();
                    // The dialog closes before the action runs, so actions that open other screens
                    // start with it gone.
                    dismissMenu();
                    onChatMenuItemSelected(chatBean, action);
                }
            });
            dialog.show();
        }
    }

    /**
     * `action` is one of the ids built in `onCreateContextMenu`. Each case casts `chatBean` to the
     * bean type that received that option there.
     */
    protected final void onChatMenuItemSelected(ChatBean chatBean, int action) {
        Logger.debug(TAG, "onSelectChatMenuItem()#started");
        switch (action) {
            case 1021:
                ClientCommonApplication.getInstance().getXmppManager().joinRoom(((ContactChatBean) chatBean).getContact().getRoomJid());
                break;

            case 2000:
                // As with a tap, a group chat whose room is not joined is rejoined rather than
                // shown.
                if (chatBean instanceof GroupChatBean) {
                    if (((GroupChatBean) chatBean).getRoom().getMultiUserChat() == null
                            || !((GroupChatBean) chatBean).getRoom().getMultiUserChat().isJoined()) {
                        // rejoin room
                        ClientCommonApplication.getInstance().getXmppManager().joinRoom(((GroupChatBean) chatBean).getJid());
                    } else if (listener != null) {
                        listener.showChat(chatBean);
                    }
                } else if (listener != null) {
                    listener.showChat(chatBean);
                }
                break;

            case 2001:
               if (listener != null) {
                    // Deleting a chat is handed to the host as `leaveChat`.
                    listener.leaveChat(chatBean);
                }
                break;

            case 2002:
                if (listener != null) {
                    listener.leaveRoom((GroupChatBean)chatBean);
                }
                // Redraws at once so the list reflects the room having been left.
                adapter.notifyDataSetChanged();
                break;
            case 2003:
                final ContactChatBean singleChatBean = (ContactChatBean)chatBean;
                // Skipped if the activity is gone or finishing. The cast assumes the host is a
                // `MainActivity`.
                final boolean shouldProceed = getActivity() != null && !getActivity().isFinishing();
                if (shouldProceed) {
                    ((MainActivity) getActivity()).showContactDetails(singleChatBean.getContact());
                }
                break;

            default:
                break;
        }
        Logger.verbose(TAG, "onSelectChatMenuItem()#finished");
    }

    @Override
    public final void onReloadRequested() {
        // Contact reload, expand, bean updates and screen-sharing info all take the same path: one
        // redraw posted through `handler`.
        notifyChatDataChanged();
    }

    @Override
    public final void onExpandRequested() {
        notifyChatDataChanged();
    }

    @Override
    public final void onChatBeanUpdated() {
        notifyChatDataChanged();
    }

    @Override
    public final void onScreenSharingInfoReceived(ChatBean data) {
        Logger.info(TAG, "[screen-sharing] onScreenSharingInfoReceived "+data.getJid());
        notifyChatDataChanged();
    }

    private void notifyChatDataChanged() {
        Logger.info(TAG, "onChatBeanDataChanged");
        // The handler ignores the code 2; any message triggers a redraw.
        handler.sendEmptyMessage(2);
    }

    public final void setSelectedChat(ChatBean bean) {
        // Selection highlighting is used only on tablets; on phones this does nothing.
        if (ClientCommonApplication.getInstance().isTablet() &&
                adapter != null) {
            adapter.setSelectedChat(bean);
        }
    }

    public final void reloadChats() {
        if (ClientCommonApplication.getInstance().isTablet() &&
                adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * A chat changed (new message, unread count, state): the rows are redrawn.
     */
    public final void onChatUpdated(ChatBean chatBean) {
        refreshAdapter();
    }

    public final void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
