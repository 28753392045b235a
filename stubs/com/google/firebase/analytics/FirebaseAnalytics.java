/*
 * Stand-in for firebase-analytics' com.google.firebase.analytics.FirebaseAnalytics (not served by
 * any registry). Written from its caller AnalyticEngine: logEvent keeps each event (name and a
 * copy of its parameters) in memory, nothing is sent anywhere. A test reads them with
 * FirebaseAnalytics.getInstance(context).getLoggedEvents() and empties them with
 * clearLoggedEvents().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private final List<Event> mEvents = new ArrayList<>();

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        mEvents.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    /** A copy of the events logged so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized void clearLoggedEvents() {
        mEvents.clear();
    }
}
