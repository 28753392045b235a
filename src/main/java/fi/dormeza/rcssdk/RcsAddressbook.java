package fi.dormeza.rcssdk;

import java.util.ArrayList;

/**
 * The user agent's address book: contacts with tags and MSISDNs. It lives with the user agent's
 * working directory, so a re-created user agent finds the same contacts.
 */
public class RcsAddressbook {

    /**
     * Contact tags, free values kept for the application. The ordinal is the native tag index.
     */
    public enum RcsTagIndex {
        Tag_First,
    }

    /**
     * State of a contact or MSISDN, indexed by the native state value.
     */
    public enum RcsAbState {
        RCS_AB_INVALID,
        RCS_AB_NEW,
        RCS_AB_ADDED,
        RCS_AB_CHANGED,
        RCS_AB_DELETED,
        RCS_AB_SYNCED,
        RCS_AB_SYNC_FAIL,
        RCS_AB_DELETED_SYNCED,
    }

    private final long mAddressbook;

    RcsAddressbook(RcsUseragent useragent) {
        mAddressbook = rcsAddressbookOpen(useragent.getHandler());
    }

    /**
     * Creates a contact with the given name parts, any of which may be null. Returns null on
     * failure.
     */
    public RcsContact createContact(String firstname, String lastname, String prefix, String middlename,
                                    String suffix) {
        int id = rcsAbCreateContact(mAddressbook, firstname, lastname, prefix, middlename, suffix);
        return id > 0 ? new RcsContact(mAddressbook, id) : null;
    }

    /**
     * The first contact whose tag has the given value, or null.
     */
    public RcsContact findContact(RcsTagIndex tagIndex, long tag) {
        int id = rcsAbFindContact(mAddressbook, tagIndex.ordinal(), tag);
        return id > 0 ? new RcsContact(mAddressbook, id) : null;
    }

    public ArrayList<RcsContact> getAllContacts() {
        ArrayList<RcsContact> contacts = new ArrayList<RcsContact>();
        for (int id : rcsAbGetAllContacts(mAddressbook)) {
            contacts.add(new RcsContact(mAddressbook, id));
        }
        return contacts;
    }

    /**
     * Deletes the contact and its MSISDNs.
     */
    public boolean deleteContact(RcsContact contact) {
        return rcsAbDeleteContact(contact.getHandle(), contact.mIndex);
    }

    public void deleteAllContacts() {
        rcsAbDeleteAllContacts(mAddressbook);
    }

    /* JNI calls */
    private native long rcsAddressbookOpen(long useragent);
    private native int rcsAbCreateContact(long addressbook, String firstname, String lastname, String prefix,
                                          String middlename, String suffix);
    private native int rcsAbFindContact(long addressbook, int tagIndex, long tag);
    private native int[] rcsAbGetAllContacts(long addressbook);
    private native boolean rcsAbDeleteContact(long addressbook, int contact);
    private native void rcsAbDeleteAllContacts(long addressbook);
}
