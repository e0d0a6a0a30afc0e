/*
 * Shows a directory entry's name, email, job and address details as labelled rows, hiding each row
 * whose value is empty or whose configuration flag is off. initViews inflates the layout and finds
 * every row once; bindContact then fills the rows from one of two contact models, or hides the
 * whole view. Every row shares the same inner ids for its label and value, which is what lets
 * showField and setLongClickListener work on any row. The email row's image button sends its
 * current text to the listener set by setCallListener.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.fragments.ContactDisplay;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.helpers.CopyOnLongClickListener;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * <p>
 * This layout provides the user directory information.
 * </p>
 */
public class UserDirectoryInfo extends LinearLayout {

    /**
     * Null until setCallListener is called; while it is null, tapping the email button does
     * nothing.
     */
    private ContactActionListener callListener;

    /**
     * Each row layout below holds a label under phone_number_label and a value under
     * phone_number_text, looked up inside the row by showField and setLongClickListener.
     */
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout hiraganaFirstNameLayout;
    private LinearLayout hiraganaLastNameLayout;
    private LinearLayout titleLayout;
    private LinearLayout departmentLayout;
    private LinearLayout groupIdLayout;

    /**
     * The email row, whose voice_call_button child is given the email icon and used to send email.
     */
    private LinearLayout emailLayout;
    private ImageView voiceCallButton;

    private LinearLayout streetLayout;
    private LinearLayout cityLayout;
    private LinearLayout postalCodeLayout;
    private LinearLayout countryLayout;

    public UserDirectoryInfo(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Both constructors call initViews, so views built in code and views inflated from XML get the
     * same rows and listeners.
     */
    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Must run before bindContact, because it fills every row field; inflating with attachToRoot
     * true adds the layout's views as children of this LinearLayout, so findViewById can reach
     * them.
     */
    private void initViews(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.user_directory_info, this, true);

        // One listener instance is shared by the value views of all rows.
        CopyOnLongClickListener copyOnLongClickListener = new CopyOnLongClickListener();

        // General information
        firstNameLayout = (LinearLayout) findViewById(R.id.first_name_layout);
        setLongClickListener(firstNameLayout, copyOnLongClickListener);
        lastNameLayout = (LinearLayout) findViewById(R.id.last_name_layout);
        setLongClickListener(lastNameLayout, copyOnLongClickListener);
        hiraganaFirstNameLayout = (LinearLayout) findViewById(R.id.hiragana_first_name_layout);
        setLongClickListener(hiraganaFirstNameLayout, copyOnLongClickListener);
        hiraganaLastNameLayout = (LinearLayout) findViewById(R.id.hiragana_last_name_layout);
        setLongClickListener(hiraganaLastNameLayout, copyOnLongClickListener);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        setLongClickListener(titleLayout, copyOnLongClickListener);
        departmentLayout = (LinearLayout) findViewById(R.id.department_layout);
        setLongClickListener(departmentLayout, copyOnLongClickListener);
        groupIdLayout = (LinearLayout) findViewById(R.id.group_id_layout);
        setLongClickListener(groupIdLayout, copyOnLongClickListener);

        // Email information
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        setLongClickListener(emailLayout, copyOnLongClickListener);
        // Show the button, used here as the email button.
        emailLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        // Despite the field name, this button gets the email icon and accessibility text and
        // triggers sendEmail.
        voiceCallButton = (ImageView) emailLayout.findViewById(R.id.voice_call_button);
        voiceCallButton.setImageResource(R.drawable.contactcard_email);
        voiceCallButton.setContentDescription(ClientCommonApplication.getInstance().getString(
                R.string.accessibility_email));
        voiceCallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from the row's text at tap time, so it sends whatever the
                // most recent bindContact put into the email row.
                if (callListener != null) {
                    final TextView emailValue = (TextView) emailLayout
                            .findViewById(R.id.phone_number_text);
                    callListener.sendEmail(emailValue.getText().toString());
                }
            }
        });

        // Address information
        streetLayout = (LinearLayout) findViewById(R.id.street_layout);
        setLongClickListener(streetLayout, copyOnLongClickListener);
        cityLayout = (LinearLayout) findViewById(R.id.city_layout);
        setLongClickListener(cityLayout, copyOnLongClickListener);
        postalCodeLayout = (LinearLayout) findViewById(R.id.postal_code_layout);
        setLongClickListener(postalCodeLayout, copyOnLongClickListener);
        countryLayout = (LinearLayout) findViewById(R.id.country_layout);
        setLongClickListener(countryLayout, copyOnLongClickListener);
    }

    /**
     * May be called before or after bindContact, since the click handler reads the field on each
     * tap; passing null turns the email action off.
     */
    public final void setCallListener(ContactActionListener l) {
        callListener = l;
    }

    /**
     * Binds the user directory information to the view.
     * 
     * @param contactDetails the contact details to show, or null to hide the
     *            view
     */
    public final void bindContact(ContactDisplay contactDetails) {
        // Returns without touching the rows, so values from an earlier bind stay in them, hidden,
        // until the next non-null bind.
        if (contactDetails == null) {
            this.setVisibility(View.GONE);
            return;
        }

        Object source = contactDetails.getSource();
        // Two contact models fill the same rows; they differ in getter names and in how the
        // address is obtained.
        if (source instanceof Contact) {
            final Contact contact = (Contact) source;
            this.setVisibility(View.VISIBLE);

            // General information
            showField(true, R.string.first_name, contact.getFirstName(), firstNameLayout);
            // Name and email rows pass true, so they ignore configuration and hide only when their
            // value is empty.
            showField(true, R.string.last_name, contact.getLastName(), lastNameLayout);
            showField(true, R.string.email, contact.getEmail(), emailLayout);

            // Show the Japanese name details if they are supported by the
            // configuration and they exist in the contact info.
            UcConfiguration conf = ClientCommonApplication.getInstance().getUcConfiguration();
            // The furigana rows show only when the entry has a furigana first or last name.
            if (TextUtils.isEmpty(contact.getAlternateFirstName()) && TextUtils.isEmpty(contact.getAlternateLastName())) {
                // When both furigana names are empty the rows are hidden whatever the
                // configuration says; otherwise each row still needs the furigana flag and its own
                // value, e.g. first name set, last name empty, flag on gives one visible and one
                // hidden row.
                showField(false, R.string.furigana_first_name, null, hiraganaFirstNameLayout);
                showField(false, R.string.furigana_last_name, null, hiraganaLastNameLayout);
            } else {
                showField(conf.isFuriganaEnabled(), R.string.furigana_first_name,
                        contact.getAlternateFirstName(), hiraganaFirstNameLayout);
                showField(conf.isFuriganaEnabled(), R.string.furigana_last_name,
                        contact.getAlternateLastName(), hiraganaLastNameLayout);
            }
            // Title, department and group ID rows each depend on their own configuration flag as
            // well as on a non-empty value.
            showField(conf.isTitleEnabled(), R.string.title, contact.getTitle(), titleLayout);
            showField(conf.isDepartmentEnabled(), R.string.department, contact.getDepartment(),
                    departmentLayout);
            showField(conf.isGroupIdEnabled(), R.string.group_id, contact.getGroupId(),
                    groupIdLayout);

            // Address information.
            final Address address = contact.getAddress();

            // getAddress may return null for this model; then all four address rows are hidden.
            if (address != null) {
                showField(true, R.string.street, address.getStreet(), streetLayout);
                showField(true, R.string.city, address.getCity(), cityLayout);
                showField(true, R.string.postal_code, address.getPostalCode(), postalCodeLayout);
                showField(true, R.string.country, address.getCountry(), countryLayout);
            } else {
                showField(false, R.string.street, null, streetLayout);
                showField(false, R.string.city, null, cityLayout);
                showField(false, R.string.postal_code, null, postalCodeLayout);
                showField(false, R.string.country, null, countryLayout);
            }
        } else if (source instanceof com.belrito.android.xsilibrary.model.Contact) {
            final com.belrito.android.xsilibrary.model.Contact contact = (com.belrito.android.xsilibrary.model.Contact) source;
            this.setVisibility(View.VISIBLE);

            // General information
            showField(true, R.string.first_name, contact.getFirstName(), firstNameLayout);
            showField(true, R.string.last_name, contact.getLastName(), lastNameLayout);
            showField(true, R.string.email, contact.getEmailAddress(), emailLayout);

            // Show the Japanese name details if they are supported by the
            // configuration and they exist in the contact info.
            UcConfiguration conf = ClientCommonApplication.getInstance().getUcConfiguration();
            if (TextUtils.isEmpty(contact.getHgFirstName()) && TextUtils.isEmpty(contact.getHgLastName())) {
                showField(false, R.string.furigana_first_name, null, hiraganaFirstNameLayout);
                showField(false, R.string.furigana_last_name, null, hiraganaLastNameLayout);
            } else {
                showField(conf.isFuriganaEnabled(), R.string.furigana_first_name,
                        contact.getHgFirstName(), hiraganaFirstNameLayout);
                showField(conf.isFuriganaEnabled(), R.string.furigana_last_name,
                        contact.getHgLastName(), hiraganaLastNameLayout);
            }
            showField(conf.isTitleEnabled(), R.string.title, contact.getTitle(), titleLayout);
            showField(conf.isDepartmentEnabled(), R.string.department, contact.getDepartment(),
                    departmentLayout);
            showField(conf.isGroupIdEnabled(), R.string.group_id, contact.getGroupId(),
                    groupIdLayout);

            // Address information.
            final Address address = new Address(contact);

            // The Address here is built with new on each bind, so there is no null case; each row
            // hides only when its own value is empty.
            showField(true, R.string.street, address.getStreet(), streetLayout);
            showField(true, R.string.city, address.getCity(), cityLayout);
            showField(true, R.string.postal_code, address.getPostalCode(), postalCodeLayout);
            showField(true, R.string.country, address.getCountry(), countryLayout);

        } else {
            // Any other source type, null included, hides the whole view and leaves the rows as
            // they were.
            this.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the long click listener to the given components
     * 
     * @param parent the parent component
     * @param listener the long click listener
     */
    private static void setLongClickListener(View parent, CopyOnLongClickListener listener) {
        // A row without a phone_number_text child makes this throw NullPointerException, so every
        // row passed here must contain one.
        View text = parent.findViewById(R.id.phone_number_text);
        text.setOnLongClickListener(listener);
    }

    /**
     * Shows the given information field or hides it in case it is empty
     * 
     * @param enabledByConfig is it enabled in configuration
     * @param labelId the label ID of the field
     * @param value the value of the field
     * @param parent the parent component
     */
    private static void showField(boolean enabledByConfig, int labelId, String value, View parent) {
        // Example: enabledByConfig true with value null or "" gives GONE, so the row takes no
        // space; only an enabled, non-empty value shows the label and text.
        if (enabledByConfig && !TextUtils.isEmpty(value)) {
            parent.setVisibility(View.VISIBLE);

            TextView label = (TextView) parent.findViewById(R.id.phone_number_label);
            // labelId is a string resource ID, resolved to text by setText.
            label.setText(labelId);

            TextView valueTextView = (TextView) parent.findViewById(R.id.phone_number_text);
            valueTextView.setText(value);
        } else {
            parent.setVisibility(View.GONE);
        }
    }
}
