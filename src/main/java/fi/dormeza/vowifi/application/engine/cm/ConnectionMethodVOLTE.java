/*
 * Decides whether VoLTE calling is usable and reports the result as a ConnectionState with a
 * readable status string. getState runs an ordered chain of checks and stores the reason in
 * status, which getStatusDesc returns. The checks are: enabled, flight mode, SimEngine VoLTE and
 * IMS flags, LTE network type, roaming, and an optional allow-list of area codes loaded by
 * reloadConfiguration. While the method is enabled, a PhoneStateListener, a broadcast receiver
 * and, on Lollipop and later, a network callback each refresh mLAC and call connectivityUpdated.
 * setEnabled, updateNetworkRegistration and setHasPriority add and remove those listeners.
 */
package fi.dormeza.vowifi.application.engine.cm;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.SimEngine;
import fi.dormeza.vowifi.application.utils.AbstractNetworkCallback;

import java.util.HashSet;
import java.util.Set;

public class ConnectionMethodVOLTE extends ConnectionMethod {

    private static final String DTAG = "ConnectionMethodVOLTE";
    /**
     * Area codes from the profile, parsed from hexadecimal; an empty set accepts every area. Only
     * reloadConfiguration creates this set, so it must run before getState reaches the LTE checks.
     */
    private Set<Integer> allowedLAC;
    /**
     * Non-null exactly while the callback is registered, which lets updateNetworkRegistration
     * register it at most once.
     */
    private MobileDataNetworkCallback mNetworkCallback;
    /**
     * Last state returned by getConnectionState; the phone listener compares against it so it
     * notifies only when the computed state differs.
     */
    private ConnectionState mState;

    /**
     * Active only while the method is enabled; data activity and service state events both lead to
     * the same change check.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataActivity(int direction) {
            checkForUpdate();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            checkForUpdate();
        }

        // getState runs with the area code cached so far, and mLAC is refreshed afterwards so
        // listeners that query the state see the new value. mState is not written here, only in
        // getConnectionState.
        private void checkForUpdate() {
            if (mState != getState()) {
                Log.d(DTAG, "checkForUpdate - updating connectivity");
                mLAC = getLAC();
                connectivityUpdated();
            }
        }
    };

    /**
     * Cached area code; -1 means unknown or that the current phone or network type provides none.
     */
    private int mLAC = -1;

    private boolean useInRoaming = false;
    private BroadcastReceiver updateReceiver = null;

    /**
     * Reason text written as a side effect of getState; it stays null until the state has been
     * computed once.
     */
    private String status = null;

    @Override
    public ConnectionMethodId id() {
        return ConnectionMethodId.CALL_METHOD_VOLTE;
    }

    /**
     * Recomputes the state on every call, which also refreshes status and the value the phone
     * listener compares against.
     */
    @Override
    public ConnectionState getConnectionState() {
        mState = getState();
        return mState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, so repeated calls never register the listener or the
        // receiver twice.
        if (enabled != getEnabled()) {
            super.setEnabled(enabled);

            if (enabled) {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_SERVICE_STATE);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
                intentFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");

                // On either action, re-reads the area code and notifies listeners only if it
                // changed.
                updateReceiver = new BroadcastReceiver() {
                    // Created on the thread that enables the method, so that thread must have a
                    // Looper; the re-check runs there.
                    private final Handler mHandler = new Handler();

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                int lac = getLAC();
                                if (lac != mLAC) {
                                    Log.d(DTAG, "LAC updated: " + lac);
                                    mLAC = lac;
                                    connectivityUpdated();
                                }

                            }
                        });
                    }
                };

                mContext.registerReceiver(updateReceiver, intentFilter);

            } else {
                // LISTEN_NONE removes every subscription of this listener.
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

                if (updateReceiver != null) {
                    mContext.unregisterReceiver(updateReceiver);
                    updateReceiver = null;
                }
            }

            // Registers or removes the network callback to match the new enabled flag.
            updateNetworkRegistration();
        }
    }

    @Override
    public void reloadConfiguration() {

        // Reuses the set and clears it on reload, so old entries do not survive a configuration
        // change.
        if (allowedLAC == null) {
            allowedLAC = new HashSet<Integer>();
        } else {
            allowedLAC.clear();
        }

        String[] items = ProfileUtils.NetworkSettings.getVolteAllowedLAC();

        for (String s : items) {
            // Entries are hexadecimal, so "1A2B" becomes 6699. A malformed entry throws
            // NumberFormatException, which ends the reload before later entries and the roaming
            // flag are read.
            Integer value = Integer.parseInt(s, 16);
            allowedLAC.add(value);
        }

        useInRoaming = ProfileUtils.NetworkSettings.getVolteUseInRoaming();
    }

    @Override
    public String getStatusDesc() {
        // Falls back to the base description until getState has filled status.
        if (status == null) {
            return super.getStatusDesc();
        }

        return status;
    }

    @Override
    public String getSettingsDesc() {
        String res;

        if (useInRoaming) {
            res = "Used in roaming";
        } else {
            res = "NOT used in roaming";
        }

        // Example: roaming off and three entries gives "NOT used in roaming; Allowed TAC list
        // contains 3 entries".
        if ((allowedLAC != null) && (allowedLAC.size() > 0)) {
            res += "; Allowed TAC list contains " + allowedLAC.size() + " entries";
        }

        return res;
    }

    /**
     * Network callback used on Lollipop and later. Each connectivity change posts one shared
     * runnable that re-reads the area code and notifies listeners even if nothing changed.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    class MobileDataNetworkCallback extends AbstractNetworkCallback {
        MobileDataNetworkCallback() {
            super(DTAG);
        }

        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                dumpNetworkInfo(DTAG);

                mLAC = getLAC();

                Log.d(DTAG, "doConnectivityUpdated LAC: " + mLAC);

                connectivityUpdated();
            }
        };

        @Override
        protected void doConnectivityUpdated(@Nullable Network network) {
            // Posting moves the work onto the handler's thread; every post reuses the same
            // Runnable.
            mHandler.post(updateRunnable);
        }
    }

    @Override
    public void updateNetworkRegistration() {
        // The log line calls getConnectionState, so this method also refreshes mState and status.
        dumpNetworkInfo(DTAG);

        Log.d(DTAG, "updateNetworkRegistration enabled: " + getEnabled() + " prio: " + hasPriority() + " state: " + getConnectionState());

        if (getEnabled()) {
            // Below Lollipop no network callback is used; only the phone listener and the
            // broadcast receiver drive updates.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mNetworkCallback == null) {
                    mNetworkCallback = new MobileDataNetworkCallback();

                    mConnectivityManager.registerNetworkCallback(AbstractNetworkCallback.getNetworkRequest(), mNetworkCallback);
                }
            }

        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mNetworkCallback != null) {
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }
            }
        }
    }

    @Override
    public boolean canPrioritize() {
        // Priority is offered only while the freshly computed state is CONNECTION_READY.
        return getConnectionState() == ConnectionState.CONNECTION_READY;
    }

    @Override
    public void setHasPriority(boolean hasPriority) {
        // Re-syncs network registration only when priority actually changes.
        if (hasPriority() != hasPriority) {
            super.setHasPriority(hasPriority);
            updateNetworkRegistration();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Removes the receiver if the object is collected while still enabled.
        if (updateReceiver != null) {
            mContext.unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Returns the location area code only on GSM phones on the listed 2G, 3G and LTE network
     * types. Every other phone or network type yields -1, the same value used when the cell
     * location is null.
     */
    private int getLAC() {
        int type = mTelephonyManager.getNetworkType();
        Log.d(DTAG, "getLAC network type is: " + type + " phone type: " + mTelephonyManager.getPhoneType());
        switch (mTelephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        GsmCellLocation loc = (GsmCellLocation) getCellLocation(TelephonyManager.PHONE_TYPE_GSM);
                        return (loc != null) ? loc.getLac() : -1;
                    default:
                        Log.d(DTAG, "getLac unusable type: " + getNetworkTypeName(type));
                        break;
                }
                break;
        }
        return -1;
    }

    /**
     * The checks run in a fixed order and the first one that fails sets both status and state, so
     * flight mode, for example, hides an IMS problem. Disabled gives CONNECTION_DISABLED, flight
     * mode and missing VoLTE give CONNECTION_MISSED, and every later failure gives CONNECTION_BAD.
     */
    private ConnectionState getState() {
        ConnectionState state;

        if (!getEnabled()) {
            status = "Disabled";
            state = ConnectionState.CONNECTION_DISABLED;

        } else if (mFlightMode) {
            status = "Flight mode is active";
            state = ConnectionState.CONNECTION_MISSED;

        } else if (!SimEngine.isVolteAvailable()) {
            status = "VoLTE is NOT AVAILABLE";
            state = ConnectionState.CONNECTION_MISSED;

        } else if (!SimEngine.isImsRegistered()) {
            status = "IMS is NOT REGISTERED";
            state = ConnectionState.CONNECTION_BAD;

        } else {
            int type = mTelephonyManager.getNetworkType();

            // Only plain LTE passes; every other type is rejected here, including the 2G and 3G
            // types that getLAC accepts.
            if (type != TelephonyManager.NETWORK_TYPE_LTE) {
                status = "Wrong network type: (" + getNetworkTypeName(type) + ")";
                state = ConnectionState.CONNECTION_BAD;

            } else if (mTelephonyManager.isNetworkRoaming() && !useInRoaming) {
                status = "VoLTE is disabled in ROAMING";
                state = ConnectionState.CONNECTION_BAD;

            } else if ((allowedLAC.size() > 0) && (mLAC == -1)) {

                status = "Cannot use VoLTE, LAC NOT AVAILABLE";
                state = ConnectionState.CONNECTION_BAD;

            } else if ((allowedLAC.size() > 0) && !allowedLAC.contains(mLAC)) {
                // %04X prints the code as at least four uppercase hex digits, so 6699 appears as
                // "1A2B", the same form the list is parsed from.
                status = "Cannot use VoLTE, TAC (" + String.format("%04X", mLAC) + ") is NOT in allowed list";
                state = ConnectionState.CONNECTION_BAD;

            } else {
                // Reached with an empty allow-list even when mLAC is -1, which %04X prints as
                // FFFFFFFF.
                status = "VoLTE is available, TAC = " + String.format("%04X", mLAC);
                state = ConnectionState.CONNECTION_READY;
            }
        }

        // Only failures are logged, so the ready state adds nothing to the log on repeated polls.
        if (state != ConnectionState.CONNECTION_READY) {
            Log.d(DTAG, status);
        }

        return state;
    }

    /**
     * Maps a network type constant to a label for status and log text; any value not listed gives
     * "UNKNOWN".
     */
    private static String getNetworkTypeName(int type) {
        String res;

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                res = "CDMA - 1xRTT";
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                res = "CDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                res = "EDGE";
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                res = "CDMA - eHRPD";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                res = "CDMA - EvDo rev. 0";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                res = "CDMA - EvDo rev. A";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                res = "CDMA - EvDo rev. B";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                res = "GPRS";
                break;

            case TelephonyManager.NETWORK_TYPE_GSM:
                res = "GSM";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                res = "HSDPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                res = "HSPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                res = "HSPA+";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                res = "HSUPA";
                break;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                res = "iDEN";
                break;

            case TelephonyManager.NETWORK_TYPE_IWLAN:
                res = "IWLAN";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                res = "LTE";
                break;

            case 19:
                res = "LTE_CA";
                break;

            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                res = "TD_SCDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                res = "UMTS";
                break;

            default:
                res = "UNKNOWN";
                break;
        }

        return res;
    }
}
