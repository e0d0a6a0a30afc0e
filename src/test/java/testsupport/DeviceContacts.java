/*
 * Serves a fixed in-memory contact list under the contacts authority: with() registers the
 * provider and fills people, and query() answers each request with a MatrixCursor laid out exactly
 * as the requested projection. Phone lookups and phone URIs filter by a digit suffix match, while
 * other URIs with a filter segment match a case-insensitive part of the name. E-mail queries
 * always return no rows.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's address book (the contacts provider, which Robolectric doesn't have): named contacts,
 * each with one mobile number, answering the contacts, phones, e-mails, filter and phone-lookup queries.
 */
public final class DeviceContacts extends ContentProvider {

    private final List<String[]> people = new ArrayList<>(); // name, number

    /** Installs the address book with these contacts: name, number, name, number, ... */
    public static DeviceContacts with(String... nameNumber) {
        DeviceContacts book = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // An odd trailing name with no number is dropped, so three arguments give one contact.
        for (int i = 0; i + 1 < nameNumber.length; i += 2) {
            book.people.add(new String[] {nameNumber[i], nameNumber[i + 1]});
        }
        return book;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * For example, "+64 21-555 1000" becomes "64215551000".
     */
    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        // The last segment is the filter when there are more than two segments, or two that don't
        // start with "data". For example, phone_lookup/5551000 gives "5551000", data/phones gives
        // none, and data/phones/filter/bob gives "bob".
        String filter = path.size() > 1 && !path.get(0).equals("data") || path.size() > 2 ? uri.getLastPathSegment() : null;
        boolean byNumber = path.get(0).equals("phone_lookup") || path.contains("phones");
        MatrixCursor rows = new MatrixCursor(projection);
        // Ids are 1-based list positions. For an e-mail URI the loop never runs, so the cursor has
        // its columns but no rows.
        for (int id = 1; id <= people.size() && !path.contains("emails"); id++) {
            String name = people.get(id - 1)[0];
            String number = people.get(id - 1)[1];
            // For a number match, the contact's digits must end with the filter's digits and the
            // filter must contain a digit. For example, "021 5551000" matches "5551000", and a
            // filter with no digits matches nothing.
            if (filter != null && !(byNumber ? digits(number).endsWith(digits(filter)) && !digits(filter).isEmpty()
                    : name.toLowerCase().contains(filter.toLowerCase()))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                // Columns are matched by name, so any column not named here gets null in every
                // row.
                row[c] = column.equals("_id") || column.equals("contact_id") ? (Object) id
                        : column.startsWith("display_name") || column.startsWith("sort_key") ? name
                        : column.equals("data1") || column.equals("number") ? number
                        : column.equals("data2") || column.equals("type") ? (Object) 2 // mobile
                        : column.equals("has_phone_number") ? (Object) 1 : null;
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
