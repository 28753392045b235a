package fi.dormeza.rcssdk;

import android.net.ConnectivityManager;
import android.util.Log;

public class RcsEngine {
	private static final String DTAG = "RcsEngine";

	static {
		try {
			// A failed load is only logged here; any native call after that fails when it is made.
			System.loadLibrary("rcs_jni");
		} catch (final Exception e) {
			Log.e(DTAG, "Engine initialization EXCEPTION", e);
		}
	}

	/**
	 * RCS Connection modes
	 */
	public enum ConnectionMode {
		/**
		 * The ordinal is what crosses to native code, so these constants must keep this order.
		 */
		USERAGENT_CONNECTION_MODE_UNKNOWN, USERAGENT_CONNECTION_MODE_WIFI, USERAGENT_CONNECTION_MODE_WWAN, USERAGENT_CONNECTION_MODE_NOT_AVAILABLE
	}

	private static native int initEngine(ConnectivityManager service);

	/**
	 * Registers RCS thread
	 */
	public static native void registerThread();

	private static native void rcsSetConnectionMode(int mode);

	private static native int rcsGetConnectionMode();

	/**
	 * Returns RCS license expiry date
	 * 
	 * @return Time stamp when license has expired.
	 */
	public static native long rcsLicenseExpiryTime();

	public static int rcsInit(final ConnectivityManager connMgr) {
		return initEngine(connMgr);
	}

	/**
	 * Set new ConnectionMode
	 * 
	 * @param mode
	 *            - ConnectionMode
	 */
	public static void setConnectionMode(ConnectionMode mode) {
		rcsSetConnectionMode(mode.ordinal());
	}

	/**
	 * Get current ConnectionMode
	 * 
	 * @return ConnectionMode
	 */
	public static ConnectionMode getConnectionMode() {
		// The native value is used as an index into values(), so it must be between 0 and 3.
		return ConnectionMode.values()[rcsGetConnectionMode()];
	}
}
