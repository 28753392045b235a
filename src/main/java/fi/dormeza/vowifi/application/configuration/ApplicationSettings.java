/*
 * Keeps the app's persisted per-install values in one private SharedPreferences file:
 * autoconfiguration identities, client on/off state, one-time wizard and first-use flags,
 * notification and file-transfer choices, and a last known location. Each public accessor goes
 * through four synchronized string or boolean helpers. These fetch the lazily cached preferences
 * object and either read with a fixed default or write with apply(). The location is flattened to
 * a JSON string on write and rebuilt on read. Two setters touch more than their own key: enabling
 * the client also rewrites the deactivated flag, and auto-accept of file transfer is clamped by
 * the current write permission.
 */
package fi.dormeza.vowifi.application.configuration;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.utils.Permissions;

import org.json.JSONObject;

/**
 * Class for storing application specific settings and values
 */
public class ApplicationSettings {

    /**
     * Name of the preferences file; changing it makes every getter read a different file and fall
     * back to its defaults.
     */
    private static final String PREFERENCES_NAME = "preferences";

    /**
     * Filled on first use by getSettings and then shared by every accessor in the class.
     */
    private static SharedPreferences mSettings = null;

    private static final String DTAG = "ApplicationSettings";

    private static final String AUTOCONFIG_IMSI = "AutoconfigImsi";

    private static final String AUTOCONFIG_MSISDN = "AutoconfigMsisdn";

    private static final String AUTOCONFIG_MANUAL_SOURCE = "AutoconfigManualSource";

    private static final String SHOW_DEVELOPMENT_MENU = "ShowDevelopmentMenu";

    private static final String CLIENT_ENABLED = "ClientEnabled";

    private static final String CLIENT_DEACTIVATED = "ClientDeactivated";

    private static final String WIFI_CALL_NOTIFICATION = "WifiCallNotification";

    private static final String NEED_TO_SHOW_WELCOME_WIZARD = "DoNotShowWelcomeWizard";

    private static final String FIRST_CONVERSATION_CREATED = "FirstConversationCreated";

    private static final String FIRST_WIFI_REGISTRATION_COMPLETED = "FirstWiFiRegistrationCompleted";

    private static final String FIRST_WIFI_CALL_COMPLETED = "FirstCallCompleted";

    private static final String AUTO_ACCEPT_FILETRANSFER = "AutoAcceptFiletransfer";

    private static final String DEFAULT_MESSAGING_APP_WIZARD_SHOWN = "DefaultMessagingAppWizardShown";

    private static final String LOCATION = "LOCATION";

    private static final String CLIENT_SELECTED_IMSI = "ClientSelectedIMSI";

    private static SharedPreferences getSettings() {
        // Opens the file in private mode (0) on the first call, so the application context must
        // already be available by then.
        if (mSettings == null) {
            mSettings = RcsApplication.getContext().getSharedPreferences(PREFERENCES_NAME, 0);
        }
        return mSettings;
    }

    /**
     * Synchronized on the class, so reads and writes through these helpers don't interleave.
     * apply() updates the in-memory map at once and writes to disk in the background, so a read
     * right after a write sees the new value.
     */
    private static synchronized String getParamStr(String paramName, String defaultValue) {
        SharedPreferences settings = getSettings();
        return settings.getString(paramName, defaultValue);
    }

    private static synchronized void setParamStr(String paramName, String value) {
        SharedPreferences settings = getSettings();
        settings.edit().putString(paramName, value).apply();
    }

    private static synchronized boolean getParamBoolean(String paramName, boolean defaultValue) {
        SharedPreferences settings = getSettings();
        return settings.getBoolean(paramName, defaultValue);
    }

    private static synchronized void setParamBoolean(String paramName, boolean value) {
        SharedPreferences settings = getSettings();
        settings.edit().putBoolean(paramName, value).apply();
    }

    /**
     * Removes every key, so each getter falls back to its default afterwards; for example
     * getClientEnabled and getNeedWelcomeWizard both return true again.
     */
    public static void resetPreferences() {
        SharedPreferences settings = getSettings();
        settings.edit().clear().apply();
    }

    public static String getAutoconfigImsi() {
        return getParamStr(AUTOCONFIG_IMSI, null);
    }

    public static void setAutoconfigImsi(String imsi) {
        setParamStr(AUTOCONFIG_IMSI, imsi);
    }

    public static String getAutoconfigMsisdn() {
        return getParamStr(AUTOCONFIG_MSISDN, null);
    }

    public static void setAutoconfigMsisdn(String msisdn) {
        setParamStr(AUTOCONFIG_MSISDN, msisdn);
    }

    public static String getAutoconfigManualSource() {
        return getParamStr(AUTOCONFIG_MANUAL_SOURCE, null);
    }

    public static void setAutoconfigManualSource(String msisdn) {
        setParamStr(AUTOCONFIG_MANUAL_SOURCE, msisdn);
    }

    public static String getSelectedIMSI() {
        return getParamStr(CLIENT_SELECTED_IMSI, null);
    }

    public static void setSelectedIMSI(String imsi) {
        setParamStr(CLIENT_SELECTED_IMSI, imsi);
    }

    public static boolean getShowDevelopmentMenu() {
        // Outside debug builds the stored flag is ignored and false is returned, even if
        // setShowDevelopmentMenu wrote true.
        if (BuildConfig.DEBUG) {
            return getParamBoolean(SHOW_DEVELOPMENT_MENU, false);
        }
        return false;
    }

    public static void setShowDevelopmentMenu(boolean value) {
        setParamBoolean(SHOW_DEVELOPMENT_MENU, value);
    }

    public static boolean getClientEnabled() {
        return getParamBoolean(CLIENT_ENABLED, true);
    }

    public static void setClientEnabled(boolean value) {
        setParamBoolean(CLIENT_ENABLED, value);
        // Keeps the deactivated flag the inverse of enabled: setClientEnabled(false) stores
        // enabled=false and deactivated=true. Calling setClientDeactivated on its own changes only
        // the second key.
        setClientDeactivated(!value);
    }

    public static boolean getClientDeactivated() {
        return getParamBoolean(CLIENT_DEACTIVATED, false);
    }

    public static void setClientDeactivated(boolean value) {
        Log.d(DTAG, "CLIENT_DEACTIVATED set to " + value);
        setParamBoolean(CLIENT_DEACTIVATED, value);
    }

    public static boolean getShowWifiCallNotification() {
        return getParamBoolean(WIFI_CALL_NOTIFICATION, true);
    }

    public static void setShowWifiCallNotification(boolean value) {
        setParamBoolean(WIFI_CALL_NOTIFICATION, value);
    }

    public static boolean getFirstWiFiCallCompleted() {
        return getParamBoolean(FIRST_WIFI_CALL_COMPLETED, false);
    }

    public static void setFirstWifiCallCompleted(boolean value) {
        setParamBoolean(FIRST_WIFI_CALL_COMPLETED, value);
    }

    public static boolean getFirstWiFiRegistrationDone() {
        return getParamBoolean(FIRST_WIFI_REGISTRATION_COMPLETED, false);
    }

    public static void setFirstWiFiRegistrationDone(boolean value) {
        setParamBoolean(FIRST_WIFI_REGISTRATION_COMPLETED, value);
    }

    public static boolean getNeedWelcomeWizard() {
        return getParamBoolean(NEED_TO_SHOW_WELCOME_WIZARD, true);
    }

    public static void setNeedWelcomeWizard(boolean value) {
        setParamBoolean(NEED_TO_SHOW_WELCOME_WIZARD, value);
    }

    /**
     * Stores latitude, longitude, accuracy and fix time as a JSON string. A null location writes
     * null, which SharedPreferences treats as removing the key, so getLocation then returns null.
     * A JSON error is logged and the previous stored value stays.
     */
    public static void setLocation(Location location) {
        try {
            if (location == null) {
                setParamStr(LOCATION, null);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", location.getLatitude());
                jsonObject.put("longitude", location.getLongitude());
                jsonObject.put("accuracy", location.getAccuracy());
                jsonObject.put("time", location.getTime());
                setParamStr(LOCATION, jsonObject.toString());
            }
        } catch (Exception e) {
            Log.e(DTAG, "setLocation", e);
        }
    }

    public static Location getLocation() {
        Location location = null;
        String strLocation = getParamStr(LOCATION, null);
        if (strLocation == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(strLocation);

            // The rebuilt Location carries the provider name "STORAGE", not its original provider;
            // accuracy was saved as a double and is narrowed back to float.
            location = new Location("STORAGE");
            location.setLatitude(jsonObject.getDouble("latitude"));
            location.setLongitude(jsonObject.getDouble("longitude"));
            location.setAccuracy((float) jsonObject.getDouble("accuracy"));
            location.setTime(jsonObject.getLong("time"));
        } catch (Exception e) {
            Log.e(DTAG, "getLocation", e);
            return null;
        }
        return location;
    }

    public static boolean getFirstConversationCreated() {
        return getParamBoolean(FIRST_CONVERSATION_CREATED, false);
    }

    public static void setFirstConversationCreated(boolean value) {
        setParamBoolean(FIRST_CONVERSATION_CREATED, value);
    }

    public static boolean getAutoAcceptFileTransfer() {
        // With nothing stored, the default follows the write permission at the moment of the call,
        // so the result can change when that permission is granted or revoked.
        return getParamBoolean(AUTO_ACCEPT_FILETRANSFER,
                Permissions.hasWritePermissions());
    }

    public static void setAutoAcceptFileTransfer(boolean value) {
        // Stores false whenever write permission is missing: setAutoAcceptFileTransfer(true)
        // without the permission saves false.
        setParamBoolean(AUTO_ACCEPT_FILETRANSFER,
                Permissions.hasWritePermissions() && value);
    }

    public static boolean getDefaultMessagingAppShown() {
        return getParamBoolean(DEFAULT_MESSAGING_APP_WIZARD_SHOWN, false);
    }

    public static void setDefaultMessagingAppShown(boolean value) {
        setParamBoolean(DEFAULT_MESSAGING_APP_WIZARD_SHOWN, value);
    }
}
