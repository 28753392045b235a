/*
 * Handles three system broadcasts, and only the Handler outlives a call. On screen unlock it posts
 * a WLAN scan if the user agent exists, is enabled and configured, and no CS or VoIP calls are
 * present. On a connectivity change below API 21 it stores the active mobile network info, or
 * null, for the VCS connection method. On a Wi-Fi RSSI change it refreshes the notifications and
 * then raises or cancels the low Wi-Fi signal alert.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.AlertEngine;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.NotificationEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String DLOG_TAG = "PhoneStateReceiver";

    /**
     * A signal reading equal to this value is treated as lost signal, so it never raises the
     * low-signal alert.
     */
    private static final int WIFI_SIGNAL_LOST_DB = -127;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * receiver; the scan therefore runs after onReceive returns.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so a missing action must be
        // rejected first.
        if (action == null) {
            Log.e(DLOG_TAG, "onReceive null action");
            return;
        }
        Log.d(DLOG_TAG, "onReceive, ACTION: " + action);
        switch (action) {
            case Intent.ACTION_USER_PRESENT: {
                // The null check comes first so the short-circuit stops before isEnabled or
                // isConfigured would dereference a missing user agent.
                if (Useragent.getUseragent() != null &&
                        Useragent.getUseragent().isEnabled() &&
                        Useragent.getUseragent().isConfigured() &&
                        !CallManager.hasCSCalls() &&
                        !CallManager.hasCalls()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(DLOG_TAG, "START WLAN SCAN");
                            NetworkUtils.startWlanScan(context);
                        }
                    });
                }
                break;
            }
            case ConnectivityManager.CONNECTIVITY_ACTION: {
                // On API 21 and up this case does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(DLOG_TAG, "CONNECTIVITY CHANGED");
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // A network that is still connecting counts as connectivity here, so a
                    // connecting mobile network is stored as well.
                    boolean noConnectivity = networkInfo == null || !networkInfo.isConnectedOrConnecting();
                    // Only TYPE_MOBILE is stored; Wi-Fi or any other active type goes to the else
                    // branch and clears the VCS info.
                    if (!noConnectivity && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.d(DLOG_TAG, "CONNECTIVITY CHANGED TO MOBILE");
                        Model.getConnectionManager().setNetworkInfo(
                                ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS, networkInfo);
                    } else {
                        Log.d(DLOG_TAG, "CONNECTIVITY CHANGED TO NO MOBILE");
                        Model.getConnectionManager().setNetworkInfo(
                                ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS, null);
                    }
                }
                break;
            }
            case WifiManager.RSSI_CHANGED_ACTION: {
                // Also update statusbar
                NotificationEngine.updateNotifications();

                // With a warning level of -80, a reading of -85 during a call raises the alert,
                // -127 cancels it, and -70 cancels it. The signal is read twice, so the two checks
                // may see different values.
                if (CallManager.getPrimaryCall() != null  && NetworkUtils.getWifiSignalStrength(context) <= ProfileUtils.getWifiWarningLevel() && NetworkUtils.getWifiSignalStrength(context) != WIFI_SIGNAL_LOST_DB) {
                    Log.d(DLOG_TAG,"RSSI CHANGED CRITICAL LOW DURING CALL ALERT USER");
                    AlertEngine.launchAlert(AlertEngine.ALERT_LOW_WIFI_SIGNAL);
                } else {
                    // This branch also runs when no call is active, so every RSSI change outside a
                    // call cancels the alert.
                    Log.d(DLOG_TAG, "RSSI CHANGED BACK TO NORMAL DURING CALL DISMISS WARNING");
                    AlertEngine.cancelAlert(AlertEngine.ALERT_LOW_WIFI_SIGNAL);
                }
                break;
            }
        }
    }

}
