package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;
import fi.dormeza.vowifi.application.utils.NetworkUtils;
import fi.dormeza.vowifi.application.utils.PhoneUtils;
import fi.dormeza.vowifi.application.utils.Toasts;

/**
 * Used for capturing Outgoing calls.
 */
public class OutgoingCallBroadcastReceiver extends BroadcastReceiver {

    private static final String DTAG = "OutgoingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            Log.e(DTAG, "onReceive unknown action: " + action);
            return;
        }

        // STOP IF MODEL NOT READY FOR CALL PROCESSING
        if (!Model.isReady() ||
                !ApplicationSettings.getClientEnabled()) {
            Log.d(DTAG, "Client not ready or disabled");
            return;
        }

        // LEAVE THIS IF NOT WIFI
        if (Model.getConnectionManager().getTargetConnection() ==
                ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM) {
            Log.d(DTAG, "Call shall be made over CS");
            return;
        }
        // LEAVE THIS IF NO REGISTERED
        if (!Useragent.isRegistrationValid()) {
            Log.d(DTAG, "UA registration invalid");
            return;
        }
        // EXTRACT NUMBER
        String number =
                intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.d(DTAG, "Outgoing call detected, number: " + number + ", result = " + this.getResultData());

        // REJECT IF EMERGENCCY
        if (PhoneUtils.isEmergencyNumber(number)) {
            Log.d(DTAG, "Emergency or Ignored Number");
            return;
            // REJECT IF IGNORED
        } else if (PhoneUtils.isNumberIgnored(number)) {
            Log.d(DTAG, "Emergency or Ignored Number");
            return;
        }
        // REFORMAT THE NUMBER AS NEEDED
        String callNumber = PhoneUtils.convertMsisdnAsNeeded(number);
        Log.d(DTAG, "Call number: " + callNumber);

        // ACCEPT IF ALREADY HAS A CALL ONGOING WITH THE SAME NUMBER
        if (CallManager.hasCallWithMsisdn(callNumber)) {
            Log.d(DTAG, "call with number " + callNumber + " already exists, show call UI");
            this.setResultData(null);
            CallManager.showCallUi();
            return;
        }
        // IGNORE ANY CALLS IF THERE IS FALLBACK TO CS RUNNING
        // WARNING: potential fallback call which is not continued is ignored here
        if (CallManager.fallbackMode()) {
            Log.d(DTAG, "FALLBACK TO CS");
            CallManager.resetFallbackMode();
            Log.d(DTAG, "VoIP call close activity");
            CallManager.hideCallUi();
            return;
        }

        // LEAVE TO CS IF A CALL ALREADY EXISTS
        if (!CallManager.canMakeVoipCall()) {
            Log.d(DTAG, "Active CS call, ignore wifi");
            return;
        }

        // CHECK WIFI SIGNAL WHEN CALLING OVER WIFI
        // CONTINUE AS CS CALL IF THE SIGNAL IS TOO LOW
        if (Model.getConnectionManager().getTargetConnection() ==
                ConnectionMethod.ConnectionMethodId.CALL_METHOD_VPS
                && !NetworkUtils.isWifiSignalStrengthStrongEnoughForCall(context)) {
            Log.d(DTAG, "Low WIFI level, continue as CS call");
            return;
        }

        RcsCall call = Useragent.getUseragent().mCalls.find(callNumber);
        if (call != null) {
            Log.d(DTAG, "there is VoIP call ongoing with this number block request");
            this.setResultData(null);

            Log.d(DTAG, "bring current call ui front");
            CallManager.showCallUi();
            return;
        }

        if (!ProfileUtils.doesNetworkSupportHold() &&
                Useragent.getUseragent().mCalls.getCallCount() >= 1) {
            Log.d(DTAG, "there is VoIP call ongoing and network does not support hold block request");
            Toasts.showLongToast(
                    context,
                    R.string.ipcall_toast_one_call_already_ongoing
            );
            this.setResultData(null);
            return;
        }

        // TRY TO MAKE CALL
        try {
            Log.d(DTAG, "Initiating VoIP call");
            call = CallManager.makeVoipCall(callNumber);
            if (call != null) {
                Log.v(DTAG, "Call created:" + call.toString());
                // Clearing the result data stops the CS call.
                this.setResultData(null);
            } else {
                Log.e(DTAG, "Cannot make a call, fallback is needed");
            }
            // FAIL
        } catch (Exception e) {
            Log.e(DTAG, "Failed to initiate VoIP call EXCEPTION", e);
            CallManager.hideCallUi();
        }
    }
}
