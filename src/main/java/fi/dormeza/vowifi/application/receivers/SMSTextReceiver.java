/*
 * Reads PIN codes from incoming text SMS. Message parts from senders not on the allowed list are
 * skipped. The first allowed part whose body contains digits has everything except the digits
 * removed, and the result is passed to the session on a new thread. The receiver then unregisters
 * and stops, so any later SMS is ignored.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.util.Log;

import fi.dormeza.rcssdk.RcsAutoconfiguration;

public class SMSTextReceiver extends SMSReceiver {

    private static final String DTAG = "SMSTextReceiver";

    public SMSTextReceiver(RcsAutoconfiguration autoconfigurationSession) {
        super(autoconfigurationSession);
    }

    @Override
    protected void parseSMS(Context context, @NonNull SmsMessage[] messages) {
        for (int i = 0; i < messages.length; i++) {
            SmsMessage currentMessage = messages[i];
            String phoneNumber = currentMessage.getDisplayOriginatingAddress();
            if (!verifySenderNumber(phoneNumber)) {
                Log.e(DTAG, "parseSMS from incorrect number: " + phoneNumber);
                continue;
            }
            String body = currentMessage.getDisplayMessageBody();
            Log.d(DTAG, "parseSMS number: " + phoneNumber);
            // Keeps only the digits, so "Code: 12-34" becomes "1234".
            final String pin = body.replaceAll("[^0-9]", "");
            // A body without digits is logged, and the loop moves on to the next part.
            if (pin.length() == 0) {
                Log.e(DTAG, "parseSMS No PIN found");
            } else if (context != null) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        session.setPin(pin);
                    }
                };
                // setPin runs off the thread that delivers the broadcast.
                t.start();
                // Unregister, e.g. if second SMS will arrive a new handler is created
                // and then OTP handled and processed twice.
                unregister();
                // Stops after the first PIN, so later parts of the same broadcast are not used.
                break;
            }
        }
    }

    @Override
    protected IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAction());
        // This is used to make the receiver first to handle the actual message,
        // Higher priorities receives messages first...
        intentFilter.setPriority(1000);
        return intentFilter;
    }

    @Override
    protected String getAction() {
        // The standard incoming text SMS action, which register also checks against each intent.
        return android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION;
    }
}
