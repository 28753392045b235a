package fi.dormeza.vowifi.application.contacthandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.EngineChain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's address book kept in step with the phone's contacts by ContactSynchronizer, which
 * the app runs (on a background thread) whenever it reads the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookSyncTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * Contacts read from the phone are added with their lookup-key tag and international number;
     * a changed number replaces the stored one; a contact gone from the phone is deleted.
     */
    @Test
    public void phoneContactsAddedChangedAndDeleted() throws InterruptedException {
        RcsUseragent ua = EngineChain.registered();
        PhoneContacts phone = PhoneContacts.install()
                .put("bob-key", "Bob", "040 999 9999")
                .put("carol-key", "Carol", "+358408888888");

        sync(ua, 2);
        assertEquals(Collections.singletonList("+358409999999"), numbersOf(ua, "bob-key"));
        assertEquals(Collections.singletonList("+358408888888"), numbersOf(ua, "carol-key"));

        phone.put("bob-key", "Bob", "+358 40 777 7777").remove("carol-key");
        sync(ua, 1);
        assertEquals(Collections.singletonList("+358407777777"), numbersOf(ua, "bob-key"));
        assertNull(ua.mAddressbook.findContact(RcsAddressbook.RcsTagIndex.Tag_First, "carol-key".hashCode()));
    }

    /** The app reads the phone's contacts; the synchronizer it starts (a background task) is awaited. */
    private static void sync(RcsUseragent ua, int contacts) throws InterruptedException {
        assertEquals(contacts, ContactAccess.getInstance().getContacts(true).size());
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // runs after the synchronizer
        assertTrue("no sync in 60 s", done.await(60, TimeUnit.SECONDS));
        assertEquals(contacts, ua.mAddressbook.getAllContacts().size());
        EngineChain.idle(200);
    }

    private static List<String> numbersOf(RcsUseragent ua, String lookupKey) {
        RcsContact contact = ua.mAddressbook.findContact(RcsAddressbook.RcsTagIndex.Tag_First, lookupKey.hashCode());
        List<String> numbers = new ArrayList<>();
        for (RcsMsisdn msisdn : contact.getMsisdns()) {
            numbers.add(msisdn.getMsisdn());
        }
        return numbers;
    }

    /**
     * The phone's own address book (the contacts provider) with the contacts a test puts in it: one
     * number each. It answers the phone-number list (Phone.CONTENT_URI) and the number lookup
     * (PhoneLookup.CONTENT_FILTER_URI, numbers compared by their last nine digits).
     */
    public static final class PhoneContacts extends ContentProvider {
        private static final class Entry {
            final long id;
            final String name;
            final String number;
            final String lookupKey;

            Entry(long id, String name, String number, String lookupKey) {
                this.id = id;
                this.name = name;
                this.number = number;
                this.lookupKey = lookupKey;
            }
        }

        private final List<Entry> entries = new ArrayList<>();

        /** Installs an empty address book on the phone and returns it. */
        public static PhoneContacts install() {
            return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        }

        /** Adds (or, for a known lookup key, replaces) a contact. */
        public PhoneContacts put(String lookupKey, String name, String number) {
            remove(lookupKey);
            entries.add(new Entry(entries.size() + 1, name, number, lookupKey));
            return this;
        }

        public PhoneContacts remove(String lookupKey) {
            entries.removeIf(e -> e.lookupKey.equals(lookupKey));
            return this;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.toString();
            if (path.startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
                MatrixCursor cursor = new MatrixCursor(new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.LOOKUP_KEY, PhoneLookup.PHOTO_URI});
                String wanted = tail(uri.getLastPathSegment());
                for (Entry e : entries) {
                    if (tail(e.number).equals(wanted)) {
                        cursor.addRow(new Object[] {e.id, e.name, e.lookupKey, null});
                    }
                }
                return cursor;
            }
            if (path.startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor cursor = new MatrixCursor(new String[] {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME,
                        Phone.RAW_CONTACT_ID, Phone.PHOTO_URI, Phone.LOOKUP_KEY});
                for (Entry e : entries) {
                    cursor.addRow(new Object[] {e.id, e.number, e.name, e.id, null, e.lookupKey});
                }
                return cursor;
            }
            return null;
        }

        /** The last nine digits, the part of a number without its country or trunk prefix. */
        private static String tail(String number) {
            String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
            return digits.substring(Math.max(0, digits.length() - 9));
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
