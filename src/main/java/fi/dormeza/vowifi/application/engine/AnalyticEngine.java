package fi.dormeza.vowifi.application.engine;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;

/**
 * AnalyticEngine - used for sending analytic events with Firebase.
 */
class AnalyticEngine {

    /**
     * Created lazily on the first event sent while analytics is enabled.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static final String SUCCESSFUL_CALL_EVENT = "Successful_Call_event";
    private static final String FAILED_CALL_EVENT ="Failed_Call_event";
    private static final String REGISTRATION_EVENT ="Registration_event";

    private static final String DTAG = "AnalyticEngine";

    /**
     * Create registration failed with given error code event
     * @param regError error code used in registration
     */
    static void regFailedEvent(int regError){
        Log.d(DTAG, "Registration has failed with error "+regError);
        String own_msisdn = getOwnMsisdn();
        Bundle params = new Bundle();

        // Own number is already cut to its last 4 digits, or is "unknown" when no user agent
        // configuration exists.
        params.putString("Event_Data", "Reg error: "+regError+" Own MSISDN: "+own_msisdn);
        params.putString("Reg_error", "error: "+regError);
        params.putString("Own_MSISDN", own_msisdn);
        sendEvent(REGISTRATION_EVENT, params);
    }

    /**
     * Send successful call with given duration event
     * @param callDuration length of the successful call
     */
    static void successfulCallEvent(int callDuration){
        Log.d(DTAG, "Successful call with duration  "+callDuration);

        Bundle params = new Bundle();
        // Sent both as int and as string so either form is available in the event data.
        params.putInt("duration", callDuration);
        params.putString("duration_Str",""+callDuration);

        sendEvent(SUCCESSFUL_CALL_EVENT, params);
    }

    /**
     * Sends failed call event with given error id and remote msidsn (last 4 digits used from the given number)
     * Call is checked to see it should ignored.
     *
     * @param errorId error id used in the failed call
     * @param remoteMsisdn remote number of the call, only last 4 digits will be used
     */
    static void failedCallEvent(int errorId, String remoteMsisdn){
        Log.d(DTAG, "failed call with error  "+errorId);

        // Error ids in this list are compared as decimal strings, case-insensitively, and produce
        // no event.
        String[] ignoredErrors = ProfileUtils.analyticIgnoredErrors();
        String errorStr = Integer.toString(errorId);
        for (String s : ignoredErrors) {
            if (s.equalsIgnoreCase(errorStr)) {
                return;
            }
        }
        String own_msisdn = getOwnMsisdn();

        Bundle params = new Bundle();
        // Keeps only the last 4 digits, e.g. "0401234567" becomes "4567"; numbers of 4 or fewer
        // characters are sent whole. A null number throws here.
        if (remoteMsisdn.length() > 4)
            remoteMsisdn = remoteMsisdn.substring(remoteMsisdn.length()-4);

        params.putString("Event_data", "call error: "+errorId+" Own MSISDN: "+own_msisdn+" Remote MSISDN: "+remoteMsisdn);
        params.putString("call_error", "error: "+errorId);
        params.putString("Own_MSISDN", own_msisdn);
        params.putString("remote_MSISDN", remoteMsisdn);
        sendEvent(FAILED_CALL_EVENT, params);

    }

    private static void sendEvent(String event, Bundle params){
        // Checked on every send, so switching the profile setting takes effect without restarting.
        if (!ProfileUtils.isFirebaseAnalyticEnabled()) {
            return;
        }

        if (mFirebaseAnalytics ==null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(RcsApplication.getContext());
        }
        mFirebaseAnalytics.logEvent(event, params);
    }

    private static String getOwnMsisdn(){
        String own_msisdn ="unknown";
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null && ua.mConfiguration != null) {
            own_msisdn = ua.mConfiguration.getOwnNumber();
            // Throws if the configuration returns a null number.
            if (own_msisdn.length() > 4)
                own_msisdn = own_msisdn.substring(own_msisdn.length()-4);
        }
        return own_msisdn;
    }
}
