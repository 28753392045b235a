/*
 * Tracks circuit-switched cellular availability through a PhoneStateListener and turns it into a
 * ConnectionState for the connection manager. Enabling registers the listener for service-state
 * and signal-strength events, and disabling stops it. Each callback rewrites the shared roaming,
 * service, signal and operator fields, then calls connectivityUpdated so the manager re-reads
 * getConnectionState. The roaming and minimum-signal settings come from the profile through
 * reloadConfiguration, and the status and settings texts render these same fields for the UI.
 */
package fi.dormeza.vowifi.application.engine.cm;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;

public class ConnectionMethodGSM extends ConnectionMethod {

	private static final String DTAG = "ConnectionMethodGSM";

	/**
	 * These two fields have no initializers because the base constructor calls reloadConfiguration
	 * before this class's field initializers run, so an initializer here would overwrite the
	 * loaded profile values.
	 */
	private boolean mUseInRoaming;
	private int mMinSignalLevel;

	/**
	 * With no service and zero signal, getConnectionState reports MISSED until the first callbacks
	 * arrive.
	 */
	private boolean mRoaming = true;
	private boolean mServiceAvailable = false;
	// Signal strength, unit dBm
	private int mSignalStrength = 0;
	private String mOperatorName = null;
	private int mMCC = 0;
	private int mMNC = 0;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			mRoaming = serviceState.getRoaming();
			// Both codes are cleared first so that old values do not survive when the new state
			// has no operator numeric, or one of three characters or fewer.
			mMNC = 0;
			mMCC = 0;
			//
			// Convert networkOperator string to MNC/MCC
			//
			String mccMncStr = serviceState.getOperatorNumeric();
			// The first three digits are the MCC and the rest the MNC; for "00101", MCC becomes 1
			// and MNC becomes 1, because parseInt drops leading zeros.
			if (mccMncStr != null && mccMncStr.length() > 3) {
				String mcc = mccMncStr.substring(0, 3);
				mccMncStr = mccMncStr.substring(3);
				mMCC = Integer.parseInt(mcc);
				mMNC = Integer.parseInt(mccMncStr);
			}

			mOperatorName = serviceState.getOperatorAlphaShort();

			// Test has service
			mServiceAvailable =
					(serviceState.getState() == ServiceState.STATE_IN_SERVICE);

			Log.d(DTAG, "Connectivity update: GSM method, service available: " + mServiceAvailable);
			connectivityUpdated();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			// Store signal level
			int oldSignalStrength = mSignalStrength;
			if (signalStrength.isGsm()) {
				if (signalStrength.getGsmSignalStrength() != 99) {
					// Converts the GSM reading to dBm, so a reading of 20 gives 20 * 2 - 113 = -73
					// dBm.
					mSignalStrength = signalStrength.getGsmSignalStrength() * 2 - 113;
				} else {
					// The value 99 is kept as a marker for "in service but level unknown", while 0
					// marks no coverage and makes getConnectionState return MISSED.
					if (mServiceAvailable) {
						// API docs: 99 = Not detectable AND
						// ServiceState.STATE_IN_SERVICE = normal operation.
						mSignalStrength = 99;
					} else {
						mSignalStrength = 0;
					}
				}
			} else {
				mSignalStrength = signalStrength.getCdmaDbm();
			}
			// Only a real change notifies the manager, so repeated identical readings do not
			// trigger re-evaluation.
			if (oldSignalStrength != mSignalStrength) {
				Log.d(DTAG, "Connectivity update: GSM method, signal strength changed: " + mSignalStrength);
				connectivityUpdated();
			}
		}
	};

	public ConnectionMethodGSM() {
		super();
	}

	@Override
	public ConnectionMethodId id() {
		return ConnectionMethodId.CALL_METHOD_GSM;
	}

	@Override
	public ConnectionState getConnectionState() {
		// Checks run in order, so flight mode or lost service reports MISSED even when roaming
		// would also make the state BAD.
		if (!getEnabled()) {
			return ConnectionState.CONNECTION_DISABLED;
		} else if (mFlightMode || !mServiceAvailable || mSignalStrength == 0) {
			return ConnectionState.CONNECTION_MISSED;
		} else if (mRoaming && !mUseInRoaming) {
			return ConnectionState.CONNECTION_BAD;
		} else if (mMinSignalLevel != 0 && mSignalStrength < mMinSignalLevel) {
			return ConnectionState.CONNECTION_BAD;
		}

		return ConnectionState.CONNECTION_READY;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The base call registers the flight-mode receiver, and this call adds the telephony
			// listener that feeds every other field.
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_SERVICE_STATE);
		} else {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void reloadConfiguration() {
		mUseInRoaming = ProfileUtils.NetworkSettings.getGsmUseInRoaming();
		mMinSignalLevel = ProfileUtils.NetworkSettings.getGsmMinSignalLevel();
	}

	@Override
	public String getStatusDesc() {
		String status;
		if (!getEnabled()) {
			status = "Disabled";
		} else if (mFlightMode) {
			status = "Flight mode";
		} else if (!mServiceAvailable) {
			status = "Out of service";
		} else if (mSignalStrength == 0) {
			status = "Out of network coverage";
		} else {
			if (mSignalStrength == 99) {
				// Normal operation, service available and network coverage available.
				// Signal level reports 'not detectable'.
				status = "Signal level: not detectable";
			} else {
				status = "Signal level: " + mSignalStrength + " dBm";
			}

			if (mRoaming) {
				status += "\nRoaming";
			} else {
				status += "\nHome network";
			}
			// MCC and MNC are shown as 0 when the last service state carried no operator numeric.
			if (TextUtils.isEmpty(mOperatorName)) {
				status += "\n" + mMCC + ", " + mMNC;
			} else {
				status += "\n" + mOperatorName + " (" + mMCC + ", " + mMNC + ")";
			}
		}
		return status;
	}

	@Override
	public String getSettingsDesc() {
		String settings;
		if (mUseInRoaming) {
			settings = "Use in roaming";
		} else {
			settings = "Do not use in roaming";
		}
		if (mMinSignalLevel != 0) {
			settings += "\nMin signal level: " + mMinSignalLevel + " dBm";
		}
		return settings;
	}

	@Override
	public boolean canPrioritize() {
		return false;
	}
}
