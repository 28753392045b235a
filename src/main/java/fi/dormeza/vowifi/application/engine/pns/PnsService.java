/*
 * Receives Firebase Cloud Messaging data messages and token refreshes and hands them to PnsEngine.
 * Message data is passed on only when PnsEngine reports the push backend as configured, while a
 * new token is passed on without that check.
 */
package fi.dormeza.vowifi.application.engine.pns;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.vowifi.application.engine.PnsEngine;

/**
 * Push notification service interface
 */
public class PnsService extends FirebaseMessagingService {
    private static final String DLOG_TAG = "PnsService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Registers the current messaging thread with the engine before any engine call is made
        // from it.
        RcsEngine.registerThread();
        if (PnsEngine.checkParams()) {
            PnsEngine.onPushReceived(remoteMessage.getData());
        } else {
            Log.w(DLOG_TAG, "onMessageReceived but PNS not configured");
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(DLOG_TAG, "Refreshed token: " + token);
        PnsEngine.onTokenUpdated(token);
    }
}
