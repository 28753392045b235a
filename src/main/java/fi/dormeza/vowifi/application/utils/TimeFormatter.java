/*
 * Formats call durations as elapsed-time text and message dates as relative labels, using
 * DateUtils and the device's default calendar.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import fi.dormeza.vowifi.R;

import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    public static String formatDuration(long milliseconds) {
        // Division happens before rounding, so milliseconds are truncated: 1999 ms gives 1 second,
        // shown as "00:01".
        return DateUtils.formatElapsedTime(Math.round(milliseconds / 1000));
    }

    public static String formatDuration(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    public static int getDurationFrom(Date startTime) {
        Date now = new Date();
        // Truncates to whole seconds the same way; a startTime in the future gives a negative
        // value.
        return Math.round((now.getTime() - startTime.getTime()) / 1000);
    }

    /**
     * Formats a message date as today, yesterday, weekday within the last week, or date.
     */
    public static String formatMessageDate(long dateMs, Context context) {
        String dateText;

        Calendar today = Calendar.getInstance();
        Calendar messageDate = Calendar.getInstance();

        messageDate.setTimeInMillis(dateMs);

        // Days are compared by day of year only within one calendar year, so a message from
        // December 31 viewed on January 1 shows its full date instead of "yesterday".
        if (today.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)) {
            int daysSinceMessage = today.get(Calendar.DAY_OF_YEAR) - messageDate.get(Calendar.DAY_OF_YEAR);

            // A negative difference means a later date in the same year, which is logged as an
            // impossible case.
            if (daysSinceMessage < 0) {
                dateText = DateUtils.formatDateTime(context, dateMs, DateUtils.FORMAT_SHOW_DATE);
                Log.wtf(DTAG, "A message from the future!", new Throwable());
            } else if (daysSinceMessage == 0) {
                dateText = context.getResources().getString(R.string.msg_log_category_today);
            } else if (daysSinceMessage == 1) {
                dateText = context.getResources().getString(R.string.msg_log_category_yesterday);
            } else if (daysSinceMessage <= 7) {
                dateText = DateUtils.formatDateTime(context, dateMs, DateUtils.FORMAT_SHOW_WEEKDAY);
            } else {
                dateText = DateUtils.formatDateTime(context, dateMs, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            }
        } else {
            dateText = DateUtils.formatDateTime(context, dateMs , DateUtils.FORMAT_SHOW_DATE);

            // A message from a later year also falls into this branch.
            if (today.get(Calendar.YEAR) < messageDate.get(Calendar.YEAR)) {
                Log.wtf(DTAG, "A message from the future!", new Throwable());
            }
        }

        return dateText;
    }

    private static final String DTAG = "TimeFormatter";
}
