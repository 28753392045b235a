/*
 * Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId (not served by any
 * registry). Written from its caller PnsEngine: getInstance().getId() gives an id of this
 * installation, a random UUID made on first use and kept in the shared preferences file
 * "com.google.firebase.iid" (key "id"), so it stays the same until the app's data are cleared.
 * It needs the application context from FirebaseInitProvider (declared in the manifest);
 * without it getInstance() throws IllegalStateException.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;
    private final SharedPreferences mPrefs;

    private FirebaseInstanceId(Context context) {
        mPrefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            Context context = FirebaseInitProvider.applicationContext();
            if (context == null) {
                throw new IllegalStateException("FirebaseInitProvider is not declared in the manifest");
            }
            sInstance = new FirebaseInstanceId(context);
        }
        return sInstance;
    }

    public synchronized String getId() {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
