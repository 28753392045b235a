package fi.dormeza.vowifi.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider (authority {@code com.android.contacts}) with the contacts its user
 * has saved: a name and a phone number each, under a lookup key. It answers the queries the app
 * makes: the phone numbers ({@link Phone#CONTENT_URI}) and a number lookup
 * ({@link PhoneLookup#CONTENT_FILTER_URI}, numbers compared as the phone compares them). No photos.
 */
public class PhoneContacts extends ContentProvider {
    private static final class Entry {
        final long id;
        final String lookupKey;
        final String name;
        String number;

        Entry(long id, String name, String number) {
            this.id = id;
            this.lookupKey = "lookup" + id;
            this.name = name;
            this.number = number;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private long lastId;

    /** Installs an empty contacts provider on the phone. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Saves a contact; returns its lookup key. */
    public String add(String name, String number) {
        Entry entry = new Entry(++lastId, name, number);
        entries.add(entry);
        return entry.lookupKey;
    }

    /** Changes the number of the contact with that lookup key. */
    public void setNumber(String lookupKey, String number) {
        find(lookupKey).number = number;
    }

    /** Deletes the contact with that lookup key. */
    public void remove(String lookupKey) {
        entries.remove(find(lookupKey));
    }

    private Entry find(String lookupKey) {
        for (Entry entry : entries) {
            if (entry.lookupKey.equals(lookupKey)) {
                return entry;
            }
        }
        throw new IllegalArgumentException("no contact " + lookupKey);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = projection != null ? projection : new String[] { BaseColumns._ID,
                Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME,
                Phone.NUMBER, Phone.PHOTO_URI };
        MatrixCursor cursor = new MatrixCursor(columns);
        String path = uri.getPath();
        boolean lookup = path.startsWith(PhoneLookup.CONTENT_FILTER_URI.getPath() + "/");
        if (!lookup && !path.equals(Phone.CONTENT_URI.getPath())) {
            return cursor;
        }
        for (Entry entry : entries) {
            if (lookup && !PhoneNumberUtils.compare(entry.number, uri.getLastPathSegment())) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(entry, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(Entry entry, String column) {
        switch (column) {
            case BaseColumns._ID:
            case Phone.CONTACT_ID:
            case Phone.RAW_CONTACT_ID:
                return entry.id;
            case Phone.LOOKUP_KEY:
                return entry.lookupKey;
            case Phone.DISPLAY_NAME:
                return entry.name;
            case Phone.NUMBER:
                return entry.number;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
