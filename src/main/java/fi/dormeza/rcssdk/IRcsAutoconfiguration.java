package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * Receives the events of an autoconfiguration session on the main thread. result is null except
 * for RCS_AUTOCONFIG_COMPLETED, where it holds the received configuration.
 */
public interface IRcsAutoconfiguration {
    void onAutoConfigurationEvent(RcsAutoconfiguration session, RcsAutoconfiguration.RcsAutoconfigurationEvent event,
                                  int httpResp, RcsFields result);
}
