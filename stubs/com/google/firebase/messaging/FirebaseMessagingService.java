/*
 * Stand-in for firebase-messaging's com.google.firebase.messaging.FirebaseMessagingService (not
 * served by any registry). Written from its subclass PnsService: a plain Service, nothing is
 * received from any push server. A push is sent by starting the service (e.g. a test's
 * Robolectric.buildService(PnsService.class, intent).create().startCommand(0, 1), or
 * Context.startService with the explicit component) with an Intent of action
 * com.google.firebase.MESSAGING_EVENT:
 * - with the String extra EXTRA_NEW_TOKEN ("com.google.firebase.messaging.NEW_TOKEN") it calls
 *   onNewToken(that token);
 * - otherwise it calls onMessageReceived with a RemoteMessage whose data are the Intent's extras,
 *   each value as a String.
 * Both run at once on the thread that starts the service (the main thread).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String token = intent.getStringExtra(EXTRA_NEW_TOKEN);
            if (token != null) {
                onNewToken(token);
            } else {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        data.put(key, value == null ? null : String.valueOf(value));
                    }
                }
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
