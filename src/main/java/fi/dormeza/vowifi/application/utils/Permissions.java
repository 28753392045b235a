package fi.dormeza.vowifi.application.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.ConfigurationEngine;
import fi.dormeza.vowifi.application.engine.LocationEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 =========================================================================
 1. DANGEROUS PERMISSION LIST
 =========================================================================

 These permissions require user approval on Android 6.0+

 This is a list for permission groups and the single permissions associated with them.

 Dangerous permissions require user approval during runtime, until then the dependent feature is not available.


 Permission                                   Permission Group
 _android.permission.READ_CALENDAR               android.permission-group.CALENDAR
 _android.permission.WRITE_CALENDAR              android.permission-group.CALENDAR

 _android.permission.CAMERA                      android.permission-group.CAMERA

 _android.permission.READ_CONTACTS               android.permission-group.CONTACTS
 _android.permission.WRITE_CONTACTS              android.permission-group.CONTACTS
 _android.permission.GET_ACCOUNTS                android.permission-group.CONTACTS

 _android.permission.ACCESS_FINE_LOCATION        android.permission-group.LOCATION
 _android.permission.ACCESS_COARSE_LOCATION      android.permission-group.LOCATION

 _android.permission.READ_PHONE_STATE            android.permission-group.PHONE
 _android.permission.CALL_PHONE                  android.permission-group.PHONE
 _android.permission.READ_CALL_LOG               android.permission-group.PHONE
 _android.permission.WRITE_CALL_LOG              android.permission-group.PHONE
 _com.android.voicemail.permission.ADD_VOICEMAIL android.permission-group.PHONE
 _android.permission.USE_SIP                     android.permission-group.PHONE
 _android.permission.PROCESS_OUTGOING_CALLS      android.permission-group.PHONE

 _android.permission.BODY_SENSORS                android.permission-group.SENSORS

 _android.permission.SEND_SMS                    android.permission-group.SMS
 _android.permission.RECEIVE_SMS                 android.permission-group.SMS
 _android.permission.READ_SMS                    android.permission-group.SMS
 _android.permission.RECEIVE_WAP_PUSH            android.permission-group.SMS
 _android.permission.RECEIVE_MMS                 android.permission-group.SMS

 _android.permission.READ_EXTERNAL_STORAGE       android.permission-group.STORAGE
 _android.permission.WRITE_EXTERNAL_STORAGE      android.permission-group.STORAGE
 RecordAudio                                     android.permission-group.MICROPHONE
 */

public enum Permissions {
    /**
     CALENDAR
     */
    READ_CALENDAR       ("android.permission.READ_CALENDAR",    "android.permission-group.CALENDAR"),
    WRITE_CALENDAR      ("android.permission.WRITE_CALENDAR",   "android.permission-group.CALENDAR"),
    /**
     CAMERA
     */
    CAMERA              ("android.permission.CAMERA",           "android.permission-group.CAMERA"),
    /**
     CONTACTS
     */
    READ_CONTACTS       ("android.permission.READ_CONTACTS",    "android.permission-group.CONTACTS"),
    WRITE_CONTACTS      ("android.permission.WRITE_CONTACTS",   "android.permission-group.CONTACTS"),
    GET_ACCOUNTS        ("android.permission.GET_ACCOUNTS",     "android.permission-group.CONTACTS"),
    /**
     LOCATION
     */
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION","android.permission-group.LOCATION"),
    ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION","android.permission-group.LOCATION"),
    /**
     PHONE
     */
    READ_PHONE_STATE    ("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE"),
    CALL_PHONE          ("android.permission.CALL_PHONE",       "android.permission-group.PHONE"),
    READ_CALL_LOG       ("android.permission.READ_CALL_LOG",    "android.permission-group.PHONE"),
    WRITE_CALL_LOG      ("android.permission.WRITE_CALL_LOG",   "android.permission-group.PHONE"),
    ADD_VOICEMAIL       ("com.android.voicemail.permission.ADD_VOICEMAIL","android.permission-group.PHONE"),
    USE_SIP             ("android.permission.USE_SIP",          "android.permission-group.PHONE"),
    PROCESS_OUTGOING_CALLS("android.permission.PROCESS_OUTGOING_CALLS",  "android.permission-group.PHONE"),
    /**
     SENSORS
     */
    BODY_SENSORS        ("android.permission.BODY_SENSORS",     "android.permission-group.SENSORS"),
    /**
     SMS
     */
    SEND_SMS            ("android.permission.SEND_SMS",         "android.permission-group.SMS"),
    RECEIVE_SMS         ("android.permission.RECEIVE_SMS",      "android.permission-group.SMS"),
    READ_SMS            ("android.permission.READ_SMS",         "android.permission-group.SMS"),
    RECEIVE_WAP_PUSH    ("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS"),
    RECEIVE_MMS         ("android.permission.RECEIVE_MMS",      "android.permission-group.SMS"),
    /**
     STORAGE
     */
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE","android.permission-group.STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE","android.permission-group.STORAGE"),
    /**
     MICROPHONE
     */
    RECORD_AUDIO        ("android.permission.RECORD_AUDIO",     "android.permission-group.MICROPHONE");
    /**
     * androidId is the manifest permission string passed to checkSelfPermission and returned by
     * checkAll; androidGroup is only used by toString.
     */
    public final String androidId;
    public final String androidGroup;

    /**
     * Filled on the first getRequired call and never reset, so configuration changes after that
     * call do not change the result.
     */
    private static HashSet<Permissions> required;
    public boolean hasPermission() {return checkPermission(androidId);}

    Permissions(String androidId, String androidGroup) {
        this.androidId = androidId;
        this.androidGroup = androidGroup;
    }

    /**
     * Certain permissions are required only if the configuration indicates the need for them.
     * The result is computed once and cached.
     * @return set of required permissions
     */
    public static HashSet<Permissions> getRequired() {
        // The cached set itself is returned, so a caller that modifies it changes what every later
        // call sees.
        if (required == null) {
            required = new HashSet<>();
            Permissions[] all_dangerous = Permissions.values();
            List<String> requested = getPermissionsFromManifest();
            // Only entries that are both in this enum and requested in the manifest are kept. If
            // the manifest cannot be read, every entry is required and then narrowed by the rules
            // below.
            if (requested != null) {
                for (Permissions p : all_dangerous) {
                    if (requested.contains(p.androidId)) required.add(p);
                }
            } else {
                Log.e(DTAG, "getRequired could not read permissions from manifest, using all!");
                required.addAll(Arrays.asList(all_dangerous));
            }

            //RECEIVE_SMS is not required in basic setup
            if (!ConfigurationEngine.configurationRequiresSms()) required.remove(Permissions.RECEIVE_SMS);

            // Both location permissions stay required only when ConfigUtils.locationMode() returns
            // 2.
            if (ConfigUtils.locationMode() != LocationEngine.LOCATION_MODE_REQUIRED) {
                required.remove(Permissions.ACCESS_COARSE_LOCATION);
                required.remove(Permissions.ACCESS_FINE_LOCATION);
            }

            // WRITE_EXTERNAL_STORAGE is required only in debug builds.
            if (BuildConfig.DEBUG == false) {
                required.remove(WRITE_EXTERNAL_STORAGE);
            }

            // remove READ_EXTERNAL_STORAGE if no auto-configuration file name input is shown
            if (ConfigUtils.showAutoConfigurationFilenameInput() == false) {
                required.remove(READ_EXTERNAL_STORAGE);
            }
        }
        return required;
    }

    /**
     * Check ALL required permissions
     * @return String array of permission strings to request with requestPermissions()
     */
    public static String[] checkAll() {
        // Only the missing ids are returned, in HashSet iteration order.
        HashSet<Permissions> granted = new HashSet<>();
        HashSet<Permissions> missed = new HashSet<>();
        for (Permissions permission : getRequired()) {
            if (permission.hasPermission()) {
                granted.add(permission);
            } else {
                missed.add(permission);
            }
        }
        Log.d(DTAG, "Granted: " + granted);
        Log.d(DTAG, "Missed: " + missed);
        // Returns null rather than an empty array when everything is granted, so callers must
        // check before calling requestPermissions().
        if (missed.size() == 0) return null;
        String[] permissionsIds = new String[missed.size()];
        for (int i = 0; i < permissionsIds.length; i++) {
            // toArray() is rebuilt on every pass, but the order stays the same because missed is
            // not modified inside the loop.
            Permissions p = (Permissions) missed.toArray()[i];
            permissionsIds[i] = p.androidId;
        }
        return permissionsIds;
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    public static boolean hasLocationPermissions() {
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasWritePermissions() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns false on SDK >= 23 when CHANGE_NETWORK_STATE is not granted
     */
    public static boolean hasChangeNetworkStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission(Manifest.permission.CHANGE_NETWORK_STATE)) {
                return false;
            }
            return true;
        } else return true;
    }

    /**
     * TargetApi only affects lint; nothing in this method branches on SDK version.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasMessagingPermissions() {
        // Checks the same four permissions that getMessagingPermissions reports as missing, so
        // keep the two lists in step.
        return hasWritePermissions() &&
                checkPermission(Manifest.permission.RECEIVE_SMS) &&
                checkPermission(Manifest.permission.RECEIVE_MMS) &&
                checkPermission(Manifest.permission.READ_SMS);
    }

    /**
     * Check failed messaging permissions
     * @return String array of missing messaging permission strings to request with requestPermissions()
     */
    public static String[] getMessagingPermissions() {
        // Returns an empty array, not null, when all four are granted, unlike checkAll.
        List<String> needed = new ArrayList<>();
        if (!hasWritePermissions()) needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!checkPermission(Manifest.permission.RECEIVE_SMS)) needed.add(Manifest.permission.RECEIVE_SMS);
        if (!checkPermission(Manifest.permission.RECEIVE_MMS)) needed.add(Manifest.permission.RECEIVE_MMS);
        if (!checkPermission(Manifest.permission.READ_SMS)) needed.add(Manifest.permission.READ_SMS);
        return needed.toArray(new String[needed.size()]);
    }

    /**
     * @return true if the app is exempt from battery optimizations, or if PNS is enabled or SDK < 23
     */
    public static boolean isBatteryOptimizationIgnored() {
        if (!ProfileUtils.isPnsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pwr_mgr = (PowerManager) RcsApplication.getContext().getSystemService(Context.POWER_SERVICE);
            return pwr_mgr.isIgnoringBatteryOptimizations(RcsApplication.getContext().getPackageName());
        }
        // always true when PNS is enabled or on older SDK
        return true;
    }

    /**
     * @return false if data saver restricts background data on a metered connection;
     * always true when PNS is enabled or SDK < 24
     */
    public static boolean isBackgroundDataWhiteListed() {
        if (!ProfileUtils.isPnsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager con_mgr = (ConnectivityManager)RcsApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The restriction status matters only together with a metered connection.
            int bg_status = con_mgr.getRestrictBackgroundStatus();
            boolean met_conn = con_mgr.isActiveNetworkMetered();
            // A network bound to this process can differ from the active one, so its metered flag
            // is also considered. That flag is read from the NetworkInfo.toString() text.
            Network bound = con_mgr.getBoundNetworkForProcess();
            if (bound != null) {
                NetworkInfo info = con_mgr.getNetworkInfo(bound);
                Log.d(DTAG, "isBackgroundDataWhiteListed checking network info: " + info);
                // treat the bound network as metered if its info says so
                if (info != null && info.toString().contains(", metered: true")) met_conn = true;
            }
            Log.d(DTAG, "isBackgroundDataWhiteListed status: " + bg_status + " metered conn: " + met_conn);
            // False only when the connection is metered and data saver status is ENABLED;
            // WHITELISTED and DISABLED both give true.
            return !(met_conn && bg_status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        } else return true;
    }

    /**
     * Try to get list of permissions that are requested in the Android manifest file
     */
    private static List<String> getPermissionsFromManifest() {
        Context context = RcsApplication.getContext();
        PackageManager mgr = context.getPackageManager();
        List<String> requested;
        try {
            // If requestedPermissions is null, Arrays.asList throws. The catch then returns null,
            // which getRequired treats as "all permissions required".
            PackageInfo info = mgr.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = Arrays.asList(info.requestedPermissions);
        } catch (Exception e) {
            Log.e(DTAG, "getPermissionsFromManifest", e);
            requested = null;
        }
        return requested;
    }

    /**
     * Check a SINGLE dangerous permission
     *
     * @param permission permission name
     * @return true if permission has been granted
     */
    private static boolean checkPermission(String permission) {
        // Reads the current grant state on every call, with no caching, using the application
        // context so no Activity is needed.
        return ContextCompat.checkSelfPermission(RcsApplication.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static final String DTAG = "Permissions";

    @Override
    public String toString() {
        return "Permissions{" +
                "androidId='" + androidId + '\'' +
                ", androidGroup='" + androidGroup + '\'' +
                '}';
    }
}
