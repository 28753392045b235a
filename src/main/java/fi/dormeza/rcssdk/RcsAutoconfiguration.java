package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * One autoconfiguration session: the request of a configuration for a user agent. The session
 * reports what it needs (MSISDN, PIN) and its result through IRcsAutoconfiguration, on the main
 * thread and never from inside start().
 */
public class RcsAutoconfiguration {
    private static final String DTAG = "RcsAutoconfiguration";

    /**
     * Configuration profile. The ordinal is what crosses to native code (see
     * RcsUseragent.setConfigurationProfile), so these constants must keep this order.
     */
    public enum RcsProfile {
        RCS_CONFIG_PROFILE_VOIP,
        RCS_CONFIG_PROFILE_UP_10,
        RCS_CONFIG_PROFILE_RCS_CRANE,
        RCS_CONFIG_PROFILE_RCS_BLACKBIRD,
        RCS_CONFIG_PROFILE_RCS_51,
        RCS_CONFIG_PROFILE_RCS_52,
        RCS_CONFIG_PROFILE_RCS_53,
        RCS_CONFIG_PROFILE_RCS_60,
    }

    /**
     * Session events, indexed by the native event number.
     */
    public enum RcsAutoconfigurationEvent {
        RCS_AUTOCONFIG_MSISDN_REQUIRED,     /*!< Answer with setMsisdn */
        RCS_AUTOCONFIG_PIN_REQUIRED,        /*!< Answer with setPin (the one-time PIN sent by SMS) */
        RCS_AUTOCONFIG_PASSWORD_REQUIRED,   /*!< Answer with setPin */
        RCS_AUTOCONFIG_COMPLETED,           /*!< The result holds the configuration */
        RCS_AUTOCONFIG_ERROR,               /*!< The session has ended without a configuration */
    }

    /**
     * Request parameters. A null field is left out of the request.
     */
    public static class ConfigurationParams {
        public String acceptLanguage;
        public String clientMCC;
        public String clientMNC;
        public String clientVendor;
        public String clientVersion;
        public String configurationFile;
        public String defaultSmsApp;
        public String defaultVvmApp;
        public String deviceType;
        public String friendlyDeviceName;
        public String headerEnrichment;
        public String imei;
        public String imsi;
        public String msisdn;
        public String provisioningVersion;
        public String rcsProfiles;
        public String rcsState;
        public String rcsVersion;
        public String serverUri;
        public String sipUri;
        public String smsPort;
        public String terminalModel;
        public String terminalOsVersion;
        public String terminalVendor;
        public String token;
        public String version;
    }

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final IRcsAutoconfiguration mListener;
    private long mSession;
    private volatile boolean mCancelled = false;

    private RcsAutoconfiguration(IRcsAutoconfiguration listener) {
        mListener = listener;
    }

    /**
     * Starts a session for the user agent. Native code reads the parameters from params. Returns
     * null if no session could be started.
     */
    public static RcsAutoconfiguration start(RcsUseragent useragent, ConfigurationParams params,
                                             RcsProfile profile, IRcsAutoconfiguration listener) {
        if (useragent == null) {
            return null;
        }
        RcsAutoconfiguration session = new RcsAutoconfiguration(listener);
        session.mSession = session.rcsAutoconfigStart(useragent.getHandler(), params, profile.ordinal());
        if (session.mSession == 0) {
            return null;
        }
        return session;
    }

    /**
     * Stops the session. Events already on their way are not delivered after this. A repeated
     * call does nothing.
     */
    public void cancel() {
        mCancelled = true;
        rcsAutoconfigCancel(mSession);
    }

    public void setMsisdn(String msisdn) {
        rcsAutoconfigSetMsisdn(mSession, msisdn);
    }

    public void setPin(String pin) {
        rcsAutoconfigSetPin(mSession, pin);
    }

    /**
     * Called from native code on any thread. The event is posted to the main looper, so the
     * listener runs on the main thread after the call that caused the event has returned.
     */
    @SuppressWarnings("unused")
    private void onAutoconfigurationEvent(final int event, final int httpResp, final RcsFields result) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    Log.d(DTAG, "Event " + event + " of a cancelled session dropped");
                    return;
                }
                try {
                    mListener.onAutoConfigurationEvent(RcsAutoconfiguration.this,
                            RcsAutoconfigurationEvent.values()[event], httpResp, result);
                } catch (Exception e) {
                    Log.e(DTAG, "Autoconfiguration event exception", e);
                }
            }
        });
    }

    /* JNI calls */
    private native long rcsAutoconfigStart(long useragent, ConfigurationParams params, int profile);
    private native void rcsAutoconfigCancel(long session);
    private native void rcsAutoconfigSetMsisdn(long session, String msisdn);
    private native void rcsAutoconfigSetPin(long session, String pin);
}
