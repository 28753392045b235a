/*
 * Tests install the provider first, then add and remove people; the people list is the state that
 * every query reads. Each add also registers the person's vCard bytes with the shadow content
 * resolver, so opening the vCard URI is answered by that stream, not by query. query picks its
 * answer from the URI's path: all phone numbers, a number lookup, or one contact by id or lookup
 * key, and any other path yields null. Each answer is then cut down to the columns the caller
 * asked for.
 */
package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts of the simulated phone: its contacts provider (authority com.android.contacts),
 * holding people with a name and phone numbers, and answering the queries an app makes of it: the
 * phone numbers (Phone.CONTENT_URI), a number lookup (PhoneLookup.CONTENT_FILTER_URI, numbers
 * compared as the phone compares them), one contact by its URI, and a contact's vCard
 * (Contacts.CONTENT_VCARD_URI, read through the content resolver). No photos.
 */
public final class PhoneContacts extends ContentProvider {
    /** One person of the phone's contacts. */
    public static final class Person {
        public final long id;
        public final String lookupKey;
        public final String name;
        public final String[] numbers;

        Person(long id, String name, String[] numbers) {
            this.id = id;
            // The lookup key comes from the id, so id 3 gets "lookup3"; the vCard URI and
            // contacts/lookup/<key> paths are matched against this key.
            this.lookupKey = "lookup" + id;
            this.name = name;
            this.numbers = numbers;
        }

        /** The contact's URI, as the contact picker returns it. */
        public Uri uri() {
            return ContactsContract.Contacts.getLookupUri(id, lookupKey);
        }
    }

    private static final String[] PHONE_COLUMNS = {
            ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.PHOTO_URI};

    private final List<Person> people = new ArrayList<>();

    /** Installs an empty contacts provider on the phone and returns it. */
    public static PhoneContacts install() {
        return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a person with the given name and numbers (as the user typed them). */
    public Person add(String name, String... numbers) {
        // Ids follow the list size and start at 1: the first person added gets 1, the second 2.
        Person person = new Person(people.size() + 1, name, numbers);
        people.add(person);
        // A vCard 3.0 with CRLF line ends, e.g. add("Ann", "+35840") gives BEGIN, VERSION, FN:Ann,
        // TEL;TYPE=CELL:+35840 and END lines; numbers go in exactly as typed.
        StringBuilder vcard = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\n");
        for (String number : numbers) {
            vcard.append("TEL;TYPE=CELL:").append(number).append("\r\n");
        }
        byte[] bytes = vcard.append("END:VCARD\r\n").toString().getBytes(StandardCharsets.UTF_8);
        // The bytes are built once here, and each open of the vCard URI gets a fresh stream over
        // them.
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, person.lookupKey),
                () -> new ByteArrayInputStream(bytes));
        return person;
    }

    /** Deletes the person from the phone's contacts. */
    public void remove(Person person) {
        // Person does not override equals, so this removes that very object; an equal-looking copy
        // would not match.
        people.remove(person);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A prefix test on the URI text, so a Phone.CONTENT_URI with further path segments or a
        // query string is answered here too.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            MatrixCursor cursor = new MatrixCursor(PHONE_COLUMNS);
            // The row _ID runs from 1 across all people's numbers, while CONTACT_ID and
            // RAW_CONTACT_ID are both the person's id.
            long row = 0;
            for (Person p : people) {
                for (String number : p.numbers) {
                    cursor.addRow(new Object[] {++row, p.id, p.id, p.lookupKey, p.name, number,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
                }
            }
            return project(cursor, projection);
        }
        MatrixCursor cursor = new MatrixCursor(CONTACT_COLUMNS);
        // phone_lookup/<number> matches numbers as PhoneNumberUtils.compare does, so different
        // formattings of the same number still match. The break keeps a person with two matching
        // numbers to a single row.
        if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            for (Person p : people) {
                for (String number : p.numbers) {
                    if (PhoneNumberUtils.compare(number, path.get(1))) {
                        addContact(cursor, p);
                        break;
                    }
                }
            }
        } else if (path.size() >= 2 && path.get(0).equals("contacts")) {
            for (Person p : people) {
                // A lookup URI from Person.uri() is contacts/lookup/<key>/<id> and matches by key;
                // a plain contacts/<id> URI matches by id.
                boolean byKey = path.get(1).equals("lookup") && path.size() >= 3
                        && path.get(2).equals(p.lookupKey);
                if (byKey || path.get(1).equals(Long.toString(p.id))) {
                    addContact(cursor, p);
                }
            }
        } else {
            return null;
        }
        return project(cursor, projection);
    }

    private static void addContact(MatrixCursor cursor, Person p) {
        // HAS_PHONE_NUMBER is 1 when the person has at least one number, else 0; PHOTO_URI is
        // always null.
        cursor.addRow(new Object[] {p.id, p.lookupKey, p.name, p.numbers.length > 0 ? 1 : 0, null});
    }

    /** The cursor's rows with just the asked columns (all if null). */
    private static Cursor project(MatrixCursor all, String[] projection) {
        // A null projection returns every column of the full cursor unchanged.
        if (projection == null) {
            return all;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        while (all.moveToNext()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                int column = all.getColumnIndex(projection[i]);
                // Values are copied as strings, so an id of 1 comes back as "1". An asked column
                // this provider lacks reads as null rather than failing.
                row[i] = column < 0 ? null : all.getString(column);
            }
            cursor.addRow(row);
        }
        // The full cursor is used up and closed here, so the caller only ever gets the projected
        // copy.
        all.close();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are accepted without effect: no row is added and no state changes.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
