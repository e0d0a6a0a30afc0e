package com.welmelin.android.common.helpers;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.StringUtils;

import nz.co.spark.cloudphone.android.R;

/**
 * This helper class provides methods for looking up and manipulating contacts in the address book.
 */
public class ContactLookup
{
    private static final String TAG = Logger.getTag(ContactLookup.class);

    /**
     * Look up the contact id of an address book contact based on a phone number.
     * 
     * @param username
     *            the phone number of the contact.
     * @return the contact id, or null if the contact doesn't exist in the address book.
     */
    public static String lookupContactId(final Context context, final String username)
    {
        String contactId = null;
        if (username != null && username.length() > 0)
        {
            // The number is URI-encoded before being appended to the PhoneLookup filter URI.
            final Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(username));
            Cursor phonesCursor = null;
            final ContentResolver resolver = context.getContentResolver();
            if (resolver != null)
            {
                try
                {
                    phonesCursor = resolver.query(personUri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
                }
                catch (final Exception e)
                {
                    // A query failure is logged and treated as no match, so the caller goes on to
                    // offer adding the contact.
                    Logger.warn(TAG, "system DB exception - not fatal - wil lallow user to add contact", e);
                }
            }
            if (phonesCursor != null && phonesCursor.moveToFirst())
            {
                // Only the first matching row is used.
                contactId = phonesCursor.getString(phonesCursor.getColumnIndex(PhoneLookup._ID));
            }
            if (phonesCursor != null)
            {
                phonesCursor.close();
            }
        }
        return contactId;
    }

    /**
     * Open the contact card for a matching phone contact or send InsertOrEdit to add one.
     * 
     * @return true if a number or an email was given and a contact screen was requested
     */
    public static boolean openOrAddContact(final Context context, final String number, final String name, final String email)
    {
        final boolean isNumberValid = !StringUtils.isBlank(number);
        final boolean isEmailValid = !StringUtils.isBlank(email);

        Intent contactIntent = null;
        boolean isOpened = false;
        if (isNumberValid || isEmailValid)
        {
            // first try to open existing contact for the phone number
            String contactId = null;
            if (isNumberValid)
            {
                contactId = ContactLookup.lookupContactId(context, number);
            }
            // An existing contact is opened for viewing; otherwise insert-or-edit is offered with
            // prefilled fields.
            if (contactId != null)
            {
                contactIntent = new Intent(Intent.ACTION_VIEW);
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
                contactIntent.setData(contactUri);
                context.startActivity(contactIntent);
            }
            // otherwise open the contact card with a prefilled name and number+email fields
            else
            {
                contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // The literal "Unknown" is never prefilled as a name.
                if (name != null && name.length() > 0 && !name.equals("Unknown"))
                {
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                }
                if (isNumberValid)
                {
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                }
                if (isEmailValid)
                {
                    contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                }
                try
                {
                    context.startActivity(contactIntent);
                }
                catch (final ActivityNotFoundException e)
                {
                    Toaster.show(context, context.getString(R.string.feature_not_supported));
                }

            }
            // Returns true whenever a number or email was given, even when no activity handled the
            // insert intent.
            isOpened = true;
        }
        return isOpened;

    }

}
