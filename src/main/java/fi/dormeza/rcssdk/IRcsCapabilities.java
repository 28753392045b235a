package fi.dormeza.rcssdk;

/**
 * Receives the capabilities of a remote number on the main thread. features is a mask of the
 * RcsUseragent.Features bits.
 */
public interface IRcsCapabilities extends IRcsUseragent {
    void onCapabilitiesUpdate(String msisdn, int features);
}
