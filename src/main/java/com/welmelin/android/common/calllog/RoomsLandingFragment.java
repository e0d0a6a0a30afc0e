/*
 * Hosts the rooms tab, showing either the user's own-room page or the room search page in its
 * content area. The switcher bar reports the chosen type through onRoomTypeChanged, which sends it
 * as a message to messageHandler. That handler is paused and resumed with the fragment; when it
 * processes a message it detaches the other page and attaches the chosen one, creating it on first
 * use. ChatManager callbacks and the refresh methods reach the own-room page through its child
 * fragment tag, and the options menu is built from whichever page is attached.
 */
package com.welmelin.android.common.calllog;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.callbacks.SharingListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.fragments.ChatRoomSearchFragment;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.android.common.view.RoomTypeSwitcherBar;
import com.belrito.android.common.view.listener.RoomTypeListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.PausableHandler;
import com.welmelin.android.common.helpers.PresenceUi;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("ConstantConditions")
public class RoomsLandingFragment extends Fragment implements View.OnCreateContextMenuListener, SharingListener, RoomTypeListener, TabContent {

	private static final String logTag = Logger.getTag(RoomsLandingFragment.class);

	/**
	 * Dismissed in onPause if it is showing.
	 */
	protected ButtonDialog dialog;

	private RelativeLayout contentLayout;

	private RoomTypeSwitcherBar roomTypeSwitcherBar;

	private UcConfiguration userConfig;

	/**
	 * Set in onViewCreated; messageHandler ignores messages until then.
	 */
	private boolean viewCreated;

	/**
	 * shouldQueue answers true for every message; pause and resume are called from onPause and
	 * onResume.
	 */
	private PausableHandler messageHandler = new PausableHandler() {

		@Override
		protected final boolean shouldQueue(Message message) {
			return true;
		}

		@Override
		protected final void processMessage(Message message) {
			// A message processed with no live activity, or before the view exists, changes
			// nothing.
			if (isActivityAlive() && viewCreated) {
				FragmentManager fragmentManager = getChildFragmentManager();

				// This transaction adds or attaches the chosen page; the detach of the other page
				// runs in its own transaction, committed just before.
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				switch (message.what) {

					// My room tab
					case 16: {
						fragmentManager = getChildFragmentManager();
						Fragment fragment = fragmentManager.findFragmentByTag("ROOMS_FRAGMENT");
						// Detaching rather than removing keeps the other page in the fragment
						// manager, so switching back reattaches the same instance.
						if (fragment != null && !fragment.isDetached()) {
							fragmentManager.beginTransaction().detach(fragment).commit();
						}
						Fragment myRoomFragment = getMyRoomFragment();
						// The own-room page is created only on first use and reattached after
						// that.
						if (myRoomFragment == null) {
							fragmentTransaction.add(R.id.content, new MyRoomFragment(), "MY_ROOM_FRAGMENT");
						} else {
							fragmentTransaction.attach(myRoomFragment);
						}
						fragmentTransaction.commit();
						break;
					}
					// Rooms tab
					case 32: {
						fragmentManager = getChildFragmentManager();
						Fragment fragment = fragmentManager.findFragmentByTag("MY_ROOM_FRAGMENT");
						if (fragment != null && !fragment.isDetached()) {
							fragmentManager.beginTransaction().detach(fragment).commit();
						}
						Fragment roomsFragment = getRoomsFragment();
						if (roomsFragment == null) {
							fragmentTransaction.add(R.id.content, new ChatRoomSearchFragment(), "ROOMS_FRAGMENT");
						} else {
							fragmentTransaction.attach(roomsFragment);
						}
						fragmentTransaction.commit();
						break;
					}

					default:
						break;

				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onViewCreated.
		ChatManager.getInstance().removeSharingListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rooms_landing_tab, container, false);
		contentLayout = (RelativeLayout) view.findViewById(R.id.content);
		roomTypeSwitcherBar = (RoomTypeSwitcherBar) view.findViewById(R.id.room_type_switcher_bar);
		roomTypeSwitcherBar.setListener(this);

		userConfig = ClientCommonApplication.getInstance().getUcConfiguration();

		// My Room is preselected when enabled, otherwise Rooms when enabled; with neither, no
		// filter is set.
		if (userConfig.isMyRoomEnabled()) {
			roomTypeSwitcherBar.setFilter(16);
		} else if (userConfig.isRoomsEnabled()) {
			roomTypeSwitcherBar.setFilter(32);
		}

		// Hide My Room button unless both My Room and Rooms are enabled
		if (!userConfig.isMyRoomEnabled() || userConfig.isMyRoomEnabled() && !userConfig.isRoomsEnabled()) {
			roomTypeSwitcherBar.hideMyRoomButton();
		}

		// Hide Rooms button unless both My Room and Rooms are enabled
		if (!userConfig.isRoomsEnabled() || !userConfig.isMyRoomEnabled() && userConfig.isRoomsEnabled()) {
			roomTypeSwitcherBar.hideRoomsButton();
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
		ChatManager.getInstance().addSharingListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		messageHandler.resume();
	}

	@Override
	public void onPause() {
		// Closes an open dialog before the handler is paused.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		messageHandler.pause();
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Each page adds its own menu only while attached; a detached page still found by its tag
		// adds nothing.
		MyRoomFragment myRoomFragment = getMyRoomFragment();
		if (myRoomFragment != null && !myRoomFragment.isDetached()) {
			inflater.inflate(R.menu.my_room_menu, menu);
		}
		ChatRoomSearchFragment roomsFragment = getRoomsFragment();
		if (roomsFragment != null && !roomsFragment.isDetached()) {
			inflater.inflate(R.menu.search_rooms_menu, menu);
			MenuItem refreshItem = menu.findItem(R.id.refresh);
			int iconColor = PresenceUi.getPrimaryIconColor();
			// The refresh icon is tinted with the primary icon color, and then the search page is
			// asked to update it.
			refreshItem.setIcon(PresenceUi.getTintedDrawable(R.drawable.action_refresh_regular, iconColor));

			roomsFragment.updateRefreshIcon();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onTabSelected() {
		// The own room's chat is opened directly only when its lookup returns a joined room, the
		// app is connected, the host is a live ChatHost and a chat exists for the id. In
		// every other case joinMyRoom is requested.
		ClientCommonApplication application = ClientCommonApplication.getInstance();
		if (application.getUcConfiguration().isMyRoomEnabled()) {
			String uri = ChatManager.getInstance().getOwnRoomId();
			org.jivesoftware.smackx.muc.MultiUserChat bean = application.getXmppManager().getRoomById(uri);
			if (bean != null && bean.isJoined() && application.isConnected()) {
				FragmentActivity activity = getActivity();
				if (activity != null && !activity.isFinishing() && activity instanceof ChatHost) {
					ChatBean chatBean = ChatManager.getInstance().findChatByUri(uri);
					if (chatBean != null) {
						((ChatHost) activity).showChat(chatBean);
						return;
					}
				}
			}
			application.getXmppManager().joinMyRoom();
		}
	}

	/**
	 * Switching away from or back to this tab needs no work here; refreshCallHistory likewise does
	 * nothing for this tab.
	 */
	@Override
	public final void onTabUnselected() {}

	@Override
	public final void onTabReselected() {}

	@Override
	public final void refreshCallHistory() {}

	public final void selectMyRoomTab() {
		UcConfiguration userConfig = ClientCommonApplication.getInstance().getUcConfiguration();
		// Before onCreateView the bar is null and nothing happens; 16 is the value the handler
		// treats as the own-room page.
		if (roomTypeSwitcherBar != null && userConfig != null && userConfig.isMyRoomEnabled()) {
			roomTypeSwitcherBar.setFilter(16);
		}
	}

	@Override
	public final void onRoomTypeChanged(int type) {
		// The room type becomes message.what; only 16 and 32 change the page.
		messageHandler.sendEmptyMessage(type);
	}

	private MyRoomFragment getMyRoomFragment() {
		FragmentManager fragmentManager = getChildFragmentManager();
		MyRoomFragment myRoomFragment = null;
		// Any exception from the lookup or the cast is swallowed and gives null, the same result
		// as when no fragment has the tag.
		try {
			myRoomFragment = (MyRoomFragment) fragmentManager.findFragmentByTag("MY_ROOM_FRAGMENT");
		} catch (Exception e) {
		}
		return myRoomFragment;
	}

	private ChatRoomSearchFragment getRoomsFragment() {
		FragmentManager fragmentManager = getChildFragmentManager();
		// Null until processMessage first adds the search page.
		return (ChatRoomSearchFragment) fragmentManager.findFragmentByTag("ROOMS_FRAGMENT");
	}

	private boolean isActivityAlive() {
		return (getActivity() != null && !getActivity().isFinishing());
	}

	@Override
	public final void showChat(final GroupChatBean chat) {
		MyRoomFragment myRoomFragment = getMyRoomFragment();
		if (myRoomFragment != null) {
			myRoomFragment.bindChat(chat);
		}
		if (isActivityAlive() && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).updateRoomsTabBadge();
		}
	}

	@Override
	public final void refreshMyRoom() {
		MyRoomFragment myRoomFragment = getMyRoomFragment();
		if (myRoomFragment != null) {
			myRoomFragment.unbindChat();
		}
		if (isActivityAlive() && getActivity() instanceof MainActivity) {
			/* Update rooms tab badge */
			((MainActivity) getActivity()).updateRoomsTabBadge();
		}
	}

	/**
	 * Refreshes the room pages: My Room's participants and the room search results.
	 */
	public final void refresh() {
		// Each page is touched only while added, so a call before the pages exist does nothing.
		resetMyRoom();
		ChatRoomSearchFragment roomsFragment = getRoomsFragment();
		if (roomsFragment != null && roomsFragment.isAdded()) {
			roomsFragment.onRoomsRefreshed();
		}
	}

	/**
	 * Shows My Room, whose participant list holds the pending guests.
	 */
	public final void showPendingList() {
		// If the own-room page does not exist yet, resetMyRoom does nothing.
		selectMyRoomTab();
		resetMyRoom();
	}

	/**
	 * The pending guests changed: My Room's participant list is reloaded.
	 */
	public final void refreshPendingGuests() {
		resetMyRoom();
	}

	/**
	 * Shared by refresh, showPendingList and refreshPendingGuests; does nothing unless the
	 * own-room page is added.
	 */
	public final void resetMyRoom() {
		MyRoomFragment myRoomFragment = getMyRoomFragment();
		if (myRoomFragment != null && myRoomFragment.isAdded()) {
			myRoomFragment.reloadParticipants();
		}
	}

}
