/*
 * Tracks GSM service for the GSM call method and turns it into a ConnectionState. A
 * PhoneStateListener, registered while the method is enabled, records roaming, operator codes,
 * service availability and signal strength, and calls connectivityUpdated after each change.
 * getConnectionState then checks these readings against the roaming and minimum-signal settings
 * loaded by reloadConfiguration.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;

/**
 * GSM based call method.
 */
public class ConnectionMethodGSM extends ConnectionMethod {

    /**
     * Starts as true, so roaming is assumed until the first service-state callback arrives.
     */
    private boolean mRoaming = true;
    private boolean mServiceAvailable = false;
    /**
     * Holds dBm, or 0 for no coverage, or 99 for a reading that is not detectable;
     * getConnectionState and getStatusDesc both rely on these two special values.
     */
    private int mSignalStrength = 0;
    private String mOperatorName = null;
    private int mMCC = 0;
    private int mMNC = 0;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			mRoaming = serviceState.getRoaming();
            // Reset first so that old codes are not kept when the new state has no usable operator
            // string.
            mMNC = 0;
            mMCC = 0;
            String operator = serviceState.getOperatorNumeric();
            // The first three digits are the MCC and the rest is the MNC, e.g. "12345" gives MCC
            // 123 and MNC 45, while "12305" gives MNC 5 because parseInt drops the leading zero.
            if (operator != null && operator.length() > 3) {
    			String mccString = operator.substring(0, 3);
	    		String mncString = operator.substring(3);
                mMCC = Integer.parseInt(mccString);
		    	mMNC = Integer.parseInt(mncString);
            }
            
			mOperatorName = serviceState.getOperatorAlphaShort();
			mServiceAvailable = serviceState.getState() == ServiceState.STATE_IN_SERVICE;
            Log.d(DTAG, "Connectivity update: GSM method, service available: " + mServiceAvailable);
            connectivityUpdated();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int oldSignalStrength = mSignalStrength;
            if (signalStrength.isGsm()) {
    			// Converts the GSM reading to dBm, e.g. a reading of 20 gives 20 * 2 - 113 = -73.
    			if (signalStrength.getGsmSignalStrength() != 99) {
	    			mSignalStrength = signalStrength.getGsmSignalStrength() * 2 - 113;
		    	} else {
                    // A 99 reading becomes 99 only when in service, and 0 otherwise, so 0 keeps
                    // meaning "out of coverage".
                    if (mServiceAvailable) {
                        mSignalStrength = 99;
                    } else {
                        mSignalStrength = 0;
                    }
                }
            } else {
                mSignalStrength = signalStrength.getCdmaDbm();
            }
            // Only a real change notifies the connection manager, which avoids repeated updates
            // for identical readings.
            if (oldSignalStrength != mSignalStrength) {
                Log.d(DTAG, "Connectivity update: GSM method, signal strength changed: " + mSignalStrength);
                connectivityUpdated();
			}
		}
	};

	/**
	 * Constructor.
	 *
	 * @param context Android application context.
	 */
	public ConnectionMethodGSM(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectionMethodId id() {
		return ConnectionMethodId.CALL_METHOD_GSM;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectionState getConnectionState() {
		if (!getEnabled()) {
			return ConnectionState.CONNECTION_DISABLED;
		}

		// Order matters: disabled, then flight mode and no coverage (MISSED), then roaming and
		// weak signal (BAD).
		if (mFlightMode) {
			return ConnectionState.CONNECTION_MISSED;
		}

		if (!mServiceAvailable || mSignalStrength == 0) {
			return ConnectionState.CONNECTION_MISSED;
		}

		if (mRoaming && !mUseInRoaming) {
			return ConnectionState.CONNECTION_BAD;
		}

		// 0 turns the check off. With a limit of -100, -105 dBm is BAD and -90 is READY; the 99
		// marker is never below a negative limit, so it passes.
		if (mMinSignalLevel != 0 && mSignalStrength < mMinSignalLevel) {
			return ConnectionState.CONNECTION_BAD;
		}

		return ConnectionState.CONNECTION_READY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (enable) {
			// Registration happens after super.setEnabled, so the flight-mode receiver is already
			// in place when the first callbacks arrive.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} else {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reloadConfiguration() {
		// Runs from the base constructor before this class's field initializers; both fields have
		// no initializer, so the loaded values are kept.
		mUseInRoaming = ProfileUtils.NetworkSettings.getGsmUseInRoaming();
		mMinSignalLevel = ProfileUtils.NetworkSettings.getGsmMinSignalLevel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStatusDesc() {
		String description;

		if (getEnabled()) {
			if (mFlightMode) {
				description = "Flight mode";
			} else if (!mServiceAvailable) {
				description = "Out of service";
			} else if (mSignalStrength == 0) {
				description = "Out of network coverage";
			} else {
				// 99 is the marker set in onSignalStrengthsChanged for an unreadable signal while
				// in service.
				if (mSignalStrength == 99) {
					description = "Signal level: not detectable";
				} else {
					description = "Signal level: " + mSignalStrength + " dBm";
				}
				if (mRoaming) {
					description = description + "\nRoaming";
				} else {
					description = description + "\nHome network";
				}
				if (TextUtils.isEmpty(mOperatorName)) {
					description = description + "\n" + mMCC + ", " + mMNC;
				} else {
					description = description + "\n" + mOperatorName + " (" + mMCC + ", " + mMNC + ")";
				}
			}
		} else {
			description = "Disabled";
		}

		return description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSettingsDesc() {
		String description;

		if (mUseInRoaming) {
			description = "Use in roaming";
		} else {
			description = "Do not use in roaming";
		}
		if (mMinSignalLevel != 0) {
			description = description + "\nMin signal level: " + mMinSignalLevel + " dBm";
		}

		return description;
	}

	private static final String DTAG = "ConnectionMethodGSM";
	private boolean mUseInRoaming;
	private int mMinSignalLevel;

}
