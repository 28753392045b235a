/*
 * Links the app to a push notification backend chosen from the profile. Incoming pushes, token
 * updates, useragent registration and call state changes are all forwarded to that backend. When
 * enabled and the profile turns PNS on, setEnabled adds two static observers to the useragent,
 * creates the backend, reads the Firebase instance id as the token and registers it once. The
 * backend sits in a static field shared by the observers and by the static entry points
 * onPushReceived and onTokenUpdated, which post their work to the main thread. Disabling removes
 * the observers and drops the backend.
 */
package fi.dormeza.vowifi.application.engine;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.pns.IPnsInterface;
import fi.dormeza.vowifi.application.engine.pns.PnsNeusoft;
import fi.dormeza.vowifi.application.engine.pns.PnsStub;

import java.util.Map;

/**
 * Push Notification Service engine.
 * 
 */
public class PnsEngine extends GenericEngine {
    private static final String DTAG = "PnsEngine";

    /**
     * Bound to the main looper, so push and token callbacks from other threads run on the main
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private String token;
    /**
     * Guards updatePnsRegistration so the backend registers only once per enable.
     */
    private boolean registered = false;

    // PNS backend, stub or Neusoft
    private static IPnsInterface backend;

    // Observer to listen useragent state. Tells the backend when the
    // useragent gets registered.
    private static final IRcsUseragentState useragentObserver = new IRcsUseragentState() {
        @Override
        public void onStateChanged(RcsUseragent.State uaState,
                                   RcsUseragent.RegistrationState regState,
                                   int statusCode) {
            // Only connected plus registered notifies the backend; all other state combinations
            // and status codes are ignored.
            if (uaState == RcsUseragent.State.USERAGENT_STATE_CONNECTED
                    && regState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED) {
                Log.d(DTAG, "Useragent registered");
                if (backend != null) {
                    backend.onUseragentRegistered();
                }
            }
        }
    };

    // Forwards call state changes to the backend
    private static final IRcsCall callObserver = new IRcsCall() {
        @Override
        public void onCallEvent(IRcsCall.CallEvent event, RcsCall.CallState state,
                RcsCall.CallState prevState, RcsCall call, int statusCode) {
            Log.d(DTAG, "Call state changed: " + prevState + " => " + state);
            if (backend != null) {
                backend.onCallStateChanged(call, state);
            }
        }
    };

    PnsEngine() {
    }

    // Creates the backend of the type configured in the profile
    private void createBackend() {
        // Invalid parameters for the configured type leave no backend, so registration and pushes
        // are skipped without error.
        if (!checkParams()) {
            backend = null;
            return;
        }

        String type = ProfileUtils.getPnsBackendType();
        if (type.isEmpty()) {
            backend = null;
            return;
        }

        // Matching ignores case, so "NeuSoft" also selects the Neusoft backend; any other
        // non-empty type falls back to the stub, whose parameters checkParams has already
        // validated.
        if (type.equalsIgnoreCase("neusoft")) {
            backend = new PnsNeusoft();
        } else {
            Log.e(DTAG, "Unsupported PNS type: " + type);
            backend = new PnsStub();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Log.d(DTAG, "setEnabled: " + enabled);

        if (enabled) {
            if (ProfileUtils.isPnsEnabled()) {
                Useragent.getUseragent().addListener(useragentObserver);
                Useragent.getUseragent().addListener(callObserver);
                createBackend();
                // If reading the id throws, token keeps its earlier value (null on the first
                // enable) and registration still goes ahead with it.
                try {
                    token = FirebaseInstanceId.getInstance().getId();
                } catch (Exception e) {
                    Log.e(DTAG, "setEnabled", e);
                }
                updatePnsRegistration(); // register this app to PNS
            }
            // The engine reports ENABLED whether or not the profile turns PNS on.
            setState(GenericEngine.State.ENABLED);
        } else {
            setState(GenericEngine.State.DISABLED);
            RcsUseragent useragent = Useragent.getUseragent();
            // The observers are removed only when a useragent exists.
            if (useragent != null) {
                useragent.removeListener(useragentObserver);
                useragent.removeListener(callObserver);
            }
            // registered is reset here, so after a disable and enable updatePnsRegistration()
            // registers the new backend again.
            registered = false;
            backend = null;
        }
    }

    private void updatePnsRegistration() {
        Log.d(DTAG, "updatePnsRegistration");
        // Registers with PNS at most once per enable. Token refreshes go through
        // onTokenUpdated instead.
        if (!registered && backend != null) {
            registered = true;
            backend.onPnsRegisterUser(token);
        }
    }

    /**
     * Called from PNS service push message intent
     */
    public static void onPushReceived(final Map<String, String> payload) {
        Log.d(DTAG, "Push received: " + payload.toString());
        // The temporary wake lock is taken before posting, so the device can stay awake until the
        // main thread handles the push.
        CallManager.acquireTemporaryWakeLock(15);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A push is dropped while the useragent is disabled and also when there is no
                // backend.
                if (Useragent.getUseragent().isEnabled()) {
                    if (backend != null) {
                        backend.onIncomingPush(payload);
                    }
                } else {
                    Log.d(DTAG, "Push received but will be ignored - UA is disabled");
                }
            }
        });
    }

    /**
     * An empty or null type fails. "neusoft" in any case uses the Neusoft check and every other
     * type uses the stub check, matching the choice in createBackend.
     */
    public static boolean checkParams() {
        String type = ProfileUtils.getPnsBackendType();
        if (TextUtils.isEmpty(type)) {
            return false;
        } else if (type.equalsIgnoreCase("neusoft")) {
            return PnsNeusoft.checkParams();
        } else { // other types use the stub
            return PnsStub.checkParams();
        }
    }

    /**
     * Called from PNS service when new app token is generated
     */
    public static void onTokenUpdated(final String token) {
        // A new token goes straight to the current backend, bypassing the registered flag; this
        // static path does not touch an instance's token field.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (backend != null) {
                    backend.onPnsRegisterUser(token);
                }
            }
        });
    }
}
