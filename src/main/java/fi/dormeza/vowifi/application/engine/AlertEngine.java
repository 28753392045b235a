package fi.dormeza.vowifi.application.engine;

import android.content.Intent;
import android.util.Log;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.AlertActivity;
import fi.dormeza.vowifi.application.InCallAlertActivity;
import fi.dormeza.vowifi.application.RcsApplication;

/**
 * The alert Engine, resposible for showing alert Activity
 * Alert activity will be launched to show different alerts if in state where alert should be shown.
 *
 */
public class AlertEngine {

    private static final String DTAG = "AlertEngine";
    /**
     * Set on every launch, including cancel launches; cleared only by cancelAlert or
     * userCanceledAlert, so while true every launchAlert call is ignored.
     */
    private static boolean mAlertActive = false;
    private static int mErrorCount = 0;
    /**
     * Starts empty so the first active call id always differs and resets the counter.
     */
    private static String mCallId = "";

    static final public int ALERT_LOW_WIFI_SIGNAL = 1;
    static final public int ALERT_FIRST_CALL_COMPLETED = 3;
    static final public int ALERT_FIRST_REGISTRATION_COMPLETED = 4;

    static final public int CANCEL_ALERT = 99;

    static final public String ALERT_INTENT_EXTRA_TYPE = "ALERT_INTENT_EXTRA_TYPE";

    /**
     * Launch alert for given type unless there is alert active.
     * With call WiFi low alerts only maximum of 3 alerts will be shown for single call
     * @param type Type of alert to be launched
     */
    public static void launchAlert(int type){

        if (type == ALERT_LOW_WIFI_SIGNAL){
            if (!mAlertActive){
                Log.d(DTAG, "launchAlert launch new");
                RcsCall call = CallManager.getActiveCall();
                if (call != null){
                    Log.d(DTAG, "launchAlert mCallId: "+mCallId+" active call id: "+call.getCallId());
                    // Counter resets only when an active call exists and its id differs; with no
                    // active call the previous call's count keeps applying.
                    if (!mCallId.equalsIgnoreCase(call.getCallId())){
                        Log.d(DTAG, "Different call reset error counter");
                        mErrorCount = 0;
                        mCallId = call.getCallId();
                    }
                }
                // Limit of 3 low WiFi alerts per call id; the fourth and later requests return
                // without showing anything.
                if (mErrorCount >= 3){
                    Log.d(DTAG,"alert already shown 3 times for this call return");
                    return;
                }
                // Counted before launch, so the first alert of a call logs Count: 1.
                mErrorCount++;
                Log.d(DTAG,"no alert active launch new Count: "+mErrorCount);
                startAlertActivity(type, ALERT_LOW_WIFI_SIGNAL);

            }
        }
        else if (type == ALERT_FIRST_CALL_COMPLETED){
            if (!mAlertActive){
                Log.d(DTAG,"no alert active launch new");
                startAlertActivity(type, ALERT_FIRST_CALL_COMPLETED);

            }
        }
        else if (type == ALERT_FIRST_REGISTRATION_COMPLETED){
            if (!mAlertActive){
                Log.d(DTAG,"no alert active launch new");
                startAlertActivity(type, ALERT_FIRST_REGISTRATION_COMPLETED);
            }
        }
    }

    /**
     * Cancel/dismiss alert if there is alert active
     * @param type To be used to decide how to cancel the alert
     */
    public static void cancelAlert(int type){
        // A cancel is sent as a new activity start carrying CANCEL_ALERT, and only when an alert
        // is believed active.
        if (mAlertActive) {
            Log.d(DTAG, "Alert active, cancelling type " + type);
            startAlertActivity(type, CANCEL_ALERT);
            // Must follow startAlertActivity, which sets the flag to true again.
            mAlertActive = false;
        }
    }

    /** Mark that the user has canceled the alert, so a new one can be launched. */
    public static void userCanceledAlert() {
        if (mAlertActive) {
            mAlertActive = false;
        }
    }

    private static void startAlertActivity(int type, int intentExtra){
        // Only the low WiFi type uses the in-call activity, so a cancel must pass the original
        // alert type to reach the same activity.
        Intent i = new Intent(RcsApplication.getContext(), (type == ALERT_LOW_WIFI_SIGNAL ?
                InCallAlertActivity.class : AlertActivity.class));

        // Started from the application context, outside any activity, so a new task is required.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(ALERT_INTENT_EXTRA_TYPE, intentExtra);
        RcsApplication.getContext().startActivity(i);
        mAlertActive = true;
    }

}
