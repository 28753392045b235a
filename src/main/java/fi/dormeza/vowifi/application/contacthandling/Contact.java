/*
 * Holds one contact's number, display name, provider id, photo URI, lookup key and a capability
 * feature bitmask, and derives from them the name to show, a lowercase search string and an intent
 * that opens or creates the contact. Features are set apart from the other fields and only the
 * copy constructor carries them over.
 */
package fi.dormeza.vowifi.application.contacthandling;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;

public class Contact {
	private String mMsisdn= "";
	private String mDisplayName= "";
	private long mContactId= 0;
	private int mFeatures= 0;
	private Uri mContactUri= null;
	private String mLookupKey= "";
	public Contact() {}
	public Contact(String msisdn) {
		super();
		mMsisdn= msisdn;
	}
	public Contact(String msisdn,String display_name, long contact_id, Uri contact_uri, String lookup_key) {
		this(msisdn);
		mDisplayName= display_name;
		mContactId= contact_id;
		mContactUri= contact_uri;
		mLookupKey= lookup_key;
	}
	public Contact(Contact source) {
		// The five-argument constructor leaves features at zero, so they are copied here after
		// delegating.
		this(source.mMsisdn,source.mDisplayName,source.mContactId,source.mContactUri,source.mLookupKey);
		mFeatures= source.mFeatures;
	}

	public void setMsisdn(final String msisdn) {
		mMsisdn= msisdn;
	}
	public void setDisplayName(final String display_name) {
		mDisplayName = display_name;
	}
	public void setContactId(final long contactId) {
		mContactId= contactId;
	}
	public void setContactUri(final Uri contactUri) {
		mContactUri= contactUri;
	}
	public void setFeatures(int mFeatures) {
		this.mFeatures = mFeatures;
	}
	public void setLookupKey(String lookupKey) {
		mLookupKey= lookupKey;
	}

	public String getMsisdn() {
		return mMsisdn;
	}
	public String getDisplayName() {
		if (mDisplayName.isEmpty()) {
			return getMsisdn();
		}
		return mDisplayName;
	}
	@Nullable
	public Uri getContactUri() { return mContactUri; }
	public long getContactId() {
		return mContactId;
	}
	public int getFeatures() {
		return mFeatures;
	}
	public String getLookupKey() {
		return mLookupKey;
	}
	public String getMatchString() {
		// When the display name is only the number fallback the number is used once; otherwise
		// number and name are joined, e.g. "+3584012" and "Office" give "+3584012office".
		return (getMsisdn().equals(getDisplayName())) ? getMsisdn().toLowerCase() :
					(getMsisdn()+getDisplayName()).toLowerCase();
	}
	public boolean hasPhoto() {
		return mContactUri!=null;
	}

	@Nullable
	public Intent getViewIntent() {
		Intent i= null;
		// A lookup URI needs both a non-zero id and a non-empty lookup key; failing that a
		// non-empty number gives a show-or-create intent on a tel: URI, and with neither the
		// result is null.
		if (getContactId()!=0 && !getLookupKey().isEmpty()) {
			Uri cnt_uri = ContactsContract.Contacts.getLookupUri(getContactId(), getLookupKey());
			i = new Intent(Intent.ACTION_VIEW, cnt_uri);
		} else if (!mMsisdn.isEmpty()) {
			i= new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",Uri.parse("tel:"+mMsisdn));
			i.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		}
		return i;
	}

	public boolean matchesKeyOrId(Contact c) {
		// One equal field is enough: matching ids or matching lookup keys each return true.
		return getContactId()==c.getContactId() || getLookupKey().equals(c.getLookupKey());
	}
}
