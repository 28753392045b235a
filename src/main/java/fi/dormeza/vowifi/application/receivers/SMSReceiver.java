/*
 * Base for SMS listeners that pass a PIN to an autoconfiguration session. Subclasses supply the
 * action, the intent filter and the parsing. register builds a new BroadcastReceiver on the
 * application context, checks each intent's action and hands the decoded messages to parseSMS.
 * unregister removes it. The allowed-sender list is read once at construction.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.util.Log;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;

public abstract class SMSReceiver {

    private static final String DTAG = "SMSReceiver";

    /**
     * Null while nothing is registered; unregister relies on this so that it only unregisters a
     * live receiver.
     */
    private BroadcastReceiver receiver = null;

    final RcsAutoconfiguration session;

    /**
     * An empty array means any sender is accepted.
     */
    private final String[] mAllowedSenders;

    SMSReceiver(RcsAutoconfiguration autoconfigurationSession) {
        session = autoconfigurationSession;
        mAllowedSenders = ConfigUtils.getAutoconfigOTPSource();
    }

    protected abstract void parseSMS(Context context, @NonNull SmsMessage[] messages);

    protected abstract IntentFilter getIntentFilter();

    protected abstract String getAction();

    public void register() {
        // Removing the previous receiver first keeps repeated register calls from leaving several
        // receivers active.
        unregister();

        Log.d(DTAG, "register");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(DTAG, "onReceive - received: " + intent.toString());
                if (!getAction().equals(intent.getAction())) {
                    Log.w(DTAG, "onReceive action does not match!");
                    return;
                }
                // Decodes the intent's PDUs into SmsMessage objects; a null result is logged and
                // skipped.
                SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                if (messages != null)
                    parseSMS(context, messages);
                else
                    Log.w(DTAG, "onReceive null messages/PDUs");
            }
        };
        RcsApplication.getContext().registerReceiver(receiver, getIntentFilter());
    }

    public void unregister() {
        if (receiver != null) {
            Log.d(DTAG, "unregister");
            RcsApplication.getContext().unregisterReceiver(receiver);
            // Cleared so that a second unregister, or the one inside register, does nothing.
            receiver = null;
        }
    }

    /**
     * Empty list: true for any sender, including null. Otherwise a null sender gives false, and a
     * sender gives true only on an exact string match, so "+358401234567" does not match
     * "0401234567".
     */
    boolean verifySenderNumber(String sender) {
        if (mAllowedSenders.length == 0) {
            return true; // all allowed
        }
        if (sender == null) {
            return false; // not a number, not nice number
        }
        for (String nbr : mAllowedSenders) {
            if (sender.equals(nbr)) {
                return true;
            }
        }
        return false;
    }
}
