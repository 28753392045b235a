package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * Configuration for the RCS capabilities. See getters to find all settings and their identifiers.
 */
public class RcsConfiguration {

    /** UA handler */
    private final long mUseragentHandle;

    /** package local constructor */
    RcsConfiguration(RcsUseragent useragent) {
        // The handle is read once here, so every getter keeps addressing the same native user
        // agent for the life of this object.
        mUseragentHandle = useragent.getHandler();
    }

    /**
     * Get integer configuration value
     * @param id Setting to get
     * @param defaultValue Value to return if no used setting does not exists
     * @return Requested KPI-engine value
     */
    public int getInt(int id, int defaultValue) {
        // The default is handed to native code, which returns it when the setting id is not
        // present.
        return rcsGetInt(mUseragentHandle, id, defaultValue);
    }

    /**
     * Get long configuration value
     * @param id Setting to get
     * @param defaultValue Value to return if no used setting does not exists
     * @return Requested KPI-engine value
     */
    public long getLong(int id, long defaultValue) {
        return rcsGetLong(mUseragentHandle, id, defaultValue);
    }

    /**
     * Get string configuration value
     * @param id Setting to get
     * @return Requested KPI-engine value
     */
    public String getString(int id) {
        return rcsGetString(mUseragentHandle, id);
    }

    /**
     * Get current RCS configuration
     * @return configuration DB structure
     */
    public RcsFields getCurrent() {
        // The returned fields are built by native code from the user agent's current
        // configuration.
        return rcsGetCurrent(mUseragentHandle);
    }

    /**
     * Get public user id.
     * @return public user id.
     */
    public String getPublicUserId() {
        return rcsGetPublicUserId(mUseragentHandle);
    }

    /**
     * Returns current own number, which is used in sip signaling.
     * @return own number.
     */
    public String getOwnNumber() {
        return rcsGetOwnNumber(mUseragentHandle);
    }

    /**
     * Returns own additional user ID.
     * @return own uri.
     */
    public String getOwnUri() {
        return rcsGetOwnUri(mUseragentHandle);
    }

    /**
     * Returns maximum size of file to be allowed in file transfers. If greater, the transfer
     * will be rejected without user interaction.
     * @return transfer maximum size in bytes
     */
    public long getFileTransferMaxSize() {
        // The warning flag selects which of the two native size limits is read; false gives the
        // hard maximum above which a transfer is rejected.
        return rcsGetFileTransferSize(mUseragentHandle, false);
    }

    /**
     * Returns file transfer size to bigger than ask user to send or accept it.
     * @return file size to be warned to the user
     */
    public long getFileTransferWarningSize() {
        // Passing true reads the lower threshold at which the user is asked to confirm instead of
        // the hard maximum.
        return rcsGetFileTransferSize(mUseragentHandle, true);
    }

    private native long rcsGetFileTransferSize(long handle, boolean warning);

    private native int rcsGetInt(long handle, int id, int defaultValue);

    private native long rcsGetLong(long handle, int id, long defaultValue);

    private native String rcsGetString(long handle, int id);

    private native RcsFields rcsGetCurrent(long handle);

    private native String rcsGetPublicUserId(long handle);

    private native String rcsGetOwnNumber(long handle);

    private native String rcsGetOwnUri(long handle);
}
