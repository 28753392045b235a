package fi.dormeza.rcssdk;

/**
 * Base of the address book items, RcsContact and RcsMsisdn: the native handle of the address book
 * and the id of the item in it. The natives of the subclasses take no handle argument; they read
 * these two fields.
 */
public class RcsAddressbookItem {
    final long mHandle;
    final int mIndex;

    RcsAddressbookItem(long hdl, int index) {
        mHandle = hdl;
        mIndex = index;
    }

    long getHandle() {
        return mHandle;
    }
}
