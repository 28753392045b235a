package fi.dormeza.rcssdk;

import android.util.Log;

import java.util.ArrayList;

/**
 * RcsContact implements all methods made available when
 * managing contacts on RCS.
 */
public class RcsContact extends RcsAddressbookItem {

    /** DLOG_TAG used for debug logging */
    private static final String DLOG_TAG = "RcsContact";

    /**
     * Each contact have name divided in pieces. This is enumeration
     * of those pieces.
     */
    public enum RcsAbContactNameAttribute {
        /**
         * The ordinals of these constants are passed to native code as name attribute ids, so
         * reordering or inserting entries changes which name part is read or written.
         */
        RCS_AB_NAME_FIRST,
        RCS_AB_NAME_LAST,
        RCS_AB_NAME_PREFIX,
        RCS_AB_NAME_MIDDLE,
        RCS_AB_NAME_SUFFIX,
        /**
         * RCS_AB_NAME_NONE has no getter or setter here; it only keeps the ordinal range complete.
         */
        RCS_AB_NAME_NONE
    }

    /**
     * Constructor called only from Addressbook
     * @param hdl   Handle to Addressbook (native handle)
     * @param pIndex Contact id
     */
    RcsContact(long hdl, int pIndex) {
        super(hdl, pIndex);
    }

    /** Native declaration */
    private native String getContactNamePart(int nameAttribute);
    private native boolean setContactNamePart(int nameAttribute, String value);
    private native int addContactMsisdn(String msisdn, String alias, String defaultMsisdn);
    private native boolean removeContactMsisdn(String msisdn);
    private native int[] getContactMsisdns();
    private native int getFeaturesNative();
    private native long getTag(int index);
    private native int setTag(int index, long tagVal);
    private native int getState();

    /**
     * Getter for contact first name
     * @return First name
     */
    public String getFirstname() {
        return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_FIRST.ordinal());
    }

    /**
     * Getter for contact last name
     * @return Last name
     */
    public String getLastname() {
        return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_LAST.ordinal());
    }

    /**
     * Getter for contact middle name
     * @return Middle name
     */
    public String getMiddlename() {
        return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_MIDDLE.ordinal());
    }

    /**
     * Getter for contact prefix
     * @return Prefix
     */
    public String getPrefix() {
        return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_PREFIX.ordinal());
    }

    /**
     * Getter for contact suffix
     * @return Suffix
     */
    public String getSuffix() {
        return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_SUFFIX.ordinal());
    }

    /**
     * Setter for contact first name. Name will not be changed on the server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     * @param first New first name.
     */
    public boolean setFirstname(String first) {
        return  setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_FIRST.ordinal(), first);
    }

    /**
     * Setter for contact last name. Name will not be changed on the server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     * @param last New last name.
     */
    public boolean setLastname(String last) {
        return  setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_LAST.ordinal(), last);
    }

    /**
     * Setter for contact middle name. Name will not be changed on the server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     * @param middle New middle name.
     */
    public boolean setMiddlename(String middle) {
        return  setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_MIDDLE.ordinal(), middle);
    }

    /**
     * Setter for contact prefix. Name will not be changed on the server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     * @param prefix New prefix name.
     */
    public boolean setPrefix(String prefix) {
        return  setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_PREFIX.ordinal(), prefix);
    }

    /**
     * Setter for contact suffix. Name will not be changed on the server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     * @param suffix New suffix name.
     */
    public boolean setSuffix(String suffix) {
        return  setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_SUFFIX.ordinal(), suffix);
    }

    /**
     * Adds new MSISDN for contact. Changes made to MSISDNs are locally
     * marked to those. Use {@link RcsAddressbook#flushChanges()} to
     * send changes immediately to server and see the results
     * @param msisdn New MSISDN to be added to contact
     * @return True if succes
     */
    public boolean addMsisdn(String msisdn) {
        // Null is rejected here so it never reaches native code; the failure is logged and
        // reported as false.
        if (msisdn != null) {
            // A zero result from native code means the add failed; alias and default MSISDN are
            // left unset.
            return addContactMsisdn(msisdn, null, null) != 0;
        } else {
            Log.e(DLOG_TAG, "addMsisdn MSISDN was NULL");
            return false;
        }
    }

    /**
     * Removes MSISDN from contact. Changes made to addressbook
     * are locally marked to those. Use {@link RcsAddressbook#flushChanges()} to
     * send changes immediately to server and see the results
     * @param msisdn MSISDN to be removed from contact
     * @return True if succes
     */
    public boolean removeMsisdn(String msisdn) {
        if (msisdn != null) {
            return removeContactMsisdn(msisdn);
        } else {
            Log.e(DLOG_TAG, "removeMsisdn MSISDN was null");
            return false;
        }
    }

    /**
     * Getter for contact tag values
     * @param tagIndex Enumeration for tag
     * @return Requested tag value
     */
    public long getTag(RcsAddressbook.RcsTagIndex tagIndex) {
        // The enum ordinal is used as the native tag index, so RcsTagIndex order must match the
        // native table.
        return getTag(tagIndex.ordinal());
    }

    /**
     * Setter for tag values. Changes will not be commited to server,
     * use {@link RcsAddressbook#flushChanges()} to send changes
     * to server.
     *
     * @param tagIndex Enumeration for tag
     * @param tagVal Value to set
     */
    public boolean setTag(RcsAddressbook.RcsTagIndex tagIndex, long tagVal) {
        // The native setter signals success with zero, the reverse of addContactMsisdn's
        // convention.
        return setTag(tagIndex.ordinal(), tagVal) == 0;
    }

    /**
     * Gives access to all MSISDNs-objects for getting individual data
     * @return ArrayList of MSISDNs
     */
    public ArrayList<RcsMsisdn> getMsisdns() {
        ArrayList<RcsMsisdn> msisdns= new ArrayList<RcsMsisdn>();
        // Each id names an MSISDN inside the same addressbook handle, so the wrappers share that
        // handle rather than owning their own.
        int[] id_array = getContactMsisdns();

        for (int id : id_array) {
            msisdns.add(new RcsMsisdn(getHandle(), id));
        }
        return msisdns;
    }
    /**
     * Getter for contact specific state
     *
     * Contact state can be:
     * <ul>
     * <li> RCS_AB_INVALID = 0x00 - Invalid item </li>
     * <li> RCS_AB_NEW = 0x01     - Newly fetched item</li>
     * <li> RCS_AB_ADDED = 0x02   - Item is added to contact</li>
     * <li> RCS_AB_CHANGED = 0x03 - Item is changed</li>
     * <li> RCS_AB_DELETED = 0x04 - Item is deleted</li>
     * <li> RCS_AB_SYNCED = 0x05  - Item is synced successfully</li>
     * <li> RCS_AB_SYNC_FAIL = 0x06   - Sync not successful</li>
     * <li> RCS_AB_DELETED_SYNCED = 0x07  - Item deleted from server</li>
     * <li> RCS_AB_ITEM_STATE_MAX = 0xFF</li>
     * </ul>
     *
     * @return Current contact state
     */
    public RcsAddressbook.RcsAbState getContactState() {
        // The native state is used directly as an index into RcsAbState; a value outside the enum
        // range, such as 0xFF, throws ArrayIndexOutOfBoundsException.
        return RcsAddressbook.RcsAbState.values()[getState()];
    }

    /**
     * Getter for contact VCard features.
     *
     * Here is bitfield for the values:
     * 0 - RCS Caps
     * 1 - Vcard3 groups handling
     * 2 - Vcard3 Backup feature
     * 3 - Own number field parsing
     * 4 - Contacts search
     * 5 - Vcard massload query (enhanced sync)
     *
     * @return Bitfield presenting supported features on this contact.
     */
    public int getFeatures() {
        // Bits are counted from the least significant bit, so a value of 0x11 means RCS caps and
        // contacts search are supported.
        return getFeaturesNative();
    }
}
