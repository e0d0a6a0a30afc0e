/*
 * Looks up names and contacts in the Android address book through a ContentResolver taken from the
 * given Context. searchContacts builds one Contact per stored phone number from three per-instance
 * caches (contacts with numbers, numbers by contact id, emails by contact id); a filter-less
 * search always rebuilds them, while a filtered search loads them only when the contact cache is
 * still empty. getContactName resolves a single number by querying the Phone filter URI with the
 * number and its prefix rewrites, then falling back to the PhoneLookup filter URI with the same
 * rewrites. The display-name column and sort order follow the ContactNames last-name-first and
 * sort-by-last-name preferences.
 */
package com.belrito.android.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.util.LongSparseArray;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.welmelin.android.common.helpers.ContactNames;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.model.UcPhoneNumber;
import com.belrito.android.xsilibrary.core.EmailAddress;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contact search that uses local Android address book
 */
public class LocalContactSearch {
    
    private final static String LOG_TAG = Logger.getTag(LocalContactSearch.class);
    
    /**
     * Email columns read by populateEmails; LABEL is read only for rows whose type is custom.
     */
    private static final String[] EMAIL_PROJECTION = {
        Email.CONTACT_ID, Email.DATA, Email.TYPE, Email.LABEL };
    
    /**
     * Set once in the constructor from the given Context; every query in this class goes through
     * it.
     */
    private ContentResolver contentResolver;   
        
    public LocalContactSearch(Context context) {
        contentResolver = context.getContentResolver();
    }
    
    /**
     * Phone numbers grouped by Phone.CONTACT_ID, which matches Contacts._ID in the contacts cache;
     * rebuilt by populatePhoneNumbers and read by addContactNumbers.
     */
    private LongSparseArray<ArrayList<UcPhoneNumber>> phoneNumbersByContact
            = new LongSparseArray<ArrayList<UcPhoneNumber>>();
    
    /**
     * Contacts that have at least one phone number, in the preferred sort order; filled by
     * populateContacts, and a filtered search loads all three caches only while this list is
     * empty.
     */
    private ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
    
    /**
     * Email addresses grouped by contact id, rebuilt by populateEmails; unlike phone numbers they
     * are not deduplicated.
     */
    private LongSparseArray<ArrayList<EmailAddress>> emailsByContact
            = new LongSparseArray<ArrayList<EmailAddress>>();
    
    /**
     * Returns one Contact per phone number of each named contact; a null or empty filter covers
     * the whole address book, any other filter the contacts the provider's name filter matches.
     * Any failure on the filtered path yields an empty list.
     */
    public final ArrayList<Contact> searchContacts(String filter) {
        if (TextUtils.isEmpty(filter)) {
            // No filter, return all contacts
            String displayNameField = getDisplayNameColumn();
            // The three loads may run in any order here because addContactNumbers runs only after
            // all of them have finished.
            populateContacts(displayNameField);
            populatePhoneNumbers();
            populateEmails();
            
            ArrayList<Contact> result = new ArrayList<Contact>();

            for (ContactEntry contactEntry : contacts) {
                addContactNumbers(result, contactEntry);
            } 
            
            return result;
        } else {
            try {
                String displayNameField = getDisplayNameColumn();
                
                // The filter is encoded as a single path segment, so spaces or slashes in a typed
                // name cannot break the URI.
                Uri filterUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
                
                // Limited to contacts with a phone number, since others would produce no entries
                // anyway, and sorted by the preferred sort key so results follow the user's
                // ordering.
                Cursor cursor = contentResolver.query(
                        filterUri,
                        new String[] { Contacts._ID, displayNameField },
                        Contacts.HAS_PHONE_NUMBER + " = 1",
                        null, getSortKeyColumn());
                
                if (cursor != null) {
                    // Once contacts is non-empty the cached numbers and emails are reused, so
                    // address book changes made later are not seen until a filter-less search
                    // reloads them.
                    if (contacts.isEmpty()) {
                        // the list has been not yet populated by a filter-less search, so read all to cache
                        populatePhoneNumbers();
                        populateContacts(displayNameField);
                        populateEmails();
                    }
                    // Only ids and names come from this cursor; numbers and emails come from the
                    // caches loaded above.
                    ArrayList<Contact> result = readContacts(cursor, displayNameField);
                    cursor.close();
                    return result;
                }
            } catch (Exception e) {
                Logger.logException(LOG_TAG, "Caught exception in populateLocalContacts: ", e);
            }
                 
            // Reached when the provider returns a null cursor or the query throws.
            return new ArrayList<Contact>();
        }
    }
    
    /**
     * Method that gets a user's contact name by phone number
     *
     * @param number The phone number to search for
     * @return The name of the contact, an empty string for an empty number, or null if not found
     */
    public final String getContactName(String number) {
        // Starts as the empty string, so a null or empty number returns "" without running any
        // query.
        String contactName = "";
        if (!TextUtils.isEmpty(number)) {
            // The Phone filter path runs first because it can also return the last-name-first
            // name; the PhoneLookup path is only the fallback.
            contactName = findNameByPhoneFilter(number);
            if (TextUtils.isEmpty(contactName)) {
                // Not found even after extra searches - try PhoneLookup.CONTENT_FILTER_URI as a fallback.
                contactName = findNameByPhoneLookup(number);
            }
        }
        
        return contactName;
    }
    
    /**
     * Tries the number as given, then one family of rewrites chosen by its prefix, each attempt
     * running only while the previous one found nothing. Example: "0064211234567" is tried, then
     * "+64211234567", then the parsed national number "211234567", then "0211234567".
     */
    private String findNameByPhoneLookup(String number) {
        String contactName = queryPhoneLookup(number);

        if (TextUtils.isEmpty(contactName)) {
            // Contact name still not found. Let's apply country specific extra searches.
            if (number.startsWith("00")) {
                // Looks like number starts with international calling code (00)
                try {
                    // The first "00" found is the leading one, because startsWith has just
                    // confirmed it.
                    String numWithPlus = number.replaceFirst("00", "+");
                    contactName = queryPhoneLookup(numWithPlus);
                    if (TextUtils.isEmpty(contactName)) {
                        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
                        // An empty region is enough since the number now carries an explicit "+"
                        // country code; a parse failure jumps to the catch and keeps the empty
                        // result.
                        PhoneNumber parsed = numberUtil.parse(numWithPlus, "");
                        // The national number is a long, so it comes out without a trunk "0"; the
                        // next attempt adds one back to match numbers stored in national form.
                        String numNoCountryPrefix = Long.toString(parsed.getNationalNumber());
                        contactName = queryPhoneLookup(numNoCountryPrefix);
                        if (TextUtils.isEmpty(contactName)) {
                            numNoCountryPrefix = "0".concat(numNoCountryPrefix);
                            contactName = queryPhoneLookup(numNoCountryPrefix);
                        }
                    }
                } catch (NumberParseException e) {
                    // Probably invalid number, ignoring.
                }
            } else if (number.startsWith("+")) {
                // Looks like number starts with the plus sign
                try {
                    // The plus sign is escaped because replaceFirst takes a regular expression;
                    // "+4412345" becomes "004412345".
                    String numWith00 = number.replaceFirst("\\+", "00");
                    contactName = queryPhoneLookup(numWith00);
                    if (TextUtils.isEmpty(contactName)) {
                        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
                        // Parsed from the original "+" form; the remaining steps mirror the "00"
                        // branch.
                        PhoneNumber parsed = numberUtil.parse(number, "");
                        String numNoCountryPrefix = Long.toString(parsed.getNationalNumber());
                        contactName = queryPhoneLookup(numNoCountryPrefix);
                        if (TextUtils.isEmpty(contactName)) {
                            numNoCountryPrefix = "0".concat(numNoCountryPrefix);
                            contactName = queryPhoneLookup(numNoCountryPrefix);
                        }
                    }
                } catch (NumberParseException e) {
                    // Probably invalid number, ignoring.
                }
            } else if (number.startsWith("0")) {
                // Looks like the number starts with the trunk prefix "0". That is common in many countries.
                String trimmedNumber = number.replaceFirst("0", "");
                // replaceFirst drops only the first "0", which is the leading one: "0211234567" is
                // retried as "211234567".
                contactName = queryPhoneLookup(trimmedNumber);
            } else {
                // Number doesn't start with "0" or "+". Let's just try one more.
                String numberWith0 = "0".concat(number);
                // For example "211234567" is retried as "0211234567".
                contactName = queryPhoneLookup(numberWith0);
            }
        }
        
        return contactName;
    }

    /**
     * Same prefix rewrites and attempt order as findNameByPhoneLookup, but each attempt goes
     * through queryPhoneFilter, which can swap in the alternative display name.
     */
    private String findNameByPhoneFilter(String number) {
        String contactName = queryPhoneFilter(number);

        if (TextUtils.isEmpty(contactName)) {
            // Contact name still not found. Let's apply country specific extra searches.
            if (number.startsWith("00")) {
                // Looks like number starts with international calling code (00)
                try {
                    String numWithPlus = number.replaceFirst("00", "+");
                    contactName = queryPhoneFilter(numWithPlus);
                    if (TextUtils.isEmpty(contactName)) {
                        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
                        PhoneNumber parsed = numberUtil.parse(numWithPlus, "");
                        String numNoCountryPrefix = Long.toString(parsed.getNationalNumber());
                        contactName = queryPhoneFilter(numNoCountryPrefix);
                        if (TextUtils.isEmpty(contactName)) {
                            numNoCountryPrefix = "0".concat(numNoCountryPrefix);
                            contactName = queryPhoneFilter(numNoCountryPrefix);
                        }
                    }
                } catch (NumberParseException e) {
                    // Probably invalid number, ignoring.
                }
            } else if (number.startsWith("+")) {
                // Looks like number starts with the plus sign
                try {
                    String numWith00 = number.replaceFirst("\\+", "00");
                    contactName = queryPhoneFilter(numWith00);
                    if (TextUtils.isEmpty(contactName)) {
                        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
                        PhoneNumber parsed = numberUtil.parse(number, "");
                        String numNoCountryPrefix = Long.toString(parsed.getNationalNumber());
                        contactName = queryPhoneFilter(numNoCountryPrefix);
                        if (TextUtils.isEmpty(contactName)) {
                            numNoCountryPrefix = "0".concat(numNoCountryPrefix);
                            contactName = queryPhoneFilter(numNoCountryPrefix);
                        }
                    }
                } catch (NumberParseException e) {
                    // Probably invalid number, ignoring.
                }
            } else if (number.startsWith("0")) {
                // Looks like the number starts with the trunk prefix "0". That is common in many countries.
                String trimmedNumber = number.replaceFirst("0", "");
                contactName = queryPhoneFilter(trimmedNumber);
            } else {
                // Number doesn't start with "0" or "+". Let's just try one more.
                String numberWith0 = "0".concat(number);
                contactName = queryPhoneFilter(numberWith0);
            }
        }
        
        return contactName;
    }

    /**
     * Queries the contact name using
     * {@link PhoneLookup#CONTENT_FILTER_URI}.
     */
    private String queryPhoneLookup(String number) {
        // Stays null when the cursor is null or empty, when no row passes the match rule, or when
        // the query throws.
        String contactName = null;
     
        try {
            String[] projection = new String[] {
                PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.DISPLAY_NAME, };
             
            Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);
             
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Numbers of six or more characters take the provider's first row as it
                        // is; shorter ones must match a row exactly, as checked below.
                        if (number.length() >= 6) {
                            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                            break;
                        }
                        // Phone number probably is a short number, require strict match for now.
                        String phoneNumberStr = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
                        // Separators are stripped from the stored number before comparing, so a
                        // stored "1-23" matches a searched "123"; a null stored number never
                        // matches.
                        boolean strictMatch = phoneNumberStr != null && number.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(phoneNumberStr));
                        if (strictMatch) {
                            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                            break;
                        }
                        contactName = null;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, "Caught exception in getContactByPhone: ", e);
        }
        return contactName;
    }

    /**
     * Queries the contact name using {@link Phone#CONTENT_FILTER_URI}.
     */
    private String queryPhoneFilter(String number) {
        String contactName = null;
        try {
            // -1 marks that no row matched; only a positive id leads to the alternative-name query
            // below.
            long contactId = -1;
            Uri contactUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = contentResolver.query(contactUri, getPhoneProjection(), null, null, null);
         
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Same length rule as queryPhoneLookup; the contact id is kept together
                        // with the name.
                        if (number.length() >= 6) {
                            contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                            contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                            break;
                        }
                        // Phone number probably is a short number, require strict match for now.
                        String phoneNumberStr = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        boolean strictMatch = phoneNumberStr != null && number.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(phoneNumberStr));
                        if (strictMatch) {
                            contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                            contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                            break;
                        }
                        contactName = null;
                    } while (cursor.moveToNext());
                }
                 
                cursor.close();
                // With a match and last-name-first preferred, the Phone row's name is replaced by
                // the Contacts column that getDisplayNameColumn selects.
                if (contactId > 0) {
                    if (ContactNames.isLastNameFirst()) {
                        // Alternate name should be used and we already have contact id, so let's get the alternate name from the Contacts table.
                        String[] contactsProjection = new String[] { Contacts._ID, getDisplayNameColumn(), Contacts.HAS_PHONE_NUMBER };
                        // The selection already limits rows to this id; if no row comes back, the
                        // name taken from the Phone row stays in place.
                        Cursor contactsCursor = contentResolver.query(Contacts.CONTENT_URI, contactsProjection, "_id = " + contactId, null, getSortKeyColumn());
                        
                        if (contactsCursor != null) {
                            if (contactsCursor.moveToFirst()) {
                                do {
                                    long cId = contactsCursor.getLong(contactsCursor.getColumnIndex(Contacts._ID));
                                    if (contactId == cId) {
                                        contactName = contactsCursor.getString(contactsCursor.getColumnIndex(getDisplayNameColumn()));
                                        break;
                                    }
                                } while (contactsCursor.moveToNext());
                            }
                            contactsCursor.close();
                        }                    
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, "Caught exception in getContactByPhone: ", e);
        }
        return contactName;
    }
    
    private void populatePhoneNumbers() {
        // Cleared first so a reload does not merge with numbers from an earlier load.
        phoneNumbersByContact.clear();
 
        // Reads every phone row in the address book in one pass, without a selection.
        Cursor cursor = contentResolver.query(Phone.CONTENT_URI, getPhoneProjection(), null, null, null);
        if (cursor != null) {
            int phoneNumberColumn = cursor.getColumnIndex(Phone.NUMBER);
            int phoneContactIdColumn = cursor.getColumnIndex(Phone.CONTACT_ID);
            int phoneTypeColumn = cursor.getColumnIndex(Phone.TYPE);
            int phoneLabelColumn = cursor.getColumnIndex(Phone.LABEL);
             
            // Rewinds before the moveToNext loop so the first row is not skipped.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(phoneContactIdColumn);
                String phoneNumber = cursor.getString(phoneNumberColumn);
                 
                // Numbers that are null, empty or only whitespace are skipped.
                if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phoneNumber.trim())) {
                    continue;
                }
                 
                int type = cursor.getInt(phoneTypeColumn);
                String label = cursor.getString(phoneLabelColumn);
                ArrayList<UcPhoneNumber> phoneNumberList = phoneNumbersByContact.get(contactId);
                UcPhoneNumber ucPhoneNumber = new UcPhoneNumber(phoneNumber, type, label);
                if (phoneNumberList == null) {
                    phoneNumberList = new ArrayList<UcPhoneNumber>();
                }
                // contains compares with UcPhoneNumber.equals, so a number repeated for the same
                // contact is stored once; a new list enters the map only together with its first
                // number.
                if (!phoneNumberList.contains(ucPhoneNumber)) {
                    phoneNumberList.add(ucPhoneNumber);
                    phoneNumbersByContact.put(contactId, phoneNumberList);
                }
            }
             
            cursor.close();
        }
    }
    
    /**
     * Id and display name of one Contacts row, joined with the phone and email caches by
     * contactId.
     */
    private static final class ContactEntry {
        
        long contactId;
        
        String displayName;
        
        public ContactEntry(long contactId, String displayName) {
            this.contactId = contactId;
            this.displayName = displayName;
        }
    }
    
    /**
     * Rebuilds the contacts cache from every Contacts row that has a phone number, in preferred
     * sort order, reading the name from the given display-name column.
     */
    private void populateContacts(String displayNameField) {
        contacts.clear();
        
        String [] contactsProjection = new String[] { Contacts._ID, displayNameField, Contacts.HAS_PHONE_NUMBER };
        Cursor contactsCursor = contentResolver.query(
                Contacts.CONTENT_URI,
                contactsProjection,
                Contacts.HAS_PHONE_NUMBER + " = 1", // Selection, only contacts with a phone number
                null, // Selection Args
                getSortKeyColumn() // Sort Order
        );
        
        if (contactsCursor != null) {
            int nameColumn = contactsCursor.getColumnIndex(displayNameField);
            int idColumn = contactsCursor.getColumnIndex(Contacts._ID);
                                     
            contactsCursor.moveToPosition(-1);
            while (contactsCursor.moveToNext()) {
                String displayName = contactsCursor.getString(nameColumn);
                long contactId = contactsCursor.getLong(idColumn);
                contacts.add(new ContactEntry(contactId, displayName));
            }
            contactsCursor.close();
        }
    }
    
    private void populateEmails() {
        // Cleared first so a reload replaces the earlier addresses.
        emailsByContact.clear();
         
        Cursor cursor = contentResolver.query(Email.CONTENT_URI, EMAIL_PROJECTION, null, null, null);
        if (cursor != null) {
            int addressColumn = cursor.getColumnIndex(Email.DATA);
            int contactIdColumn = cursor.getColumnIndex(Email.CONTACT_ID);
            int typeColumn = cursor.getColumnIndex(Email.TYPE);
             
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String emailAddress = cursor.getString(addressColumn);
                if (emailAddress == null || emailAddress.equals("")) {
                    // Empty email address string in the database, skipping...
                    continue;
                }
                long contactId = cursor.getLong(contactIdColumn);
                 
                int type = cursor.getInt(typeColumn);
                String label;
                if (type == 0) {
                    // User has an email address that uses custom label.
                    label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                } else {
                    // Standard type, use the localized type label.
                    label = ClientCommonApplication.getInstance()
                            .getString(Email.getTypeLabelResource(type));
                }
                // The address column is read again here; it holds the same value as emailAddress
                // for this row.
                EmailAddress emailData = new EmailAddress(cursor.getString(addressColumn), label);
                 
                // Addresses are appended per contact id without a duplicate check.
                ArrayList<EmailAddress> emailList = emailsByContact.get(contactId);
                if (emailList == null) {
                    emailList = new ArrayList<EmailAddress>();
                    emailList.add(emailData);
                    emailsByContact.put(contactId, emailList);
                } else {
                    emailList.add(emailData);
                }
            }
             
            cursor.close();
        }
    }
        
    /**
     * Appends one Contact per cached phone number of the entry, each with the same name and the
     * contact's cached email list (null when it has none); an entry with an empty name or no
     * cached numbers adds nothing, and a contact with two numbers yields two results.
     */
    private void addContactNumbers(ArrayList<Contact> contactList,
                                  ContactEntry contactEntry) {
        if (!TextUtils.isEmpty(contactEntry.displayName)) {
            ArrayList<UcPhoneNumber> phoneNumbers = phoneNumbersByContact.get(
                    contactEntry.contactId);
            if (phoneNumbers != null) {
                for (UcPhoneNumber ucPhoneNumber : phoneNumbers) {
                    Contact contact = new Contact();
                    
                    contact.setName(contactEntry.displayName);
                    contact.setLocalNumber(ucPhoneNumber);
                    contact.markFromLocal();
                    contact.setEmailAddressList(emailsByContact
                                                .get(contactEntry.contactId));
                    
                    contactList.add(contact);
                }
            }
        }
    }
    
    /**
     * Turns each id and name row of the cursor into Contacts through addContactNumbers; the cursor
     * stays open for the caller to close.
     */
    private ArrayList<Contact> readContacts(Cursor contactsCursor,
                                           String displayNameField) {
        // Rewinds so reading starts at the first row wherever the cursor was left.
        contactsCursor.moveToPosition(-1);
        int nameColumn = contactsCursor.getColumnIndex(displayNameField);
        int idColumn = contactsCursor.getColumnIndex(Contacts._ID);
            
        ArrayList<Contact> contactList = new ArrayList<Contact>();
        
        while (contactsCursor.moveToNext()) {
            String displayName = contactsCursor.getString(nameColumn);
            long contactId = contactsCursor.getLong(idColumn);
            addContactNumbers(contactList, new ContactEntry(contactId, displayName));
        } 
        return contactList;
     }
    
    /**
     * Builds a new array on each call; CONTACT_ID and DISPLAY_NAME serve queryPhoneFilter, TYPE
     * and LABEL serve populatePhoneNumbers.
     */
    private static String[] getPhoneProjection() {
        String[] phoneProjection = {
                Phone.CONTACT_ID,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Phone.DISPLAY_NAME,
        };
        return phoneProjection;
    }
    
    /**
     * Picks the alternative display name when ContactNames asks for last name first; the same
     * choice decides which name queryPhoneFilter returns.
     */
    private static String getDisplayNameColumn() {
        return ContactNames.isLastNameFirst() ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME;
    }
    
    /**
     * Sort key for the Contacts queries, switched by the sort-by-last-name preference, separately
     * from the display-name choice.
     */
    private static String getSortKeyColumn() {
        return ContactNames.isSortByLastName() ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY ;
    }
}
