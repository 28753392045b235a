/*
 * Reads the app's build-time configuration from Android resources and turns it into typed values
 * for the configuration, location and SDK layers. Each call resolves the resource again through
 * the application context, so nothing is cached here. String-valued modes are mapped through
 * switches to SDK enums or engine constants, and an unknown value is logged and replaced by a
 * fixed fallback. Three getters depend on the OTP mode: header-enrichment skipping, OTP retries
 * and the mobile data bind timeout each consult autoconfigOtpMode first.
 */
package fi.dormeza.vowifi.application.configuration;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.ConfigurationEngine;
import fi.dormeza.vowifi.application.engine.LocationEngine;

import java.io.File;

public class ConfigUtils {

    private static final String DLOG_TAG = "ConfigUtils";

    public static boolean showManualSettings() {
        return getResources().getBoolean(R.bool.config_show_manual_settings);
    }

    public static boolean showAutoConfigurationFilenameInput() {
        return getResources().getBoolean(R.bool.config_show_filename_input);
    }

    public static boolean configureFromAssetsFolder() {
        return getResources().getBoolean(R.bool.config_from_assets_folder);
    }

    public static boolean showAutoConfigurationUrlInput() {
        return getResources().getBoolean(R.bool.config_show_ac_url_input);
    }

    public static String getAutoConfigurationUrl() {
        return getResources().getString(R.string.autoconfig_server_address);
    }

    public static String[] getAutoconfigOTPSource() {
        return getResources().getStringArray(R.array.autoconfig_otp_sms_src);
    }

    public static String[] getDisabledDevices() {
        return getResources().getStringArray(R.array.disabled_devices);
    }

    public static String[] getNativeServices() {
        return getResources().getStringArray(R.array.native_services);
    }

    public static String[] getLockedNetworks() {
        return getResources().getStringArray(R.array.locked_networks);
    }

    public static boolean primaryDeviceMode() {
        return getResources().getBoolean( R.bool.autoconfig_primary_device_mode);
    }

    public static boolean dataSMSUsesASCII() {
        return getResources().getBoolean( R.bool.autoconfig_data_sms_uses_ascii);
    }

    public static String autoconfigFileRootPath() {
        // Returns the external storage root with a trailing separator, so a file name can be
        // appended to it directly.
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    public static RcsAutoconfiguration.RcsProfile rcsProfile() {
        String profile = getResources().getString(R.string.autoconfig_config_profile);
        // The VoIP fallback is set before the switch, so both the "voip" case and an unknown
        // string end up as the VoIP profile; only the unknown case logs. AutoconfigCustomizer
        // compares against this result.
        RcsAutoconfiguration.RcsProfile rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_VOIP;

        switch (profile) {
            case "voip":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_VOIP;
                break;

            case "up10":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_UP_10;
                break;

            case "rcscrane":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_CRANE;
                break;

            case "rcsblackbird":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_BLACKBIRD;
                break;

            case "rcs51":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_51;
                break;

            case "rcs52":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_52;
                break;

            case "rcs53":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_53;
                break;

            case "rcs60":
                rcsProfile = RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_RCS_60;
                break;

            default:
                Log.d(DLOG_TAG, "rcsProfile unknown profile: " + profile
                        + " defaulting to voip");
                break;
        }

        return rcsProfile;
    }
    
    public static String productVendor() {
        return getResources().getString(R.string.product_vendor);
    }

    public static String productName() {
        return getResources().getString(R.string.product_name);
    }

    public static boolean askMsisdnBeforeConfiguration() {
        return getResources().getBoolean(R.bool.autoconfig_ask_msisdn);
    }

    public static boolean skipHeaderEnrichmentRequest() {
        // In header-enrichment-only mode this returns false whatever the resource says.
        if (autoconfigOtpMode() == ConfigurationEngine.OTPMode.HE_ONLY) {
            return false;
        }
        return getResources().getBoolean(R.bool.autoconfig_skip_header_enrichment_request);
    }

    public static String lockedAcCountryCode() {
        return getResources().getString(R.string.autoconfig_locked_country_code);
    }

    /**
     * Maps the string resource to a LocationEngine constant. For example, "optional" gives
     * LOCATION_MODE_OPTIONAL, while "Required" (a case mismatch) falls to disabled with an error
     * log.
     */
    public static int locationMode() {
        String val = getResources().getString(R.string.location_mode);
        int locationMode;
        
        switch (val) {
            case "disabled":
                locationMode = LocationEngine.LOCATION_MODE_DISABLED;
                break;
            
            case "optional":
                locationMode = LocationEngine.LOCATION_MODE_OPTIONAL;
                break;
                
            case "required":
                locationMode = LocationEngine.LOCATION_MODE_REQUIRED;
                break;
                
            default:
                Log.e(DLOG_TAG, "locationMode unknown location mode: "
                        + val + " using disabled!");
                locationMode = LocationEngine.LOCATION_MODE_DISABLED;
                break;
        }
        return locationMode;
    }

    public static ConfigurationEngine.OTPMode autoconfigOtpMode() {
        String val = getResources().getString(R.string.autoconfig_otp_mode);
        ConfigurationEngine.OTPMode otpMode;

        // The String switch is case-sensitive, so anything other than these four exact strings
        // becomes MANUAL.
        switch (val) {
            case "manual":
                otpMode = ConfigurationEngine.OTPMode.MANUAL;
                break;

            case "auto":
                otpMode = ConfigurationEngine.OTPMode.AUTO;
                break;

            case "mixed":
                otpMode = ConfigurationEngine.OTPMode.MIXED;
                break;

            case "he-only":
                otpMode = ConfigurationEngine.OTPMode.HE_ONLY;
                break;

            default:
                Log.e(DLOG_TAG, "autoconfigOtpMode unknown OTP mode: "
                        + val + " using manual!");
                otpMode = ConfigurationEngine.OTPMode.MANUAL;
                break;
        }

        return otpMode;
    }

    public static int autoconfigOtpMaxRetries() {
        // AUTO mode reports zero retries regardless of the resource value.
        if (autoconfigOtpMode() == ConfigurationEngine.OTPMode.AUTO) {
            return 0;
        }
        return getResources().getInteger(R.integer.autoconfig_otp_max_retries);
    }

    public static int autoconfigOtpSmsPort() {
        return getResources().getInteger(R.integer.autoconfig_otp_sms_port);
    }

    // Returns OTP SMS wait timeout in milliseconds
    public static int getOtpSmsWaitTimeoutMs() {
        // The resource is in seconds; for example, 60 becomes 60000 ms.
        return getResources().getInteger(R.integer.autoconfig_otp_wait_timeout) * 1000;
    }

    public static int getConfigurationMobileDataBindTimeout() {
        ConfigurationEngine.OTPMode otpMode = autoconfigOtpMode();
        // Only HE_ONLY mode reads a timeout; any other mode logs an error and returns -1 as a
        // sentinel.
        if (otpMode == ConfigurationEngine.OTPMode.HE_ONLY) {
            return getResources().getInteger(R.integer.autoconfig_he_mobile_data_bind_timeout_ms);
        } else {
            Log.e(DLOG_TAG, "getConfigurationMobileDataBindTimeout OTP mode is not HE-only!");
        }
        return -1;
    }

    public static boolean getReadMsisdnFromSim() {
        return getResources().getBoolean(R.bool.autoconfig_read_msisdn_from_sim);
    }

    public static String getLockedProxyPort() {
        return getResources().getString(R.string.locked_proxy_port);
    }

    public static String getLockedProxyAddress() {
        return getResources().getString(R.string.locked_proxy_address);
    }

    public static String getProductDownloadDirectory() {
        return getResources().getString(R.string.product_download_directory);
    }

    public static boolean getUseLightStatusBar() {
        return getResources().getBoolean(R.bool.use_light_status_bar);
    }

    /**
     * Get RcsApplication resources
     *
     * @return RcsApplication resources
     */
    private static Resources getResources() {
        // Every getter in this class goes through here, so all of them depend on
        // RcsApplication.getContext() being set.
        return RcsApplication.getContext().getResources();
    }
}
