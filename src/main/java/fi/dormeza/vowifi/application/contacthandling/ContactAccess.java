/*
 * Reads contacts from the Android contacts provider through the application context, either one
 * contact for a given number or every contact with a phone number, and wraps the rows in Contact
 * objects. getContacts also starts a ContactSynchronizer on the list it returns. Query failures
 * are logged and turn into a null cursor, which both readers treat as no rows.
 */
package fi.dormeza.vowifi.application.contacthandling;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import fi.dormeza.vowifi.application.RcsApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAccess {
	private static final String DLOG_TAG= "ContactAccess";
	private static ContactAccess mInstance= null;

	/**
	 * Orders by display name with String.compareTo, so the order is case-sensitive and a contact
	 * without a name sorts by its number.
	 */
	private static final Comparator CONTACT_COMPARATOR= new Comparator<Contact>() {
        @Override
        public int compare(Contact c1, Contact c2) {
            return c1.getDisplayName().compareTo(c2.getDisplayName());
        }
    };

	private ContactAccess() {}

	public static ContactAccess getInstance() {
		if (mInstance==null) {
			mInstance= new ContactAccess();
		}
		return mInstance;
	}

	@Nullable
	public Contact getNativeContactByNumber(@NonNull String number) {
		// An empty number gives null rather than a contact, which the capability update handler
		// checks for.
		if (number.isEmpty()) {
			return null;
		}
		Uri phoneUri = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] {
				PhoneLookup.DISPLAY_NAME,
				PhoneLookup._ID,
				PhoneLookup.LOOKUP_KEY,
				PhoneLookup.PHOTO_URI
		};

		Cursor c= getContentUriCursor(phoneUri,projection);
		if (c!=null) {
			try {
				// Only the first matching row is read, and the returned contact keeps the number
				// as passed in, not the one stored in the provider.
				if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex(PhoneLookup._ID));
					String photo_uri = c.getString(c.getColumnIndex(PhoneLookup.PHOTO_URI));
					String name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
					String lkup_key = c.getString(c.getColumnIndex(PhoneLookup.LOOKUP_KEY));
					// Closed here because the return below skips the later close.
					c.close();
					Uri final_photo_uri= ContactUtils.getPhotoUri(photo_uri);
					return new Contact(number, name, id, final_photo_uri, lkup_key);
				}
			} catch (Exception e) {
				Log.e(DLOG_TAG,"getNativeContactByNumber EXCEPTION",e);
			}
		}
		if (c!=null) {
			c.close();
		}
		// No match, a null cursor or an exception all end here with a contact holding only the
		// number, so callers get null only for an empty number.
		return new Contact(number);
	}

	private String filterAndClean(String msisdnInDb) {
		// Keeps only plus signs and digits, e.g. "+358 (40) 123-4567" becomes "+358401234567"; a
		// number made only of other characters becomes empty and getContacts skips it.
		return msisdnInDb.replaceAll("[^+0-9]","");
	}

	public List<Contact> getContacts(boolean sorted) {
		final Map<String,Contact> contactMap= new HashMap<>();

		final Cursor phones= getContentUriCursor(Phone.CONTENT_URI,null);
		try {
			// The null check lets a failed query fall through to an empty list.
			while (phones != null && phones.moveToNext()) {
				final String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				final String phoneNumber1= filterAndClean(phoneNumber);
				if (!phoneNumber1.isEmpty()) {
					final String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
					final long id = phones.getLong(phones.getColumnIndex(Phone.CONTACT_ID));
					final String photo_uri = phones.getString(phones.getColumnIndex(Phone.PHOTO_URI));
					final String lkup_key = phones.getString(phones.getColumnIndex(Phone.LOOKUP_KEY));
					final Uri final_photo_uri = ContactUtils.getPhotoUri(photo_uri);
					// Only the first number found for each lookup key is kept
					if (!contactMap.containsKey(lkup_key)) {
						contactMap.put(lkup_key,new Contact(phoneNumber1, name, id, final_photo_uri, lkup_key));
					}
				}
			}
		} catch (Exception e) {
			// An exception mid-read stops the loop but keeps the contacts already collected.
			Log.e(DLOG_TAG,"getContacts EXCEPTION",e);
		}
		if (phones!=null) {
			phones.close();
		}

		// Construct list, ordered by name if requested
		final List<Contact> result= new ArrayList<>(contactMap.values());
		if (sorted) {
			Collections.sort(result, CONTACT_COMPARATOR);
		}
		Log.d(DLOG_TAG,"getContacts returning "+result.size()+" contacts");
		// Run the synchronizer for the fetched contacts
		final ContactSynchronizer cs= new ContactSynchronizer(result);
		// The synchronizer runs only when canPost allows it; the list is returned either way.
		if (cs.canPost()) {
			cs.execute();
		}
		return result;
	}

	private Cursor getContentUriCursor(Uri uri, String[] projection) {
		Cursor c= null;
		try {
			// A null projection asks the provider for all columns.
			c= getContext().getContentResolver().query(uri,projection,null,null,null);
		} catch (Exception e) {
			Log.e(DLOG_TAG,"getContentUriCursor EXCEPTION",e);
		}
		return c;
	}
	private Context getContext() {
		return RcsApplication.getContext();
	}
}
