package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;

/**
 * The simulated phone that hosts the app: its SIM, network, storage and system Settings screens,
 * and what reaches it from outside (an SMS, a GPS fix) or what its user allows in a system screen.
 */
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
        installSettings();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The user allows the app, in the system's screen, to ignore battery optimisation. */
    public static void ignoreBatteryOptimizations() {
        shadowOf(context().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context().getPackageName(), true);
    }

    /** The user allows the app, in the system's Data Saver screen, to use data in the background. */
    public static void allowBackgroundData() {
        shadowOf(context().getSystemService(ConnectivityManager.class))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        context().sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
    }

    /** A text SMS arrives from the sender (a number, e.g. "+15555550100"). */
    public static void receiveSms(String from, String text) {
        String digits = from.replace("+", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                   // no SMSC address
        pdu.write(0x04);                                // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);  // international / unknown numbering
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0);                                   // protocol
        pdu.write(0);                                   // GSM 7-bit alphabet
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // sent 2025-01-01 00:00:00
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {       // letters, digits and space: as in ASCII
            int bit = i * 7;
            int septet = text.charAt(i) & 0x7f;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        pdu.write(text.length());
        pdu.write(packed, 0, packed.length);
        context().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp"));
    }

    /** The user turns the phone's location on or off in its settings. */
    public static void setLocationEnabled(boolean on) {
        shadowOf(context().getSystemService(LocationManager.class)).setLocationEnabled(on);
        // Robolectric broadcasts only the mode change; a phone also tells that the providers changed
        context().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Wi-Fi off: the phone is online over the SIM's mobile data (a metered network), with Data
     * Saver on, which restricts the background data of apps not exempted from it.
     */
    public static void mobileDataWithDataSaver() {
        context().getSystemService(WifiManager.class).setWifiEnabled(false);
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    /** The GPS gives a fix at this place, now. */
    public static void locationFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The system Settings screens that the app sends the user to (they only need to resolve). */
    private static void installSettings() {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
        pm.addActivityIfNotPresent(settings);
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS};
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (!action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                filter.addDataScheme("package");
            }
            pm.addIntentFilterForActivity(settings, filter);
        }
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
