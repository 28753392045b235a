package fi.dormeza.vowifi.application.engine.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Constructor;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.utils.Permissions;

/**
 * Base class for call connection methods. Subclasses report a ConnectionState, and the connection
 * manager is told through connectivityUpdated() whenever an input to that state changes.
 */
public abstract class ConnectionMethod {

	public enum ConnectionMethodId {
		CALL_METHOD_VPS("VPS", ConnectionMethodVPS.class),
		CALL_METHOD_VCS("VCS", ConnectionMethodVCS.class),
		CALL_METHOD_GSM("GSM", ConnectionMethodGSM.class),
		CALL_METHOD_VOLTE("VOLTE", ConnectionMethodVOLTE.class);

		private final String mId;
		private final Class mType;

		ConnectionMethodId(final String id, final Class type) {
			mId = id;
			mType = type;
		}

		@Override
		public String toString() {
			return mId;
		}

		/**
		 * Converts a string to ConnectionMethodId.
		 * @param id string presentation of ConnectionMethodId
		 * @return ConnectionMethodId or null if conversion fails
		 */
		public static ConnectionMethodId fromString(String id) {
			ConnectionMethodId methodId = null;
			if (id != null) {
				for (ConnectionMethodId cmId : ConnectionMethodId.values()) {
					// Matching ignores case, so "gsm" and "GSM" both give CALL_METHOD_GSM. Null or
					// unknown ids give null.
					if (id.equalsIgnoreCase(cmId.mId)) {
						methodId = cmId;
						break;
					}
				}
			}
			return methodId;
		}

		/**
		 * Creates new instance of ConnectionMethod based on ConnectionMethodId.
		 * @return instance of method or null if construction fails.
		 */
		@SuppressWarnings("unchecked")
		public ConnectionMethod createMethodInstance() {
			try {
				Class realType = this.mType;
				// Only the first declared constructor is used, so each method class must declare
				// exactly one constructor, and it must take no arguments. Otherwise newInstance
				// fails or picks the wrong constructor and null is returned.
				Constructor[] constructors = realType.getDeclaredConstructors();
				return (ConnectionMethod) constructors[0].newInstance();
			} catch (Exception e) {
				Log.e(DTAG, "createMethodInstance", e);
			}
			return null;
		}
	}

	public enum ConnectionState {
		CONNECTION_DISABLED,
		CONNECTION_MISSED,
		CONNECTION_BAD,
		CONNECTION_READY
	}

	private static final String DTAG = "ConnectionMethod";

	private boolean mEnabled = false;
	boolean mFlightMode = false;
	boolean mLocked = false;
	private boolean mHasPriority = false;

	/**
	 * Context and system services are taken from the application context when the instance is
	 * built. Each instance is therefore bound to that context.
	 */
	final Context mContext = RcsApplication.getContext();
	final TelephonyManager mTelephonyManager =
			(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	final ConnectivityManager mConnectivityManager =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	private BroadcastReceiver mFlightModeReceiver;

	// ID must return correct ConnectionMethodId
	protected abstract ConnectionMethodId id();

	public abstract void reloadConfiguration();

	/**
	 * reloadConfiguration() runs here, before the subclass field initialisers. Subclass overrides
	 * must only assign settings fields, and those fields must not have initialisers, or the loaded
	 * values get overwritten.
	 */
	ConnectionMethod() {
		reloadConfiguration();
	}

	/**
	 * Returns method state.
	 * @return method state
	 */
	public boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * Set method state.
	 * Enabling starts tracking flight mode state, disabling stops it and clears priority.
	 * @param enabled method state
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		if (enabled) {
			// The null check makes repeated enable calls register the receiver only once. The
			// matching null check on disable stops unregisterReceiver from throwing on an
			// unregistered receiver.
			if (mFlightModeReceiver == null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				mFlightModeReceiver = new FlightModeReceiver();
				mContext.registerReceiver(mFlightModeReceiver, intentFilter);

				// The airplane-mode broadcast only reports changes, so the current setting is read
				// once at registration to start from the right value.
				updateFlightMode();
			}
		} else {
			if (mFlightModeReceiver != null) {
				mContext.unregisterReceiver(mFlightModeReceiver);
				mFlightModeReceiver = null;
				// Priority is cleared only when a receiver was actually removed. Disabling a
				// method that was never enabled leaves mHasPriority unchanged.
				mHasPriority = false;
			}
		}
	}

	private class FlightModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			// The flag is refreshed before the manager is notified, so getConnectionState() sees
			// the new value.
			updateFlightMode();

			Log.d(DTAG, "Connectivity update: BASE, flight mode changed: "
					+ mFlightMode);
			connectivityUpdated();
		}
	}

	public ConnectionState getConnectionState() {
		return ConnectionState.CONNECTION_DISABLED;
	}

	@Override
	public String toString() {
		return "Method  : " + id().toString() + "\n" +
				"State   : " + getConnectionState().toString() + "\n" +
				"Status  : " + getStatusDesc() + "\n" +
				"Settings: " + getSettingsDesc();
	}

	/**
	 * Override to add extra information to method status.
	 * @return status string for UI
	 */
	public String getStatusDesc() {
		return "No status defined";
	}

	/**
	 * Override to add extra information to method settings description.
	 * @return status string for UI
	 */
	public String getSettingsDesc() {
		return "No settings defined";
	}

	/**
	 * Override to add network information to PANI header.
	 * @return network information string
	 */
	public String getPaniHeaderInfo() {
		return "";
	}

	/**
	 * Network updated event. Update method connectivity state and inform observers when needed.
	 */
	void connectivityUpdated() {
		Model.getConnectionManager().processConnectivityUpdate();
	}

	public void updateNetworkRegistration() {
	}

	/**
	 * Update flight mode state.
	 */
	private void updateFlightMode() {
		int airplaneModeOn = Settings.Global.getInt(mContext.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		// Any non-zero setting value counts as flight mode. The default 0 is used when the setting
		// is missing.
		mFlightMode =  (airplaneModeOn != 0);
	}

	/**
	 * Locks network method.
	 * Forces all data traffic to a particular network.
	 * @return true if lock succeeded
	 */
	public boolean lock() {
		return false;
	}

	/**
	 * Unlocks network method.
	 * Releases the binding of data traffic to a particular network.
	 * @return current lock state
	 */
	public boolean unlock() {
		return false;
	}

	/**
	 * Update NetworkInfo
	 * @param networkInfo network information
	 */
	public void setNetworkInfo(NetworkInfo networkInfo) {
	}

	/**
	 * Method can prioritize own operation.
	 * @return true when method needs other methods to yield to it.
	 */
	public boolean canPrioritize() {
		return true;
	}

	/**
	 * Method priority.
	 * @param priority method priority
	 */
	public void setHasPriority(boolean priority) {
		mHasPriority = priority;
	}

	/**
	 * Returns method priority.
	 * @return method priority
	 */
	boolean hasPriority() {
		return mHasPriority;
	}

	/**
	 * Convert integer value to string presentation.
	 * Returned string always contains at least 4 hex characters.
	 * Value -1 is converted to '0000' and default.
	 * @param id integer value to convert
	 * @return string presentation
	 */
	static String idAsString(int id) {
		String ret = "0000";
		if (id != -1) {
			ret = String.format("%04X", id);
		}
		return ret;
	}

	/**
	 * Log active network states.
	 * @param TAG log tag
	 */
	void dumpNetworkInfo(final String TAG) {
		// Debug builds only. The calls below are just for logging and change no state.
		if (BuildConfig.DEBUG) {
			Network network = null;
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			Log.d(TAG, "dumpNetworkInfo getActiveNetworkInfo: " + networkInfo);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				networkInfo = null;
				network = mConnectivityManager.getActiveNetwork();
				if (network != null)
					networkInfo = mConnectivityManager.getNetworkInfo(network);
				Log.d(TAG, "dumpNetworkInfo getActiveNetwork: " + network + " info: " + networkInfo);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = mConnectivityManager.getAllNetworks();
				for (Network n : networks) {
					networkInfo = mConnectivityManager.getNetworkInfo(n);
					Log.d(TAG, "dumpNetworkInfo getNetworkInfo: " + n + " info: " + networkInfo);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	<T extends CellLocation> T getCellLocation(final int expectedPhoneType) {
		if (Permissions.hasLocationPermissions()
				&& mTelephonyManager.getPhoneType() == expectedPhoneType) {
			return (T) mTelephonyManager.getCellLocation();
		}
		return null;
	}
}
