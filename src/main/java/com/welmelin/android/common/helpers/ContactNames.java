/*
 * Turns contact data from the directory, the address book, XMPP and call records into display
 * names, and keeps extended address-book contacts in step with directory search results.
 * fillExtendedContact copies the first directory match into a new contact, while
 * updateExtendedContact merges it into an existing one and reports whether anything changed, so
 * the caller can decide whether to save. Name building and initials are delegated to formatName,
 * getInitials and formatShortName from ContactUtils, with isLastNameFirst and isSortByLastName
 * choosing the name order. Most methods reach shared state through the ClientCommonApplication
 * singleton: its configuration, XSI client, XMPP contact manager and user profile.
 */
package com.welmelin.android.common.helpers;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.fragments.ContactDisplay;
import com.belrito.android.groupchat.Participant;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.extended.EditFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class ContactNames extends ContactUtils
{
    /**
     * Only the first directory result is used; a null or empty list leaves the contact untouched.
     * Blank number, mobile, extension, Yahoo id, pager and id values are skipped, so the contact
     * only gets the entries the directory actually supplied.
     */
    public static void fillExtendedContact(final Contact newContact, final ArrayList<com.belrito.android.xsilibrary.model.Contact> entContacts)
    {
        if (entContacts != null && !entContacts.isEmpty())
        {
            com.belrito.android.xsilibrary.model.Contact info = entContacts.get(0);
            newContact.setFirstName(info.getFirstName());
            newContact.setLastName(info.getLastName());
            newContact.setEmail(info.getEmailAddress());
            newContact.setHiraganaFirstName(info.getHgFirstName());
            newContact.setHiraganaLastName(info.getHgLastName());
            newContact.setTitle(info.getTitle());
            newContact.setDepartment(info.getDepartment());
            newContact.setGroupId(info.getGroupId());

            // The address is built from the whole directory record rather than copied field by
            // field.
            final Address address = new Address(info);
            newContact.setAddress(address);

            if (!TextUtils.isEmpty(info.getNumber()))
            {
                newContact.addNumber(info.getNumber());
            }
            if (!TextUtils.isEmpty(info.getMobile()))
            {
                newContact.addMobileNumber(info.getMobile());
            }
            if (!TextUtils.isEmpty(info.getExtension()))
            {
                newContact.addExtension(info.getExtension());
            }
            if (!TextUtils.isEmpty(info.getYahooId()))
            {
                // Yahoo id, pager and directory user id are stored as ContactNumber objects tagged
                // with a type string; updateExtendedContact writes the same tags when these values
                // change.
                final ContactNumber yahooId = new ContactNumber();
                yahooId.setValue(info.getYahooId());
                yahooId.setType("yahoo_id");
                newContact.setYahooId(yahooId);
            }
            if (!TextUtils.isEmpty(info.getPager()))
            {
                final ContactNumber pager = new ContactNumber();
                pager.setValue(info.getPager());
                pager.setType("pager");
                newContact.setPager(pager);
            }
            if (!TextUtils.isEmpty(info.getId()))
            {
                final ContactNumber bwUserId = new ContactNumber();
                bwUserId.setValue(info.getId());
                bwUserId.setType("bw_userid");
                newContact.setBwUserId(bwUserId);
            }
        }
    }

    /**
     * The incoming toUpdate is only ever set to true, never cleared, so the result is true if the
     * caller passed true or any field below changed. A null or empty list returns toUpdate as
     * given. Only the first directory result is merged.
     */
    public static boolean updateExtendedContact(boolean toUpdate, final Contact newExtContact, final ArrayList<com.belrito.android.xsilibrary.model.Contact> entContacts)
    {
        if (entContacts != null && !entContacts.isEmpty())
        {
            final com.belrito.android.xsilibrary.model.Contact info = entContacts.get(0);
            // Each plain text field is compared with isValueChanged, so a null directory value
            // overwrites a stored one only when the stored one is non-empty. The alternate first
            // and last names are compared with the directory's Hg names and written back through
            // the hiragana setters.
            if (isValueChanged(newExtContact.getFirstName(), info.getFirstName()))
            {
                newExtContact.setFirstName(info.getFirstName());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getLastName(), info.getLastName()))
            {
                newExtContact.setLastName(info.getLastName());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getAlternateFirstName(), info.getHgFirstName()))
            {
                newExtContact.setHiraganaFirstName(info.getHgFirstName());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getAlternateLastName(), info.getHgLastName()))
            {
                newExtContact.setHiraganaLastName(info.getHgLastName());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getTitle(), info.getTitle()))
            {
                newExtContact.setTitle(info.getTitle());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getDepartment(), info.getDepartment()))
            {
                newExtContact.setDepartment(info.getDepartment());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getGroupId(), info.getGroupId()))
            {
                newExtContact.setGroupId(info.getGroupId());
                toUpdate = true;
            }
            if (isValueChanged(newExtContact.getEmail(), info.getEmailAddress()))
            {
                newExtContact.setEmail(info.getEmailAddress());
                toUpdate = true;
            }

            final Address newAddress = new Address(info);
            // Relies on Address.equals; whenever the rebuilt address is not equal to the stored
            // one it replaces it and counts as a change.
            if (!newAddress.equals(newExtContact.getAddress()))
            {
                newExtContact.setAddress(newAddress);
                toUpdate = true;
            }

            if (!TextUtils.isEmpty(info.getNumber()))
            {
                if (newExtContact.getNumbers().isEmpty())
                {
                    newExtContact.addNumber(info.getNumber());
                    toUpdate = true;
                }
                else
                {
                    // Only the first stored number is checked, and with contains rather than
                    // equals: a stored "+6491234567" contains a directory "1234567", so no edit is
                    // made and toUpdate is not set for the number.
                    if (!newExtContact.getNumbers().get(0).getValue().contains(info.getNumber()))
                    {
                        try
                        {
                            // If editNumber throws EditFailedException, the exception is dropped
                            // and the flag stays as it was for this field, so merging carries on
                            // with the extension.
                            newExtContact.editNumber(info.getNumber());
                            toUpdate = true;
                        }
                        catch (final EditFailedException e)
                        {
                        }
                    }
                }
            }

            // The extension follows the same rule as the main number: it is added when none is
            // stored and edited when the first stored one does not contain the directory value. A
            // blank directory extension leaves stored ones alone.
            if (!TextUtils.isEmpty(info.getExtension()))
            {
                if (newExtContact.getExtensionNumbers().isEmpty())
                {
                    newExtContact.addExtension(info.getExtension());
                    toUpdate = true;
                }
                else if (!newExtContact.getExtensionNumbers().get(0).getValue().contains(info.getExtension()))
                {
                    try
                    {
                        newExtContact.editExtension(info.getExtension());
                        toUpdate = true;
                    }
                    catch (final EditFailedException e)
                    {
                    }
                }
            }

            if (!TextUtils.isEmpty(info.getMobile()))
            {
                if (newExtContact.getMobileNumbers().isEmpty())
                {
                    newExtContact.addMobileNumber(info.getMobile());
                    toUpdate = true;
                }
                else if (!newExtContact.getMobileNumbers().get(0).getValue().contains(info.getMobile()))
                {
                    try
                    {
                        newExtContact.editMobileNumber(info.getMobile());
                        toUpdate = true;
                    }
                    catch (final EditFailedException e)
                    {
                    }
                }
            }
            else if (!newExtContact.getMobileNumbers().isEmpty())
            {
                // Unlike the number and extension, a blank directory mobile is acted on: the
                // contact's mobile entries are removed from its number list, and this counts as an
                // update.
                newExtContact.getNumbers().removeAll(newExtContact.getMobileNumbers());
                toUpdate = true;
            }

            if (!TextUtils.isEmpty(info.getId()))
            {
                // The directory user id is replaced when none is stored or the stored value
                // differs by exact equals; a blank directory id keeps whatever is stored. Pager
                // and Yahoo id below follow the same rule.
                if (newExtContact.getBwUserId() == null || !info.getId().equals(newExtContact.getBwUserId().getValue()))
                {
                    final ContactNumber bwUserId = new ContactNumber();
                    bwUserId.setValue(info.getId());
                    bwUserId.setType("bw_userid");
                    newExtContact.setBwUserId(bwUserId);
                    toUpdate = true;
                }
            }

            if (!TextUtils.isEmpty(info.getPager()))
            {
                if (newExtContact.getPager() == null || !info.getPager().equals(newExtContact.getPager().getValue()))
                {
                    final ContactNumber pager = new ContactNumber();
                    pager.setValue(info.getPager());
                    pager.setType("pager");
                    newExtContact.setPager(pager);
                    toUpdate = true;
                }
            }

            if (!TextUtils.isEmpty(info.getYahooId()))
            {
                if (newExtContact.getYahooId() == null || !info.getYahooId().equals(newExtContact.getYahooId().getValue()))
                {
                    final ContactNumber yahooId = new ContactNumber();
                    yahooId.setValue(info.getYahooId());
                    yahooId.setType("yahoo_id");
                    newExtContact.setYahooId(yahooId);
                    toUpdate = true;
                }
            }
        }
        return toUpdate;
    }

    /**
     * The && terms bind before the ||. Worked cases: old "Ann", new "Anne" gives true; old "Ann",
     * new null gives true; old null or "", new null gives false; old null, new "" gives true,
     * because "" does not equal null.
     */
    private static boolean isValueChanged(final String oldValue, final String newValue)
    {
        return newValue != null && !newValue.equals(oldValue) || newValue == null && !TextUtils.isEmpty(oldValue);
    }

    public static com.belrito.android.xsilibrary.model.Contact findEntContactByNumber(String number)
    {
        // For example "1234;abc" is searched as "1234"; a number without ';' is passed through
        // unchanged.
        if (!TextUtils.isEmpty(number) && number.contains(";"))
        {
            // only the part before ';' is searched for
            number = number.substring(0, number.indexOf(";"));
        }

        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // With the directory disabled, no search is made and null is returned; null is also
        // returned when nothing is found or the XSI call throws. The search scope comes from the
        // configuration.
        if (app.getUcConfiguration().isDirectoryEnabled())
        {
            try
            {
                final ArrayList<com.belrito.android.xsilibrary.model.Contact> contactList = app.getXsiClient().findContact(number, app.getUcConfiguration().getDirectorySearchScope());

                if (contactList != null && !contactList.isEmpty())
                {
                    return contactList.get(0);
                }
            }
            catch (final XsiException e)
            {
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null when the directory is disabled, no match is found or the search
     * throws; otherwise the first match is formatted by getDirectoryContactName.
     */
    public static String getContactNameByEmail(final String email)
    {
        String contactName = "";
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.getUcConfiguration().isDirectoryEnabled())
        {
            try
            {
                final ArrayList<com.belrito.android.xsilibrary.model.Contact> contactList = app.getXsiClient().searchDirectoryByEmail(email);
                if (!contactList.isEmpty())
                {
                    contactName = getDirectoryContactName(contactList.get(0));
                }
            }
            catch (final XsiException e)
            {
            }
        }
        return contactName;
    }

    /**
     * Name sources in priority order: the first address-book contact for the jid (formatted name
     * for display, raw display name for comparison, plus first and last names), then the live XMPP
     * contact's display name, then the jid itself. Each call appends exactly one Participant,
     * carrying the role the chat reports for the jid.
     */
    public static void addParticipant(final GroupChatBean chatBean, final List<Participant> participants, final String jid)
    {
        final XmppContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jid);

        String displayName = jid;
        String comparisonName = jid;
        String firstName = null;
        String lastName = null;

        final ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContactsByJid(jid);
        if (contacts != null && !contacts.isEmpty())
        {
            final Contact exContact = contacts.get(0);
            displayName = ContactNames.getFormattedName(exContact);
            comparisonName = exContact.getDisplayName();
            firstName = exContact.getFirstName();
            lastName = exContact.getLastName();
        }
        else if (xmppContact != null)
        {
            displayName = xmppContact.getDisplayName();
            comparisonName = displayName;
        }

        // Both checks must pass: the jid must have the guest form and the chat must list it as a
        // guest. The guest names then override every name found above, and the comparison name is
        // set to null, so sortParticipants passes null with the guest first and last names into
        // formatName.
        if (GroupChatBean.isGuestOccupant(jid) && chatBean.isGuest(jid))
        {
            final ArrayList<String> names = chatBean.getGuestNames(jid);
            // The guest names are read as first and last name; a single name is taken as the first
            // name.
            firstName = names.get(0);
            lastName = names.size() > 1 ? names.get(1) : null;
            displayName = formatNames(names);
            comparisonName = null;
        }

        participants.add(new Participant(jid, xmppContact, comparisonName, displayName, firstName, lastName, chatBean.getRole(jid)));
    }

    // names holds either a single name or a first and a last name
    public static String formatNames(final ArrayList<String> names)
    {
        // A null list, an empty list or one with more than two entries returns "". With two
        // entries, if either is empty the other is returned, and if both are empty the result is
        // "".
        if (names != null)
        {
            if (names.size() == 1)
            {
                return names.get(0);
            }
            else if (names.size() == 2)
            {
                String firstName = names.get(0);
                String lastName = names.get(1);
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
                {
                    return "";
                }
                else if (TextUtils.isEmpty(firstName))
                {
                    return lastName;
                }
                else if (TextUtils.isEmpty(lastName))
                {
                    return firstName;
                }
                // Worked cases: ["Anna", "Lee"] gives "Anna Lee", or "Lee, Anna" when
                // isLastNameFirst is set. If either part passes StringUtils.isAsianName, the last
                // name is joined directly to the first with no separator, whatever isLastNameFirst
                // says.
                if (!StringUtils.isAsianName(firstName) && !StringUtils.isAsianName(lastName))
                {
                    if (isLastNameFirst())
                    {
                        return lastName + ", " + firstName;
                    }
                    return firstName + " " + lastName;
                }
                return lastName + firstName;
            }
        }
        return "";
    }

    /**
     * Passes null as the display name so getInitials works only from the profile's first and last
     * names; returns "" while no profile data is loaded.
     */
    public static String getLocalUserDisplayName()
    {
        String name = "";
        final UserProfileData userProfileData = ClientCommonApplication.getInstance().getUserProfileData();
        if (userProfileData != null)
        {
            name = ContactNames.getInitials(null, userProfileData.getFirstName(), userProfileData.getLastName());
        }
        return name;
    }

    /**
     * This and the next two wrappers differ only in which object supplies the display name (for a
     * participant, its custom name) and the first and last names handed to getInitials.
     */
    public static String getFragmentDisplayName(final ContactDisplay contact)
    {
        return ContactNames.getInitials(contact.getDisplayName(), contact.getFirstName(), contact.getLastName());
    }

    public static String getParticipantName(final Participant contact)
    {
        return ContactNames.getInitials(contact.getCustomName(), contact.getFirstName(), contact.getLastName());
    }

    public static String getExtendedContactName(final Contact contact)
    {
        return ContactNames.getInitials(contact.getDisplayName(), contact.getFirstName(), contact.getLastName());
    }

    /**
     * The extended contact wins when present; otherwise xmppContact must be non-null, because its
     * name is read directly.
     */
    public static String getContactNameOrXmpp(final Contact extendedContact, final XmppContact xmppContact)
    {
        if (extendedContact != null)
        {
            return ContactNames.getExtendedContactName(extendedContact);
        }
        return ContactNames.getInitialsFromName(xmppContact.getName());
    }

    /**
     * Only extended contacts get a formatted name; any other contact model is shown by its jid.
     */
    public static String getContactName(final com.belrito.xmpp.android.service.model.Contact contact)
    {
        if (contact instanceof Contact)
        {
            return ContactNames.getFormattedName((Contact) contact);
        }
        return contact.getJid();
    }

    /**
     * A matching address-book contact for the record's contact id takes priority. Otherwise the
     * record's own display name is used, and an empty value or "Unavailable", "Private" or
     * "Anonymous" in any case (for example "PRIVATE") is replaced by the localized unavailable
     * string.
     */
    public static String getCallerName(final CallRecord contact)
    {
        String callerName;
        final Contact contactById = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().getContact(contact.getContactId());
        if (contactById != null)
        {
            callerName = ContactNames.getFormattedName(contactById);
        }
        else
        {
            callerName = contact.getDisplayName();
            if (TextUtils.isEmpty(callerName) || "Unavailable".equalsIgnoreCase(callerName) || "Private".equalsIgnoreCase(callerName)
                    || "Anonymous".equalsIgnoreCase(callerName))
            {
                callerName = ClientCommonApplication.getInstance().getString(R.string.unavailable);
            }
        }
        return callerName;
    }

    public static String getDirectoryContactName(final com.belrito.android.xsilibrary.model.Contact contact)
    {
        return formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), true);
    }

    /**
     * An empty formatted name falls back to the contact's jid. getFormattedNameNoComma below
     * differs only in passing false as the last formatName argument.
     */
    public static String getFormattedName(final Contact contact)
    {
        String name;
        name = formatName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), true);
        if (TextUtils.isEmpty(name))
        {
            name = contact.getJid();
        }
        return name;
    }

    public static String getFormattedNameNoComma(final Contact contact)
    {
        String name;
        name = formatName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), false);
        if (TextUtils.isEmpty(name))
        {
            name = contact.getJid();
        }
        return name;
    }

    public static String getProfileDisplayName(final UserProfileData profileData)
    {

        // The profile has no separate display name, so null is passed and the result depends only
        // on the first and last names.
        return formatName(null, profileData.getFirstName(), profileData.getLastName(), isLastNameFirst(), true);
    }

    public static String getFormattedFragmentName(final ContactDisplay contact)
    {
        return formatName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), true);
    }

    public static String getDisplayNameWithComma(final Contact contact, final boolean withComma)
    {
        // After the jid fallback, the result goes through formatShortName together with the first
        // and last names, so the returned string is formatShortName's output, not the formatted
        // name itself.
        String displayName = formatName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), withComma);
        if (TextUtils.isEmpty(displayName))
        {
            displayName = contact.getJid();
        }
        return formatShortName(displayName, contact.getFirstName(), contact.getLastName());
    }

    public static void sortAddressBook(final ContactStore addressbook)
    {
        // The sort order is read once before sorting, so every comparison in one sort uses the
        // same order. Entries that are not extended contacts are formatted from their display name
        // alone, and an empty name falls back to the jid; comparison ignores case by lower-casing
        // both sides.
        final boolean sortByLastName = isSortByLastName();
        addressbook.sortContacts(new Comparator<com.belrito.xmpp.android.service.model.Contact>()
        {
            @Override
            public int compare(final com.belrito.xmpp.android.service.model.Contact object1,
                    final com.belrito.xmpp.android.service.model.Contact object2)
            {
                String name1;
                if (object1 instanceof Contact)
                {
                    name1 = formatName(object1.getDisplayName(), ((Contact) object1).getFirstName(), ((Contact) object1).getLastName(), sortByLastName, true);
                }
                else
                {
                    name1 = formatName(object1.getDisplayName(), null, null, sortByLastName, true);
                }
                if (TextUtils.isEmpty(name1))
                {
                    name1 = object1.getJid();
                }

                String name2;
                if (object2 instanceof Contact)
                {
                    name2 = formatName(object2.getDisplayName(), ((Contact) object2).getFirstName(), ((Contact) object2).getLastName(), sortByLastName, true);
                }
                else
                {
                    name2 = formatName(object2.getDisplayName(), null, null, sortByLastName, true);
                }
                if (TextUtils.isEmpty(name2))
                {
                    name2 = object2.getJid();
                }

                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        });
    }

    public static void sortContactList(final ArrayList<com.belrito.android.xsilibrary.model.Contact> listToShow)
    {
        final boolean sortByLastName = isSortByLastName();
        Collections.sort(listToShow, new Comparator<com.belrito.android.xsilibrary.model.Contact>()
        {
            @Override
            public int compare(final com.belrito.android.xsilibrary.model.Contact object1, final com.belrito.android.xsilibrary.model.Contact object2)
            {
                // Unlike the address-book sort, there is no fallback here; formatted names are
                // compared exactly as formatName returns them.
                final String name1 = formatName(object1.getName(), object1.getFirstName(), object1.getLastName(), sortByLastName, true);
                final String name2 = formatName(object2.getName(), object2.getFirstName(), object2.getLastName(), sortByLastName, true);
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        });
    }

    public static void sortParticipants(final ArrayList<Participant> participants)
    {
        final boolean sortByLastName = isSortByLastName();
        Collections.sort(participants, new Comparator<Participant>()
        {
            @Override
            public int compare(final Participant object1, final Participant object2)
            {
                // Participants use the comparison name set in addParticipant, and fall back to
                // their URI when formatting yields an empty name.
                String name1 = formatName(object1.getComparisonName(), object1.getFirstName(), object1.getLastName(), sortByLastName, true);
                if (TextUtils.isEmpty(name1))
                {
                    name1 = object1.getUri();
                }
                String name2 = formatName(object2.getComparisonName(), object2.getFirstName(), object2.getLastName(), sortByLastName, true);
                if (TextUtils.isEmpty(name2))
                {
                    name2 = object2.getUri();
                }
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        });
    }

    public static boolean isSortByLastName()
    {
        String name;
        final UcConfiguration config = ClientCommonApplication.getInstance().getUcConfiguration();
        if (config.isSortOrderUserDefined())
        {
            name = PreferenceStore.getSortNameOrder();
        }
        else
        {
            name = config.getSortOrder();
        }
        // Only the exact value "last" selects last-name sorting (none set sorts by first name). The
        // user's preference is read only when the configuration allows a user-defined order.
        return "last".equals(name);
    }

    /**
     * Only the first jid is looked up. If the manager has no live contact for it, one is derived
     * from the extended contact through fromExtendedContact; a contact with no jids gives null.
     */
    public static XmppContact getXmppContact(final Contact contact)
    {
        XmppContact xmppContact = null;
        if (!contact.getJids().isEmpty())
        {
            final String address = contact.getJids().get(0);
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(address);
            if (xmppContact == null)
            {
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().fromExtendedContact(contact);
            }
        }
        return xmppContact;
    }

}
