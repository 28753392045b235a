/*
 * Queries the system WifiManager for signal strength, scanning and the connected network name. The
 * call-readiness check compares the current RSSI against a required level from the profile
 * configuration.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;

public class NetworkUtils {
    private static final String DLOG_TAG = "NetworkUtils";

    /**
     * A required level of 0 turns the check off. Otherwise both values are RSSI in dBm and
     * equality passes: with -70 required, -75 fails and -65 passes.
     */
    public static boolean isWifiSignalStrengthStrongEnoughForCall(Context context) {
        int reqRssi = ProfileUtils.getRequiredWiFiLevel();
        if (reqRssi == 0) {
            Log.d(DLOG_TAG, "scanning disabled return true");
            return true;
        }
        int rssi = getWifiSignalStrength(context);
        Log.d(DLOG_TAG, "isWifiSignalStrengthStrongEnoughForCall current:" +
                rssi +
                ", min:" +
                reqRssi);
        if (rssi < reqRssi)
            return false;
        return true;
    }

    public static int getWifiSignalStrength(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int rssi = wi.getRssi();
        Log.d(DLOG_TAG, "getWifiSignalStrength current: " + rssi);
        return rssi;
    }

    /**
     * Returns whether the scan request was accepted; results arrive later through the system.
     */
    public static boolean startWlanScan(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wm.startScan();
    }

    /**
     * Returns the SSID only while Wi-Fi is on and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR, and null otherwise.
     */
    public static String getWiFiHotspotName(Context context){
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wi.getSupplicantState());
                if ((state == NetworkInfo.DetailedState.CONNECTED) || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR))
                    return wi.getSSID();
            }
        }
        return null;
    }
}
