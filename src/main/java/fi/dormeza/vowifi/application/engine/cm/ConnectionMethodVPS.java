/*
 * Tracks the current Wi-Fi connection and decides whether calling over it is usable. While the
 * method is enabled, a broadcast receiver keeps the cached network info, SSID, BSSID and signal
 * strength in step with Wi-Fi state, signal and connectivity broadcasts. It calls
 * connectivityUpdated when they change, and delays the first report after a new connection by 500
 * ms. getConnectionState judges the cached fields against the flight-mode and minimum-signal
 * settings loaded by reloadConfiguration. The same fields feed the status text and the PANI header
 * string, which can also take cell identity from the telephony manager.
 */
package fi.dormeza.vowifi.application.engine.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;

class ConnectionMethodVPS extends ConnectionMethod {
    /**
     * Wi-Fi system service, fetched once in the constructor.
     */
    private final WifiManager mWifiManager;
    /**
     * Non-null exactly while registered; setEnabled relies on this to avoid registering twice.
     */
    private BroadcastReceiver mNetworkStateNotificationReceiver;

    private static final String DTAG = "ConnectionMethodVPS";
    /**
     * Both settings are set only by reloadConfiguration; until then they keep their defaults,
     * false and 0, meaning not usable in flight mode and no signal threshold.
     */
    private boolean mUseInFlightMode;
    private int mMinSignalLevel;

    // Current network info
    private NetworkInfo mNetworkInfo;
    /**
     * Cached from the latest Wi-Fi info and cleared together to null and 0 when Wi-Fi is lost or
     * the method is disabled; mRSSI 0 is read as no network.
     */
    private String mSSID;
    private String mBSSID;
    private int mRSSI;


    public ConnectionMethodVPS() {
        // Relies on mContext from the base class being set before this constructor body runs.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public ConnectionMethodId id() {
        return ConnectionMethodId.CALL_METHOD_VPS;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base flag is set on every call, but the receiver has its own null check, so enabling
        // twice keeps a single registration.
        super.setEnabled(enabled);

        if (enabled) {
            if (mNetworkStateNotificationReceiver == null) {
                // We can start listening

                NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();
                boolean isWifi = isWifi(active);
                // Seeds the cache from the current connection so the state is correct before any
                // broadcast arrives.
                if (isWifi) {
                    mNetworkInfo = active;
                    WifiInfo info = mWifiManager.getConnectionInfo();

                    mRSSI = info.getRssi();
                    mBSSID = info.getBSSID();
                    mSSID = info.getSSID();
                }

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                mNetworkStateNotificationReceiver = new NetworkStateNotificationReceiver();
                mContext.registerReceiver(mNetworkStateNotificationReceiver, intentFilter);
            }

        } else {
            if (mNetworkStateNotificationReceiver != null) {
                mContext.unregisterReceiver(mNetworkStateNotificationReceiver);
                mNetworkStateNotificationReceiver = null;
            }

            // Clears the cache so getConnectionState sees no network and a later enable starts
            // fresh.
            mNetworkInfo = null;
            mBSSID = null;
            mSSID = null;
            mRSSI = 0;
        }
    }

    @Override
    public void reloadConfiguration() {
        mUseInFlightMode = ProfileUtils.NetworkSettings.getVpsUseInFlightMode();
        mMinSignalLevel = ProfileUtils.NetworkSettings.getVpsMinSignalLevel();
    }

    @Override
    public ConnectionState getConnectionState() {
        if (!getEnabled()) {
            return ConnectionState.CONNECTION_DISABLED;
        }

        // mRSSI 0 is the reset value, so it counts as no network even when the cached info says
        // connected.
        if (!isConnected() || (mRSSI == 0)) {
            // No network
            return ConnectionState.CONNECTION_MISSED;
        }

        // Flight mode matters only when the profile forbids use in it.
        if (mFlightMode && !mUseInFlightMode) {
            // Flight mode is active, we cannot be used.
            return ConnectionState.CONNECTION_BAD;
        }

        // A threshold of 0 turns the check off; with -75 configured, an RSSI of -80 is too weak
        // and gives CONNECTION_BAD.
        if ((mMinSignalLevel != 0) && (mRSSI < mMinSignalLevel)) {
            // Signal is too weak!
            return ConnectionState.CONNECTION_BAD;
        }

        return ConnectionState.CONNECTION_READY;
    }

    @Override
    public String getPaniHeaderInfo() {
        // Example: BSSID "aa:bb:cc:dd:ee:ff" gives "IEEE-802.11;i-wlan-node-id=aabbccddeeff"; with
        // no BSSID only the access type is sent.
        String ret = "IEEE-802.11";
        if (mBSSID != null && mBSSID.length() > 0) {
            ret += ";i-wlan-node-id=";
            ret += mBSSID.replace(":", "");
        }

        // Feature tag part
        if ("rcshubmessaging".equals("mci")) { // Append network location info in feature tag header
            String featureTagName = getNetworkClass();
            if (featureTagName != null && featureTagName.length() > 0) {
                ret = ret + ";" + featureTagName;
            }
        }

        Log.d(DTAG, "PANI header information: " + ret);
        return ret;
    }

    @Override
    public String getStatusDesc() {
        if (!getEnabled()) {
            return "Disabled";
        }

        if (!isConnected()) {
            return "No WIFI network";
        }

        String res = "Signal level = " + mRSSI + " dBm";
        // calculateSignalLevel with 101 levels maps the RSSI to 0..100, which is shown as a
        // percentage.
        int level = WifiManager.calculateSignalLevel(mRSSI, 101);
        res += " (" + level + "%)";

        // The SSID comes first, with the BSSID in parentheses; if only the BSSID is known, it
        // appears alone.
        if (TextUtils.isEmpty(mSSID)) {
            if (!TextUtils.isEmpty(mBSSID)) {
                res += "\n" + mBSSID;
            }
        } else {
            res += "\n" + mSSID;
            if (!TextUtils.isEmpty(mBSSID)) {
                res += " (" + mBSSID + ")";
            }
        }

        if (mFlightMode) {
            res += "\nFlight mode";
        }

        return res;
    }

    @Override
    public String getSettingsDesc() {
        String res;

        // When flight-mode use is allowed and no threshold is set, the description is the empty
        // string.
        if (mUseInFlightMode) {
            res = "";
        } else {
            res = "Do not use in flight mode\n";
        }

        if (mMinSignalLevel != 0) {
            res = res + "Min signal level: " + mMinSignalLevel + " dBm";
        }

        return res;
    }

    /**
     * Connected means cached info exists and reports CONNECTED.
     */
    private boolean isConnected() {
        return (mNetworkInfo != null) && (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    private static boolean isWifi(NetworkInfo info) {
        return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Builds a cell-identity parameter from the SIM operator code and the serving cell. Returns ""
     * when the operator code or the GSM area code is missing, or when the phone is neither GSM nor
     * CDMA.
     */
    private String getNetworkClass() {
        String featureTagValue;

        String ope = mTelephonyManager.getSimOperator();

        // An operator string shorter than four characters is rejected, so no parameter is built.
        if ((ope == null) || (ope.length() < 4)) {
            Log.w(DTAG, "getNetworkClass MCC/MNC not valid: " + ope);
            return "";

        } else {
            switch (mTelephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    Log.d(DTAG, "GSM phone use GsmCellLocation");
                    featureTagValue = "utran-cell-id-3gpp=";

                    GsmCellLocation locGsm = (GsmCellLocation) getCellLocation(TelephonyManager.PHONE_TYPE_GSM);
                    String mcc_mnc = ope;

                    Log.d(DTAG, "PANI MCC/MNC value: " + mcc_mnc);

                    if ((locGsm == null) || (locGsm.getLac() == -1)) {
                        Log.d(DTAG, "Cell location null remove utran-cell-id-3gpp= parameter from header ");
                        return "";
                    }

                    Log.d(DTAG, "PANI LAC value: " + locGsm.getLac());
                    // Example: operator "00101", LAC 6699 and cell ID 12345 give
                    // "utran-cell-id-3gpp=001011A2B12345;network-provided"; the LAC is four-digit
                    // hex and the cell ID plain decimal.
                    String localAreaCode = String.format("%04X", locGsm.getLac());
                    Log.d(DTAG, "PANI LAC value as HEX: " + localAreaCode);

                    mcc_mnc += localAreaCode;
                    featureTagValue += mcc_mnc;

                    int cellId = locGsm.getCid();
                    // A cell ID of -1 is left out rather than appended.
                    if (cellId != -1) {
                        Log.d(DTAG, "PANI CELLID value: " + cellId);
                        featureTagValue += cellId;
                    }

                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    Log.d(DTAG, "CDMA phone use CDMACellLocation");
                    // Concatenates system ID, network ID, a fixed "0000" and base station ID, each
                    // formatted by idAsString.
                    featureTagValue = "ci-3gpp2=";

                    CdmaCellLocation locCdma = (CdmaCellLocation) getCellLocation(TelephonyManager.PHONE_TYPE_CDMA);
                    String cdma_info = idAsString(locCdma.getSystemId());

                    Log.d(DTAG, "CDMA system ID: " + cdma_info);
                    featureTagValue += cdma_info;

                    cdma_info = idAsString(locCdma.getNetworkId());
                    Log.d(DTAG, "CDMA network ID: " + cdma_info);
                    featureTagValue += cdma_info;

                    cdma_info = "0000";
                    featureTagValue += cdma_info;

                    cdma_info = idAsString(locCdma.getBaseStationId());
                    Log.d(DTAG, "CDMA baseStation ID: " + cdma_info);
                    featureTagValue += cdma_info;
                    break;

                default:
                    Log.d(DTAG, "SIP or no Phone capability return empty");
                    return "";
            }

            // Both the GSM and the CDMA branch end with this suffix.
            featureTagValue += ";network-provided";
            return featureTagValue;
        }
    }

    /**
     * Keeps the cached Wi-Fi fields in step with broadcasts and throttles notifications. onReceive
     * and the delayed runnable both run on the main thread, so pending and connected are read and
     * written by one thread only.
     */
    private class NetworkStateNotificationReceiver extends BroadcastReceiver {
        /**
         * Main-looper handler used for the delayed first report after connecting.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * pending means a delayed report is queued; connected records whether Wi-Fi was cached
         * when the last report was made or queued.
         */
        private boolean pending;
        private boolean connected;

        public NetworkStateNotificationReceiver() {
            pending = false;
            connected = false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(DTAG, "onReceive:" + action);

            boolean updated = false;

            // Get active network info
            NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();
            boolean isWifi = isWifi(active);

            // A non-Wi-Fi active network, or none at all, drops the cache; an update is reported
            // only if something was cached.
            if (!isWifi) {
                if (mNetworkInfo != null) {
                    Log.d(DTAG, "Active network is not WIFI anymore. Reseting network info ");

                    mNetworkInfo = null;
                    mBSSID = null;
                    mSSID = null;
                    mRSSI = 0;

                    updated = true;
                }

            } else {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // Uses the info carried in the broadcast rather than querying again, so the
                    // cache matches this event.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                    // Any state other than CONNECTED, or missing Wi-Fi info, clears the cache;
                    // this branch always reports an update.
                    if ((info.getState() == NetworkInfo.State.CONNECTED) && (wifiInfo != null)) {
                        mNetworkInfo = info;
                        mBSSID = wifiInfo.getBSSID();
                        mSSID = wifiInfo.getSSID();
                        mRSSI = wifiInfo.getRssi();

                    } else {
                        mNetworkInfo = null;
                        mBSSID = null;
                        mSSID = null;
                        mRSSI = 0;
                    }

                    updated = true;

                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    // Signal changes are ignored while not connected, so they cannot refill a
                    // cleared cache.
                    if (isConnected()) {
                        int val = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);

                        if (val != mRSSI) {
                            mRSSI = val;
                            updated = true;
                        }
                    }

                } else if (isWifi && (mNetworkInfo == null)) {
                    mNetworkInfo = active;
                    WifiInfo info = mWifiManager.getConnectionInfo();

                    mRSSI = info.getRssi();
                    mBSSID = info.getBSSID();
                    mSSID = info.getSSID();

                    updated = true;
                }
            }

            if (updated) {

                // While a delayed report is queued, further updates are folded into it; the
                // runnable reads the fields only when it runs.
                if (!pending) {
                    boolean conn = (mNetworkInfo != null);

                    // Example: the first broadcast after joining a network has conn true while
                    // connected is false, so the report waits 500 ms. A later RSSI change, or a
                    // disconnect, is reported at once.
                    if (conn && !connected) {
                        // we might have true connection in a moment
                        // therefore wait a bit for network to stabilize
                        pending = true;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(DTAG, "Connectivity update: WLAN: " + getStatusDesc());
                                connectivityUpdated();

                                // Re-syncs with what was actually reported, since the cache may
                                // have changed during the delay.
                                connected = (mNetworkInfo != null);
                                pending = false;
                            }
                        }, 500);

                    } else {
                        Log.d(DTAG, "Connectivity update: WLAN: " + getStatusDesc());
                        connectivityUpdated();
                    }

                    // Recorded right away, so an update after this one is not taken for a new
                    // connection.
                    connected = conn;
                }
            }
        }
    }
}
