/*
 * Applies profile-specific overrides to autoconfiguration fields: only under the VoIP profile does
 * it set field 4063 to "1". It does this either on a given field set or on a configured user
 * agent's current configuration, which is then pushed back with updateConfiguration.
 */
package fi.dormeza.vowifi.application.configuration;

import android.util.Log;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsFields;

public class AutoconfigCustomizer {

    private static final String DLOG_TAG = "AutoconfigCustomizer";

    /**
     * Customize configuration fields based on build config and configuration
     *
     * @param config configuration fields
     * @return modified configuration
     */
    public static RcsFields customize(RcsFields config) {
        // Mutates and returns the same object; under any other profile it comes back unchanged.
        if (ConfigUtils.rcsProfile() == RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_VOIP) {
            Log.d(DLOG_TAG, "customize setting IP VOICE call services");
            config.setValue(4063, "1");
        }

        return config;
    }

    public static void customize(RcsUseragent useragent) {
        if (ConfigUtils.rcsProfile() == RcsAutoconfiguration.RcsProfile.RCS_CONFIG_PROFILE_VOIP) {
            if (useragent.isConfigured()) {
                RcsFields config = customize(useragent.mConfiguration.getCurrent());
                useragent.updateConfiguration(config);
            }
        }
    }
}
