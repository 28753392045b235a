package fi.dormeza.vowifi.application.contacthandling;

import android.os.AsyncTask;
import android.util.Log;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Task of this class is to ensure RCS addressbook contacts are in sync
 * with native addressbook.
 */
class ContactSynchronizer extends AsyncTask< Void, Void, Void > {
    private static final String DLOG_TAG = "ContactSynchronizer";

    private List< Contact > mContacts;
    private final boolean mFormatToInternational;

    /**
     * The number format option is read once here, on the thread that creates the task.
     */
    ContactSynchronizer(List< Contact > contacts) {
        mContacts = contacts;
        mFormatToInternational = ProfileUtils.formatOutgoingNumber();
    }

    /**
     * Post only when a contact list is queued and a user agent exists.
     */
    boolean canPost() {
        return mContacts != null && Useragent.getUseragent() != null;
    }

    @Override
    public Void doInBackground(Void... params) {
        // Do synchronization here...
        RcsEngine.registerThread();

        Log.d(DLOG_TAG, "doInBackground");
        // Checked again because the user agent is read when the task runs. If it is missing,
        // nothing syncs but the list is still cleared.
        if (Useragent.getUseragent() != null) {
            final RcsAddressbook ab = Useragent.getUseragent().mAddressbook;

            // Check all known contacts
            for (Contact c : mContacts) {
                // Contacts without a number are skipped here but still count in hasContactWithTag,
                // so their existing RCS entries are not deleted.
                if (c.getMsisdn() == null || c.getMsisdn().isEmpty()) {
                    Log.e(DLOG_TAG, "doInBackground empty/null MSISDN");
                    continue;
                }
                checkContact(c, ab);
            }
            // Remove contacts that do not exist in native addressbook
            removeDeleted(ab);
        }
        // Clear the queued list
        mContacts = null;

        return null;
    }

    private void checkContact(Contact c, RcsAddressbook ab) {
        // Calculate the hash code of contact key for contact identification
        long tag = c.getLookupKey().hashCode();
        // Is contact is already in addressbook ?
        RcsContact rcs_c = ab.findContact(RcsAddressbook.RcsTagIndex.Tag_First, tag);
        if (rcs_c != null) {
            // Contact already exists, remove old and add new msisdns if needed
            checkMsisdns(rcs_c, c);
        }
        else {
            // Add new contact
            Log.d(DLOG_TAG, "checkContact adding contact");
            addRcsContact(c, ab);
        }
    }

    private void removeDeleted(RcsAddressbook ab) {
        // Check if we need to remove contacts
        ArrayList< RcsContact > rcsContacts = ab.getAllContacts();
        for (RcsContact c : rcsContacts) {
            // Get the tag, it is the hash code of the lookup key
            long tag = c.getTag(RcsAddressbook.RcsTagIndex.Tag_First);
            // Does the tag exist in our queue?
            if (!hasContactWithTag(tag)) {
                // A request for removal
                Log.d(DLOG_TAG, "removeDeleted removing with tag: " + tag);
                if (!ab.deleteContact(c)) {
                    Log.e(DLOG_TAG, "removeDeleted deletion failed!");
                }
            }
        }
    }

    private boolean hasContactWithTag(long tag) {
        // A linear scan per RCS contact, so removeDeleted costs contacts x RCS contacts.
        for (Contact d : mContacts) {
            // Match found?
            if (tag == d.getLookupKey().hashCode()) {
                return true;
            }
        }
        return false;
    }

    private void checkMsisdns(RcsContact rcsContact, Contact nativeContact) {
        // Get a list of already known msisdns
        ArrayList< RcsMsisdn > msisdns = rcsContact.getMsisdns();
        String international_msisdn = PhoneUtils.convertMsisdnAsNeeded(
                nativeContact.getMsisdn(), mFormatToInternational);

        // Double check, if new msisdn is already in arraylist and return if it is
        for (RcsMsisdn m : msisdns) {
            // Exact string match after conversion. On a match, every stored number is left as it
            // is.
            if (m.getMsisdn().equals(international_msisdn)) {
                return;
            }
        }

        // Remove all
        for (RcsMsisdn m : msisdns) {
            String stored_msisdn = m.getMsisdn();
            Log.d(DLOG_TAG, "checkMsisdns removing MSISDN " + stored_msisdn);
            rcsContact.removeMsisdn(stored_msisdn);
        }

        // Add new
        Log.d(DLOG_TAG, "checkMsisdns adding new MSISDN: " + international_msisdn);
        if (!rcsContact.addMsisdn(international_msisdn)) {
            Log.e(DLOG_TAG, "checkMsisdns failed to add MSISDN: " + international_msisdn);
        }
    }

    private void addRcsContact(Contact c, RcsAddressbook ab) {
        RcsContact rcsContact = ab.createContact(null, null, null, null, null);
        if (rcsContact != null) {
            String international_msisdn = PhoneUtils.convertMsisdnAsNeeded(
                    c.getMsisdn(), mFormatToInternational);
            boolean tag_ok = rcsContact.setTag(RcsAddressbook.RcsTagIndex.Tag_First, c.getLookupKey().hashCode());
            boolean msisdn_ok = rcsContact.addMsisdn(international_msisdn);

            if (!tag_ok || !msisdn_ok) {
                Log.e(DLOG_TAG, "addRcsContact failed to set tag/msisdn: " + tag_ok + " " + msisdn_ok);
                // A contact missing its tag or number is deleted rather than kept half set up.
                if (!ab.deleteContact(rcsContact)) {
                    Log.e(DLOG_TAG, "addRcsContact failed remove contact!");
                }
            }
        } else {
            Log.e(DLOG_TAG, "addRcsContact failed to create contact!");
        }
    }
}
