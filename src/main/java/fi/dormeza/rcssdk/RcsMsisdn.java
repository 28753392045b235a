package fi.dormeza.rcssdk;

/**
 * One Msisdn in the address book
 */
public class RcsMsisdn extends RcsAddressbookItem {
	/**
	 * The msisdnId is passed to the base class along with the address book handle it belongs to.
	 */
	RcsMsisdn(long addressbookHandler, int msisdnId) {
		super(addressbookHandler, msisdnId);
	}

	/**
	 * Reads msisdn information from the database and returns feature flags
	 * 
	 * @return Msisdn feature flags.
	 */
	public int getFeatures() {
		// false asks native for all feature flags, not only the active ones.
		return getFeatures(false);
	}

	/**
	 * Reads msisdn information from the database and returns only the active
	 * feature flags.
	 * 
	 * @return Msisdn feature flags.
	 */
	public int getActiveFeatures() {
		return getFeatures(true);
	}

	/**
	 * Reads MSISDN string from the database
	 * 
	 * @return MSISDN string
	 */
	public String getMsisdn() {
		return getMsisdnNative();
	}

	/**
	 * Reads display name for this address book entry
	 * 
	 * @return Display name string
	 */
	public String getDisplayName() {
		return getDisplayNameNative();
	}

	/**
	 * Used to check if this msisdn is allowed or blocked
	 * 
	 * @return Msisdn state
	 */
	public RcsAddressbook.RcsAbState getMsisdnState() {
		// The native state code indexes RcsAbState.values() directly, so the enum order must match
		// the native values.
		return RcsAddressbook.RcsAbState.values()[getState()];
	}

	private native int getFeatures(boolean active_only);

	private native String getMsisdnNative();

	private native String getDisplayNameNative();

	private native int getState();
}
