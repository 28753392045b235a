/*
 * Decides whether calls can go over VoLTE by checking, in turn, the enabled flag, flight mode, a
 * tracked cellular data network, VoLTE provisioning, LTE network type, roaming policy and an
 * optional allow-list of area codes, and returns one ConnectionState plus a status string for the
 * UI. On Android 5+, a MobileDataNetworkCallback registered by updateNetworkRegistration keeps
 * mNetwork and mLAC current and posts connectivityUpdated to the main looper. Below that, the
 * active NetworkInfo is read once per registration update. While enabled, a broadcast receiver
 * re-reads the area code and reports changes. reloadConfiguration must run before
 * getConnectionState reaches the allow-list check, because allowedLAC starts null.
 */
package fi.dormeza.vowifi.application.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks that VOLTE connection is available and can be used to make calls
 */
public class ConnectionMethodVOLTE extends ConnectionMethod {

    private static final String DTAG = "ConnectionMethodVOLTE";

    /** LAC configuration values */
    private Set<Integer> allowedLAC;
    /**
     * -1 means the area code is unknown. It is written by the network callback and by the
     * receiver's handler.
     */
    private int mLAC = -1;
    /**
     * Stays false, so roaming blocks VoLTE, until reloadConfiguration reads the profile setting.
     */
    private boolean useInRoaming = false;

    /** Network controller, supported in Android 5+ */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Null whenever no cellular internet network is tracked; on Android 5+ getConnectionState
     * treats null as a missing connection.
     */
    private Network mNetwork;
    /**
     * Null below Lollipop; only the Android 5+ branches read it.
     */
    private final NetworkRequest mNetworkRequest;
    /**
     * Used only on the pre-Lollipop path, where it replaces mNetwork as the sign of connectivity.
     */
    private NetworkInfo mNetworkInfo;

    /** Connectivity listener to get LAC changes */
    private BroadcastReceiver updateReceiver = null;

    /** VoLTE status that will be shown in UI */
    private String status = null;

    public ConnectionMethodVOLTE(Context context) {
        super(context);

        // Only the request is built here; nothing is registered until setEnabled(true) or
        // setHasPriority calls updateNetworkRegistration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
        } else {
            mNetworkRequest = null;
        }
    }

    @Override
    public ConnectionMethodId id() {
        return ConnectionMethodId.CALL_METHOD_VOLTE;
    }

    @Override
    public ConnectionState getConnectionState() {
        // The first failing check wins and sets status, so a disabled method reports DISABLED
        // whatever the network state is.
        if (! getEnabled()) {
            status = "Disabled";
            Log.d(DTAG, status);
            return ConnectionState.CONNECTION_DISABLED;
        }
        if (mFlightMode) {
            status = "Flight mode is active";
            Log.d(DTAG, status);
            return ConnectionState.CONNECTION_MISSED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mNetwork == null) {
                status = "Connection NOT available";
                Log.d(DTAG, status);
                return ConnectionState.CONNECTION_MISSED;
            }
        } else {
            if (mNetworkInfo == null) {
                status = "Connection NOT available";
                Log.d(DTAG, status);
                return ConnectionState.CONNECTION_MISSED;
            }
        }

        // Provisioning is checked before network type, so an unprovisioned SIM on LTE still
        // reports "VoLTE is NOT AVAILABLE".
        if (false == SimEngine.hasVolteProvisioned()) {
            status = "VoLTE is NOT AVAILABLE";
            Log.d(DTAG, status);
            return ConnectionState.CONNECTION_BAD;
        }

        // Only LTE passes. For any other type, the type and subtype names are appended when a
        // NetworkInfo can be found for the tracked network.
        if (mTelephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_LTE) {
            status = "Wrong network type";
            NetworkInfo info = getCurrentNetworkInfo();
            if (info != null) {
                status += ": (" + info.getTypeName() + " " + info.getSubtypeName() + ")";
            }
            Log.d(DTAG, status);
            return ConnectionState.CONNECTION_BAD;
        }
        else if (mTelephonyManager.isNetworkRoaming() && !useInRoaming) {
            status = "VoLTE is disabled in ROAMING";
            Log.d(DTAG, status);
            return ConnectionState.CONNECTION_BAD;
        }
        else if (allowedLAC.size() > 0) {
            if (mLAC == -1) {
                status = "Cannot use VoLTE, LAC NOT AVAILABLE";
                Log.d(DTAG, status);
                return ConnectionState.CONNECTION_BAD;
            } else if (!allowedLAC.contains(mLAC)) {
                // The code is shown as at least four uppercase hex digits, e.g. 4660 becomes
                // "1234".
                status = "Cannot use VoLTE, TAC (" + String.format("%04X", mLAC) + ") is NOT in allowed list";
                Log.d(DTAG, status);
                return ConnectionState.CONNECTION_BAD;
            }
        }

        // This is also reached with mLAC == -1 when the list is empty, and then %04X prints
        // "FFFFFFFF".
        status = "VoLTE is available, TAC = " + String.format("%04X", mLAC);

        return ConnectionState.CONNECTION_READY;
    }

    /**
     * The runtime check for CHANGE_NETWORK_STATE happens only on Android 6+; older versions return
     * true. The result decides between requesting and merely listening for the network.
     */
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void setEnabled(boolean mode) {
        // Acts only on a real change of mode, so the receiver is never registered twice.
        if (mode != getEnabled()) {
            super.setEnabled(mode);

            if (mode) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
                intentFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
                updateReceiver = new BroadcastReceiver() {
                    /** Intent receiver handler */
                    private final Handler mHandler = new Handler();

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        /* Re-read the LAC and notify if it has changed */
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int lac = getLAC();
                                // Only a changed value triggers connectivityUpdated, so repeated
                                // broadcasts with the same area code are quiet.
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

                // Registered after the receiver so that network tracking starts only once the
                // method is enabled.
                updateNetworkRegistration();

            } else {
                if (null != updateReceiver) {
                    // The reference is cleared so finalize does not try to unregister the same
                    // receiver again.
                    mContext.unregisterReceiver(updateReceiver);
                    updateReceiver = null;
                }
            }
        }
    }

    @Override
    public void reloadConfiguration() {

        // The set is reused and cleared, so entries removed from the profile no longer count.
        if (allowedLAC == null) {
            allowedLAC = new HashSet<>();
        } else {
            allowedLAC.clear();
        }

        String lac_array [] = ProfileUtils.NetworkSettings.getVolteAllowedLAC();
        for (String lac : lac_array) {
            // Entries are hex, e.g. "1A2B" becomes 6699. A non-hex entry throws
            // NumberFormatException, leaving the set partly filled and useInRoaming unchanged.
            Integer val = Integer.parseInt(lac, 16);
            allowedLAC.add(val);
        }

        useInRoaming = ProfileUtils.NetworkSettings.getVolteUseInRoaming();
    }

    /**
     * Returns the info for the tracked network on Android 5+, or the cached pre-Lollipop info. It
     * is null when there is no network.
     */
    private NetworkInfo getCurrentNetworkInfo() {
        NetworkInfo info = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (mNetwork != null) {
                info = mConnectivityManager.getNetworkInfo(mNetwork);
            }
        } else {
            info = mNetworkInfo;
        }

        return info;
    }

    @Override
    public String getStatusDesc() {
        // Before the first getConnectionState call, status is null, so the base description is
        // used.
        if (status == null) {
            return super.getStatusDesc();
        }
        return status;
    }

    @Override
    public String getSettingsDesc() {
        String desc;
        if (useInRoaming) {
            desc = "Used in roaming";
        } else {
            desc = "NOT used in roaming";
        }
        // For example, roaming off with three entries gives "NOT used in roaming; Allowed TAC list
        // contains 3 entries".
        if (allowedLAC != null && allowedLAC.toArray().length > 0) {
            desc += "; Allowed TAC list contains " + allowedLAC.toArray().length + " entries";
        }
        return desc;
    }

    @Override
    public boolean lock() {

        // Binds only on Android 6+, when not already locked and a network is tracked. The return
        // value is false if binding failed or a condition was not met.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !mLocked && mNetwork != null) {
            mLocked = mConnectivityManager.bindProcessToNetwork(mNetwork);
        }

        return mLocked;
    }

    @Override
    public boolean unlock() {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && mLocked && mNetwork != null) {
            // Unbinds only if the process is still bound to this network, so a binding to another
            // network is left alone. mLocked is cleared either way.
            Network defNework = mConnectivityManager.getBoundNetworkForProcess();
            if (defNework != null &&
                    defNework.equals(mNetwork)) {
                mConnectivityManager.bindProcessToNetwork(null);
            }
            mLocked = false;
        }

        return mLocked;
    }

    /**
     * Get currently attached LAC
     * @return LAC or -1 if LAC cannot be detected
     */
    private int getLAC() {
        // We support GSM only
        Log.d(DTAG, "getLAC network type is: " + mTelephonyManager.getNetworkType() + " phone type: " + mTelephonyManager.getPhoneType());
        // Returns -1 for non-GSM phones, network types not listed, missing location permission or
        // a null cell location. The GSM check guards the GsmCellLocation cast.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            switch (mTelephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    if (Permissions.hasLocationPermissions()) {
                        // Location is used only if location permissions are granted
                        GsmCellLocation loc = (GsmCellLocation) mTelephonyManager.getCellLocation();
                        if (loc != null) {
                            return loc.getLac();
                        }
                    }
                    break;
            }
        }
        return -1;
    }

    @Override
    void updateNetworkRegistration() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any old callback is removed first, so switching between request and listen mode
            // never leaves two callbacks registered.
            if (mNetworkCallback != null) {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }

            // Register network callback
            if (getEnabled() && (mNetworkCallback == null)) {

                // Reached whenever enabled, so the network keeps being watched while READY.
                mNetworkCallback = new MobileDataNetworkCallback();
                // requestNetwork asks the system to bring cellular data up;
                // registerNetworkCallback only watches it. The first needs both priority and
                // permission.
                if (hasPriority() && hasPermission()) {
                    mConnectivityManager.requestNetwork(mNetworkRequest, mNetworkCallback);
                } else {
                    mConnectivityManager.registerNetworkCallback(mNetworkRequest, mNetworkCallback);
                }
            }
        } else {
            // Kitkat
            refreshKitkatNetworkInfo();
        }
    }

    @Override
    public void setHasPriority(boolean mode) {

        if (hasPriority() != mode) {
            super.setHasPriority(mode);
            // Re-registers because priority decides between request and listen mode.
            updateNetworkRegistration();
        }
    }

    private void refreshKitkatNetworkInfo() {

        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Only a connected or connecting network of mobile type counts; Wi-Fi or no network clears
        // mNetworkInfo.
        boolean connected = info != null && info.isConnectedOrConnecting();

        if (connected && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            Log.d(DTAG, "MOBILE CONNECTIVITY");
            mNetworkInfo = info;
        } else {
            Log.d(DTAG, "IN NOT MOBILE CONNECTIVITY");
            mNetworkInfo = null;
        }
    }

    /**
     * Each callback updates mNetwork and mLAC on the thread that delivers it, then hands
     * connectivityUpdated to the main looper.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MobileDataNetworkCallback extends ConnectivityManager.NetworkCallback {

        /** Main thread handler for connectivity updates */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One runnable instance is reused for every post.
         */
        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                connectivityUpdated();
            }
        };

        /**
         * A null network marks the connection as gone, which getConnectionState reports as
         * missing.
         */
        private void doConnectivityUpdated(@Nullable Network network) {
            mNetwork = network;
            mLAC = getLAC();
            Log.d(DTAG, "doConnectivityUpdated LAC: " + mLAC);
            handler.post(updateRunnable);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onAvailable");
            doConnectivityUpdated(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onCapabilitiesChanged");
            doConnectivityUpdated(network);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onLinkPropertiesChanged");
            doConnectivityUpdated(network);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            // unlock runs before doConnectivityUpdated clears mNetwork, because unlock does
            // nothing once mNetwork is null.
            unlock();
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onLosing msToLive: " + maxMsToLive);
            // A network that is about to be lost is already treated as gone.
            doConnectivityUpdated(null);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Same order as in onLosing: unbind while mNetwork still names the lost network.
            unlock();
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onLost");
            doConnectivityUpdated(null);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.d(DTAG, "Connectivity update: VOLTE method, Cellular data onUnavailable");
            // Fired when a requested network could not be provided; tracking is cleared the same
            // way as on loss.
            doConnectivityUpdated(null);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Unregisters the receiver only if setEnabled(false) has not already removed it.
        if (null != updateReceiver) {
            mContext.unregisterReceiver(updateReceiver);
        }
    }
}
