package fi.dormeza.vowifi.application.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.util.Log;

import fi.dormeza.rcssdk.RcsAutoconfiguration;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Reference implementation to update PIN code for autoconfiguration from a data SMS.
 *
 * The user data of the received parts is joined and decoded either as US-ASCII or as UTF-16BE.
 *
 */
public class SMSDataReceiver extends SMSReceiver {

    private static final String DTAG = "SMSDataReceiver";

    private static final String RESET_CONFIG_SUFFIX = "-rcscfg";

    private final boolean mAsciiUsed;
    private final int smsPort;

    public SMSDataReceiver(RcsAutoconfiguration autoconfigurationSession, int smsPort, boolean asciiUsed) {
        super(autoconfigurationSession);

        if (smsPort == 0) {
            this.smsPort = generateSmsPortForProvisioning();
        } else {
            this.smsPort = smsPort;
        }
        mAsciiUsed = asciiUsed;
    }

    private static int generateSmsPortForProvisioning() {
        int minPort = 10000;
        int maxPort = 40000;
        Random random = new Random();
        return random.nextInt(maxPort - minPort) + minPort;
    }

    @Override
    protected void parseSMS(Context context, @NonNull SmsMessage[] messages) {
        byte[] data = null;
        String smsData = null;
        byte[] smsBuffer = new byte[0];
        for (int i = 0; i < messages.length; i++) {
            SmsMessage currentMessage = messages[i];
            String phoneNumber = currentMessage.getDisplayOriginatingAddress();
            if (!verifySenderNumber(phoneNumber)) {
                Log.e(DTAG, "parseSMS from incorrect number: " + phoneNumber);
                continue;
            }
            data = null;
            smsData = currentMessage.getMessageBody();
            if (smsData == null) {
                Log.d(DTAG, "parseSMS - message body is null");
                data = currentMessage.getUserData();
            }
            if (data != null) {
                Log.d(DTAG, "parseSMS - use user data");
                byte[] tmp = new byte[smsBuffer.length + data.length];
                System.arraycopy(smsBuffer, 0, tmp, 0, smsBuffer.length);
                System.arraycopy(data, 0, tmp, smsBuffer.length, data.length);
                smsBuffer = tmp;
                try {
                    if (mAsciiUsed) {
                        smsData = new String(smsBuffer, "US-ASCII");
                    } else {
                        smsData = new String(smsBuffer, "UTF-16BE");
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(DTAG, "parseSMS", e);
                }
            }
        }
        Log.d(DTAG, "parseSMS - received");
        if (smsData == null) {
            return;
        }

        //VERY SIMPLE IF CONFIGURATION REQUEST HAS SUFFIX OF "-rcscfg"  THEN THIS IS CONFIG RESET MESSAGE
        if (smsData.contains(RESET_CONFIG_SUFFIX)) {
            Log.w(DTAG, "parseSMS - configuration reset not yet supported");
        } else {
            Log.d(DTAG, "parseSMS received for OTP");
            if (context != null) {
                final String smsData_ = smsData;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        session.setPin(smsData_);
                    }
                };
                t.start();
                // Unregister, e.g. if second SMS will arrive a new handler is created
                // and then OTP handled and processed twice.
                unregister();
            }
        }
    }

    @Override
    protected IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAction());
        intentFilter.addDataScheme("sms");
        intentFilter.addDataAuthority("*", String.valueOf(smsPort));
        // This is used to make the receiver first to handle the actual message,
        // Higher priorities receives messages first...
        intentFilter.setPriority(1000);
        return intentFilter;
    }

    @Override
    protected String getAction() {
        return android.provider.Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION;
    }
}
