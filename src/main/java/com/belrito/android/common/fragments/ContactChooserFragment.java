/*
 * Shows a screen for choosing which number to dial, transfer a call to, or add to a conference,
 * for a roster or address-book contact, a directory contact, a call-log record or a typed number.
 * A setter or factory stores one source; updateContactDetails turns it into a card of phone rows
 * and sets selectedNumber, and row clicks can change that selection. The accept buttons, wired by
 * updateActions to suit the request mode, pass selectedNumber to the call controller after a back
 * press closes the chooser. Static helpers place calls without a fragment instance and share one
 * static list dialog for contacts with several numbers. Contact-change callbacks re-render the
 * card when the shown contact is updated.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.listeners.ContactChangedListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.roster.model.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers itself as a ContactChangedListener in onViewCreated and unregisters in onDestroy, so
 * contact updates reach the card only between those two points.
 */
public class ContactChooserFragment extends FocusFragment implements ContactChangedListener {
    private static final String TAG = Logger.getTag(ContactChooserFragment.class);
    /**
     * Static and shared by every instance and by the static callContact, so at most one
     * number-list dialog is referenced at a time; dismissChooser both closes it and clears this
     * field.
     */
    private static ButtonDialog chooserDialog;

    /**
     * Gives the request type that updateActions switches on (1 new call, 2 transfer, 3 conference)
     * and, for transfers, the call type used to check for held calls.
     */
    private ICallRequestMode requestMode;
    /**
     * The four sources below are read in priority order by updateContactDetails: a non-empty
     * pendingNumber wins, then extendedContact, directoryContact and callLogContact; resetState
     * clears all of them.
     */
    private com.belrito.xmpp.android.extended.Contact extendedContact;
    private com.belrito.android.xsilibrary.model.Contact directoryContact;
    private CallRecord callLogContact;
    /**
     * A number typed by the user; when non-empty the card is replaced by a plain dial-number view.
     */
    private String pendingNumber;
    /**
     * The number every accept button acts on; an empty value makes them show a prompt instead of
     * calling.
     */
    private String selectedNumber;

    private TextView titleView;
    private TextView selectionTextView;
    private LinearLayout defaultView;
    private TextView dialedNumberView;
    private ScrollView contactCardView;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;

    private ImageView avatarView;
    private TextView nameView;
    private TextView statusTextView;
    private TextView locationView;

	/**
	 * Captured once when the fragment is constructed and used for the controller, configuration
	 * and contact manager.
	 */
	private ClientCommonApplication app = ClientCommonApplication.getInstance();

    // ScrollView Layouts and items
	private View mobileCheck;
	private View extensionCheck;
	private View conferenceLayout;
	private View homePhoneLayout;
	private View extPhoneLayout;
	private View mobilePhoneLayout;
	private View workPhoneLayout;
	private View phoneLayout;
	private TextView phoneText;
	/**
	 * Rebuilt from whichever source is being shown on every updateContactDetails; the select
	 * methods read their numbers from it, so they must only run after it has been set.
	 */
	private ContactDisplay contactDisplay;
	
	private View workCheck;
	private View homeCheck;
	
	private TextView workPhoneText;
	private TextView homePhoneText;
	private TextView extPhoneText;
	private TextView mobilePhoneText;

	/**
	 * No contact or number is stored, so the card renders its default prompt view.
	 */
	public static ContactChooserFragment newInstance(ICallRequestMode requestMode) {
        ContactChooserFragment c = new ContactChooserFragment();
        c.requestMode = requestMode;
        return c;
    }

    /**
     * A Contact that is not the extended type is not stored, and the fragment shows the default
     * prompt view.
     */
    public static ContactChooserFragment newInstance(ICallRequestMode requestMode, Contact contact) {
        ContactChooserFragment c = new ContactChooserFragment();
        c.requestMode = requestMode;
        if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
            c.extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
        }
        return c;
    }

    /**
     * Stores only the record; selectedNumber is left unset by this factory.
     */
    public static ContactChooserFragment newInstance(ICallRequestMode requestMode, CallRecord callLog) {
        ContactChooserFragment c = new ContactChooserFragment();
        c.requestMode = requestMode;
        c.callLogContact = callLog;
        return c;
    }

    public static ContactChooserFragment newInstance(ICallRequestMode requestMode, com.belrito.android.xsilibrary.model.Contact contact) {
        ContactChooserFragment c = new ContactChooserFragment();
        c.requestMode = requestMode;
        c.directoryContact = contact;
        return c;
    }

    /**
     * Sets pendingNumber only, which puts the view in dial-number mode once it renders.
     */
    public static ContactChooserFragment newInstance(ICallRequestMode requestMode, String number) {
        ContactChooserFragment c = new ContactChooserFragment();
        c.requestMode = requestMode;
        c.pendingNumber = number;
        return c;
    }

    /**
     * Clears the stored contact and numbers so nothing chosen under the previous mode carries
     * over, then rebuilds the buttons; updateActions also re-renders the details while connected.
     */
    public final void setRequestMode(ICallRequestMode requestMode) {
        this.requestMode = requestMode;
        resetState();
        updateActions();
    }

    /**
     * The default number is stored first, but rendering an extended contact ends by checking a
     * row, and that row's number replaces it; any other Contact type leaves everything cleared and
     * shows the default view.
     */
    public final void setContact(Contact contact) {
        resetState();
        if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
            this.extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
            this.selectedNumber = extendedContact.getDefaultNumber();
        }
        updateContactDetails();
    }

    /**
     * The record's formatted number becomes the selection, and the call-log card has no selectable
     * rows to change it.
     */
    public final void setContact(CallRecord callLog) {
        resetState();
        this.selectedNumber = callLog.getFormattedNumber();
        this.callLogContact = callLog;
        updateContactDetails();
    }

    /**
     * The directory contact's display number is the initial selection; clicking the work or
     * extension row replaces it.
     */
    public final void setContact(com.belrito.android.xsilibrary.model.Contact contact) {
        resetState();
        this.selectedNumber = contact.getDisplayNumber();
        this.directoryContact = contact;
        updateContactDetails();
    }

    /**
     * Storing the number in both fields makes it callable and shows it in dial-number mode.
     */
    public final void setNumber(String number) {
        resetState();
        this.selectedNumber = number;
        this.pendingNumber = number;
        updateContactDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.title_mode);
        selectionTextView = (TextView) view.findViewById(R.id.selection_text);
        defaultView = (LinearLayout) view.findViewById(R.id.default_view);
        contactCardView = (ScrollView) view.findViewById(R.id.contact_card);
        dialedNumberView = (TextView) view.findViewById(R.id.dialed_number);
        
        firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
        secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        // Only cancel is wired here; the accept buttons get their text and listeners in
        // updateActions because they depend on the request mode.
        cancelButton.setOnClickListener(cancelClickListener);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name_view);
        // The id constant comes from the Play services R class rather than the app's own.
        statusTextView = (TextView) view.findViewById(com.google.android.gms.R.id.status_text);
        locationView = (TextView) view.findViewById(R.id.location_text);
        
        // No bubble messages here
        view.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
        view.findViewById(R.id.own_message).setVisibility(View.GONE);

        conferenceLayout = view.findViewById(R.id.conf_layout);
        conferenceLayout.setVisibility(View.GONE);

        // All four selectable rows share phoneClickListener, which tells them apart by comparing
        // the clicked view with these fields.
        workPhoneLayout = view.findViewById(R.id.work_phone_layout);		// Work phone
        workPhoneLayout.setOnClickListener(phoneClickListener);
        homePhoneLayout = view.findViewById(R.id.home_phone_layout);		// Personal/Home phone
        homePhoneLayout.setOnClickListener(phoneClickListener);
        mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);	// Mobile phone
        mobilePhoneLayout.setOnClickListener(phoneClickListener);
        extPhoneLayout = view.findViewById(R.id.ext_phone_layout);		// Extension phone
        extPhoneLayout.setOnClickListener(phoneClickListener);
        // Gets no click listener, so a call-log number can only be shown, not reselected.
        phoneLayout = view.findViewById(R.id.phone_layout);			// For log entries, not select-able
        setPhoneLabel(workPhoneLayout, R.string.work_phone);
        setPhoneLabel(homePhoneLayout, R.string.personal_phone);
        setPhoneLabel(mobilePhoneLayout, R.string.mobile_phone);
        setPhoneLabel(extPhoneLayout, R.string.work_extension);
        setPhoneLabel(phoneLayout, R.string.phone);
        
        // Each row includes the same sub-layout, so the checkmark and number views are looked up
        // inside each row to get distinct instances.
        workCheck = workPhoneLayout.findViewById(R.id.check_image_view);
        homeCheck = homePhoneLayout.findViewById(R.id.check_image_view);
        mobileCheck = mobilePhoneLayout.findViewById(R.id.check_image_view);
        extensionCheck = extPhoneLayout.findViewById(R.id.check_image_view);
        
        workPhoneText = (TextView) workPhoneLayout.findViewById(R.id.phone_number_text);
        homePhoneText = (TextView) homePhoneLayout.findViewById(R.id.phone_number_text);
        mobilePhoneText = (TextView) mobilePhoneLayout.findViewById(R.id.phone_number_text);
        extPhoneText = (TextView) extPhoneLayout.findViewById(R.id.phone_number_text);
        phoneText = (TextView) phoneLayout.findViewById(R.id.phone_number_text);
        
        // Add listener for updates and refresh view in case it's been updated.
        app.getXmppContactManager().addContactChangedListener(this);
        // Runs after every view field is bound, because it and updateContactDetails write to them
        // directly.
        updateActions();
        
        // Hide the drawer indicator while the chooser is shown.
        if (getActivity() instanceof MainActivity) {
        	((MainActivity)getActivity()).hideDrawerIndicator();
        }
    }

    /**
     * Shows the buttons area but hides its voice and video buttons, so in this chooser a row works
     * only as a tap-to-select item with a checkmark.
     */
    private static void setPhoneLabel(View phoneLayout, int labelResId) {
        ((TextView) phoneLayout.findViewById(R.id.phone_number_label)).setText(labelResId);
        phoneLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        phoneLayout.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
        phoneLayout.findViewById(R.id.video_call_button).setVisibility(View.GONE);
    }
    
	/**
	 * Static path that calls a call-log entry directly; an empty formatted number only shows a
	 * toast, otherwise the caller name is resolved from the record.
	 */
	public static void callLogEntry(final Activity activity, CallRecord callLogInfo) {
		String number=callLogInfo.getFormattedNumber();
        if (TextUtils.isEmpty(number)) {
        	Toaster.show(activity, activity.getString(R.string.call_log_has_no_number));
    		return;
    	}
        placeCall(number,activity,ContactNames.getCallerName(callLogInfo));
    }
    
    /**
     * Uses the directory contact's display number; an empty one shows the same no-number toast as
     * the call-log path.
     */
    public static void callContact(final Activity activity, com.belrito.android.xsilibrary.model.Contact c) {
    	String number = c.getDisplayNumber();
    	if (TextUtils.isEmpty(number)) {
        	Toaster.show(activity, activity.getString(R.string.call_log_has_no_number));
    		return;
    	}
    	placeCall(number,activity,ContactNames.getDirectoryContactName(c));
    }
    
    /**
     * An empty number shows the reminder toast; otherwise the number itself is passed as the
     * contact name.
     */
    public static void callNumber(final Activity activity, String number) {
    	if (TextUtils.isEmpty(number)) {
    		Toaster.show(activity, activity.getString(R.string.numberremind));
    		return;
    	}
    	placeCall(number,activity,number);
    }
    
    /**
     * One number is called at once, several open a list dialog, and none shows a toast. Other
     * Contact types (roster buddies) use their single phone number.
     */
    public static void callContact(final Activity activity, Contact contact) {
        // Stays null when an extended contact has no numbers, so that case reaches the
        // no-phone-number toast below.
        String number = null;
        String name = null;
        if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
            final com.belrito.xmpp.android.extended.Contact extContact = (com.belrito.xmpp.android.extended.Contact) contact;
            final ArrayList<ContactNumber> numbers = extContact.getNumbers();
            name = ContactNames.getFormattedName(extContact);
            // Example: a contact with numbers A and B builds a two-item list and returns after
            // showing it, while a contact with only A calls A immediately.
            if (numbers.size() == 1) {
                number = numbers.get(0).getNumber();
            } else if (numbers.size() > 1) {
                // Several numbers: let the user pick one from a list dialog
                final ArrayList<OptionItem> items = new ArrayList<OptionItem>();
                for (final ContactNumber n : numbers) {
                    // Each option's label holds the raw number, which the click handler later
                    // reads back with getLabel.
                    items.add(new OptionItem(n.getNumber()));
                }
                final OptionsAdapter adapter = new OptionsAdapter(activity, items);
                final ListView listView = new ListView(activity);
                // The divider is a colour drawable, sized to one pixel by the next line.
                listView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                listView.setDividerHeight(1);
                listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                listView.setAdapter(adapter);
                ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                builder.setTitle((CharSequence) name)
                        .setCustomView(listView)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside();
                // A final copy is needed because name is reassigned above and cannot be captured
                // by the anonymous listener.
                final String tmpName = name;
                // Closes any earlier chooser before the static field is overwritten, so an older
                // dialog is not left open without a reference.
                dismissChooser();
                chooserDialog = builder.create();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                        // A null item does nothing and leaves the dialog open.
                        OptionItem item = (OptionItem) adapter.getItem(position);
                        if (item != null) {
                            placeCall(item.getLabel(), activity, tmpName);
                            dismissChooser();
                        }
                    }
                });
                chooserDialog.show();
                // Returns without calling; the call happens only when the user taps a number in
                // the dialog.
                return;
            }
        } else {
            // Any other Contact is treated as an XmppContact with a single phone number, and its
            // display name is used for the call.
            number = ((XmppContact) contact).getPhoneNumber();
            name = contact.getDisplayName();
        }
        if (TextUtils.isEmpty(number)) {
            Toaster.show(activity, activity.getString(R.string.nophonenumber));
            return;
        }
        placeCall(number, activity, name); 
    }

    /**
     * Does nothing when no dialog is held; clearing the field makes repeated calls harmless.
     */
    public static void dismissChooser() {
        if (chooserDialog != null) {
            chooserDialog.dismiss();
            chooserDialog = null;
        }
    }
    
    /**
     * The back press comes first so the chooser screen is left before the controller starts the
     * call with the chosen number and name.
     */
    static void placeCall(String number, Activity activity, String contactName) {
        activity.onBackPressed();
        ClientCommonApplication.getInstance().getCallController().onNumberChosen(activity, number, contactName);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated so the manager does not keep calling into a
        // destroyed fragment.
        app.getXmppContactManager().removeContactChangedListener(this);
        super.onDestroy();
    }
    
    private void updateActions() {
        // When disconnected, nothing can be placed, so the whole chooser is hidden and its
        // background made transparent.
        if (ClientCommonApplication.getInstance().isConnected()) {
            int titleRes = -1;
            switch (requestMode.getRequestType()) {

                // The video button is shown only when the call controller reports video as
                // enabled; otherwise only the voice button remains.
                case 1: // new call
                    titleRes = R.string.new_call;
                    firstAcceptButton.setText(R.string.contextmenu_voicecall);
                    firstAcceptButton.setOnClickListener(voiceCallClickListener);
                    if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                        secondAcceptButton.setText(R.string.contextmenu_videocall);
                        secondAcceptButton.setVisibility(View.VISIBLE);
                        secondAcceptButton.setOnClickListener(videoCallClickListener);
                    } else {
                        secondAcceptButton.setVisibility(View.GONE);
                    }
                    break;

                case 2: // transfer; call type 2 is XMPP, 1 is XSI
                    // Type 2 checks held XMPP calls and type 1 held XSI calls; any other call type
                    // counts as having none.
                    boolean callsOnHold = (requestMode.getCallType() == 2)
                            ? app.getCallController().hasBackgroundCalls()
                            : (requestMode.getCallType() == 1)
                                    ? app.getCallController().hasBackgroundXsiCalls() : false;
                    
                    UcConfiguration config = app.getUcConfiguration();
                    boolean isBlindTransferEnabled = config.isBlindTransferEnabled();
                    boolean isDirectTransferEnabled = config.isDirectTransferEnabled();
                    
                    // Example outcomes: direct on and blind off gives a single Transfer button;
                    // both on with a call held also gives only Transfer; both on with nothing
                    // held, or both off, fall to the last branch with Transfer and a talk-first
                    // button.
                    if ((callsOnHold && isDirectTransferEnabled) || (isDirectTransferEnabled && !isBlindTransferEnabled)) {
                        titleRes = R.string.transfer_mode;
                        firstAcceptButton.setText(R.string.transfer);
                        firstAcceptButton.setOnClickListener(transferDirectClickListener);
                        secondAcceptButton.setVisibility(View.GONE);
                    } else if (!isDirectTransferEnabled && isBlindTransferEnabled) {
                        titleRes = R.string.transfer_mode;
                        // With blind only and a call on hold, this branch sets the title but
                        // leaves both buttons as they were.
                        if (!callsOnHold) {
                        	firstAcceptButton.setText(R.string.transfer_call_first);
                        	firstAcceptButton.setOnClickListener(transferFirstClickListener);
                            secondAcceptButton.setVisibility(View.GONE);
                        }
                    } else {
                        titleRes = R.string.transfer_mode;
                        
                        firstAcceptButton.setText(R.string.transfer);
                        firstAcceptButton.setOnClickListener(transferDirectClickListener);
                        
                        secondAcceptButton.setVisibility(View.VISIBLE);
                        secondAcceptButton.setText(R.string.transfer_call_first);
                        secondAcceptButton.setOnClickListener(transferFirstClickListener);
                    }
                    break;

                case 3: // conference
                    titleRes = R.string.conference_mode;
                    firstAcceptButton.setText(R.string.btn_call_add_to_conference);
                    firstAcceptButton.setOnClickListener(conferenceClickListener);
                    secondAcceptButton.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            // Set once after the switch so each mode's branch only has to choose the string.
            titleView.setText(titleRes);
            updateContactDetails();
        } else {
            getView().setBackgroundColor(
                    	ContextCompat.getColor(getActivity(),android.R.color.transparent)); // No background if not connected
            titleView.setVisibility(View.GONE);
            selectionTextView.setVisibility(View.GONE);
            defaultView.setVisibility(View.GONE);
            dialedNumberView.setVisibility(View.GONE);
            contactCardView.setVisibility(View.GONE);
            firstAcceptButton.setVisibility(View.GONE);
            secondAcceptButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Picks one of three views: dial-number mode for a pending number, the default prompt when no
     * contact is stored, or the contact card built from the first non-null source among extended,
     * directory and call-log contacts.
     */
    private void updateContactDetails() {
        if (!TextUtils.isEmpty(pendingNumber)) {
            selectionTextView.setText(R.string.dial_number);
            dialedNumberView.setVisibility(View.VISIBLE);
            dialedNumberView.setText(pendingNumber);
            contactCardView.setVisibility(View.GONE);
            defaultView.setVisibility(View.GONE);
        } else if (extendedContact == null && directoryContact == null && callLogContact == null) {
            selectionTextView.setText(R.string.selection_text);
            dialedNumberView.setVisibility(View.GONE);
            contactCardView.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
        } else {
            selectionTextView.setText(R.string.selection_number);
            contactCardView.setVisibility(View.VISIBLE);
            dialedNumberView.setVisibility(View.GONE);
            defaultView.setVisibility(View.GONE);
            
            // Hide all optional rows by default; they are shown below as the contact data allows
            statusTextView.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
            mobilePhoneLayout.setVisibility(View.GONE);
            homePhoneLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            workPhoneLayout.setVisibility(View.GONE);
            extPhoneLayout.setVisibility(View.GONE);
            
            conferenceLayout.setVisibility(View.GONE);

            if (extendedContact != null) {
                // The display wrapper supplies the name, avatar, location and the four typed
                // numbers used below.
                contactDisplay = new ContactDisplay(extendedContact);
                
                if (extendedContact != null) {
                    final com.belrito.xmpp.android.extended.Contact ec = extendedContact;
                    XmppContact xc;
                    // Presence comes from the first JID's roster entry, or from a contact built
                    // out of the extended contact when the roster has none; a contact with no JIDs
                    // gets no presence.
                    if (!ec.getJids().isEmpty()) {
                        xc = ClientCommonApplication.getInstance().getXmppContactManager()
                                .getContact((String) ec.getJids().get(0));
                        if (xc == null) {
                            // No roster entry: build one from the extended contact
                            ClientCommonApplication.getInstance().getXmppContactManager();
                            xc = XmppContactManager.fromExtendedContact(ec);
                        }
                    } else {
                        xc = null;
                    }
                    // The status row stays hidden unless the contact has a status or a status
                    // message.
                    if (xc != null && (xc.hasStatus() || xc.hasStatusMessage())) {
                        statusTextView.setVisibility(View.VISIBLE);
                    }

                    // A contact whose type is conference is a group chat, so none of its phone
                    // rows are shown; other contacts show one row per non-empty number list.
                    final boolean groupChat = "conference".equals(ec.getContactType());
                    if (!groupChat && !ec.getWorkNumbers().isEmpty()) {
                    	workPhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!groupChat && !ec.getExtensionNumbers().isEmpty()) {
                    	extPhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!groupChat && !ec.getMobileNumbers().isEmpty()) {
                    	mobilePhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!groupChat && !ec.getHomeNumbers().isEmpty()) {
                    	homePhoneLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    statusTextView.setVisibility(View.VISIBLE);
                }
                
                // update contact name
                nameView.setText(ContactNames.getFormattedFragmentName(contactDisplay));
                // The location drawable needs resources, so the location row is updated only while
                // attached to an activity.
                if (getActivity() != null && !isDetached()) {
                    // update contact location
                    if (StringUtils.isBlank(contactDisplay.getLocation())) {
                        locationView.setCompoundDrawables(null, null, null, null);
                        locationView.setText("");
                        locationView.setVisibility(View.GONE);
                    } else {
                        locationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getTintedDrawable(
                                R.drawable.profile_location,R.color.SecondaryText), null, null, null);
                        locationView.setText(contactDisplay.getLocation());
                        locationView.setVisibility(View.VISIBLE);
                    }
                }

                // update contact avatar
                if (contactDisplay.usesDefaultAvatar() || contactDisplay.getAvatarId() == null) {
                    avatarView.setTag(null);
                    AvatarHelper.showInitials(avatarView, ContactNames.getFragmentDisplayName(contactDisplay));
                } else {
                    avatarView.setTag(contactDisplay.getAvatarId());
                    ClientCommonApplication.getInstance().getContactPhotoLoader().loadAvatar(contactDisplay.getAvatarId(),
                            avatarView, ContactNames.getFragmentDisplayName(contactDisplay));
                }
                // update status message
                PresenceUi.applyPresence(contactDisplay.getXmppContact(), statusTextView, 2, true);
                // All four texts are filled even when their rows are hidden, since selection below
                // reads the same contactDisplay values.
                workPhoneText.setText(contactDisplay.getNumber());
                homePhoneText.setText(contactDisplay.getHomeNumber());
                extPhoneText.setText(contactDisplay.getOtherNumber());
                mobilePhoneText.setText(contactDisplay.getMobileNumber());
                // Checkmarks are cleared first so exactly one row ends up checked by the selection
                // that follows.
                hideCheckmarks();
                // The number remembered from an earlier row click is matched against home,
                // extension and mobile in that order; example: if it equals the mobile number,
                // mobile is checked and selected. A blank value, a work number or no match all
                // fall through to work.
                final String lastChosenNumber = extendedContact.getLastChosenNumber();
                if (!StringUtils.isBlank(lastChosenNumber)) {
                    if (lastChosenNumber.equals(contactDisplay.getHomeNumber())) {
                        selectHome();
                        return;
                    }
                    if (lastChosenNumber.equals(contactDisplay.getOtherNumber())) {
                        selectExtension();
                        return;
                    }
                    if (lastChosenNumber.equals(contactDisplay.getMobileNumber())) {
                        selectMobile();
                        return;
                    }
                }
                selectWork();
            } else if (directoryContact != null) {
                // The work row is always shown and the extension row only for a non-blank
                // extension; no row is checked, so the selection stays as set before rendering
                // until a row is tapped.
                contactDisplay = new ContactDisplay(directoryContact);
                workPhoneLayout.setVisibility(View.VISIBLE);
                if (!StringUtils.isBlank(directoryContact.getExtension())) {
                	extPhoneLayout.setVisibility(View.VISIBLE);
                }
                nameView.setText(ContactNames.getFormattedFragmentName(contactDisplay));
                AvatarHelper.showProfileInitials(avatarView, ContactNames.getFragmentDisplayName(contactDisplay));
                workPhoneText.setText(contactDisplay.getNumber());
                extPhoneText.setText(contactDisplay.getOtherNumber());
            } else if (callLogContact != null) {
                // Call-log records show one read-only number row with no presence, and the
                // location row is cleared because records carry no location.
                contactDisplay = new ContactDisplay(callLogContact);
                phoneLayout.setVisibility(View.VISIBLE);
                nameView.setText(ContactNames.getFormattedFragmentName(contactDisplay));
                // The display keeps its source object, so the record is read back from it to fill
                // the avatar.
                final CallRecord callLogInfo = (CallRecord) contactDisplay.getSource();
                CallHistoryManager.populateAvatar(callLogInfo, avatarView);
                phoneText.setText(contactDisplay.getNumber());
                locationView.setCompoundDrawables(null, null, null, null);
                locationView.setText("");
                locationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Like the other accept listeners, an empty selection only shows a prompt; otherwise the
     * chooser is closed and the number goes to the controller's conference path.
     */
    private View.OnClickListener conferenceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenConference(getActivity(), selectedNumber);
		}
    };
        
    /**
     * Transfer that lets the user talk to the target before completing it.
     */
    private View.OnClickListener transferFirstClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toaster.show(getActivity(), getString(R.string.selection_text));
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenTransferTalkFirst(
                                            getActivity(),selectedNumber);
        }
	};

    /**
     * Transfer that hands the call over without first talking to the target.
     */
    private View.OnClickListener transferDirectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toaster.show(getActivity(), getString(R.string.selection_text));
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenTransferDirect(
                                            getActivity(), selectedNumber);
        }
	};

    /**
     * Starts a new voice call to the selected number.
     */
    private View.OnClickListener voiceCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenNewVoiceCall(
                                            getActivity(),selectedNumber);
        }
    };
    
    /**
     * Starts a new video call; this listener is attached only when the controller reports video as
     * enabled.
     */
    private View.OnClickListener videoCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenNewVideoCall(
            							getActivity(),selectedNumber);
		}
	};
    
    /**
     * Leaves the chooser without telling the call controller anything.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            getActivity().onBackPressed();
		}
	};

	/**
	 * A view other than the four rows leaves every checkmark cleared but keeps the current
	 * selection; the chosen number is saved on the contact so the next render re-checks the same
	 * row.
	 */
	View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            hideCheckmarks();
            if (v.equals(workPhoneLayout)) {
                selectWork();
            } else if (v.equals(homePhoneLayout)) {
                selectHome();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobile();
            } else if (v.equals(extPhoneLayout)) {
                selectExtension();
            }
            // Remember the chosen number on the contact
            if (!StringUtils.isBlank(selectedNumber) && extendedContact != null) {
                extendedContact.setLastChosenNumber(selectedNumber);
            }
        }
    };
    
	/**
	 * Clears all four selectable checkmarks; the call-log row has none.
	 */
	private void hideCheckmarks() {
        workCheck.setVisibility(View.GONE);
        homeCheck.setVisibility(View.GONE);
        mobileCheck.setVisibility(View.GONE);
        extensionCheck.setVisibility(View.GONE);
    }
    
	/**
	 * Each select method checks its row and takes its number from contactDisplay, so the checkmark
	 * and selectedNumber always change together.
	 */
	private void selectMobile() {
        mobileCheck.setVisibility(View.VISIBLE);
        selectedNumber = contactDisplay.getMobileNumber();
    }
    
	private void selectExtension() {
        extensionCheck.setVisibility(View.VISIBLE);
        selectedNumber = contactDisplay.getOtherNumber();
    }
    
	private void selectHome() {
        homeCheck.setVisibility(View.VISIBLE);
        selectedNumber = contactDisplay.getHomeNumber();
    }
    
	private void selectWork() {
        workCheck.setVisibility(View.VISIBLE);
        selectedNumber = contactDisplay.getNumber();
    }
    
	/**
	 * Numbers are reset to empty strings rather than null, and with every contact source cleared
	 * the next render shows the default view unless a setter stores a new source first.
	 */
	private void resetState() {
        selectedNumber = "";
        pendingNumber = "";
        extendedContact = null;
        directoryContact = null;
        callLogContact = null;
    }

    @Override
    protected final View getDefaultFocusView() {
        return null;
    }

    @Override
    public final void onReady() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            if (hidden) {
                ((MainActivity) activity).showDrawerIndicator();
            } else {
                ((MainActivity) activity).hideDrawerIndicator();
            }
        }
    }

    @Override
    public final void onContactChanged(final XmppContact contact) {
        // Matched on the first JID, the same one used for the presence lookup. The contact is
        // reloaded by id from the address book before the refresh.
        // The callback may arrive off the UI thread, and the views are touched only while
        // attached.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // A contact without JIDs cannot be matched, so roster updates are ignored for it.
                if (extendedContact != null && !extendedContact.getJids().isEmpty()) {
                    if (((String) extendedContact.getJids().get(0)).equals(contact.getJid())) {
                        // Replacing the field with the address-book copy lets the re-render read
                        // the updated numbers and remembered choice.
                        extendedContact = app.getXmppContactManager().getAddressBook().getContact(extendedContact.getId());
                        updateContactDetails();
                    }
                }
            }
        });
    }

    @Override
    public final void onContactChanged(final com.belrito.xmpp.android.extended.Contact contact) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Equality finds the shown contact, and the incoming instance replaces it so its
                // newer data is rendered.
                if (extendedContact != null && extendedContact.equals(contact)) {
                    extendedContact = contact;
                    updateContactDetails();
                }
            }
        });
    }
}
