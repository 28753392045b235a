package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.LaunchActivityMain;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the SIM and network identity through TelephonyManager. Values that are absent or not
 * readable (no SIM, no permission) come back as null.
 * On a device with telephony whose SIM card is absent the engine stays ACTIVE with an error page,
 * so the useragent is not created without the SIM; a SIM removed while running is told by
 * notification. Service state changes re-check the SIM while enabled.
 */
public class SimEngine extends GenericEngine {
    private static final String DTAG = "SimEngine";

    /**
     * Created with the engine, on the main thread, so its callbacks arrive on the main looper.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            checkSim();
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        TelephonyManager tm = getTelephonyManager();
        if (enabled) {
            if (tm != null) {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
            checkSim();
        } else {
            if (tm != null) {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            cancelNotification(SIM_ENGINE_NOTIFICATION_ID);
            setState(State.DISABLED);
        }
    }

    @Override
    public SetupWizardPage getUiPage() {
        // A page exists only while the SIM is missing.
        if (getState() != State.ACTIVE) return null;
        Context context = getContext();
        SetupWizardPage page = new SetupWizardPage();
        page.title = context.getString(R.string.activation_sim_missing_title);
        page.description = context.getString(R.string.activation_sim_missing_body);
        page.mode = SetupWizardPage.SetupWizardMode.ERROR;
        return page;
    }

    private void checkSim() {
        if (!getEnabled()) return;
        if (!isSimMissing()) {
            if (getState() == State.ACTIVE) {
                Log.d(DTAG, "SIM card found");
                cancelNotification(SIM_ENGINE_NOTIFICATION_ID);
                setState(State.ENABLED);
                updateUI();
            } else {
                setState(State.ENABLED);
            }
        } else if (getState() != State.ACTIVE) {
            Log.d(DTAG, "SIM card missing");
            // A running client is told by notification, which opens the launcher and so the
            // wizard; otherwise the wizard is shown directly. The notification is posted before
            // setState, since setState re-enters Model.
            if (getState() == State.ENABLED && ApplicationSettings.getClientEnabled()) {
                Context ctx = getContext();
                Intent intent = new Intent(ctx, LaunchActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notify(intent, ctx.getString(R.string.activation_sim_missing_body),
                        SIM_ENGINE_NOTIFICATION_ID);
                setState(State.ACTIVE);
            } else {
                setState(State.ACTIVE);
                updateUI();
            }
        }
    }

    /**
     * Only an absent card on a device with telephony counts as missing; a device without
     * telephony runs without a SIM.
     */
    private static boolean isSimMissing() {
        TelephonyManager tm = getTelephonyManager();
        return hasTelephonySupport() && tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private interface TelephonyRead {
        String read(TelephonyManager tm);
    }

    /**
     * An empty value, a missing TelephonyManager and a missing permission all give null.
     */
    private static String read(String what, TelephonyRead reader) {
        TelephonyManager tm = getTelephonyManager();
        if (tm == null) return null;
        try {
            String value = reader.read(tm);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (SecurityException e) {
            Log.w(DTAG, what + " not readable: " + e.getMessage());
            return null;
        }
    }

    public static String getImsi() {
        return read("IMSI", tm -> tm.getSubscriberId());
    }

    @SuppressWarnings("deprecation")
    public static String getImei() {
        return read("IMEI", tm -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId());
    }

    /**
     * The SIM operator is MCC (3 digits) followed by MNC (2 or 3 digits), e.g. "24405" gives MCC
     * "244" and MNC "05".
     */
    public static String getMCC() {
        String operator = read("SIM operator", tm -> tm.getSimOperator());
        return (operator != null && operator.length() >= 5) ? operator.substring(0, 3) : null;
    }

    public static String getMNC() {
        String operator = read("SIM operator", tm -> tm.getSimOperator());
        return (operator != null && operator.length() >= 5) ? operator.substring(3) : null;
    }

    /**
     * The SIM's own number as stored on the card; many cards store none.
     */
    public static String getNumber() {
        return read("number", tm -> tm.getLine1Number());
    }

    /**
     * A new modifiable set each call (callers add the registered number to it), holding the SIM's
     * number when known.
     */
    public static Set<String> getOwnNumbers() {
        Set<String> numbers = new HashSet<>();
        String number = getNumber();
        if (number != null) {
            numbers.add(number);
        }
        return numbers;
    }

    /**
     * True on a device with a phone radio, which can also place circuit-switched calls.
     */
    public static boolean hasTelephonySupport() {
        TelephonyManager tm = getTelephonyManager();
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The carrier configuration of the SIM allows VoLTE (readable from API 26).
     */
    public static boolean isVolteAvailable() {
        TelephonyManager tm = getTelephonyManager();
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            PersistableBundle config = tm.getCarrierConfig();
            return config != null
                    && config.getBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL);
        } catch (SecurityException e) {
            Log.w(DTAG, "carrier config not readable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Voice service on LTE, which only an IMS registration gives (readable from API 24).
     */
    public static boolean isImsRegistered() {
        TelephonyManager tm = getTelephonyManager();
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            return tm.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        } catch (SecurityException e) {
            Log.w(DTAG, "voice network type not readable: " + e.getMessage());
            return false;
        }
    }
}
