/*
 * Gathers what a contact screen shows about one contact into a single object, filled from a
 * call-history record, an address-book or XMPP contact, or a directory entry, depending on the
 * constructor. The source object is kept so that getRoomId and getHuntGroupName can read fields
 * that are not copied. Address-book contacts go through applyContact, which also finds the
 * matching live XMPP contact so that presence, status, location and email come from
 * applyXmppContact. setContact repeats that step for a new contact. Text fields a source does not
 * provide stay null, except type, which starts empty.
 */
package com.belrito.android.common.fragments;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.groupchat.GeoLocation;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.util.StringUtils;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.model.contact.BaseContact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class ContactDisplay {
    private String displayName;
    private String firstName;
    private String lastName;
    private String formattedName;
    private String uri;
    private String number;
    private String mobileNumber;
    private String otherNumber;

    /**
     * True for an address-book contact that has neither an XMPP contact nor a conference number.
     */
    private boolean unlisted;

    private String location;
    private String conferenceNumber;
    private boolean hasConference;
    private String conferenceId;
    private String conferencePin;

    private String email;

    private String homeNumber;

    private String contactId;

    /**
     * The live XMPP contact behind this entry, if one is found or built; used for the presence
     * fields and the room id.
     */
    private XmppContact xmppContact;
    /**
     * Whether a call can be offered; each source works it out differently.
     */
    private boolean callable;
    private String status;

    /**
     * Starts empty rather than null; only the directory and address-book paths set it.
     */
    private String type = "";

    private Object source;

    /**
     * A record linked to an address-book contact takes its name from there; an empty name or "null
     * null" leaves displayName null.
     */
    public ContactDisplay(final CallRecord contact) {

        source = contact;

        Contact con = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                .getContact(contact.getContactId());

        if (con != null) {
            String fullName = con.getDisplayName();
            if (!TextUtils.isEmpty(fullName) && !fullName.equals("null null")) {
                this.displayName = fullName;
            }

            this.firstName = con.getFirstName();
            this.lastName = con.getLastName();
        } else {
            String fullName = contact.getDisplayName();
            // With no address-book match, an empty name or the placeholders Unavailable, Private
            // or Anonymous (in any case) become the localized unavailable text.
            if (TextUtils.isEmpty(fullName) || "Unavailable".equalsIgnoreCase(fullName) || "Private".equalsIgnoreCase(fullName)
                    || "Anonymous".equalsIgnoreCase(fullName)) {
                // reformat unavailable
                this.displayName = ClientCommonApplication.getInstance().getString(R.string.unavailable);
            } else {
                this.displayName = fullName;
            }
        }

        // The number shown comes from the call-history helper, but callable is judged on the
        // record's formatted number: a null number, or one PhoneNumberUtils does not accept as a
        // global phone number, cannot be called.
        this.number = CallHistoryManager.getCallLogNumber(contact, ClientCommonApplication.getInstance(), true);

        String fullNumber = contact.getFormattedNumber();

        if (fullNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(fullNumber)) {
            callable = true;
        } else {
            callable = false;
        }
    }

    public ContactDisplay(final BaseContact contact) {

        source = contact;
        applyContact(contact);
    }

    /**
     * For directory entries, the number falls back to the local number when the main one is blank,
     * and callable depends on whether a display number exists, not on the number chosen here.
     */
    public ContactDisplay(final com.belrito.android.xsilibrary.model.Contact contact) {

        source = contact;
        this.displayName = contact.getName();
        this.firstName = contact.getFirstName();
        this.lastName = contact.getLastName();
        this.type = contact.getDisplayName();
        this.otherNumber = contact.getExtension();
        this.mobileNumber = contact.getMobile();

        String passport = contact.getImpId();
        // An empty passport or the literal "Unknown" leaves formattedName null, so getAvatarId
        // returns null and the initials are shown.
        if (!TextUtils.isEmpty(passport) && !passport.equals("Unknown")) {
            this.formattedName = passport;
        }

        if (StringUtils.isBlank(contact.getNumber())) {
            this.number = contact.getLocalNumber().getNumber();
        } else {
            this.number = contact.getNumber();
        }

        if (TextUtils.isEmpty(contact.getDisplayNumber())) {
            this.callable = false;
        } else {
            this.callable = true;
        }
    }

    /**
     * Fills the name, numbers and presence from an address-book or XMPP contact; setContact can
     * run it again on the same object.
     */
    private void applyContact(final BaseContact contact) {
        String fullName = contact.getDisplayName();
        // Empty and "null null" names become "" here, while the call-record path leaves them null.
        if (TextUtils.isEmpty(fullName) || "null null".equals(fullName)) {
            this.displayName = "";
        } else {
            this.displayName = fullName;
        }

        if (contact instanceof XmppContact) {
            xmppContact = (XmppContact) contact;
            applyXmppContact(xmppContact);

            String uri = xmppContact.getSipUri();

            // For an XMPP contact the number is taken from its SIP URI, so callable needs a URI
            // from which UriUtils can extract a non-empty number.
            if (!TextUtils.isEmpty(uri)) {
                number = UriUtils.extractNumber(uri);
                callable = !TextUtils.isEmpty(number);
            } else {
                number = "";
                callable = false;
            }
        } else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
            com.belrito.xmpp.android.extended.Contact extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
            lastName = extendedContact.getLastName();
            firstName = extendedContact.getFirstName();
            type = extendedContact.getContactType();

            List<String> chatIds = extendedContact.getJids();
            xmppContact = null;
            // Uses the roster's live contact for the first JID if there is one, otherwise builds
            // one from the address-book entry; with no JIDs there is no XMPP contact, and the
            // presence fields are cleared below.
            if (chatIds.size() > 0) {
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(chatIds.get(0));

                if (xmppContact == null) {
                    xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .fromExtendedContact(extendedContact);
                }
            }

            if (xmppContact != null) {
                applyXmppContact(xmppContact);
            } else {
                this.uri = null;
                this.formattedName = null;
                this.status = null;
                this.location = null;
                this.email = null;
                if (extendedContact.getConferenceNumbers().isEmpty()) {
                    unlisted = true;
                } else {
                    unlisted = false;
                }
            }

            // Only the first entry of each number list is used. Home, work and other numbers keep
            // their earlier values when their list is empty, while the mobile number is reset to
            // null.
            if (!extendedContact.getConferenceNumbers().isEmpty()) {
                ContactNumber firstConf = extendedContact.getConferenceNumbers().get(0);
                hasConference = true;
                conferenceNumber = firstConf.getNumber();
                conferenceId = firstConf.getConferenceId();
                conferencePin = firstConf.getSecurityPin();
            } else {
                hasConference = false;
            }

            if (!extendedContact.getHomeNumbers().isEmpty()) {
                ContactNumber firstHome = extendedContact.getHomeNumbers().get(0);
                this.homeNumber = firstHome.getNumber();
            }

            if (!extendedContact.getWorkNumbers().isEmpty()) {
                ContactNumber firstOffice = extendedContact.getWorkNumbers().get(0);
                this.number = firstOffice.getNumber();
            }

            if (!extendedContact.getMobileNumbers().isEmpty()) {
                ContactNumber firstMobile = extendedContact.getMobileNumbers().get(0);
                this.mobileNumber = firstMobile.getNumber();
            } else {
                this.mobileNumber = null;
            }

            if (!extendedContact.getOtherNumbers().isEmpty()) {
                ContactNumber firstOther = extendedContact.getOtherNumbers().get(0);
                this.otherNumber = firstOther.getNumber();
            }

            this.contactId = extendedContact.getWebUrl();
            // Conference entries are never callable, even with a primary number; all other entries
            // need a non-empty primary number.
            if (!"conference".equals(extendedContact.getCategory()) && !TextUtils.isEmpty(extendedContact.getPrimaryNumber())) {
                this.callable = true;
            } else {
                this.callable = false;
            }
        }
    }

    private void applyXmppContact(final XmppContact contact) {
        String location = "";
        GeoLocation geo = contact.getGeoLocation();
        if (geo != null) {
            location = geo.getDescription();
        }
        // Location is shown only for online contacts with a non-empty geo description; offline
        // contacts get "".
        if (!TextUtils.isEmpty(location) && contact.isOnline()) {
            this.location = location;
        } else {
            this.location = "";
        }

        // Both uri and formattedName hold the JID here, so getAvatarId returns the JID.
        this.uri = contact.getJid();

        this.formattedName = contact.getJid();

        this.status = contact.getStatus();

        // Email is hidden in the same way while the contact is offline.
        if (!contact.isOnline() || TextUtils.isEmpty(contact.getEmail())) {
            this.email = "";
        } else {
            this.email = contact.getEmail();
        }
    }

    public String getUri() {
        return uri;
    }

    public String getEmail() {
        return email;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public String getStatus() {
        return status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getLocation() {
        return location;
    }

    public boolean isUnlisted() {
        return unlisted;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public boolean hasConference() {
        return hasConference;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferencePin() {
        return conferencePin;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getOtherNumber() {
        return otherNumber;
    }

    public boolean isCallable() {
        return callable;
    }

    public XmppContact getXmppContact() {
        return xmppContact;
    }

    public String getContactType() {
        return type;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Replaces the source and applies the new contact onto this object; any field the new contact
     * does not set keeps its earlier value.
     */
    public void setContact(BaseContact aContact) {
        source = aContact;
        applyContact(aContact);
    }

    /** The id the avatar is stored under: the chat identity (JID or IM id), or null. */
    public String getAvatarId() {
        // For an XMPP-backed contact this is the JID; for a directory entry, which has no uri, it
        // falls back to the passport id.
        return !TextUtils.isEmpty(uri) ? uri : formattedName;
    }

    /** True when the contact has no stored avatar to load, so its initials are shown. */
    public boolean usesDefaultAvatar() {
        return TextUtils.isEmpty(getAvatarId());
    }

    /** The JID of the contact's room, or null. */
    public String getRoomId() {
        // A room JID from the XMPP contact takes precedence over a directory entry's room id.
        if (xmppContact != null) {
            return xmppContact.getRoomJid();
        }
        if (source instanceof com.belrito.android.xsilibrary.model.Contact) {
            return ((com.belrito.android.xsilibrary.model.Contact) source).getRoomId();
        }
        return null;
    }

    /** The hunt group a directory contact belongs to, or null. */
    public String getHuntGroupName() {
        // Passes the hunt group's first and last names, in that order, to ContactNames for
        // formatting; other sources have no hunt group.
        if (source instanceof com.belrito.android.xsilibrary.model.Contact) {
            com.belrito.android.xsilibrary.model.Contact contact = (com.belrito.android.xsilibrary.model.Contact) source;
            ArrayList<String> names = new ArrayList<String>();
            names.add(contact.getHgFirstName());
            names.add(contact.getHgLastName());
            return ContactNames.formatNames(names);
        }
        return null;
    }

    /** True when the contact has at least one number to call or text. */
    public boolean hasPhoneNumber() {
        // Any one of the main, mobile, home or other numbers is enough; conference numbers do not
        // count.
        return !TextUtils.isEmpty(number) || !TextUtils.isEmpty(mobileNumber) || !TextUtils.isEmpty(homeNumber)
                || !TextUtils.isEmpty(otherNumber);
    }
}
