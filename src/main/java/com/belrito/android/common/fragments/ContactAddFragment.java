/*
 * Shows a form for adding an IM or conference contact, or for editing an existing address-book
 * contact, chosen by the action string in the fragment arguments. onCreate reads the arguments to
 * pick the title and conference mode, and to find the contact being edited. onCreateView builds
 * the rows from one shared row layout, hides the rows that do not apply and pre-fills them from
 * the contact or from caller defaults. Pressing OK checks the fields in order, stops at the first
 * failure with a toast, and otherwise hands the values to a ContactAddTask whose completion
 * callback closes the screen. Cancel, the toolbar navigation icon and a finished save all leave
 * through closeFragment.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.contactadd.ContactAddTask;
import com.belrito.android.common.view.contact.ContactAddListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;

/**
 * Serves as its own click listener for the OK and Cancel buttons, and as the ContactAddListener of
 * the save task it starts.
 */
public final class ContactAddFragment extends FocusFragment implements View.OnClickListener, ContactAddListener {
    /**
     * Argument key whose value is one of the three action strings below; any other value, or none,
     * leaves the screen in add-IM form with the default title.
     */
    public static String extraAction = "extra_action";
    public static String actionAddIm = "action_add_im";
    public static String actionAddConference = "action_add_conference";
    /**
     * This action also needs extra_contact_id in the arguments; a missing id, or one the address
     * book does not know, falls back to the add-IM form.
     */
    public static String actionEditContact = "action_edit_contact";
    /** The kinds of contact the add screen is opened for (ContactAddHost.showAddContact). */
    public static final int TYPE_IM = 0;
    public static final int TYPE_CONFERENCE = 1;
    /** The number a new contact starts with. */
    public static final String EXTRA_CONTACT_DATA = "extra_number";

    /**
     * True when the form shows the conference bridge fields instead of the personal number and IM
     * address.
     */
    private boolean conferenceMode;
    private int titleResId;
    /**
     * Address-book id of the contact being edited, or -1 when adding; onClick uses it to fetch the
     * contact again before saving.
     */
    private int contactId;

    private EditText chatIdEdit;
    private EditText displayNameEdit;
    private EditText homeNumberEdit;

    private EditText conferenceNumberEdit;
    private EditText conferenceIdEdit;
    private EditText securityPinEdit;

    private EditText webUrlEdit;

    private Button okButton;
    private Button cancelButton;
    /**
     * View that getDefaultFocusView hands to FocusFragment as the default focus target, so
     * focusDefaultView can move focus off the fields.
     */
    private View focusPool;

    /**
     * Save in progress, kept so onDestroy can cancel it.
     */
    private ContactAddTask saveTask;
    private Toolbar toolbar;
    /**
     * The address-book contact being edited; null when adding.
     */
    private Contact contact;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        // With no arguments there is no action to act on, so the screen is left at once and
        // titleResId stays 0.
        if (arguments == null) {
            getActivity().onBackPressed();
            return;
        }

        final String action = arguments.getString(extraAction);

        if (actionAddConference.equals(action)) {
            titleResId = R.string.contact_add_conf;
            conferenceMode = true;
            contactId = -1;
        } else if (actionAddIm.equals(action)) {
            titleResId = R.string.add_contact;
            conferenceMode = false;
            contactId = -1;
        } else if (actionEditContact.equals(action)) {
            // -1 marks a missing id and also skips the lookup below.
            contactId = arguments.getInt("extra_contact_id", -1);
            if (contactId != -1) {
                contact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                        .getContact(contactId);
            }
            if (contact != null) {
                titleResId = R.string.contact_profile;
                // For an edit, conference mode follows the stored contact's category: only the
                // exact value "conference" selects it.
                conferenceMode = "conference".equals(contact.getCategory());
            }
        }
        // Covers an edit with an unknown id and any unrecognised action, so the toolbar gets the
        // add-contact title.
        if (titleResId == 0) {
            titleResId = R.string.add_contact;
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every field row includes the same row layout, so each label and edit box is looked up
        // inside its own row view by the shared ids phone_number_label and phone_number_edit; a
        // lookup from the root would only find the first row.
        View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);

        toolbar.setVisibility(View.VISIBLE);
        onReady();
        // Sends toolbar menu items to the fragment's normal options-menu handler.
        toolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        toolbar.collapseActionView();
        toolbar.setTitle(titleResId);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        focusPool = view.findViewById(R.id.focusPool);

        View displayNameLayout = view.findViewById(R.id.display_name_layout);
        TextView displayName = (TextView) displayNameLayout.findViewById(R.id.phone_number_label);
        displayName.setText(R.string.display_name);
        displayNameEdit = (EditText) displayNameLayout.findViewById(R.id.phone_number_edit);
        displayNameEdit.setHint(R.string.hintdisplayname);
        displayNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        View chatIdLayout = view.findViewById(R.id.chat_id_layout);
        TextView imAddress = (TextView) chatIdLayout.findViewById(R.id.phone_number_label);
        imAddress.setText(R.string.im_address);
        chatIdEdit = (EditText) chatIdLayout.findViewById(R.id.phone_number_edit);
        chatIdEdit.setHint(R.string.hintimaddress);
        chatIdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        View homeNumberLayout = view.findViewById(R.id.home_number_layout);
        TextView homeNumber = (TextView) homeNumberLayout.findViewById(R.id.phone_number_label);
        homeNumber.setText(R.string.personal_phone);
        homeNumberEdit = (EditText) homeNumberLayout.findViewById(R.id.phone_number_edit);
        homeNumberEdit.setHint(R.string.hintnumber);

        View confNumberLayout = view.findViewById(R.id.conference_number_layout);
        TextView dialInNumber = (TextView) confNumberLayout.findViewById(R.id.phone_number_label);
        dialInNumber.setText(R.string.dial_in_number);
        conferenceNumberEdit = (EditText) confNumberLayout.findViewById(R.id.phone_number_edit);
        conferenceNumberEdit.setHint(R.string.hintnumber);
        View confPin1Layout = view.findViewById(R.id.conference_pin1_layout);
        TextView preBridgeConfId = (TextView) confPin1Layout.findViewById(R.id.phone_number_label);
        preBridgeConfId.setText(R.string.pre_bridge_conf_id);
        conferenceIdEdit = (EditText) confPin1Layout.findViewById(R.id.phone_number_edit);
        conferenceIdEdit.setHint(R.string.hintconferenceid);
        View confPin2Layout = view.findViewById(R.id.conference_pin2_layout);
        TextView preBridgeSecurityPin = (TextView) confPin2Layout.findViewById(R.id.phone_number_label);
        preBridgeSecurityPin.setText(R.string.pre_bridge_security_pin);
        securityPinEdit = (EditText) confPin2Layout.findViewById(R.id.phone_number_edit);
        securityPinEdit.setHint(R.string.hintsecuritypin);

        View webUrlLayout = view.findViewById(R.id.web_url_layout);
        TextView webUrl = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
        webUrl.setText(R.string.web_url);
        webUrlEdit = (EditText) webUrlLayout.findViewById(R.id.phone_number_edit);
        webUrlEdit.setHint(R.string.web_url);
        webUrlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The web URL row is never shown, yet it is still filled from an edited contact, and its
        // text is passed on when a new contact is saved.
        webUrlLayout.setVisibility(View.GONE);

        // Moves the cursor to the end of the address whenever the field gains focus, so typing
        // appends to any text already there.
        if (chatIdEdit != null) {
            chatIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        chatIdEdit.setSelection(chatIdEdit.length());
                    }
                }
            });
        }
        okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        if (conferenceMode) {
            // for add and edit conference
            homeNumberLayout.setVisibility(View.GONE);
        }
        // An IM contact has no conference bridge.
        if (!conferenceMode) {
            confNumberLayout.setVisibility(View.GONE);
            confPin1Layout.setVisibility(View.GONE);
            confPin2Layout.setVisibility(View.GONE);
        }

        // The IM address cannot be typed for a conference or changed during an edit; in an edit
        // the hidden field still holds the contact's first JID, which onClick checks again.
        if (conferenceMode || contact != null) {
            chatIdLayout.setVisibility(View.GONE);
        }

        // default values passed in by the caller
        final Bundle args = getArguments();

        // fill default value when edit an existing one
        if (contact != null) {
            // Only the first JID, home number and conference number are shown; any later entries
            // in those lists are not part of the form.
            if (!contact.getJids().isEmpty()) {
                chatIdEdit.setText(contact.getJids().get(0));
            }
            displayNameEdit.setText(contact.getDisplayName());
            if (!contact.getHomeNumbers().isEmpty()) {
                homeNumberEdit.setText(contact.getHomeNumbers().get(0).getNumber());
            }

            if (!contact.getConferenceNumbers().isEmpty()) {
                ContactNumber confNumber = contact.getConferenceNumbers().get(0);
                conferenceNumberEdit.setText(confNumber.getNumber());
                conferenceIdEdit.setText(confNumber.getConferenceId());
                securityPinEdit.setText(confNumber.getSecurityPin());
            }

            webUrlEdit.setText(contact.getWebUrl());
        } else if (args != null) {
            // Caller defaults apply only when adding; a missing key gives an empty field.
            homeNumberEdit.setText(args.getString("extra_number", ""));
            displayNameEdit.setText(args.getString("extra_name", ""));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is only set in onCreateView, so it is checked before the title is announced
        // for accessibility services.
        if (toolbar != null) {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onReady() {
        // Invalidating the activity's menu needs an attached activity; the toolbar's own menu is
        // prepared directly through onPrepareOptionsMenu.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        // Clicks that arrive after detach are ignored, because the toasts and the save task both
        // need the activity.
        if (activity == null || isDetached()) {
            return;
        }

        if (view.getId() == R.id.cancel) {
            focusDefaultView();
            closeFragment();
        } else if (view.getId() == R.id.ok) {
            focusDefaultView();

            String displayName = displayNameEdit.getText().toString();
            String chatId = chatIdEdit.getText().toString().toLowerCase();
            String homeNumber = homeNumberEdit.getText().toString();
            String conferenceNumber = conferenceNumberEdit.getText().toString();
            String conferenceId = conferenceIdEdit.getText().toString();
            String securityPin = securityPinEdit.getText().toString();
            String webUrl = webUrlEdit.getText().toString();

            // At least one of the IM address, dial-in number or personal number is needed; a
            // display name, conference id or PIN alone is not enough. The toast wording depends on
            // the mode.
            if (TextUtils.isEmpty(chatId) && TextUtils.isEmpty(conferenceNumber) && TextUtils.isEmpty(homeNumber)) {
                if (conferenceMode) {
                    Toast.makeText(activity, getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(activity, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // The IM checks run only when an IM address is present; an entry with only numbers
            // skips all of them, including the connection check.
            if (!TextUtils.isEmpty(chatId)) {
                // Invalid when xmpp offline
                if (!ClientCommonApplication.getInstance().isConnected()) {
                    Toast.makeText(activity, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (chatId.indexOf('@') <= 0) {
                    String chatIDOwner = ClientCommonApplication.getInstance().getUcConfiguration().getXmppUserId();
                    String serviceName = ClientCommonApplication.getInstance().getUcConfiguration().getXmppDomain();

                    // Get registered domain name
                    if (chatIDOwner != null && !TextUtils.isEmpty(chatIDOwner)) {
                        if (chatIDOwner.indexOf('@') >= 0) {
                            serviceName = chatIDOwner.substring(chatIDOwner.indexOf('@') + 1);
                        }
                    }
                    chatId = getString(R.string.uri, chatId, serviceName);
                }

                Pattern pattern = Pattern.compile("^([\\p{L} \\p{Nd} +=#$%^._\\-*])+@([a-z0-9A-Z]+(-[a-z0-9A-Z -]+)?\\.)+[a-zA-Z]{2,}$");
                if (!pattern.matcher(chatId).matches()) {
                    Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                    return;
                }

                String chatIDOwner = ClientCommonApplication.getInstance().getUcConfiguration().getXmppUserId();
                // Adding yourself is refused; the comparison ignores case because chatId is
                // already lowercased but the configured id may not be.
                if (chatId.equalsIgnoreCase(chatIDOwner)) {
                    Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                    return;
                }

                boolean exists = false;
                // The duplicate check runs only when adding.
                if (contact == null) {
                    XmppContact con = ClientCommonApplication.getInstance().getXmppContactManager().getContact(chatId);
                    if (con != null) {
                        exists = true;
                    }
                }
                if (exists) {
                    String searchExiststr;
                    // The message is formatted with the address as typed (lowercased, before any
                    // domain is added); if the resource cannot take that argument, the unformatted
                    // string is used.
                    try {
                        searchExiststr = getString(R.string.search_exists, chatIdEdit.getText().toString().toLowerCase());
                    } catch (Exception e) {
                        searchExiststr = getString(R.string.search_exists);
                    }
                    Toast.makeText(activity, searchExiststr, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Names of up to 100 characters are accepted and 101 are rejected, in both IM and
            // conference mode.
            if (displayName.length() > 100) {
                Toast.makeText(activity, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
                return;
            }

            // Nothing is saved until the address book has finished syncing; until then only an
            // error toast is shown.
            if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().isSyncComplete()) {
                Contact existingContact = null;
                // The edited contact is fetched again instead of reusing the one from onCreate; if
                // it is no longer there, its id goes to the field-based constructor below.
                if (contactId != -1) {
                    existingContact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                            .getContact(contactId);
                }

                if (existingContact != null) {
                    // An edit changes only the name, the personal number and the first conference
                    // entry. Each number list is cleared and refilled, so emptying a field removes
                    // that number. The contact's IM address and web URL are left as they are.
                    existingContact.setDisplayName(displayName);
                    existingContact.getHomeNumbers().clear();
                    if (!TextUtils.isEmpty(homeNumber)) {
                        existingContact.addHomeNumber(homeNumber);
                    }

                    existingContact.getConferenceNumbers().clear();
                    if (!TextUtils.isEmpty(conferenceNumber)) {
                        existingContact.addConferenceNumber(conferenceNumber, conferenceId, securityPin);
                    }
                    saveTask = new ContactAddTask(activity, existingContact);
                } else {
                    // A new contact is passed as separate fields, together with contactId and the
                    // current mode.
                    saveTask = new ContactAddTask(activity, chatId, displayName, homeNumber, conferenceNumber, conferenceId,
                            securityPin, webUrl, contactId, conferenceMode);
                }
                // The fragment is the task's ContactAddListener, so onContactAdded ends in
                // closeFragment.
                saveTask.setListener(this);
                saveTask.execute();
            } else {
                Toaster.show(activity, activity.getString(R.string.address_book_schema_error));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a save that is still running when the fragment is destroyed.
        if (saveTask != null) {
            saveTask.cancelTask();
        }
        super.onDestroy();
    }

    @Override
    protected View getDefaultFocusView() {
        return focusPool;
    }

    @Override
    public void onContactAdded() {
        closeFragment();
    }

    /**
     * Shared exit for Cancel, the navigation icon and a finished save: moves focus to the default
     * view, then uses the activity's back handling to remove the screen. Does nothing if the
     * fragment has no activity.
     */
    void closeFragment() {
        focusDefaultView();
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

}
