package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * Interface to read and write settings of the communication library.
 */
public class RcsSettings {

	private final long mUseragentHandle;

	/**
	 * Copies the handle once at construction, unlike RcsProfile, which reads it on every call.
	 */
	RcsSettings(RcsUseragent parent) {
		this.mUseragentHandle = parent.getHandler();
	}

	/**
	 * Gets the current settings.
	 */
	public RcsFields getCurrent() {
		return rcsGetCurrent(mUseragentHandle);
	}

	/**
	 * Updates the settings in the communication library.
	 */
	public int update(RcsFields data) {
		return rcsUpdate(mUseragentHandle, data);
	}

	/**
	 * Reads an integer setting value from the communication library.
	 */
	public int getInt(int field) {
		// field is a plain int identifier passed straight to native; no range check happens here.
		return rcsGetIntValue(mUseragentHandle, field);
	}

	/**
	 * Reads a string setting value from the communication library.
	 */
	public String getString(int field) {
		return rcsGetStringValue(mUseragentHandle, field);
	}

	/**
	 * Updates an integer setting in the communication library.
	 */
	public int setValue(int field, int value) {
		return rcsSetIntValue(mUseragentHandle, field, value);
	}

	/**
	 * Updates a string setting in the communication library.
	 */
	public int setValue(int field, String value) {
		return rcsSetStringValue(mUseragentHandle, field, value);
	}

	/**
	 * Resets the settings.
	 */
	public void reset() {
		// The native reset returns nothing, so no result is passed back.
		rcsReset(mUseragentHandle);
	}

	private native RcsFields rcsGetCurrent(long handle);

	private native int rcsSetIntValue(long handle, int field, int value);

	private native int rcsSetStringValue(long handle, int field, String value);

	private native int rcsUpdate(long handle, RcsFields data);

	private native int rcsGetIntValue(long handle, int field);

	private native String rcsGetStringValue(long handle, int field);

	private native void rcsReset(long handle);

}
