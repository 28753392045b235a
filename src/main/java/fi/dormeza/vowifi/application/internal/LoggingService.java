/*
 * Captures the device log into a timestamped file, controlled from one notification that restarts
 * this service with extras. A plain start posts a "Start logging" notification; tapping it sends
 * START_CLICKED, which runs LogcatProcessor to clear the log buffer, pick a file name, switch the
 * notification to a stop action and launch a logcat process writing to that file. Tapping again
 * sends STOP_CLICKED, which destroys that process and turns the notification back into a start
 * action. The notification manager, the builder and the single LogcatProcessor are shared across
 * these calls.
 */
package fi.dormeza.vowifi.application.internal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.dormeza.vowifi.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
 * LoggingService creates logcat log files
 */
public class LoggingService extends Service {

    private final static String DTAG = "LoggingService";
    private final static String START_CLICKED = "start_clicked";
    private final static String STOP_CLICKED = "stop_clicked";
    /**
     * One ID for the single notification: every notify with it replaces the current one, onDestroy
     * cancels it, and updateNotification also uses it as the PendingIntent request code.
     */
    private final int mId = 54545455;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mNotificationBuilder = null;
    private LogcatProcessor mLogcat = null;

    private String createLogFilename(){
        // kk gives hours as 1–24, so a time just after midnight is written with hour 24; for
        // example, 00:30:15 becomes 243015.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-kkmmss", Locale.getDefault());
        String name = sdf.format(new Date());
        // Create file with this name
        String fileName = name + ".log";
        // The file sits in a fixed folder directly under external storage; the folder is not
        // created here, and only the absolute path is returned, for logcat's -f option.
        File outputFile = new File(Environment.getExternalStorageDirectory()
                + "/Neusoft_VoWiFi", fileName);
        return outputFile.getAbsolutePath();
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLogcat = new LogcatProcessor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        // Close previous notification
        if ((mNotificationManager != null)) {
            mNotificationManager.cancel(mId);
        }
        // Stop logging
        if (mLogcat != null) {
            mLogcat.stopLogging();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        if (intent != null) {
            //Open notification
            boolean start = intent.getBooleanExtra(START_CLICKED, false);
            Log.d(DTAG, "START_CLICKED: " + start);

            //Close notification
            boolean stop = intent.getBooleanExtra(STOP_CLICKED, false);
            Log.d(DTAG, "STOP_CLICKED: " + stop);

            //Start/stop logging
            if (start) {
                startLogging();
            } else if (stop){
                // Stopping keeps the same LogcatProcessor object; updateNotification with start
                // true turns the notification back into a "Start logging" action that sends
                // START_CLICKED.
                mLogcat.stopLogging();
                if (mNotificationBuilder != null) {
                    updateNotification("", true);
                }
            } else {
                //Create new notification
                Log.d(DTAG, "oStartCommand - Thread state: " + mLogcat.getState());
                // NEW means logging has never been started, so the start notification is built.
                // TERMINATED means the processor has already run once, so the existing builder is
                // posted again. Any other thread state changes nothing.
                if(mLogcat.getState() == Thread.State.NEW) {
                    createStartLoggingNotification();
                } else if(mLogcat.getState() == Thread.State.TERMINATED) {
                    Log.d(DTAG, "oStartCommand - notify");
                    if (mNotificationManager == null) {
                        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    }
                    mNotificationManager.notify(mId, mNotificationBuilder.build());
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /***
     * Create notification to start logging
     */
    private void createStartLoggingNotification() {
        Log.d(DTAG, "createStartLoggingNotification");
        Intent intent = new Intent(this, LoggingService.class);
        intent.putExtra(START_CLICKED, true);
        // Request code 0 with FLAG_ONE_SHOT lets this tap intent be sent once; later notification
        // states use a separate PendingIntent built in updateNotification.
        PendingIntent pIntent =  PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        mNotificationBuilder =
                new NotificationCompat.Builder(this, "fi.rcshub.vowifimessaging.notification.status")
                        .setContentTitle("Start logging")
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_stat_notification_vowifi_call_active)
                        .setContentIntent(pIntent)
                        .setOngoing(true)
                        .setAutoCancel(false);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        mNotificationManager.notify(mId, mNotificationBuilder.build());
    }

    /***
     * Start logging thread
     */
    private void startLogging() {
        //Start logging thread
        Log.d(DTAG, "startLogging: " + mLogcat.getState());
        // A Thread can be started only once, so after the first start the same setup is run by
        // calling run() directly on the caller's thread, here the service's main thread.
        if (mLogcat.getState() == Thread.State.NEW) {
            mLogcat.start();
        } else {
            mLogcat.run();
        }
    }

    /***
     * Update notification with filename and allow to stop logging
     */
    private void updateNotification(String filename, Boolean start) {
        Log.d(DTAG, "updateNotification");
        Intent intent = new Intent(this, LoggingService.class);

        // Both extras are always written because FLAG_UPDATE_CURRENT replaces the extras of the
        // existing PendingIntent, and a true left over from the previous state must not survive.
        if (start) {
            intent.putExtra(START_CLICKED, true);
            intent.putExtra(STOP_CLICKED, false);
        }else {
            intent.putExtra(STOP_CLICKED, true);
            intent.putExtra(START_CLICKED, false);
        }
        PendingIntent pIntent =  PendingIntent.getService(this, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if ((mNotificationBuilder != null)) {
            if (start) {
                mNotificationBuilder.setContentTitle("Start logging");
                mNotificationBuilder.setContentText("");
            } else {
                mNotificationBuilder.setContentTitle("Click to stop logging");
                mNotificationBuilder.setContentText(filename);
            }
            mNotificationBuilder.setContentIntent(pIntent);
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            mNotificationManager.notify(mId, mNotificationBuilder.build());
        }
    }

    /***
     * Runs logcat writing into a log file
     */
    class LogcatProcessor extends Thread {
        private final static String DTAG = "LogcatProcessor";
        Process mLogcatProcess = null;
        /**
         * The trailing space lets the file path be appended directly; -v time prefixes each line
         * with its timestamp, and -f writes to the file instead of standard output.
         */
        static final String LOGCAT_CMD = "logcat -v time -f ";
        private String mFilename = null;


        LogcatProcessor() {
        }

        public void run() {
            Runtime runtime = Runtime.getRuntime();

            try {
                //Clear the log buffer
                Process clearProcess = runtime.exec("logcat -c");
                try {
                    clearProcess.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    clearProcess.destroy();
                }

                //Create new filename
                mFilename = createLogFilename();
                updateNotification(mFilename, false);
                // The logcat process keeps running after run() returns and the thread ends; only
                // stopLogging ends it.
                mLogcatProcess = runtime.exec(LOGCAT_CMD + mFilename);

                //Print out some debug messages
                Log.d(DTAG, mFilename);
                Log.d(DTAG, String.valueOf(android.os.Process.myPid()));

            } catch (IOException e) {
                //Trace excepition
                Log.d(DTAG, "Can't start " + LOGCAT_CMD + mFilename);
            }
        }

        /**
         * Destroy process to release resources
         */
        void stopLogging() {
            Log.d(DTAG, "stopLogging");
            // A call before logging started, or a second call, returns at once; clearing the field
            // afterwards keeps later calls from destroying the same process again.
            if (mLogcatProcess == null) {
                return;
            }
            Log.d(DTAG, "stopLogging - destroy");
            mLogcatProcess.destroy();
            mLogcatProcess = null;
        }
    }
}
