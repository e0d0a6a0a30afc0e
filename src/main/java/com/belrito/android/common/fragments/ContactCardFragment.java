/*
 * Shows a single contact card and runs its actions. The contact can be an address-book entry, a
 * roster entry, a directory search result or a call-log record, and every branch keys off the type
 * returned by `contactDetails.getSource()`. `setContactInfo`, `setCallLogInfo` and the lifecycle
 * callbacks replace or refresh that shared `contactDetails` and then call `initContactData`.
 * `initContactData` runs `updateContactViews` (type-specific sections and call buttons) followed
 * by `populateContact` (text rows, avatar and action rows). Worker threads and `AsyncTask`s do the
 * slow parts: directory enrichment, bridge lookup, number lookup and contact removal. They hand
 * results back on the UI thread, and most of them first check that the fragment is still attached.
 * Views are bound in `onCreateView`, so the refresh methods do their view work only after that has
 * run; contact-store listeners are registered there and removed in `onDestroy`.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.adapters.EmailAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.contacts.NumberTypeLabels;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.EmailAddress;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.UcPhoneNumber;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.ContactLookup;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.CopyOnLongClickListener;
import com.welmelin.android.common.helpers.PresenceUi;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The fragment is its own click listener for chat, SMS, add, favorite, room and status views. The
 * per-number call buttons and the call label go through `callButtonListener` instead. The listener
 * interfaces let the contact store push changes and reload requests, and let the add task report
 * success.
 */
public class ContactCardFragment extends BaseFragment implements
		View.OnClickListener,
		com.belrito.android.common.listeners.ContactChangedListener,
		com.belrito.android.common.listeners.ContactsListener,
		com.belrito.android.common.view.contact.ContactAddListener,
		com.belrito.android.common.listeners.ContactActionListener {

	private static final String TAG = com.belrito.android.logging.Logger.getTag(ContactCardFragment.class);

	/**
	 * Created with the fragment, so it is bound to that thread's looper. `syncContactInfo` posts
	 * through it so that `initContactData` touches views on that thread even when a contact-change
	 * callback arrives on another one.
	 */
	private Handler handler = new Handler();
	/**
	 * Set in `onCreate` from the activity and used for colors, toasts, the email adapter and the
	 * edit intent, so those uses do not hold the activity itself.
	 */
	private Context appContext;
	private LinearLayout focusPool;

	private TextView addToContactsText;

	private View myRoomCallButton;
	private TextView myRoomText;
	private ListView emailListView;
	/**
	 * Loader used for directory results that came from the phone's own contacts; roster and
	 * address-book contacts and remote directory results use the cached loader instead.
	 */
	private com.belrito.android.common.avatar.ContactPhotoLoader avatarLoader;
	private com.belrito.android.common.avatar.CachedAvatarLoader contactAvatarLoader;
	/**
	 * Holds the last add task started from the add-to-IM action so that `onDestroy` can cancel it;
	 * a later click replaces it without cancelling the earlier one.
	 */
	com.belrito.android.common.contactadd.ContactAddTask searchTask;
	/**
	 * Shown by `RemoveContactTask` before it starts and dismissed when the task finishes or the
	 * fragment is destroyed.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The one piece of state every refresh reads. It is replaced by `setContactInfo`,
	 * `setCallLogInfo` and the enrichment thread, and mutated in place through `setContact` by
	 * `initContactData` and `syncContactInfo`. It is null until a factory or setter assigns it,
	 * and each method treats null as no contact.
	 */
	private ContactDisplay contactDetails = null;
	/**
	 * Only the call-log factory and `setCallLogInfo` supply this; removing a call record from the
	 * menu reports to it, and a null listener means the removal is only a back navigation.
	 */
	private com.belrito.android.common.listeners.CallLogChangedListener callLogChangedListener;

	private Toolbar toolBar;

	private TextView statusText;
	private ImageView avatarView;
	private TextView chatText, nameText, hgNameText, locationText, freeText;
	private TextView confPhoneText, confPin1Text, confPin2Text;
	private TextView homePhoneText, workPhoneText, mobilePhoneText, extensionText, webUrlText;
	private ImageView smsButton, chatButton, addToImButton, favoriteButton, addToContactsButton;
	private View confVoiceButton, confVideoButton;
	private View homeVoiceButton, homeVideoButton;
	private View workVoiceButton, workVideoButton;
	private View mobileVoiceButton, mobileVideoButton;
	private View extensionVoiceButton, extensionVideoButton;
	private View buddyTriangle;
	private TextView workPhoneLabel, extensionLabel, mobilePhoneLabel, personalPhoneLabel, dialInLabel, confIdLabel, confPinLabel,
			imAddressLabel, addToImBuddiesText, sendSmsText, webUrlLabel, myRoomLabel, favoriteText;
	private View confLayout, homeLayout, workLayout, mobileLayout, extensionLayout, myRoomCallLayout, webUrlLayout, chatLayout, smsLayout, favoriteLayout;
	private LinearLayout myRoomButtonsLayout;
	private LinearLayout addToImBuddiesLayout;
	private LinearLayout addToContactsLayout;
	private TextView chatLabel;
	private TextView callLabel;
	private TextView joinRoomLabel;
	private ScrollView scrollView;
	private UserDirectoryInfo userDirectoryInfo;
	private View callLogInfoLayout;
	private TextView callLogLabel;
	private TextView callLogTime, callLogHuntGroup;
	private View contactActions;

	/**
	 * One shared instance is attached to every text row that supports long press, so all of them
	 * behave the same.
	 */
	private CopyOnLongClickListener longClickListener = new CopyOnLongClickListener();

	/**
	 * Resolves the number to dial from the source type and from which row's button was pressed.
	 * Video buttons select a video call, and everything else, the call label included, places a
	 * voice call. If the resolved number is empty, the click does nothing and shows no message.
	 */
	private View.OnClickListener callButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			CallHelper callHelper = new CallHelper(ContactCardFragment.this.getActivity());

			String callNumber = "";
			ArrayList<com.belrito.xmpp.android.extended.ContactNumber> phoneNumbers = null;
			boolean isVideoCall = false;

			// Only the five row video buttons count as video; the call label always gives a voice
			// call.
			if (v == confVideoButton || v ==extensionVideoButton || v == homeVideoButton || v == mobileVideoButton || v == workVideoButton) {
				isVideoCall = true;
			}

			Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
			if ((sourceContact instanceof com.belrito.xmpp.android.extended.Contact)) {
				if (v == confVoiceButton || v == confVideoButton) {
					phoneNumbers = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getConferenceNumbers();
				} else if (v == extensionVoiceButton || v == extensionVideoButton) {
					phoneNumbers = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getExtensionNumbers();
				} else if (v == homeVoiceButton || v == homeVideoButton) {
					phoneNumbers = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getHomeNumbers();
				} else if (v == mobileVoiceButton || v == mobileVideoButton) {
					phoneNumbers = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getMobileNumbers();
				} else if (v == workVoiceButton || v == workVideoButton) {
					phoneNumbers = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getWorkNumbers();
                } else if (v == callLabel) {
                    ((com.belrito.xmpp.android.extended.Contact)sourceContact).getPrimaryNumber();
                }
				// The first entry of a typed list wins. When no list matched the button, or the
				// list is empty, the contact's single phone number is used. Example: a mobile
				// button on a contact with no mobile entries dials `getPhoneNumber()`.
				if (phoneNumbers == null || phoneNumbers.isEmpty()) {
					callNumber = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getPhoneNumber();
				} else {
					callNumber = phoneNumbers.get(0).getNumber();
				}
			} else if (sourceContact instanceof com.belrito.android.groupchat.XmppContact) {
				callNumber = ((com.belrito.android.groupchat.XmppContact)sourceContact).getPhoneNumber();
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {
				// Directory results map only the mobile, extension, work and call-label buttons.
				// Conference and home buttons leave the number empty, so nothing is dialled.
				if (v == mobileVoiceButton || v == mobileVideoButton) {
					callNumber = ((com.belrito.android.xsilibrary.model.Contact)sourceContact).getMobile();
				} else if (v == extensionVoiceButton || v == extensionVideoButton) {
					callNumber = ((com.belrito.android.xsilibrary.model.Contact)sourceContact).getExtension();
				} else if (v == workVoiceButton || v == workVideoButton) {
					// The work row uses `getContactNumber`, which falls back to the local number
					// when the directory number is blank.
					callNumber = ContactCardFragment.getContactNumber(((com.belrito.android.xsilibrary.model.Contact)sourceContact));
                } else if (v == callLabel) {
                    callNumber = ((com.belrito.android.xsilibrary.model.Contact)sourceContact).getNumber();
                }
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				callNumber = ((com.belrito.android.xsilibrary.core.CallRecord)sourceContact).getNumber();
			}


			if (!TextUtils.isEmpty(callNumber)) {
				if (isVideoCall) {
					callHelper.makeVideoCall(callNumber);
				} else {
					callHelper.makeVoiceCall(callNumber);
				}
			}

		}
	};

	/**
	 * Filled by `BridgeIdLookupTask` with the resolved bridge number or extension, or with an
	 * empty string when the lookup gave nothing. It is cleared whenever a new directory contact is
	 * set. The room-call click compares it with the bridge id to choose between a dial string and
	 * a SIP URL.
	 */
	private String previousRoomId;



	/**
	 * True only when both objects are of the same one of the four source types and `equals` holds.
	 * Mixed types, a null argument and an empty card all return false.
	 */
	public final boolean isSameContact(Object contact) {
		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		if (sourceContact != null && contact != null) {
			if (sourceContact instanceof com.belrito.xmpp.android.extended.Contact && contact instanceof com.belrito.xmpp.android.extended.Contact) {
				return sourceContact.equals(contact);
			} else if (sourceContact instanceof com.belrito.android.groupchat.XmppContact && contact instanceof com.belrito.android.groupchat.XmppContact) {
				return sourceContact.equals(contact);
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact && contact instanceof com.belrito.android.xsilibrary.model.Contact) {
				return sourceContact.equals(contact);
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord && contact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				return sourceContact.equals(contact);
			}
		}
		return false;
	}

	/**
	 * Wraps an address-book or roster contact; no call-log listener is passed.
	 */
	public static ContactCardFragment newInstance(com.belrito.xmpp.android.service.model.Contact currentContact, com.belrito.android.common.listeners.ContactDetailPagerHost detailsListener) {
		return ContactCardFragment.newInstance(new ContactDisplay(currentContact), detailsListener, null);
	}


	/**
	 * Wraps a directory search result; no call-log listener is passed.
	 */
	public static ContactCardFragment newInstance(com.belrito.android.xsilibrary.model.Contact contactDetails, com.belrito.android.common.listeners.ContactDetailPagerHost detailsListener) {
		return ContactCardFragment.newInstance(new ContactDisplay(contactDetails), detailsListener, null);
	}


	/**
	 * Wraps a call record and keeps the listener that the remove menu item later notifies.
	 */
	public static ContactCardFragment newInstance(com.belrito.android.xsilibrary.core.CallRecord callLogDetails, com.belrito.android.common.listeners.CallLogChangedListener callLogChangedListener, com.belrito.android.common.listeners.ContactDetailPagerHost detailsListener) {
		return ContactCardFragment.newInstance(new ContactDisplay(callLogDetails), detailsListener, callLogChangedListener);
	}

	/**
	 * All public factories end here. The contact and listeners are stored only in fields of the
	 * new instance and not in an arguments bundle. The back-button listener is set only when
	 * non-null.
	 */
	private static ContactCardFragment newInstance(ContactDisplay contact, com.belrito.android.common.listeners.ContactDetailPagerHost backButtonListener, com.belrito.android.common.listeners.CallLogChangedListener callLogChangedListener) {
		ContactCardFragment myFragment = new ContactCardFragment();
		myFragment.contactDetails = contact;
		if (backButtonListener != null) {
			myFragment.setBackButtonListener(backButtonListener);
		}
		myFragment.callLogChangedListener = callLogChangedListener;
		return myFragment;
	}

	/**
	 * This overload always rebuilds the display and starts directory enrichment, even when the
	 * same contact is passed again. The contact is applied first so that the menu refresh sees the
	 * new source type.
	 */
	public final void setContactInfo(com.belrito.xmpp.android.service.model.Contact currentContact) {
		this.contactDetails = new ContactDisplay(currentContact);
		initContactData();
		loadContactExtras();
		refreshOptionsMenu();
		scrollToTop();
	}

	/**
	 * Identity comparison: passing the same directory object again skips the rebuild but still
	 * refreshes the menu and scrolls. A new contact clears `previousRoomId` so a bridge number
	 * resolved for the earlier contact is not reused for a room call.
	 */
	public final void setContactInfo(com.belrito.android.xsilibrary.model.Contact contactDetails) {
		if (this.contactDetails == null || this.contactDetails.getSource() != contactDetails) {
			previousRoomId = "";
			this.contactDetails = new ContactDisplay(contactDetails);
			initContactData();
		}

		refreshOptionsMenu();
		scrollToTop();
	}

	/**
	 * The 200 ms delay lets the new content lay out before the scroll, so the scroll targets the
	 * top of the updated layout. Before `onCreateView` has run, `scrollView` is null and nothing
	 * is posted.
	 */
	private void scrollToTop() {
		// Scroll to top after a short delay.
		if (scrollView != null) {
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}, 200L);
		}
	}

	/**
	 * The listener is replaced on every call, while the view is rebuilt only when a different
	 * record object arrives.
	 */
	public final void setCallLogInfo(com.belrito.android.xsilibrary.core.CallRecord log, com.belrito.android.common.listeners.CallLogChangedListener callLogChangedListener) {
		this.callLogChangedListener = callLogChangedListener;
		if (this.contactDetails == null || this.contactDetails.getSource() != log) {
			this.contactDetails = new ContactDisplay(log);
			initContactData();
		}
		refreshOptionsMenu();
		scrollToTop();
	}

	/**
	 * The login check runs before anything that needs a session. Without a session and outside
	 * demo mode the host activity is finished and the rest is skipped. The activity options menu
	 * is used only on tablets; phones get the fragment's own toolbar menu in `onCreateView`.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getActivity().getApplicationContext();

		avatarLoader = ClientCommonApplication.getInstance().getContactPhotoLoader();
		contactAvatarLoader =  ClientCommonApplication.getInstance().getCachedAvatarLoader();

		if (!(ClientCommonApplication.getInstance().isLoggedIn() || com.belrito.android.common.config.PreferenceStore.isDemoMode())) {
			getActivity().finish();
			return;
		} else if (ClientCommonApplication.getInstance().isTabletLayout()) {
			setHasOptionsMenu(true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds every view, wires listeners and then fills the card. The binding order matters
		// only in that `initContactData` and `showContact` must run after all fields are set,
		// because they dereference them without null checks.
		View savedView = inflater.inflate(R.layout.xmppbuddy_contact_fragment,
				container, false);
		scrollView = (ScrollView) savedView.findViewById(R.id.contactcard);
		focusPool = (LinearLayout) savedView.findViewById(R.id.focusPool);
		if (!ClientCommonApplication.getInstance().isTabletLayout() ) {
			// On phones the toolbar carries the contact menu, and its clicks go to
			// `onOptionsItemSelected`. Tablet and phone therefore share one menu handler.
			toolBar = (Toolbar) savedView.findViewById(R.id.tool_bar);
			toolBar.inflateMenu(R.menu.contactcard);
			toolBar.setVisibility(View.VISIBLE);
			toolBar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The navigation click can arrive after the fragment has been detached or
					// while the activity is finishing; in that case it is ignored.
					if (getActivity() != null && !isDetached() && !getActivity().isFinishing()) {
						getActivity().onBackPressed();
					}
				}
			});
			toolBar.collapseActionView();
			toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
		}
		com.belrito.android.logging.Logger.verbose(TAG, "onInitControls()#started");



		contactActions = savedView.findViewById(R.id.contact_actions);
		contactActions.setBackgroundColor(
				ContextCompat.getColor(appContext, R.color.ControlBackground));

		callLogInfoLayout = savedView.findViewById(R.id.call_log_info_layout);
		callLogLabel = (TextView) callLogInfoLayout.findViewById(R.id.call_log_label);
		callLogTime = (TextView) callLogInfoLayout.findViewById(R.id.call_log_time);
		callLogHuntGroup = (TextView) callLogInfoLayout.findViewById(R.id.call_log_hunt_group);

		confLayout = savedView.findViewById(R.id.conf_layout);
		// The conference stub is inflated at once so its phone, id and pin views exist when they
		// are looked up below.
		final ViewStub conferenceStub = (ViewStub) confLayout.findViewById(R.id.conference_stub);
		conferenceStub.inflate();
		homeLayout = savedView.findViewById(R.id.home_layout);
		workLayout = savedView.findViewById(R.id.work_layout);
		mobileLayout = savedView.findViewById(R.id.mobile_layout);

		emailListView = (ListView) savedView.findViewById(R.id.email_listview);

		myRoomCallLayout = savedView.findViewById(R.id.my_room_call_layout);
		extensionLayout = savedView.findViewById(R.id.extension_layout);
		webUrlLayout = savedView.findViewById(R.id.weburl_layout);

		chatLayout = savedView.findViewById(R.id.chat_layout);
		smsLayout = savedView.findViewById(R.id.send_sms_mms_layout);
		favoriteLayout = savedView.findViewById(R.id.favorite_layout);

		userDirectoryInfo = (UserDirectoryInfo) savedView.findViewById(R.id.user_directory_info_layout);
		userDirectoryInfo.setCallListener(this);

		// Row button containers are forced visible here. Individual buttons are hidden later by
		// `updateContactViews` according to licence and video support. The room row's container is
		// kept as a field because `BridgeIdLookupTask` toggles it.
		confLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		homeLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		workLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		mobileLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		extensionLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		myRoomButtonsLayout = (LinearLayout) myRoomCallLayout.findViewById(R.id.buttons_layout);

		chatLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

		addToImBuddiesLayout = (LinearLayout) savedView.findViewById(R.id.add_to_im_buddies_layout);

		addToContactsLayout = (LinearLayout) savedView.findViewById(R.id.add_to_contacts_layout);

		avatarView = (ImageView) savedView.findViewById(R.id.avatar);
		statusText = (TextView) savedView.findViewById(com.google.android.gms.R.id.status_text);
		buddyTriangle = savedView.findViewById(R.id.buddy_triangle);

		final View ownMessage = savedView.findViewById(R.id.own_message);
		ownMessage.setVisibility(View.GONE);

		workPhoneLabel = (TextView) workLayout.findViewById(R.id.phone_number_label);
		extensionLabel = (TextView) extensionLayout.findViewById(R.id.phone_number_label);
		myRoomLabel = (TextView) myRoomCallLayout.findViewById(R.id.phone_number_label);
		mobilePhoneLabel = (TextView) mobileLayout.findViewById(R.id.phone_number_label);

		personalPhoneLabel = (TextView) homeLayout.findViewById(R.id.phone_number_label);

		dialInLabel = (TextView) confLayout.findViewById(R.id.phone_number_label);
		confIdLabel = (TextView) confLayout.findViewById(R.id.pin1_text);
		confPinLabel = (TextView) confLayout.findViewById(R.id.pin2_text);

		imAddressLabel = (TextView) chatLayout.findViewById(R.id.phone_number_label);
		addToImBuddiesText = (TextView) addToImBuddiesLayout.findViewById(R.id.action_text_view);
		addToContactsText = (TextView) addToContactsLayout.findViewById(R.id.action_text_view);
		sendSmsText = (TextView) smsLayout.findViewById(R.id.action_text_view);
		webUrlLabel = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
		favoriteText = (TextView) favoriteLayout.findViewById(R.id.action_text_view);

		chatText = (TextView) chatLayout.findViewById(R.id.phone_number_text);
		chatText.setOnLongClickListener(longClickListener);

		nameText = (TextView) savedView.findViewById(R.id.name_view);
		nameText.setOnLongClickListener(longClickListener);
		hgNameText = (TextView) savedView.findViewById(R.id.hg_name_view);
		hgNameText.setOnLongClickListener(longClickListener);
		locationText = (TextView) savedView.findViewById(R.id.location_text);
		locationText.setOnLongClickListener(longClickListener);
		freeText = (TextView) savedView.findViewById(R.id.free_text);
		freeText.setOnLongClickListener(longClickListener);
		freeText.setOnClickListener(this);

		confPhoneText = (TextView) confLayout.findViewById(R.id.phone_number_text);
		confPhoneText.setOnLongClickListener(longClickListener);
		confPin1Text = (TextView) confLayout.findViewById(R.id.conf_pin1);
		confPin1Text.setOnLongClickListener(longClickListener);
		confPin2Text = (TextView) confLayout.findViewById(R.id.conf_pin2);
		confPin2Text.setOnLongClickListener(longClickListener);

		homePhoneText = (TextView) homeLayout.findViewById(R.id.phone_number_text);
		homePhoneText.setOnLongClickListener(longClickListener);

		workPhoneText = (TextView) workLayout.findViewById(R.id.phone_number_text);
		workPhoneText.setOnLongClickListener(longClickListener);

		mobilePhoneText = (TextView) mobileLayout.findViewById(R.id.phone_number_text);
		mobilePhoneText.setOnLongClickListener(longClickListener);

		extensionText = (TextView) extensionLayout.findViewById(R.id.phone_number_text);
		extensionText.setOnLongClickListener(longClickListener);

		myRoomText = (TextView) myRoomCallLayout.findViewById(R.id.phone_number_text);
		myRoomText.setOnLongClickListener(longClickListener);

		webUrlText = (TextView) webUrlLayout.findViewById(R.id.phone_number_text);
		webUrlText.setOnLongClickListener(longClickListener);

		// Each call button is wired to `callButtonListener`, which identifies the row by comparing
		// the clicked view with these fields. The fields must therefore be assigned before any
		// click can arrive.
		confVoiceButton = confLayout.findViewById(R.id.voice_call_button);
		confVoiceButton.setOnClickListener(callButtonListener);

		confVideoButton = confLayout.findViewById(R.id.video_call_button);
		confVideoButton.setOnClickListener(callButtonListener);

		homeVoiceButton = homeLayout.findViewById(R.id.voice_call_button);
		homeVoiceButton.setOnClickListener(callButtonListener);

		homeVideoButton = homeLayout.findViewById(R.id.video_call_button);
		homeVideoButton.setOnClickListener(callButtonListener);

		workVoiceButton = workLayout.findViewById(R.id.voice_call_button);
		workVoiceButton.setOnClickListener(callButtonListener);
		workVideoButton = workLayout.findViewById(R.id.video_call_button);
		workVideoButton.setOnClickListener(callButtonListener);

		mobileVoiceButton = mobileLayout.findViewById(R.id.voice_call_button);
		mobileVoiceButton.setOnClickListener(callButtonListener);
		mobileVideoButton = mobileLayout.findViewById(R.id.video_call_button);
		mobileVideoButton.setOnClickListener(callButtonListener);

		extensionVoiceButton = extensionLayout.findViewById(R.id.voice_call_button);
		extensionVoiceButton.setOnClickListener(callButtonListener);

		// The room button goes to `onClick` rather than the call listener, because a room call
		// needs the bridge and room ids, not a row number.
		myRoomCallButton = myRoomCallLayout.findViewById(R.id.voice_call_button);
		myRoomCallButton.setOnClickListener(this);

		extensionVideoButton = extensionLayout.findViewById(R.id.video_call_button);
		extensionVideoButton.setOnClickListener(callButtonListener);

		callLabel = (TextView) contactActions.findViewById(R.id.callLabel);
		callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				PresenceUi.getTintedDrawableMutable(
						R.drawable.contactcard_call, R.color.PrimaryButton),
				null, null);
		callLabel.setOnClickListener(callButtonListener);

		// Starts in the on state; `populateContact` sets the real icon, description and text once
		// the source is known.
		favoriteButton = (ImageView) favoriteLayout.findViewById(R.id.action_button);
		favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
		favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
		favoriteButton.setOnClickListener(this);

		joinRoomLabel = (TextView) contactActions.findViewById(R.id.roomLabel);
		joinRoomLabel.setOnClickListener(this);

		chatButton = (ImageView) chatLayout.findViewById(R.id.voice_call_button);
		chatButton.setImageResource(R.drawable.contactcard_chat);
		chatButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
		chatButton.setOnClickListener(this);

		chatLabel = (TextView) contactActions.findViewById(R.id.chatLabel);
		chatLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				PresenceUi.getTintedDrawableMutable(R.drawable.contactcard_chat, R.color.PrimaryButton),
				null, null);
		chatLabel.setOnClickListener(this);

		smsButton = (ImageView) smsLayout.findViewById(R.id.action_button);
		smsButton.setImageResource(R.drawable.contactcard_sms);
		smsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.send_personal_sms));
		smsButton.setOnClickListener(this);

		addToImButton = (ImageView) addToImBuddiesLayout.findViewById(R.id.action_button);
		addToImButton.setImageResource(R.drawable.contactcard_add_contact);
		addToImButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_add_to_contacts));
		addToImButton.setOnClickListener(this);

		addToContactsButton = (ImageView) addToContactsLayout.findViewById(R.id.action_button);
		addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
		addToContactsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_addcontact));
		addToContactsButton.setOnClickListener(this);

		// Registered on every view creation and removed in `onDestroy`. Changes to roster or
		// address-book entries reach `onContactChanged` and `onReloadRequested` while the fragment
		// lives.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactsListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedListener(this);
		com.belrito.android.logging.Logger.debug(TAG, "onInitControls()#finished");

		com.belrito.android.logging.Logger.verbose(TAG, "onInitData()#started");
		// Fills the card, reports the contact as shown, then starts directory enrichment.
		// Enrichment may replace `contactDetails` later from its own thread.
		initContactData();
		showContact(contactDetails);
		loadContactExtras();
		com.belrito.android.logging.Logger.debug(TAG, "onInitData()#finished");


		return savedView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scrollToTop();
	}

	/**
	 * Passes the source to the matching `notifyContactShown` overload; any other type, or no
	 * contact, is not reported.
	 */
	private void showContact(ContactDisplay contactDetails) {
		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		if (sourceContact instanceof com.belrito.xmpp.android.service.model.Contact) {
			notifyContactShown((com.belrito.xmpp.android.service.model.Contact) sourceContact);
		} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {
			notifyContactShown((com.belrito.android.xsilibrary.model.Contact) sourceContact);
		} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
			notifyContactShown((com.belrito.android.xsilibrary.core.CallRecord) sourceContact);
		}
	}

	/**
	 * Updates the call buttons and the sections that depend on the current contact type.
	 */
	private void updateContactViews() {

		if (getActivity() == null) {
			return;
		}

		refreshOptionsMenu();
		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;

		LicenseManager licenseManager = LicenseManager.getInstance();
		// Without call capability the voice buttons become INVISIBLE, so the rows keep their
		// layout, while video buttons and the call label are removed entirely.
		if (licenseManager.hasAnyCallCapability()) {
			confVoiceButton.setVisibility(View.VISIBLE);
			homeVoiceButton.setVisibility(View.VISIBLE);
			workVoiceButton.setVisibility(View.VISIBLE);
			mobileVoiceButton.setVisibility(View.VISIBLE);
			extensionVoiceButton.setVisibility(View.VISIBLE);
			if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
				confVideoButton.setVisibility(View.VISIBLE);
				homeVideoButton.setVisibility(View.VISIBLE);
				workVideoButton.setVisibility(View.VISIBLE);
				mobileVideoButton.setVisibility(View.VISIBLE);
				extensionVideoButton.setVisibility(View.VISIBLE);
			} else {
				hideVideoButtons();
			}
			// The call label appears only when the type-specific primary number is non-empty; the
			// row buttons are governed separately by `populateContact`.
			String phoneNumber = null;
			if (sourceContact instanceof com.belrito.xmpp.android.extended.Contact) {
				phoneNumber = ((com.belrito.xmpp.android.extended.Contact)sourceContact).getPrimaryNumber();
			} else if (sourceContact instanceof com.belrito.android.groupchat.XmppContact) {
				phoneNumber = ((com.belrito.android.groupchat.XmppContact)sourceContact).getPhoneNumber();
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {
				phoneNumber = ((com.belrito.android.xsilibrary.model.Contact)sourceContact).getNumber();
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				phoneNumber = ((com.belrito.android.xsilibrary.core.CallRecord)sourceContact).getNumber();
			}

			final boolean displayVoiceCall = !TextUtils.isEmpty(phoneNumber);
			if (displayVoiceCall) {
				callLabel.setVisibility(View.VISIBLE);
			} else {
				callLabel.setVisibility(View.GONE);
			}
		} else {
			confVoiceButton.setVisibility(View.INVISIBLE);
			homeVoiceButton.setVisibility(View.INVISIBLE);
			workVoiceButton.setVisibility(View.INVISIBLE);
			mobileVoiceButton.setVisibility(View.INVISIBLE);
			extensionVoiceButton.setVisibility(View.INVISIBLE);
			hideVideoButtons();
			callLabel.setVisibility(View.GONE);
		}

		// Sections owned by one source type are hidden up front so they do not remain visible
		// after the card switches to another contact.
		emailListView.setVisibility(View.GONE);
		myRoomCallLayout.setVisibility(View.GONE);


		callLogInfoLayout.setVisibility(View.GONE);
		if (sourceContact instanceof com.belrito.xmpp.android.service.model.Contact) {
			workPhoneLabel.setText(R.string.work_phone);
		} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {
			com.belrito.android.xsilibrary.model.Contact contact = (com.belrito.android.xsilibrary.model.Contact)sourceContact;
			if (contact.isFromLocal()) {
				UcPhoneNumber phone = contact.getLocalNumber();
				// A result of 0 makes the work label show the number's own label text instead of a
				// string resource.
				int numberTypeLabel = NumberTypeLabels.getNumberTypeLabel(phone);
				if (numberTypeLabel == 0) {
					workPhoneLabel.setText(phone.getLabel());
				} else {
					workPhoneLabel.setText(numberTypeLabel);
				}

				ArrayList<EmailAddress> emails = contact.getEmailAddressList();
				if (emails != null && !emails.isEmpty()) {
					emailListView.setVisibility(View.VISIBLE);
					emailListView.setAdapter(new EmailAdapter(
							appContext, emails, this));

					// Size the list to its full content height.
					ListView listView = emailListView;
					ListAdapter listAdapter = listView.getAdapter();
					if (listAdapter != null) {
						int totalHeight = 0;
						int desiredWidth = View.MeasureSpec.makeMeasureSpec(
								listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
						View listItem = null;
						for (int i = 0; i < listAdapter.getCount(); i++) {
							listItem = listAdapter.getView(i, listItem, listView);
							if (i == 0) {
								listItem.setLayoutParams(new ViewGroup.LayoutParams(
										desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							listItem.measure(desiredWidth,
									View.MeasureSpec.UNSPECIFIED);
							totalHeight += listItem.getMeasuredHeight();
						}

						ViewGroup.LayoutParams params = listView.getLayoutParams();
						params.height = totalHeight
								+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
						listView.setLayoutParams(params);
					}
				} else {
					emailListView.setVisibility(View.GONE);
				}
			} else {
				emailListView.setVisibility(View.GONE);
				workPhoneLabel.setText(R.string.work_phone);
			}
			// This reports the directory contact as shown a second time; it runs on each refresh,
			// not only when the card is first opened.
			if (contactDetails != null) {
				this.showContact(contactDetails);
			}

			myRoomCallLayout.setVisibility(View.GONE);

			// A bridge id triggers an asynchronous lookup. Its result fills the room row and
			// decides how a room call is dialled; until then the room row stays hidden.
			if (!com.belrito.android.util.StringUtils.isBlank(contact.getBridgeId())) {
				new BridgeIdLookupTask(contact).execute();
			}

		} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {

			com.belrito.android.xsilibrary.core.CallRecord callRecord = (com.belrito.android.xsilibrary.core.CallRecord) sourceContact;
			emailListView.setVisibility(View.GONE);
			workPhoneLabel.setText(R.string.phone);

			callLogInfoLayout.setVisibility(View.VISIBLE);

			Drawable callIcon = null;
			// Order matters. An answered hunt-group call is labelled incoming, and missed is
			// tested before incoming, so a missed incoming call shows as missed. A record matching
			// no branch gets no icon and keeps the label from before.
			if (callRecord.isAnswered() && callRecord.isHuntGroup()) {
				callIcon = PresenceUi.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.incoming_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
			} else if (callRecord.isMissed()) {
				callIcon = PresenceUi.getTintedDrawable(R.drawable.missed, R.color.AccentMissedCalls);
				callLogLabel.setText(R.string.missed_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentMissedCalls));
			} else if (callRecord.isIncoming()) {
				callIcon = PresenceUi.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.incoming_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
			} else if (callRecord.isOutgoing()) {
				callIcon = PresenceUi.getTintedDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
				callLogLabel.setText(R.string.outgoing_call_label);
				callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
			}

			// Only answered calls with a non-blank duration get it appended after a middle dot.
			// Example: time text "T" and duration "02:30" become "T · 02:30".
			String callTime = formatCallTime(callRecord.getTime());
			if (callRecord.isAnswered()) {
				String duration = callRecord.getDuration();
				if (!com.belrito.android.util.StringUtils.isBlank(duration)) {
					callTime += " \u00b7 " + duration;
				}
			}
			callLogTime.setText(callTime);
			callLogTime.setCompoundDrawablesWithIntrinsicBounds(callIcon, null, null, null);

			// The hunt-group line shows only for answered hunt-group calls. Otherwise its text is
			// cleared and the line is hidden, so a previous record's value does not remain.
			if (callRecord.isAnswered() && callRecord.isHuntGroup()) {
				Drawable huntGroupIcon = PresenceUi.getTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText);
				callLogHuntGroup.setCompoundDrawablesWithIntrinsicBounds(huntGroupIcon, null, null, null );
				callLogHuntGroup.setText(callRecord.getHuntGroupName());
				callLogHuntGroup.setVisibility(View.VISIBLE);
			} else {
				callLogHuntGroup.setText("");
				callLogHuntGroup.setVisibility(View.GONE);
			}

			notifyContactShown(callRecord);
		}
	}

	/**
	 * Does nothing while the fragment is detached or its activity is finishing. For a roster entry
	 * it swaps in the first address-book contact with the same JID, so the card shows the richer
	 * entry. If there is none, a worker thread builds an unsaved contact and repeats the view
	 * refresh on the UI thread. The synchronous refresh at the end runs immediately in both cases,
	 * before that thread finishes.
	 */
	private void initContactData() {
		com.belrito.android.logging.Logger.verbose(TAG, "initContactData#started");
		{
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing() || isDetached()) {
				return;
			}
		}

		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		// Only the phone layout has a toolbar; call records get the call-details title, and every
		// other source the profile title.
		if (toolBar != null) {
			if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				toolBar.setTitle(R.string.contextmenu_call_details);
			} else {
				toolBar.setTitle(R.string.contact_profile);
			}
		}

		if (sourceContact instanceof com.belrito.android.groupchat.XmppContact) {

			XmppContactManager contactsModel = ClientCommonApplication.getInstance().getXmppContactManager();
			ContactStore addressBook = contactsModel.getAddressBook();
			ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = addressBook
					.getContactsByJid(((com.belrito.android.groupchat.XmppContact) sourceContact).getJid());
			final com.belrito.android.groupchat.XmppContact xmppContact = (com.belrito.android.groupchat.XmppContact) sourceContact;
			if (contacts != null && !contacts.isEmpty()) {
				if (contactDetails != null) {
					contactDetails.setContact(contacts.get(0));
				}
			} else {
				final Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					ProgressActivity.showProgress(getActivity());

					new Thread() {
						@Override
						public void run() {
							// placeholder contact that is not stored in the address book
							com.belrito.xmpp.android.extended.Contact extendedContact = com.belrito.android.groupchat.XmppContactManager.createExtendedContact(xmppContact, xmppContact.getJid());
							// The id -10000000 marks this unsaved contact. `populateContact`,
							// `onPrepareOptionsMenu` and `syncContactInfo` test for it to hide
							// favorite, edit, subscribe and remove, and to rebuild the contact
							// from its first JID.
							extendedContact.setId(-10000000);
							if (contactDetails != null) {
								contactDetails.setContact(extendedContact);
							}
							ProgressActivity.hideProgress(activity);
							// The view refresh must run on the UI thread, so it is posted there
							// after the unsaved contact has been set.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateContactViews();
									populateContact(contactDetails);
								}
							});
						}
					}.start();
				}
			}
		}


		updateContactViews();
		populateContact(contactDetails);
		com.belrito.android.logging.Logger.debug(TAG, "initContactData#finished");
	}

	/**
	 * Each section shows only when its value is non-empty, so a missing number hides the whole
	 * row. Button content descriptions join the action string, the row's label text and the number
	 * with spaces. The label texts set in `onResume` and `updateContactViews` therefore have to be
	 * in place before this runs.
	 */
	private void populateContact(ContactDisplay contactDetails) {

		if (contactDetails != null && contactDetails.hasConference()) {
			confLayout.setVisibility(View.VISIBLE);
			confPhoneText.setText(contactDetails.getConferenceNumber());
			confPin1Text.setText(contactDetails.getConferenceId());
			confPin2Text.setText(contactDetails.getConferencePin());
			confVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + dialInLabel.getText() + " " + contactDetails.getConferenceNumber());
			confVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + dialInLabel.getText() + " " + contactDetails.getConferenceNumber());
		} else {
			confLayout.setVisibility(View.GONE);
		}
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getHomeNumber())) {
			homeLayout.setVisibility(View.VISIBLE);
			homePhoneText.setText(contactDetails.getHomeNumber());
			homeVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + personalPhoneLabel.getText() + " " + contactDetails.getHomeNumber());
			homeVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + personalPhoneLabel.getText() + " " + contactDetails.getHomeNumber());
		} else {
			homeLayout.setVisibility(View.GONE);
		}
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getNumber())) {
			workLayout.setVisibility(View.VISIBLE);
			workPhoneText.setText(contactDetails.getNumber());
			workVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + workPhoneLabel.getText() + " " + contactDetails.getNumber());
			workVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + workPhoneLabel.getText() + " " + contactDetails.getNumber());
		} else {
			workLayout.setVisibility(View.GONE);
		}
		// A null contact yields empty texts rather than an exception, so the card can be cleared.
		nameText.setText(contactDetails != null ? ContactNames.getFormattedFragmentName(contactDetails) : "");
		freeText.setText(contactDetails != null ? contactDetails.getStatus() : "");
		// An empty status hides the text and its pointer and makes it unclickable, so the status
		// branch of `onClick` cannot be reached with nothing to show.
		if (TextUtils.isEmpty(freeText.getText())) {
			buddyTriangle.setVisibility(View.INVISIBLE);
			freeText.setVisibility(View.GONE);
			freeText.setClickable(false);
		} else {
			buddyTriangle.setVisibility(View.VISIBLE);
			freeText.setVisibility(View.VISIBLE);
			freeText.setClickable(true);
		}
		freeText.setContentDescription(getString(R.string.personal_message) + "\n" + freeText.getText());

		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		// The chat row and chat label need IM enabled and a formatted name, which is also the text
		// shown in the row.
		if (ClientCommonApplication.isImEnabled() && contactDetails != null
				&& !TextUtils.isEmpty(contactDetails.getFormattedName())) {
			chatLabel.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.VISIBLE);
			chatText.setText(contactDetails.getFormattedName());
		} else {
			chatLabel.setVisibility(View.GONE);
			chatLayout.setVisibility(View.GONE);
		}

		userDirectoryInfo.bindContact(contactDetails);

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getMobileNumber())) {
			mobileLayout.setVisibility(View.VISIBLE);
			mobilePhoneText.setText(contactDetails.getMobileNumber());
			mobileVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + mobilePhoneLabel.getText() + " " + contactDetails.getMobileNumber());
			mobileVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + mobilePhoneLabel.getText() + " " + contactDetails.getMobileNumber());
		} else {
			mobileLayout.setVisibility(View.GONE);
		}
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getOtherNumber())) {
			extensionLayout.setVisibility(View.VISIBLE);
			extensionText.setText(contactDetails.getOtherNumber());
			extensionVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + extensionLabel.getText() + " " + contactDetails.getOtherNumber());
			extensionVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + extensionLabel.getText() + " " + contactDetails.getOtherNumber());
		} else {
			extensionLayout.setVisibility(View.GONE);
		}
		// The web URL row is hidden for every source type.
		webUrlLayout.setVisibility(View.GONE);

		String hgName = contactDetails != null ? contactDetails.getHuntGroupName() : null;
		// The hunt-group name needs both the configuration switch and a non-blank name.
		if (app.getUcConfiguration().isHuntGroupNameEnabled() && !com.belrito.android.util.StringUtils.isBlank(hgName)) {
			hgNameText.setVisibility(View.VISIBLE);
			hgNameText.setText(hgName);
		} else {
			hgNameText.setVisibility(View.GONE);
		}

		if (contactDetails != null && !com.belrito.android.util.StringUtils.isBlank(contactDetails.getLocation())) {
			locationText.setVisibility(View.VISIBLE);
			locationText.setCompoundDrawablesWithIntrinsicBounds(
					PresenceUi.getTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
			locationText.setText(contactDetails.getLocation());
		} else {
			locationText.setVisibility(View.GONE);
			locationText.setCompoundDrawables(null, null, null, null);
			locationText.setText("");
		}

		// contact has one phone number at least
		if (contactDetails != null && contactDetails.hasPhoneNumber()) {
			smsLayout.setVisibility(View.VISIBLE);
		} else {
			smsLayout.setVisibility(View.GONE);
		}

		// hide "Add To Contacts" action if already added
		if (ClientCommonApplication.isImEnabled() && contactDetails != null && (TextUtils.isEmpty(contactDetails.getFormattedName()) || app.getXmppContactManager().getContact(contactDetails.getFormattedName()) == null)) {
			addToImBuddiesLayout.setVisibility(View.VISIBLE);
		} else {
			addToImBuddiesLayout.setVisibility(View.GONE);
		}


		final Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		if (sourceContact instanceof com.belrito.xmpp.android.service.model.Contact) {

			// A custom avatar id loads through the cached loader and tags the view with that id.
			// Otherwise the tag is cleared and initials from the display name are drawn.
			if (!contactDetails.usesDefaultAvatar() && contactDetails.getAvatarId() != null) {
				avatarView.setTag(contactDetails.getAvatarId());
				contactAvatarLoader.loadAvatar(contactDetails.getAvatarId(), avatarView, ContactNames.getFragmentDisplayName(contactDetails));
			} else {
				avatarView.setTag(null);
				AvatarHelper.showInitials(avatarView, ContactNames.getFragmentDisplayName(contactDetails));
			}

			// A room id offers the join-room action; `onClick` then joins the room JID of the
			// matching roster entry.
			if (!TextUtils.isEmpty(contactDetails.getRoomId())) {
				joinRoomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
						PresenceUi.getTintedDrawableMutable(
								R.drawable.myroom_join, R.color.PrimaryButton),
						null, null);
				joinRoomLabel.setText(R.string.join_room);
				joinRoomLabel.setVisibility(View.VISIBLE);
			} else {
				joinRoomLabel.setVisibility(View.GONE);
			}
		} else if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {
			com.belrito.android.xsilibrary.model.Contact contact = (com.belrito.android.xsilibrary.model.Contact) sourceContact;

			// The view is tagged with the directory key before loading. Phone-local results load
			// through the contact photo loader, and others through the cached avatar loader.
			final String contactId = contact.getKey();
			avatarView.setTag(contactId);
			if (contact.isFromLocal()) {
				avatarLoader.loadAvatar(contactId, avatarView, ContactNames.getDirectoryContactName(contact));
			} else {
				ClientCommonApplication.getInstance().getCachedAvatarLoader().loadAvatar(contactId, avatarView, ContactNames.getDirectoryContactName(contact));
			}

			// Directory contacts with a bridge id offer a call-room action, but only with call
			// capability. `BridgeIdLookupTask` may set this label again when it finishes.
			if (!com.belrito.android.util.StringUtils.isBlank(contact.getBridgeId())) {
				if (LicenseManager.getInstance().hasAnyCallCapability()) {
					joinRoomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
							PresenceUi.getTintedDrawableMutable(
									R.drawable.myroom_call, R.color.PrimaryButton),
							null, null);
					joinRoomLabel.setText(R.string.call_room);
					joinRoomLabel.setVisibility(View.VISIBLE);
				} else {
					joinRoomLabel.setVisibility(View.GONE);
				}
			} else {
				joinRoomLabel.setVisibility(View.GONE);
			}
		} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
			// For call records, the address book is searched by number on a worker thread. That
			// thread can only show the action, never hide it.
			Thread lookupThread = new Thread() {
				@Override
				public void run() {
					String number = ((com.belrito.android.xsilibrary.core.CallRecord)sourceContact).getNumber();
					if (ClientCommonApplication.isImEnabled()
							&& !TextUtils.isEmpty(number)
							&& app.getXmppContactManager().getExtendedContact(number) == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addToImBuddiesLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			};
			lookupThread.start();
			CallHistoryManager.populateAvatar((com.belrito.android.xsilibrary.core.CallRecord) sourceContact, avatarView);
			joinRoomLabel.setVisibility(View.GONE);
		}
		// Favorites apply only to stored address-book contacts; the unsaved contact and all other
		// source types hide the row. Icon, description and text follow the current flag.
		if (sourceContact instanceof com.belrito.xmpp.android.extended.Contact &&
				((com.belrito.xmpp.android.extended.Contact) sourceContact).getId() != -10000000) {
			favoriteLayout.setVisibility(View.VISIBLE);
			if (((com.belrito.xmpp.android.extended.Contact)sourceContact).isFavorite()) {
				favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
				favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
				favoriteText.setText(R.string.remove_from_favorites);
			} else {
				favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_off);
				favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.add_to_favorites));
				favoriteText.setText(R.string.add_to_favorites);
			}
		} else {
			favoriteLayout.setVisibility(View.GONE);
		}

		// Presence comes from the roster entry behind the display; without one the status line is
		// hidden.
		if (contactDetails != null && contactDetails.getXmppContact() != null) {
			PresenceUi.applyPresence(contactDetails.getXmppContact(), statusText, 2, true);
		} else {
			statusText.setVisibility(View.GONE);
		}

		// show "Add to Local Contacts" action if phone number
		String phoneNumber = null;
		// Directory results from the phone's own contacts leave `phoneNumber` null, so the
		// add-to-local action stays hidden for them.
		Object phoneSource = contactDetails != null ? contactDetails.getSource() : null;
		if (phoneSource instanceof com.belrito.android.xsilibrary.model.Contact && !((com.belrito.android.xsilibrary.model.Contact)phoneSource).isFromLocal()) {
			phoneNumber = ((com.belrito.android.xsilibrary.model.Contact)phoneSource).getNumber();
		} else if (phoneSource instanceof com.belrito.android.xsilibrary.core.CallRecord) {
			phoneNumber = ((com.belrito.android.xsilibrary.core.CallRecord)phoneSource).getNumber();
		} else if (phoneSource instanceof com.belrito.xmpp.android.extended.Contact) {
			phoneNumber = ((com.belrito.xmpp.android.extended.Contact)phoneSource).getPrimaryNumber();
		}
		// Offered only for numbers PhoneNumberUtils accepts as global numbers. Search results
		// from the phone's own contacts are excluded above. The button opens the local contact
		// when one exists, and otherwise adds one.
		if (!TextUtils.isEmpty(phoneNumber) && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			addToContactsLayout.setVisibility(View.VISIBLE);
			// The lookup in the phone's contacts runs on the calling thread; its result only
			// chooses between the view and add icon and text.
			if (ContactLookup.lookupContactId(getActivity(), phoneNumber) != null) {
				addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
				addToContactsText.setText(R.string.btn_view_local_contact);
			} else {
				addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
				addToContactsText.setText(R.string.btn_search_addcontact);
			}
		} else {
			addToContactsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Video buttons use GONE in every case, unlike voice buttons, which become INVISIBLE without
	 * call capability.
	 */
	private void hideVideoButtons() {
		confVideoButton.setVisibility(View.GONE);
		homeVideoButton.setVisibility(View.GONE);
		workVideoButton.setVisibility(View.GONE);
		mobileVideoButton.setVisibility(View.GONE);
		extensionVideoButton.setVisibility(View.GONE);
	}

	/**
	 * Hiding releases focus and the keyboard; showing again reports the current contact as shown,
	 * but does not reload the card.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			releaseFocus();
			hideKeyboard();
		} else if (contactDetails != null) {
			this.showContact(contactDetails);
		}
	}

	/**
	 * Directory results and call records are fully handled in the first block and always return
	 * there. Everything after it deals with roster and address-book contacts, whose actions depend
	 * on having a JID. A null `contactDetails` ignores the click.
	 */
	@Override
	public void onClick(View view) {
		com.belrito.android.logging.Logger.verbose(TAG, "onClick()#started   view=" + view);
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (contactDetails == null) {
			return;
		}
		{
			Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
			if (sourceContact instanceof com.belrito.android.xsilibrary.model.Contact) {

				com.belrito.android.xsilibrary.model.Contact xsiContact = (com.belrito.android.xsilibrary.model.Contact)sourceContact;
				// The chooser lists number, extension and mobile in that order, skipping empty
				// ones. Example: a remote directory result with number and mobile only gives a
				// two-entry list.
				if (view == smsButton) {
					ArrayList<String> contactNumbers = new ArrayList<String>();
					if (!TextUtils.isEmpty(xsiContact.getNumber())) {
						contactNumbers.add(xsiContact.getNumber());
					}
					if (!TextUtils.isEmpty(xsiContact.getExtension())) {
						contactNumbers.add(xsiContact.getExtension());
					}
					if (!TextUtils.isEmpty(xsiContact.getMobile())) {
						contactNumbers.add(xsiContact.getMobile());
					}
					// Search results from the phone's contacts also offer the work number, taken
					// from the business number or from the phone number.
					if (xsiContact.isFromLocal()) {
						String businessPhone = getContactNumber(xsiContact);
						if (!TextUtils.isEmpty(businessPhone)) {
							contactNumbers.add(businessPhone);
						}
					}
					ActivityHelper.showNumberChooser(getActivity(), contactNumbers, ContactNames.getDirectoryContactName(xsiContact));
					return;
				} else if (view == addToContactsButton) {
					ContactLookup.openOrAddContact(getActivity(), xsiContact.getNumber(), ContactNames.getDirectoryContactName(xsiContact), xsiContact.getEmailAddress());
				} else if (view == addToImButton) {
					// Without an IM id the add screen opens, prefilled with the first non-empty
					// value among number, extension, mobile and local number, plus the contact's
					// name.
					String chatId = xsiContact.getImpId();
					if (TextUtils.isEmpty(chatId)) {
						Intent intent = new Intent(getActivity(), ContactAddActivity.class);
						intent.putExtra(ContactAddFragment.extraAction, ContactAddFragment.actionAddIm);

						String number = "";
						if (!TextUtils.isEmpty(xsiContact.getNumber())) {
							number = xsiContact.getNumber();
						} else if (!TextUtils.isEmpty(xsiContact.getExtension())) {
							number = xsiContact.getExtension();
						} else if (!TextUtils.isEmpty(xsiContact.getMobile())) {
							number = xsiContact.getMobile();
						} else if (xsiContact.getLocalNumber() != null && !TextUtils.isEmpty(xsiContact.getLocalNumber().getNumber())) {
							number = xsiContact.getLocalNumber().getNumber();
						}
						intent.putExtra("extra_number", number);
						intent.putExtra("extra_name", xsiContact.getName());
						startActivity(intent);
					} else if (ClientCommonApplication.getInstance().getXmppContactManager().getContact(chatId) != null) {
						String text;
						try {
							text = getString(R.string.search_exists, chatId);
						} catch (Exception e) {
							text = getString(R.string.search_exists);
						}

						Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
					} else {

						if (ClientCommonApplication.isImEnabled()) {
							// An id with no '@', or one starting with it, gets a domain appended
							// through `R.string.uri`. The domain is the part after '@' in the IM
							// login, or the configured IM domain when the login has no '@'. Adding
							// one's own account is refused with a reminder.
							if (chatId.indexOf('@') <= 0) {
								// make sip uri
								String sipAcc = ClientCommonApplication.getInstance().getUcConfiguration().getImLogin();
								String domain = ClientCommonApplication.getInstance().getUcConfiguration().getImDomain();
								if (!TextUtils.isEmpty(sipAcc) && sipAcc.indexOf('@') >= 0) {
									domain = sipAcc.substring(sipAcc.indexOf('@') + 1);

								}
								chatId = getString(R.string.uri, chatId, domain);
							}


							if (chatId.equalsIgnoreCase(ClientCommonApplication.getInstance().getUcConfiguration().getImLogin())) {
								Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
								return;
							}
						} else {
							// Without IM, both ids are normalised to "sip:user@domain" and
							// compared ignoring case. Example: "1001" becomes "sip:1001@" followed
							// by the configured SIP domain.
							if (!chatId.contains("sip:")) {
								chatId = "sip:" + chatId;
							}
							if (!chatId.contains("@")) {
								chatId += "@" + ClientCommonApplication.getInstance().getUcConfiguration().getSipDomain();
							}
							String currentSipId = ClientCommonApplication.getInstance().getUcConfiguration().getSipUserId();
							if (!currentSipId.contains("sip:")) {
								currentSipId = "sip:" + currentSipId;
							}
							if (!currentSipId.contains("@")) {
								currentSipId += "@" + ClientCommonApplication.getInstance().getUcConfiguration().getSipDomain();
							}
							if (chatId.equalsIgnoreCase(currentSipId)) {
								Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// The add task runs only after the address book has finished syncing, and
						// reports success to `onContactAdded`, which hides the add row.
						if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().isSyncComplete()) {
							searchTask = new com.belrito.android.common.contactadd.ContactAddTask(getActivity(), chatId, xsiContact.getName());
							searchTask.setListener(ContactCardFragment.this);
							searchTask.execute();
						} else {
							Toaster.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
						}
					}
				} else if (view == chatButton || view == chatLabel) {

					// Uses the same domain completion as the add action. An existing roster entry
					// is preferred; otherwise a contact is built from the URI. The chat opens only
					// when the host activity implements `ChatHost`.
					String xmppAccount = xsiContact.getImpId();
					ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
					if (xmppAccount.indexOf('@') <= 0) {
						// make sip uri
						String sipAcc = ClientCommonApplication.getInstance().getUcConfiguration().getImLogin();
						String domain = ClientCommonApplication.getInstance().getUcConfiguration().getImDomain();
						if (!TextUtils.isEmpty(sipAcc) && sipAcc.indexOf('@') >= 0) {
							domain = sipAcc.substring(sipAcc.indexOf('@') + 1);

						}
						xmppAccount = getString(R.string.uri, xmppAccount, domain);
					}
					XmppContactManager contactsModel = clientApplication.getXmppContactManager();
					com.belrito.android.groupchat.XmppContact contact = contactsModel.getContact(xmppAccount);

					if (contact == null) {
						contact = com.belrito.android.groupchat.XmppContactManager.createContactFromUri(xmppAccount);
					}

					ChatManager chatManager = ChatManager.getInstance();
					ChatBean chatBean = chatManager.getOrCreateChat(contact);

					if (chatBean != null) {
						FragmentActivity activity = getActivity();
						if (activity instanceof ChatHost) {
							((ChatHost)activity).showChat(chatBean);
						}
					}

				} else if (view == myRoomCallButton || view == joinRoomLabel) {
					// The address is set from `previousRoomId` only when it differs from the
					// bridge id. With a blank address a SIP URL is built from the bridge user
					// part, the room id and the bridge's '@' suffix. Example: bridge "4000@host"
					// and room "77" give "sip:4000;roomid=77@host". A set address is dialled
					// through the conference dial string instead.
					FragmentActivity activity = getActivity();

					ConferenceData confData = new ConferenceData();
					confData.setType("UVS");
					confData.setBridgeId(xsiContact.getBridgeId());
					confData.setRoomId(xsiContact.getRoomId());

					if (xsiContact.getBridgeId() != null && !xsiContact.getBridgeId().equals(previousRoomId)) {
						confData.setAddress(previousRoomId);
					}
					CallHelper callHelper = new CallHelper(activity);

					if (com.belrito.android.util.StringUtils.isBlank(confData.getAddress())) {
						String conferenceId = xsiContact.getBridgeId();
						String roomId = xsiContact.getRoomId();

						StringBuffer sipDest = new StringBuffer();
						sipDest.append("sip:");

						if (!TextUtils.isEmpty(conferenceId)) {
							if (conferenceId.contains("@")) {
								sipDest.append(conferenceId.substring(0, conferenceId.indexOf("@")));
							} else {
								sipDest.append(conferenceId);
							}
						}
						sipDest.append(";roomid=");
						sipDest.append(roomId);

						if (!TextUtils.isEmpty(conferenceId) && conferenceId.contains("@")) {
							sipDest.append(conferenceId.substring(conferenceId.indexOf("@")));
						}

						callHelper.makeVoiceCallToURL(sipDest.toString(), confData);
					} else {
						callHelper.makeVoiceCall(confData.getDialString(), confData);
					}

				}

				return;
			} else if (sourceContact instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				com.belrito.android.xsilibrary.core.CallRecord callRecord = (com.belrito.android.xsilibrary.core.CallRecord) sourceContact;

				if (view == smsButton) {
					ActivityHelper.sendSms(getActivity(), callRecord.getNumber());
					return;
				} else if (view == addToContactsButton) {
					ContactLookup.openOrAddContact(getActivity(), callRecord.getNumber(), ContactNames.getFormattedFragmentName(contactDetails), null);
					return;
				} else if (view == addToImButton) {
					Intent intent = new Intent(getActivity(), ContactAddActivity.class);
					intent.putExtra(ContactAddFragment.extraAction, ContactAddFragment.actionAddIm);
					intent.putExtra("extra_number", callRecord.getNumber());
					intent.putExtra("extra_name", callRecord.getName());
					startActivity(intent);
					return;
				}

				return;
			}
		}

		// Roster and address-book handling. `xmppAccount` is the first JID of an address-book
		// entry, or the roster entry's JID. When it is null, the chat, add-to-IM and join-room
		// actions do nothing.
		com.belrito.xmpp.android.service.model.Contact contact = null;

		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		if (sourceContact instanceof com.belrito.xmpp.android.service.model.Contact) {
			contact = (com.belrito.xmpp.android.service.model.Contact) sourceContact;
		}

		String xmppAccount = null;
		if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
			List<String> jidList = ((com.belrito.xmpp.android.extended.Contact) contact).getJids();
			if (!jidList.isEmpty()) {
				xmppAccount = jidList.get(0);
			}
		} else if (contact instanceof com.belrito.android.groupchat.XmppContact) {
			xmppAccount = ((com.belrito.android.groupchat.XmppContact) contact).getJid();
		}


		if (xmppAccount != null && (view == chatButton || view == chatLabel)) {
			com.belrito.android.logging.Logger.info(TAG, "onClick()#btnchat");


			com.belrito.android.logging.Logger.warn(TAG, "Here we start initializing the XMPP chat window");
			// The live roster entry for the JID is preferred, so the chat uses current roster
			// state. Only when none exists is one converted from the address-book entry.
			if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
				final XmppContactManager contactsModel = app.getXmppContactManager();
				com.belrito.android.groupchat.XmppContact chatPartner = contactsModel.getContact(xmppAccount);
				if (chatPartner == null) {
					chatPartner = com.belrito.android.groupchat.XmppContactManager.fromExtendedContact((com.belrito.xmpp.android.extended.Contact) contact);
				}
				openChatWindow(chatPartner);
			} else {
				openChatWindow((com.belrito.android.groupchat.XmppContact)contact);
			}
			return;
		} else if (xmppAccount != null && view == addToImButton) {
			final XmppContactManager contactsModel = app.getXmppContactManager();
			com.belrito.android.groupchat.XmppContact existingContact = contactsModel.getContact(xmppAccount);
			if (existingContact != null) {
				String text;
				try {
					text = getString(R.string.search_exists, xmppAccount);
				} catch (Exception e) {
					text = getString(R.string.search_exists);
				}

				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
				return;
			} else {

				String imAccLogin = app.getUcConfiguration().getImLogin();

				if (xmppAccount.equalsIgnoreCase(imAccLogin)) {
					Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
					return;
				}

				if (contact instanceof com.belrito.android.groupchat.XmppContact && ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().isSyncComplete()) {
					searchTask = new com.belrito.android.common.contactadd.ContactAddTask(getActivity(), xmppAccount, null);
					searchTask.execute();
				} else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
					com.belrito.android.groupchat.XmppContact xmppContact = com.belrito.android.groupchat.XmppContactManager.fromExtendedContact((com.belrito.xmpp.android.extended.Contact) contact);
					ClientCommonApplication.getInstance().getXmppManager().addContact(xmppContact);
				} else {
					Toaster.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
				}
			}
		} else if (view == addToContactsButton) {
			if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
				com.belrito.xmpp.android.extended.Contact extContact = ((com.belrito.xmpp.android.extended.Contact)contact);
				ContactLookup.openOrAddContact(getActivity(), extContact.getPrimaryNumber(), ContactNames.getFormattedName(extContact), extContact.getEmail());
			}
		} else if (xmppAccount != null && view == joinRoomLabel) {
			if (ClientCommonApplication.getInstance().isConnected()) {
				XmppContactManager contactsModel = app.getXmppContactManager();
				com.belrito.android.groupchat.XmppContact destinationContact = contact instanceof com.belrito.xmpp.android.extended.Contact
						? contactsModel.getContact(xmppAccount)
								: (com.belrito.android.groupchat.XmppContact) contact;
						if (destinationContact != null) {
							app.getXmppManager().joinRoom(destinationContact.getRoomJid());
						}
			} else {
				Toast.makeText(appContext,R.string.connectionlost, Toast.LENGTH_SHORT).show();
			}
		} else if (view == smsButton) {
			String title = ContactNames.getContactName((com.belrito.xmpp.android.service.model.Contact)contact);

			ArrayList<String> contactNumbers = new ArrayList<String>();

			if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
				for (com.belrito.xmpp.android.extended.ContactNumber phoneNumber : ((com.belrito.xmpp.android.extended.Contact)contact).getNumbers()) {
					contactNumbers.add(phoneNumber.getNumber());
				}
			} else if (!TextUtils.isEmpty(((com.belrito.android.groupchat.XmppContact)contact).getPhoneNumber()) &&
					!TextUtils.isEmpty(UriUtils.extractNumber(((com.belrito.android.groupchat.XmppContact)contact).getPhoneNumber()))) {
				contactNumbers.add(((com.belrito.android.groupchat.XmppContact)contact).getPhoneNumber());
			}

			ActivityHelper.showNumberChooser(getActivity(), contactNumbers, title);
		} else if(view == freeText) {
			if (!TextUtils.isEmpty(freeText.getText())) {
				Intent intent = new Intent(
						getActivity(),
						ExpandedIMStatusActivity.class);
				intent.putExtra("extra_contact_name",
						nameText.getText().toString());

				intent.putExtra("extra_contact_status",
						freeText.getText().toString());

				startActivity(intent);
			}
		} else if(view == favoriteButton) {
			if (ClientCommonApplication.getInstance().isConnected()) {

				if (contact instanceof com.belrito.xmpp.android.extended.Contact){

					ContactStore addressBook = app.getXmppContactManager().getAddressBook();
					// the card may show the copy enriched from the directory: the mark goes on the address book's entry
					com.belrito.xmpp.android.extended.Contact extendedCon = addressBook.getContact(((com.belrito.xmpp.android.extended.Contact)contact).getId());
					ContactGroup favoriteGroup = addressBook.getFavorites();
					boolean addToFavorites = !((com.belrito.xmpp.android.extended.Contact)contact).isFavorite();
					extendedCon.setFavorite(addToFavorites);

					if(addToFavorites){
						favoriteGroup.addContact(extendedCon);
					}else{
						favoriteGroup.removeContact(extendedCon);
					}
					refreshOptionsMenu();
					app.getXmppManager().editGroupInAddressbook(favoriteGroup, addressBook);
					app.getXmppContactManager().notifyContactsChanged();
					syncContactInfo();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
			}
		}

		com.belrito.android.logging.Logger.debug(TAG, "onClick()#finished");
	}

	/**
	 * Does nothing when no chat can be created, or when the host activity cannot show chats.
	 */
	private void openChatWindow(com.belrito.android.groupchat.XmppContact chatPartner) {
		ChatManager chatManager = ChatManager.getInstance();
		ChatBean chatBean = chatManager.getOrCreateChat(chatPartner);

		if (chatBean != null) {
			FragmentActivity activity = getActivity();
			if (activity instanceof ChatHost) {
				((ChatHost)activity).showChat(chatBean);
			}
		}
	}

	/**
	 * Covers both layouts: the activity menu on tablets, and the toolbar menu on phones. The
	 * toolbar menu is passed straight to `onPrepareOptionsMenu` because the activity does not
	 * manage it.
	 */
	public final void refreshOptionsMenu() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		if (toolBar != null) {
			onPrepareOptionsMenu(toolBar.getMenu());
		}
	}

	/**
	 * Only tablets inflate here; phones inflate the same menu into the toolbar in `onCreateView`.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!ClientCommonApplication.getInstance().isTabletLayout()) {
			return;
		}

		inflater.inflate(R.menu.contactcard, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Items may be missing from the menu, hence the null checks. Directory results and an empty
	 * card hide edit, subscribe and remove. Call records hide edit and subscribe and leave remove
	 * as it is.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem edit = menu.findItem(R.id.edit);
		MenuItem subscribe = menu.findItem(R.id.subscribe);
		MenuItem remove = menu.findItem(R.id.remove);
		Object contact = contactDetails != null ? contactDetails.getSource() : null;
		if (contact == null || (contact instanceof com.belrito.android.xsilibrary.model.Contact) || (contact instanceof com.belrito.android.xsilibrary.core.CallRecord)) {
			if (edit != null) {
				edit.setVisible(false);
			}

			if (subscribe != null) {
				subscribe.setVisible(false);
			}

			if (contact == null || contact instanceof com.belrito.android.xsilibrary.model.Contact) {
				if (remove != null) {
					remove.setVisible(false);
				}
			}

			return;
		}

		// The unsaved contact cannot be edited because it has no address-book entry to open.
		if (contact instanceof com.belrito.xmpp.android.extended.Contact
				&& ((com.belrito.xmpp.android.extended.Contact) contact).getId() != -10000000) {
			if (edit != null) {
				edit.setVisible(true);
				edit.setTitle(R.string.edit);
			}
		} else if (edit != null) {
			edit.setVisible(false);
		}

		LicenseManager licenseManager = LicenseManager.getInstance();
		// The subscribe title reflects the roster state of the first JID. An address-book entry
		// with no roster entry is offered subscribe, and an entry with no JIDs, or the unsaved
		// contact, hides the item.
		if (licenseManager.isXmppEnabled()) {
			if (contact instanceof com.belrito.android.groupchat.XmppContact) {
				if (subscribe != null) {
					if (((com.belrito.android.groupchat.XmppContact)contact).isUnsubscribed()) {
						subscribe.setTitle(R.string.contextmenu_subscribe);
					} else {
						subscribe.setTitle(R.string.contextmenu_unsubscribe);
					}
				}
			} else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {

				if (subscribe != null) {
					List<String> jidList = ((com.belrito.xmpp.android.extended.Contact) contact).getJids();
					if (jidList.size() > 0 && ((com.belrito.xmpp.android.extended.Contact) contact).getId() != -10000000) {
						subscribe.setVisible(true);
						com.belrito.android.groupchat.XmppContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jidList.get(0));
						if (xmppContact == null || xmppContact.isUnsubscribed()) {
							subscribe.setTitle(R.string.contextmenu_subscribe);
						} else {
							subscribe.setTitle(R.string.contextmenu_unsubscribe);
						}
					} else {
						subscribe.setVisible(false);
					}
				}
			}
		}

		// This block runs last, so it settles edit and remove for every source that reaches it.
		// Roster entries and the unsaved contact hide both, and any other source shows both.
		if (!(contact instanceof com.belrito.android.groupchat.XmppContact)
				&& (!(contact instanceof com.belrito.xmpp.android.extended.Contact)
						|| ((com.belrito.xmpp.android.extended.Contact) contact).getId() != -10000000)) {
			if (edit != null) {
				edit.setVisible(true);
				edit.setTitle(R.string.edit);
			}
			if (remove != null) {
				remove.setVisible(true);
				remove.setTitle(R.string.remove);
			}
		} else {
			if (edit != null) {
				edit.setVisible(false);
			}
			if (remove != null) {
				remove.setVisible(false);
			}
		}
	}

	/**
	 * The item is passed to the superclass first and then handled here. Subscribe toggles against
	 * the current roster state and needs a connection. Remove and edit return true once acted on.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		com.belrito.android.logging.Logger.verbose(TAG, "onOptionsItemSelected()#started   item="+item);
		boolean consumed = false;
		super.onOptionsItemSelected(item);
		final Object target = contactDetails != null ? contactDetails.getSource() : null;
		if (item.getItemId() == R.id.subscribe) {
			if (!ClientCommonApplication.getInstance().isConnected()) {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
				return false;
			}

			if (target instanceof com.belrito.android.groupchat.XmppContact) {
				com.belrito.android.groupchat.XmppContact xmppContact = (com.belrito.android.groupchat.XmppContact) target;
				if (xmppContact.isUnsubscribed()) {
					ClientCommonApplication.getInstance().getXmppManager().requestSubscription(xmppContact.getJid());
				} else {
					ClientCommonApplication.getInstance().getXmppManager().unsubscribeContact(xmppContact.getJid());
				}
			} else if (target instanceof com.belrito.xmpp.android.extended.Contact) {
				List<String> jidList = ((com.belrito.xmpp.android.extended.Contact) target).getJids();
				if (jidList.size() > 0) {
					String jsid = jidList.get(0);
					com.belrito.android.groupchat.XmppContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jsid);
					if (xmppContact != null && !xmppContact.isUnsubscribed()) {
						ClientCommonApplication.getInstance().getXmppManager().unsubscribeContact(jsid);
					} else {
						ClientCommonApplication.getInstance().getXmppManager().requestSubscription(jsid);
					}
				}
			}
		}

		// Call records are removed without a connection check or a confirmation. Other contacts
		// need a connection and a confirmed dialog before `RemoveContactTask` runs.
		if (item.getItemId() == R.id.remove) {
			if (target instanceof com.belrito.android.xsilibrary.core.CallRecord) {
				if (callLogChangedListener != null) {
					callLogChangedListener.onCallLogDeleted((com.belrito.android.xsilibrary.core.CallRecord) target);
				}
				FragmentActivity activity = getActivity();
				if (!isDetached() && activity != null && !activity.isFinishing()) {
					activity.onBackPressed();
				}
				consumed = true;
			} else if (ClientCommonApplication.getInstance().isConnected()) {
				ButtonDialog.Builder builder = new ButtonDialog.Builder(getActivity());
				builder.setMessageById(R.string.deletecontactremind);
				builder.setTitleById(R.string.contact_delete);
				builder.setPositiveButton(R.string.call_ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RemoveContactTask removeContactTask = new RemoveContactTask(
								(com.belrito.xmpp.android.service.model.Contact) target);
						removeContactTask.execute();
					}
				});
				builder.setNegativeButton(R.string.call_cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				consumed = true;
			} else {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
			}
		}

		if (item.getItemId() == R.id.edit) {
			if (!ClientCommonApplication.getInstance().isConnected()) {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
			} else {
				// Edit opens the add screen in edit mode with the address-book id; the menu shows
				// it only for stored address-book contacts.
				Intent intent = new Intent(appContext, ContactAddActivity.class);
				intent.putExtra(ContactAddFragment.extraAction, ContactAddFragment.actionEditContact);
				intent.putExtra("extra_contact_id", ((com.belrito.xmpp.android.extended.Contact)target).getId());
				startActivity(intent);
				consumed = true;
			}
		}

		return consumed;
	}

	/**
	 * Removes a roster or address-book contact off the UI thread, with a progress dialog shown on
	 * the fragment's activity. Success shows the removal and goes back; failure, which happens
	 * only when the fragment was detached when the background work began, shows a toast.
	 */
	protected final class RemoveContactTask extends AsyncTask<Void, Void, Boolean> {

		private com.belrito.xmpp.android.service.model.Contact contact;

		public RemoveContactTask(com.belrito.xmpp.android.service.model.Contact contact) {
			this.contact = contact;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Activity activity = getActivity();
			if (activity != null && !isDetached()) {
				String text = getString(R.string.processing);
				progressDialog = ProgressDialog.show(activity, "", text, true);
			}
		}

		@Override
		protected Boolean doInBackground(Void ... p) {

			boolean success = true;
			if (getActivity() == null || isDetached()) {
				success = false;
			} else {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				com.belrito.android.groupchat.XmppContactManager contactManager = app.getXmppContactManager();
				// For a roster entry, a subscription request is sent and the chat history is
				// cleared; the address book is not touched.
				if (contact instanceof com.belrito.android.groupchat.XmppContact) {
					getActivity();
					contactManager.sendSubscriptionRequest(((com.belrito.android.groupchat.XmppContact) contact).getJid());

					ChatManager chatManager = ChatManager.getInstance();
					chatManager.clearHistory(((com.belrito.android.groupchat.XmppContact) contact).getJid());
				} else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
					com.belrito.xmpp.android.extended.Contact extContact = ((com.belrito.xmpp.android.extended.Contact)contact);
					List<String> contactList = extContact.getJids();
					if (!contactList.isEmpty()) {
						String sipUri = contactList.get(0);
						getActivity();
						contactManager.sendSubscriptionRequest(sipUri);

						ChatManager chatManager = ChatManager.getInstance();
						chatManager.clearHistory(sipUri);

						// Polls the roster until the entry disappears, sleeping 5000 ms between
						// checks and stopping after 60000 ms in total, at most 12 waits. An
						// interrupted sleep still counts toward the total.
						int timeout = 0;
						com.belrito.android.groupchat.XmppContact xmppContact = contactManager.getContact(sipUri);
						while (xmppContact != null && timeout < 60000) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}
							timeout += 5000;

							xmppContact = contactManager.getContact(sipUri);
						}
					}
					// The address-book entry is removed locally and on the server even when it had
					// no JID or the roster entry never disappeared.
					ContactStore addressBook = contactManager.getAddressBook();
					addressBook.removeContact(extContact);
					app.getXmppManager().removeContactFromAddressbook(extContact, contactManager.getAddressBook());

					contactManager.notifyContactsChanged();
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dismissProgressDialog();

			// The result is ignored once the fragment is detached. The dialog is dismissed first
			// so it does not outlive the task.
			if (!isDetached()) {
				if (!success) {
					Toast.makeText(appContext, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
				} else {

					notifyContactRemoved();
					Activity activity = getActivity();
					if (activity != null) {
						activity.onBackPressed();
					}
				}
			}
		}
	}

	/**
	 * Both overloads reduce the change to a JID and refresh only when it matches the shown
	 * contact. An address-book entry without JIDs is ignored.
	 */
	@Override
	public final synchronized void onContactChanged(com.belrito.android.groupchat.XmppContact contact) {
		String contactJid = contact.getJid();
		handleContactUpdate(contactJid);
	}

	@Override
	public final void onContactChanged(com.belrito.xmpp.android.extended.Contact xmppContact) {
		if (!xmppContact.getJids().isEmpty()) {
			String contactJid = xmppContact.getJids().get(0);
			handleContactUpdate(contactJid);
		}
	}

	/**
	 * Only the first JID of an address-book contact is compared, so a change to a secondary JID
	 * does not refresh the card. Other source types are never refreshed here.
	 */
	private void handleContactUpdate(String contactJid) {
		if (contactDetails != null) {
			boolean syncInfo = false;
			Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
			if (sourceContact instanceof com.belrito.xmpp.android.extended.Contact) {

				if (!((com.belrito.xmpp.android.extended.Contact)sourceContact).getJids().isEmpty() &&
						((com.belrito.xmpp.android.extended.Contact)sourceContact).getJids().get(0).equals(contactJid)) {
					syncInfo = true;
				}
			} else if (sourceContact instanceof com.belrito.android.groupchat.XmppContact &&
					contactJid.equals(((com.belrito.android.groupchat.XmppContact)sourceContact).getJid())) {
				syncInfo = true;
			}

			if (syncInfo) {
				syncContactInfo();
			}
		}
	}

	/**
	 * Re-reads the newest stored copy of the shown contact. The unsaved contact is rebuilt from
	 * its first JID, a roster entry prefers its address-book entry, and an address-book entry is
	 * fetched by id. The view rebuild is posted to `handler`, so this method can be called from
	 * any thread.
	 */
	private void syncContactInfo() {
		com.belrito.android.logging.Logger.verbose(TAG, "syncContactInfo()#started");
		Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
		if (contactDetails != null && sourceContact instanceof com.belrito.xmpp.android.service.model.Contact) {
			com.belrito.xmpp.android.service.model.Contact contact = (com.belrito.xmpp.android.service.model.Contact) sourceContact;
			com.belrito.xmpp.android.service.model.Contact updatedContact = null;

			XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
			if (contact.getId() == -10000000) {
				contact = com.belrito.android.groupchat.XmppContactManager.createContactFromUri(((com.belrito.xmpp.android.extended.Contact)contact).getJids().get(0));
			}
			if (contact instanceof com.belrito.android.groupchat.XmppContact) {

				ContactStore addressBook = xmppContactManager.getAddressBook();
				List<com.belrito.xmpp.android.extended.Contact> contacts = addressBook
						.getContactsByJid(((com.belrito.android.groupchat.XmppContact) contact)
								.getJid());
				if (contacts != null && !contacts.isEmpty()) {
					updatedContact = contacts.get(0);
				} else {
					updatedContact = xmppContactManager.getContact(((com.belrito.android.groupchat.XmppContact) contact).getJid());
				}
			} else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
				updatedContact = xmppContactManager.getAddressBook().getContact(
						((com.belrito.xmpp.android.extended.Contact) contact).getId());
			}

			if(updatedContact != null){
				contactDetails.setContact(updatedContact);
			}

			// The post runs later, so it checks again that the fragment still has an activity and
			// is attached before touching views.
			handler.post(new Runnable() {
				@Override
				public void run() {
					com.belrito.android.logging.Logger.verbose(TAG, "syncContactInfo()#run()#started");
					{
						Activity activity = getActivity();
						if (activity == null || isDetached()) {
							return;
						}
					}
					initContactData();

					com.belrito.android.logging.Logger.debug(TAG, "syncContactInfo()#run()#finished");
				}
			});
			com.belrito.android.logging.Logger.debug(TAG, "onContactDataChanged()#finished");
		}
	}

	/**
	 * Safe to call repeatedly, and also when no dialog has been created.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Mirrors the registration in `onCreateView`, then dismisses the remove dialog and cancels a
	 * pending add task so neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactsListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedListener(this);

		dismissProgressDialog();
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		super.onDestroy();
	}

	/**
	 * A reload request re-reads the contact from the stores, the same as a matching contact
	 * change.
	 */
	@Override
	public final void onReloadRequested() {
		syncContactInfo();
	}

	@Override
	public final void onExpandRequested() {
	}

	/**
	 * The login check repeats here because a session can end while the card is in the background.
	 * Label texts are reset on every resume, before `initContactData` builds content descriptions
	 * from them. For directory results and call records, `updateContactViews` may then replace the
	 * work label.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!( ClientCommonApplication.getInstance().isLoggedIn() || com.belrito.android.common.config.PreferenceStore.isDemoMode())) {
			getActivity().finish();
			return;
		} else {
			callLabel.setText(R.string.text_call);
			chatLabel.setText(R.string.chat);
			workPhoneLabel.setText(R.string.work_phone);
			extensionLabel.setText(R.string.work_extension);
			mobilePhoneLabel.setText(R.string.mobile_phone);
			personalPhoneLabel.setText(R.string.personal_phone);
			dialInLabel.setText(R.string.dial_in_number);
			confIdLabel.setText(R.string.pre_bridge_conf_id);
			confPinLabel.setText(R.string.pre_bridge_security_pin);
			imAddressLabel.setText(R.string.im_address);
			addToImBuddiesText.setText(R.string.btn_search_add_to_contacts);
			sendSmsText.setText(R.string.send_personal_sms);
			webUrlLabel.setText(R.string.web_url);
			myRoomLabel.setText(R.string.my_room);

			initContactData();
			loadContactExtras();

			if (toolBar != null) {
				// The toolbar title is announced for accessibility once the card has been filled.
				AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolBar.getTitle());
			}
		}
	}


	/**
	 * Runs only for address-book contacts when both XSI and contact enrichment are enabled. A copy
	 * takes the identity fields and the first number of each of six number types. It is then
	 * enriched from an enterprise directory search on the first JID. An `XsiException` or a copy
	 * without a JID leaves the card unchanged.
	 */
	private void loadContactExtras() {
		Object sContact = contactDetails != null ? contactDetails.getSource() : null;
		if (sContact instanceof com.belrito.xmpp.android.extended.Contact && ClientCommonApplication.getInstance().getUcConfiguration().isXsiEnabled()
				&& ClientCommonApplication.getInstance().getUcConfiguration().isContactEnrichmentEnabled()) {
			final Object contact = sContact;
			new Thread() {
				@Override
				public void run() {
					com.belrito.xmpp.android.extended.Contact extContact = (com.belrito.xmpp.android.extended.Contact)contact;


					final com.belrito.xmpp.android.extended.Contact extendedContact = new com.belrito.xmpp.android.extended.Contact();
					extendedContact.setId(extContact.getId());
					extendedContact.setDisplayName(extContact.getDisplayName());
					extendedContact.setFavorite(extContact.isFavorite());
					extendedContact.setNickname(extContact.getNickname());
					extendedContact.setFirstName(extContact.getFirstName());
					extendedContact.setLastName(extContact.getLastName());
					extendedContact.setAvatar(extContact.getAvatar());
					extendedContact.setEmail(extContact.getEmail());
					extendedContact.setCompany(extContact.getCompany());
					extendedContact.setTitle(extContact.getJobTitle());
					extendedContact.setDepartment(extContact.getDepartment());
					extendedContact.setAddress(new com.belrito.xmpp.android.extended.Address(extContact));
					extendedContact.setWebUrl(extContact.getWebUrl());


					if (!extContact.getJids().isEmpty()) {
						extendedContact.addJid(extContact.getJids().get(0));
					}

					extendedContact.setFirstName(extContact.getFirstName());
					extendedContact.setLastName(extContact.getLastName());

					if (!extContact.getWorkNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getWorkNumbers().get(0));
					}
					if (!extContact.getMobileNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getMobileNumbers().get(0));
					}
					if (!extContact.getHomeNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getHomeNumbers().get(0));
					}
					if (!extContact.getExtensionNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getExtensionNumbers().get(0));
					}
					if (!extContact.getOtherNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getOtherNumbers().get(0));
					}
					if (!extContact.getConferenceNumbers().isEmpty()) {
						extendedContact.addNumber(extContact.getConferenceNumbers().get(0));
					}

					ClientCommonApplication clientApp = ClientCommonApplication.getInstance();
					boolean shouldUpdate = false;

					XsiClient client = clientApp.getXsiClient();
					if (!extendedContact.getJids().isEmpty()) {
						try {
							shouldUpdate = ContactNames.updateExtendedContact(false, extendedContact, client.searchEnterpriseDirectory(extendedContact.getJids().get(0)));
						} catch (XsiException e) {
						}
					}
					// The enriched copy replaces the display only when it changed, the address
					// book has synced and the fragment is still live. It keeps the original id,
					// which is why the favorite action re-reads the stored entry by id.
					if (shouldUpdate && clientApp.getXmppContactManager().getAddressBook().isSyncComplete()) {
						if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Only `populateContact` runs here, not `updateContactViews`,
									// so call buttons and menu keep the state computed for the
									// previous display.
									contactDetails = new ContactDisplay(extendedContact);
									populateContact(contactDetails);
								}
							});
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Exposes the focus container bound in `onCreateView`; null before the view exists.
	 */
	protected final View getFocusPool() {
		return focusPool;
	}

	/**
	 * Called by the `EmailAdapter` that `updateContactViews` creates with this fragment; it opens
	 * a mail composer addressed through a mailto URI, with an empty body.
	 */
	@Override
	public final void sendEmail(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(emailIntent);
	}

	/**
	 * Returns "" for a null contact. A blank directory number falls back to the local number, or
	 * to "" when there is none. Example: number "" with local number "5551234" gives "5551234".
	 */
	private static String getContactNumber(com.belrito.android.xsilibrary.model.Contact contact) {
		if (contact == null) {
			return "";
		} else {
			if (com.belrito.android.util.StringUtils.isBlank(contact.getNumber())) {
				return contact.getLocalNumber() != null? contact.getLocalNumber().getNumber() : "";
			} else {
				return contact.getNumber();
			}
		}
	}

	/**
	 * Today's calls show only the time, and older calls show date and time, both in default locale
	 * formats. If formatting a resource with arguments throws, the unformatted string is used. A
	 * null date yields "".
	 */
	private String formatCallTime(Date date) {
		StringBuilder callTime = new StringBuilder();
		if (date != null) {
			if (DateUtils.isToday(date.getTime())) {
				String format = "";
				try {
					format = getActivity().getString(R.string.calllog_title_today,
							DateFormat.getTimeInstance().format(date));
				} catch (Exception e) {
					format = getActivity().getString(R.string.calllog_title_today);
				}
				callTime.append(format);
			} else {
				String format = "";
				try {
					format = getActivity().getString(R.string.calllog_title_not_today,
							DateFormat.getDateInstance().format(date),
							DateFormat.getTimeInstance().format(date));
				} catch (Exception e) {
					format = getActivity().getString(R.string.calllog_title_not_today);
				}
				callTime.append(format);
			}
		}
		return callTime.toString();
	}

	/**
	 * Resolves a directory contact's bridge id to a dialable number in the background, then fills
	 * the room row and the call-room label. The result is applied only if the card still shows the
	 * same contact object, so a lookup for an earlier contact is dropped.
	 */
	private final class BridgeIdLookupTask extends AsyncTask<Void, Void, com.belrito.android.xsilibrary.model.Contact> {

		private com.belrito.android.xsilibrary.model.Contact contact;

		public BridgeIdLookupTask(com.belrito.android.xsilibrary.model.Contact contact) {
			this.contact = contact;
		}

		@Override
		protected com.belrito.android.xsilibrary.model.Contact doInBackground(Void... params) {

			return lookupBridgeInfo();
		}

		@Override
		protected void onPostExecute(com.belrito.android.xsilibrary.model.Contact bridgeContact) {
			super.onPostExecute(bridgeContact);



			Object sourceContact = contactDetails != null ? contactDetails.getSource() : null;
			if (contactDetails != null && contact == sourceContact) {
				String conferenceId = contact.getBridgeId();

				// A result sets both the displayed id and `previousRoomId` to its number, or to
				// its extension when the number is blank. Without a result, `previousRoomId` is
				// cleared and the bridge id is cut at '@'. Example: bridge "4000@host" and room
				// "77" show "4000;77".
				if (bridgeContact != null) {


					if (!com.belrito.android.util.StringUtils.isBlank(bridgeContact.getNumber())) {
						conferenceId = bridgeContact.getNumber();
					} else if (!com.belrito.android.util.StringUtils.isBlank(bridgeContact.getExtension())) {
						conferenceId = bridgeContact.getExtension();
					}

					previousRoomId = conferenceId;
				} else {
					previousRoomId = "";

					if (conferenceId.contains("@")) {
						conferenceId = conferenceId.substring(0, conferenceId.indexOf('@'));
					}
				}

				myRoomText.setText(String.format(
						"%s;%s",
						conferenceId,
						contact.getRoomId()));

				// The room row becomes visible even without call capability, but its buttons are
				// then INVISIBLE and the call-room label is not touched.
				myRoomCallLayout.setVisibility(View.VISIBLE);
				LicenseManager licenseManager = LicenseManager.getInstance();
				if (licenseManager.hasAnyCallCapability()) {
					myRoomButtonsLayout.setVisibility(View.VISIBLE);
					joinRoomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
							PresenceUi.getTintedDrawableMutable(
									R.drawable.myroom_call, R.color.PrimaryButton),
							null, null);
					joinRoomLabel.setText(R.string.call_room);
					joinRoomLabel.setVisibility(View.VISIBLE);
				} else {
					myRoomButtonsLayout.setVisibility(View.INVISIBLE);
				}
			}
		}


		/**
		 * Runs on the task's background thread. An `XsiException` is logged and gives null, which
		 * the post step treats as no bridge found.
		 */
		private com.belrito.android.xsilibrary.model.Contact lookupBridgeInfo() {
			com.belrito.android.xsilibrary.model.Contact bridgeContact = null;

			try {
				bridgeContact = ClientCommonApplication.getInstance().getXsiClient().getBridgeById(
						contact.getBridgeId());
			} catch (XsiException e) {
				com.belrito.android.logging.Logger.error(TAG, "XsiException in BridgeIdLookupTask", e);
			}

			return bridgeContact;
		}

	}

	/**
	 * Reported by the add task started from the directory add-to-IM action; the add row is hidden
	 * only while the fragment is attached and its views exist.
	 */
	@Override
	public final void onContactAdded() {
		if (getActivity() != null && !isDetached() && addToImBuddiesLayout != null) {
			addToImBuddiesLayout.setVisibility(View.GONE);
		}
	}
}
