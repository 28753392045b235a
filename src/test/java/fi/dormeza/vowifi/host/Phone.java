package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The simulated phone that hosts the app: its SIM and its network. */
public final class Phone {
    public static final String IMSI = "244910000000001";
    public static final String MCC_MNC = "24491";
    public static final String NUMBER = "+358401234567";
    public static final String IMEI = "350000000000006";

    private Phone() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A SIM with IMSI, operator and line number, and Wi-Fi connected with a good signal. */
    public static void setUp() {
        insertSim();
        connectWifi(-55);
    }

    public static void insertSim() {
        ShadowTelephonyManager tm = shadowOf(context().getSystemService(TelephonyManager.class));
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSubscriberId(IMSI);
        tm.setSimOperator(MCC_MNC);
        tm.setSimOperatorName("Operator");
        tm.setSimCountryIso("fi");
        tm.setNetworkOperator(MCC_MNC);
        tm.setNetworkOperatorName("Operator");
        tm.setLine1Number(NUMBER);
        tm.setImei(IMEI);
        tm.setDeviceId(IMEI);
    }

    /** Wi-Fi on and connected at the given signal level (dBm). */
    public static void connectWifi(int rssi) {
        WifiManager wifi = context().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifi.getConnectionInfo();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID("\"HomeWifi\"");
        shadowInfo.setBSSID("02:00:00:00:00:01");
        shadowInfo.setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }
}
