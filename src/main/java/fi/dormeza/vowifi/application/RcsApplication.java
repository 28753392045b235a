package fi.dormeza.vowifi.application;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.squareup.leakcanary.LeakCanary;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.internal.LoggingService;

import java.io.File;

/**
 * RCS application
 * Contains global application context
 */
public class RcsApplication extends MultiDexApplication {

    private final static String DTAG = "RcsApplication";

    /**
     * Log directory name
     */
    public static final String LOGS_DIRECTORY = "Neusoft_VoWiFi";

    /**
     * Application context
     */
    private static Context context;

    /*
     * Get application context
     */
    public static Context getContext() {
        // Returns null until onCreate has stored the context, and it stays null in the LeakCanary
        // analyzer process.
        return context;
    }

    /**
     * Application starts its execution from this method
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The early return skips context setup and Model initialisation in the analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        // Save application context for the application life-time
        context = getApplicationContext();
        // File logging runs only in debug builds, and only when a Neusoft_VoWiFi directory already
        // exists on external storage. Exceptions are logged rather than thrown, so startup always
        // continues.
        if (BuildConfig.DEBUG) {
            try {
                if (Environment.getExternalStorageState() != null) {
                    File logDir = new File(Environment.getExternalStorageDirectory(), LOGS_DIRECTORY);
                    if (logDir.exists()) {
                        Log.d(DTAG, "onCreate - enable logging");
                        Intent intent = new Intent(this, LoggingService.class);
                        startService(intent);
                    }
                }
            } catch (Exception e) {
                Log.e(DTAG, "onCreate", e);
            }
        }
        
        // Init model
        Model.initModel();
        // Both Model calls run after the context is stored, so getContext() is already set while
        // they run.
        Model.updateState();
    }
}
