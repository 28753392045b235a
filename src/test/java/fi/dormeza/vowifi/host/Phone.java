package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.support.v4.content.FileProvider;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The simulated phone that hosts the app: its SIM, network, storage and system Settings screens,
 * its dialer, ringtone and proximity sensor, and what reaches it from outside (an SMS, a GPS fix)
 * or what its user does outside the app (allows something in a system screen, dials a number,
 * takes a call on the phone's own network, holds it to the ear, taps a notification's button),
 * and its call log.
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
        // The storage is new with each phone: FileProvider's static roots are those of the last one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        installCalls();
    }

    /**
     * The user places a call to the number in the phone's dialer: the phone sends its
     * NEW_OUTGOING_CALL ordered broadcast round. Returns the number the phone then calls on its own
     * network, or null if an app took the call over.
     */
    public static String dial(String number) {
        String[] result = new String[1];
        boolean[] done = new boolean[1];
        context().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                        .putExtra(Intent.EXTRA_PHONE_NUMBER, number), Manifest.permission.PROCESS_OUTGOING_CALLS,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                        done[0] = true;
                    }
                }, null, Activity.RESULT_OK, number, null);
        for (int i = 0; !done[0]; i++) { // a frame's time at a time: a pending layout holds back the rest
            if (i == 100) {
                throw new AssertionError("the NEW_OUTGOING_CALL broadcast did not come round");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return result[0];
    }

    /**
     * The phone's own (circuit-switched) call changes state (TelephonyManager.CALL_STATE_IDLE,
     * RINGING or OFFHOOK), and the phone says so in its PHONE_STATE broadcast.
     */
    public static void callState(int state, String number) {
        shadowOf(context().getSystemService(TelephonyManager.class)).setCallState(state, number);
        String extra = state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
                : TelephonyManager.EXTRA_STATE_IDLE;
        context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** The calls written into the phone's call log, oldest first. */
    public static List<ContentValues> callLog() {
        List<ContentValues> calls = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(context().getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                calls.add(insert.getContentValues());
            }
        }
        return calls;
    }

    /** The notification shown with that title (and that text, unless null), or null. */
    public static Notification notification(String title, String text) {
        for (Notification n : shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    && (text == null || text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The user taps the button with that title on the notification with that title. */
    public static void tapNotificationButton(String title, String button) {
        Notification n = notification(title, null);
        for (Notification.Action action : n == null || n.actions == null ? new Notification.Action[0] : n.actions) {
            if (button.contentEquals(action.title)) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("no button " + button + " on a notification " + title);
    }

    /** The proximity sensor measures this distance (cm; it reaches 5 cm): 0 is at the ear. */
    public static void proximity(float cm) {
        SensorManager sensors = context().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {cm}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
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

    /** The phone's dialer (ACTION_DIAL tel:), its default ringtone, and its proximity sensor. */
    private static void installCalls() {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, filter);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(context().getSystemService(SensorManager.class)).addSensor(proximity);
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
        // what a scan finds: this network (a scan ends with the SCAN_RESULTS broadcast)
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeWifi", "02:00:00:00:00:01", "[ESS]", rssi, 2412)));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }

    /** The Wi-Fi signal moves to the level (dBm); the Wi-Fi service announces it. */
    public static void wifiSignal(int rssi) {
        WifiManager wifi = context().getSystemService(WifiManager.class);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        context().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
    }

    /**
     * Wi-Fi connects at the level (dBm) or, with null, drops (mobile data, if up, becomes the
     * active network); the system announces the change.
     */
    public static void wifi(Integer rssi) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        WifiManager wifi = context().getSystemService(WifiManager.class);
        if (rssi != null) {
            connectWifi(rssi);
        } else {
            WifiInfo info = wifi.getConnectionInfo();
            shadowOf(info).setRssi(-127);
            shadowOf(info).setBSSID(null);
            shadowOf(info).setSSID(WifiManager.UNKNOWN_SSID);
            shadowOf(wifi).setConnectionInfo(info);
            NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
            shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(mobileNetwork()));
        }
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, rssi == null ? null : wifi.getConnectionInfo()));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * Mobile data (LTE, in a cell of the SIM's operator) comes up or goes down; the system tells
     * the network callbacks the app has registered for cellular networks.
     */
    public static void mobileData(boolean up) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        ShadowTelephonyManager tm = shadowOf(context().getSystemService(TelephonyManager.class));
        Network network = mobileNetwork();
        if (up) {
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                    NetworkInfo.State.CONNECTED));
            tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            GsmCellLocation cell = new GsmCellLocation();
            cell.setLacAndCid(0x1A2B, 4711);
            tm.setCellLocation(cell);
        } else {
            shadowOf(cm).removeNetwork(network);
        }
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (up) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    private static Network mobileNetwork() {
        return ShadowNetwork.newInstance(101);
    }

    /** The user turns airplane mode on or off; the system announces it. */
    public static void airplaneMode(boolean on) {
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        context().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
    }
}
