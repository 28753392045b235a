package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * Abstract base class for all connection methods. Used for checking state of some connection method
 * (is it connected, disabled, etc.), and querying current status of some connection. Also connection
 * method codes are defined here.
 */
public abstract class ConnectionMethod {

	private static final String DTAG = "ConnectionMethod";

    final Context mContext;
	final TelephonyManager mTelephonyManager;
	final ConnectivityManager mConnectivityManager;

	/**
	 * Toggled only through setEnabled; subclasses read it via getEnabled to decide whether any
	 * other state matters.
	 */
	private boolean mEnabled = false;

	// FlightMode
	private BroadcastReceiver mFlightModeReceiver;
	boolean mFlightMode = false;

	/**
	 * True while the process is bound to this method's network; lock and unlock keep it in step
	 * with that binding.
	 */
	boolean mLocked = false;
	/**
	 * Connection method identification.
	 */
	public enum ConnectionMethodId {
		CALL_METHOD_VPS("VPS", ConnectionMethodVPS.class),
		CALL_METHOD_VCS("VCS", ConnectionMethodVCS.class),
		CALL_METHOD_GSM("GSM", ConnectionMethodGSM.class),
		CALL_METHOD_VOLTE("VOLTE", ConnectionMethodVOLTE.class);

		private final String mId;
		private final Class mType;

		ConnectionMethodId(String id, Class type) {
			mId = id;
			mType = type;
		}

		@Override
		public String toString() {
			return mId;
		}

		/**
		 * Matching ignores case; null or an unknown name gives null, never an exception.
		 */
		public static ConnectionMethodId fromString(String method) {
			ConnectionMethodId ret = null;
			if (method != null) {
				for (ConnectionMethodId m : ConnectionMethodId.values()) {
					if (method.equalsIgnoreCase(m.mId)) {
						ret = m;
						break;
					}
				}
			}
			return ret;
		}

		public ConnectionMethod createMethodInstance(Context context) {
			// Takes the first declared constructor and passes the context as its only argument, so
			// each method class must have a single constructor taking a Context.
			Constructor[] constructors = mType.getDeclaredConstructors();
			ConnectionMethod method = null;
			try {
				method = (ConnectionMethod) constructors[0].newInstance(context);
			} catch (Exception e) {
				Log.e(DTAG, "createMethodInstance", e);
			}
			return method;
		}
	}


	/**
	 * Connection method's state.
	 */
	public enum ConnectionState {
		CONNECTION_DISABLED,
		CONNECTION_MISSED,
		CONNECTION_BAD,
		CONNECTION_READY,
	}

	ConnectionMethod(Context context) {
		mContext = context;
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Called before the subclass constructor body runs, so reloadConfiguration must not depend
		// on subclass fields assigned in that constructor.
		reloadConfiguration();
	}

	/**
	 * Returns connection method identification for this instance.
	 *
	 * @return Connection method identification.
	 */
	protected abstract ConnectionMethodId id();

	public boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * Returns current state of the method.
	 *
	 * @return Connection method state.
	 */
	public ConnectionState getConnectionState() {
		return ConnectionState.CONNECTION_DISABLED;
	}


	/**
	 * Enables (or disables) connection method.
	 *
	 * @param enable Enable method if this is true, and disable method if this is false.
	 */
	public void setEnabled(boolean enable) {
		mEnabled = enable;
		if (enable) {
			// The null check keeps repeated enables from registering a second receiver.
			if (mFlightModeReceiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				mFlightModeReceiver = new FlightModeReceiver();
				mContext.registerReceiver(mFlightModeReceiver, filter);
				// Reads the current setting right away, because the broadcast only reports later
				// changes.
				updateFlightMode();
			}
		} else {
			if (mFlightModeReceiver != null) {
				mContext.unregisterReceiver(mFlightModeReceiver);
				mFlightModeReceiver = null;
				// Disabling also drops priority, so a method enabled again starts without priority
				// until it is granted anew.
				mHasPriority = false;
			}
		}
	}


	/**
	 * Refresh method configuration. Call default profile's getters to fill method specific entries.
	 */
	public abstract void reloadConfiguration();

	/**
	 * Generate status description string for logging.
	 *
	 * @return Method status description.
	 */
	public String getStatusDesc() {
		return "No status defined";
	}

	/**
	 * Generate settings description string for logging.
	 *
	 * @return Method settings description.
	 */
	public String getSettingsDesc() {
		return "No settings defined";
	}

	/**
	 * Generate pani header contents string.
	 *
	 * @return Pani header contents.
	 */
	public String getPaniHeaderInfo() {
		return "";
	}


	@Override
	public String toString() {
		return "Method  : " + id().toString() + "\n" +
				"State   : " + getConnectionState().toString() + "\n" +
				"Status  : " + getStatusDesc() + "\n" +
				"Settings: " + getSettingsDesc();
	}

	/**
	 * Format integer as hexadecimal string containing 4 characters. Used for formatting call params into
	 * hexadecimal format.
	 *
	 * @param value Integer value.
	 * @return Formatted string or "0000" for -1.
	 */
	static String idAsString(int value) {
		// Example: 300 gives "012C" and -1 gives "0000"; values above 0xFFFF give more than four
		// characters.
		return (value != -1) ? String.format("%04X", value) : "0000";
	}

	/**
	 * Notification about connectivity update; forwards it to the connection manager.
	 */
	void connectivityUpdated() {
		Model.getConnectionManager().processConnectivityUpdate();
	}

	/**
	 * Handle method preference change.
	 */
	void updateNetworkRegistration() {

	}

	private class FlightModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFlightMode();
			Log.d(DTAG, "Connectivity update: BASE, flight mode changed: " + mFlightMode);
			connectivityUpdated();
		}
	}

	private void updateFlightMode() {
		// A missing setting counts as 0, meaning flight mode is off.
		int flightModeSetting = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		mFlightMode = (flightModeSetting != 0);
	}

	public boolean lock() {
	    return false;
    }

    public boolean unlock() {
	    return false;
    }

    void setNetworkInfo(NetworkInfo networkInfo) {

	}

	private boolean mHasPriority = false;

	public void setHasPriority(boolean hasPriority) {
		this.mHasPriority = hasPriority;
	}

	boolean hasPriority() {
		return mHasPriority;
	}
}
