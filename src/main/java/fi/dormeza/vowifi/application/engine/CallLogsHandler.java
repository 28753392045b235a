/*
 * Tracks each call by its call ID in a static map from setup to end, then writes one row to the
 * Android call log. addNewEntry creates the entry, and the update methods change its type,
 * connected time or video flag. handleEndedEntry removes the entry and, unless told only to remove
 * it, inserts the row, posts a missed-call notification, and may launch the first-completed-call
 * alert. The update methods act only between addNewEntry and handleEndedEntry for the same ID;
 * outside that window they log an error and do nothing.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class CallLogsHandler {
    private static final String DLOG_TAG = "CallLogsHandler";

    /**
     * Call log TYPE value written for rejected calls before API 24 on devices that match the
     * manufacturer check in getCallLogType.
     */
    private static final int SAMSUNG_REJECTED_LOG_ENTRY_TYPE = 5;

    private enum LogType {
        LOG_TYPE_INCOMING,
        LOG_TYPE_OUTGOING,
        LOG_TYPE_MISSED,
        LOG_TYPE_REJECTING
    }

    /**
     * Mutable per-call record: the start time is taken at construction, and the connected time
     * stays null until the call connects.
     */
    private static class LogEntry {
        LogType mType;
        final String mMsisdn;
        boolean mContainedVideo = false;
        final Date mStartTime;
        Date mConnectedTime;

        LogEntry(String aMsisdn, LogType aType) {
            mMsisdn = aMsisdn;
            mType  = aType;
            mStartTime = new Date();
            mConnectedTime = null;
        }

        /**
         * Whole seconds from the first connection until now, truncated by integer division; a call
         * that never connected yields 0. Example: connected 65400 ms ago gives 65.
         */
        long getDuration() {
            long duration = 0;

            if(null != mConnectedTime) {
                duration = (System.currentTimeMillis() - mConnectedTime.getTime()) / 1000;
            }

            return duration;
        }

        /**
         * Only the first connect is recorded, so a later call to this does not reset the duration.
         */
        void generateConnectedTime() {
            if (null == mConnectedTime) {
                mConnectedTime = new Date();
            }
        }

        /**
         * Maps the internal type to a CallLog.Calls TYPE value; a rejected call falls back to
         * INCOMING_TYPE on older devices that fail the manufacturer check.
         */
        int getCallLogType() {
            int eventType = 0;
            switch (mType) {
                case LOG_TYPE_INCOMING:
                    eventType = CallLog.Calls.INCOMING_TYPE;
                    break;

                case LOG_TYPE_REJECTING:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        eventType = CallLog.Calls.REJECTED_TYPE;
                    } else {
                        // Rejected type is not supported before API24, but Samsung uses
                        // their own
                        if (Build.MANUFACTURER.contains("samsung")) {
                            eventType = SAMSUNG_REJECTED_LOG_ENTRY_TYPE;
                        } else {
                            eventType = CallLog.Calls.INCOMING_TYPE;
                        }
                    }
                    break;

                case LOG_TYPE_OUTGOING:
                    eventType = CallLog.Calls.OUTGOING_TYPE;
                    break;

                case LOG_TYPE_MISSED:
                    eventType = CallLog.Calls.MISSED_TYPE;
                    break;
            }

            return eventType;
        }
    }

    /**
     * Keyed by call ID; a second addNewEntry with the same ID replaces the earlier entry.
     */
    private static final Map<String, LogEntry> sLogEntries = new HashMap<>();

    static void addNewEntry(String callID, String msisdn, boolean incoming) {
        if (null == callID || callID.isEmpty()) {
            Log.d(DLOG_TAG, "addNewEntry doing nothing for missing call ID");
            return;
        }

        // An incoming call starts as MISSED and becomes INCOMING only once updateEntryToConnected
        // runs, so an unanswered incoming call ends up logged as missed.
        LogEntry logEntry = new LogEntry(msisdn, incoming ? LogType.LOG_TYPE_MISSED : LogType.LOG_TYPE_OUTGOING);

        sLogEntries.put(callID, logEntry);
    }

    static void updateEntryToConnected(String callID) {
        LogEntry logEntry = sLogEntries.get(callID);
        if (null != logEntry) {
            logEntry.generateConnectedTime();

            // Outgoing and rejecting entries keep their type; only a missed entry turns into an
            // incoming one.
            if (logEntry.mType == LogType.LOG_TYPE_MISSED) {
                logEntry.mType = LogType.LOG_TYPE_INCOMING;
            }
        } else {
            Log.e(DLOG_TAG, "updateEntryToConnected no entry for ID: " + callID);
        }
    }

    static void updateEntryToRejecting(String callID) {
        LogEntry logEntry = sLogEntries.get(callID);
        if (null != logEntry) {
            logEntry.mType = LogType.LOG_TYPE_REJECTING;
        } else {
            Log.e(DLOG_TAG, "updateEntryToRejecting no entry for ID: " + callID);
        }
    }

    static void updateEntryForVideo(String callID) {
        LogEntry logEntry = sLogEntries.get(callID);
        if (null != logEntry) {
            logEntry.mContainedVideo = true;
        } else {
            Log.e(DLOG_TAG, "updateEntryForVideo no entry for ID: " + callID);
        }
    }

    static void handleEndedEntry(String callID, boolean removeOnly) {
        LogEntry logEntry = sLogEntries.get(callID);

        // The entry is removed before the checks, so it is dropped even when removeOnly is true or
        // nothing gets logged.
        sLogEntries.remove(callID);

        if (null != logEntry && !removeOnly) {
            long duration = logEntry.getDuration();
            Log.d(DLOG_TAG, "handleEndedEntry type: " + logEntry.mType + " MSISDN: " + logEntry.mMsisdn
                  + " Start: " + logEntry.mStartTime + " duration: " + duration);
            final Context ctx = RcsApplication.getContext();
            addNativeCallLogEvent(ctx, logEntry.getCallLogType(), logEntry.mMsisdn, duration, logEntry.mStartTime.getTime(), logEntry.mContainedVideo);
            // The type is read after all updates, so this fires only for incoming calls that never
            // connected and were not marked as rejecting.
            if (logEntry.mType == LogType.LOG_TYPE_MISSED) {
                NotificationEngine.notifyMissedCall(ctx, logEntry.mMsisdn, logEntry.mContainedVideo);
            }

            // Only a call that stayed connected for at least one whole second sets the one-time
            // flag and shows the alert.
            if (!ApplicationSettings.getFirstWiFiCallCompleted() && duration > 0) {
                ApplicationSettings.setFirstWifiCallCompleted(true);
                AlertEngine.launchAlert(AlertEngine.ALERT_FIRST_CALL_COMPLETED);
            }
        } else if(!removeOnly){
            Log.e(DLOG_TAG, "handleEndedEntry no entry for ID: " + callID);
        }
    }

    private static void addNativeCallLogEvent(Context ctx, int eventType, String contact, long duration, long aStartTime, boolean containedVideo) {
        Log.d(DLOG_TAG, "addNativeCallLogEvent contact: " + contact + ", eventType: " + eventType + ", duration: " + duration);
        ContentValues values = new ContentValues();

        // For an empty number on devices matching the manufacturer check, a localized anonymous
        // label is stored instead of the empty string.
        if(contact.isEmpty() && Build.MANUFACTURER.contains("samsung")) {
            values.put(CallLog.Calls.NUMBER, ctx.getString(R.string.ip_call_callerid_anonymous));
        } else {
            values.put(CallLog.Calls.NUMBER, contact);
        }

        // A zero start time falls back to the current time; handleEndedEntry passes the entry's
        // creation time.
        if(0 != aStartTime) {
            values.put(CallLog.Calls.DATE, Long.valueOf(aStartTime));
        } else {
            values.put(CallLog.Calls.DATE, Long.valueOf(System.currentTimeMillis()));
        }

        if(contact.isEmpty()) {
            // Address was empty - Hidden number
            values.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_RESTRICTED);
        }

        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, eventType);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

        // The FEATURES column exists only from API 21, so video is flagged only on those versions.
        if (containedVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            values.put(CallLog.Calls.FEATURES, CallLog.Calls.FEATURES_VIDEO);
        }

        ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
