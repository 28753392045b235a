/*
 * Stand-in for firebase-common's com.google.firebase.provider.FirebaseInitProvider (not served by
 * any registry). Like the library's, it is declared in the manifest (a provider with authority
 * <applicationId>.firebaseinitprovider) so that it is created when the process starts; it only
 * keeps the application context for FirebaseInstanceId.getInstance(), which gets none.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    private static Context sApplicationContext;

    /** The application context, or null if the provider is not declared in the manifest. */
    public static Context applicationContext() {
        return sApplicationContext;
    }

    @Override
    public boolean onCreate() {
        sApplicationContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
