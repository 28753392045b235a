package fi.dormeza.rcssdk;

/**
 * This class provides support for user profiles used in the communication
 * library.
 */
public class RcsProfile {

	/**
	 * Each profile item is labeled with this type so we know what to read:
	 * Integer, Boolean, String or Array
	 */
	public enum RcsProfileItemType {
		/**
		 * Ordinals must match the native item-type codes returned for a key: INT is 0, BOOL 1, STR
		 * 2, STRLIST 3. mTypeString holds the matching type label.
		 */
		RCS_PROFILE_TYPE_INT("Integer"), RCS_PROFILE_TYPE_BOOL("Boolean"), RCS_PROFILE_TYPE_STR("String"), RCS_PROFILE_TYPE_STRLIST("Array");

		public final String mTypeString;

		RcsProfileItemType(String type) {
			mTypeString = type;
		}
	}

	private final RcsUseragent mUseragent;
	private final String mProfileName;

	/**
	 * Keeps the parent rather than its handle, so each call reads mUseragent.getHandler() at that
	 * time.
	 */
	RcsProfile(RcsUseragent parent, String profileName) {
		this.mUseragent = parent;
		this.mProfileName = profileName;
	}

	/**
	 * Deletes the profile.
	 */
	public void delete() {
		// The native status code from delete and create is dropped, so callers cannot tell whether
		// they failed.
		rcsProfileDelete(mUseragent.getHandler(), mProfileName);
	}

	/**
	 * Creates a new profile.
	 */
	public void create() {
		rcsProfileCreate(mUseragent.getHandler(), mProfileName);
	}

	/**
	 * Reads type of defined item
	 */
	public RcsProfileItemType getItemType(String key) {
		// An item-type code outside 0..3 from native throws ArrayIndexOutOfBoundsException.
		return RcsProfileItemType.values()[rcsProfileGetItemType(mUseragent.getHandler(), mProfileName, key)];
	}

	public String[] allParams() {
		return rcsAllParams(mUseragent.getHandler(), mProfileName);
	}

	/**
	 * Deletes item from the profile.
	 */
	public int remove(String key) {
		return rcsProfileDeleteParam(mUseragent.getHandler(), mProfileName, key);
	}

	/**
	 * Reads integer attribute value from the profile.
	 */
	public long getInt(String key, long defaultVal) {
		// defaultVal is handed to native, which returns it as the value for a key it cannot read.
		return rcsGetIntValue(mUseragent.getHandler(), mProfileName, key, defaultVal);
	}

	/**
	 * Reads boolean attribute value from the profile.
	 */
	public boolean getBool(String key, boolean defaultVal) {
		return rcsGetBoolValue(mUseragent.getHandler(), mProfileName, key, defaultVal);
	}

	/**
	 * Reads string attribute value from the profile.
	 */
	public String getString(String key) {
		return rcsGetStringValue(mUseragent.getHandler(), mProfileName, key);
	}

	public String[] getArray(String key) {
		return rcsGetArrayValue(mUseragent.getHandler(), mProfileName, key);
	}

	/**
	 * Writes integer attribute value into the profile.
	 */
	public void setInt(String key, long value) {
		rcsSetIntValue(mUseragent.getHandler(), mProfileName, key, value);
	}

	/**
	 * Writes boolean attribute value into the profile.
	 */
	public void setBool(String key, boolean value) {
		rcsSetBooleanValue(mUseragent.getHandler(), mProfileName, key, value);
	}

	/**
	 * Writes string attribute value into the profile.
	 */
	public void setString(String key, String value) {
		rcsSetStringValue(mUseragent.getHandler(), mProfileName, key, value);
	}

	public void setArray(String key, String[] value) {
		rcsSetArrayValue(mUseragent.getHandler(), mProfileName, key, value);
	}

	/* SWIG methods */
	private native int rcsProfileCreate(long handler, String profileName);

	private native int rcsProfileDelete(long handler, String profileName);

	private native int rcsProfileGetItemType(long handler, String profileName, String paramName);

	private native String[] rcsAllParams(long handler, String profileName);

	private native int rcsProfileDeleteParam(long handler, String profileName, String paramName);

	private native long rcsGetIntValue(long handler, String profileName, String paramName, long defaultVal);

	private native boolean rcsGetBoolValue(long handler, String profileName, String paramName, boolean defaultVal);

	private native String rcsGetStringValue(long handler, String profileName, String paramName);

	private native String[] rcsGetArrayValue(long handler, String profileName, String paramName);

	private native int rcsSetIntValue(long handler, String profileName, String paramName, long value);

	private native int rcsSetBooleanValue(long handler, String profileName, String paramName, boolean value);

	private native int rcsSetStringValue(long handler, String profileName, String paramName, String value);

	private native int rcsSetArrayValue(long handler, String profileName, String paramName, String[] value);

}
