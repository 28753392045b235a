/*
 * Stand-in for firebase-messaging's com.google.firebase.messaging.RemoteMessage (not served by any
 * registry). Written from its caller PnsService: a push message, of which only the data payload is
 * read.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
