/*
 * Owns the one RcsUseragent instance and its context, alarm and wakelock as static state, which
 * the static query helpers, the alarm receiver and the state observer all read. The constructor
 * does its setup only once, because a set mContext makes later constructions return early.
 * setEnabled(true) builds and configures the instance in a per-IMSI working directory and starts
 * RCSService; setEnabled(false) stops the service and tears the instance down. The observer
 * broadcasts every state change and, from Android M on, arms a re-registration alarm and holds a
 * partial wakelock while registration is in progress.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.AutoconfigCustomizer;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.configuration.EngineSettings;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Useragent extends GenericEngine {

    private static final String DTAG = "Useragent";
    private static final String ALARM_ACTION = "fi.rcshub.vowifimessaging.engine.ALARM_ACTION";

    /**
     * Set by the first constructor and never cleared; the static helpers reach Android services
     * through it, and createUseragent refuses to run while it is null.
     */
    private static Context mContext = null;
    /**
     * Non-null only between createUseragent and destroyUseragent; while null, the boolean queries
     * return false and getDownloadPath returns null.
     */
    private static RcsUseragent useragent = null;

    private static PowerManager powerManager;
    /**
     * At most one partial wakelock is held at a time, because aquireWakelock releases the previous
     * one before making a new one.
     */
    private static PowerManager.WakeLock wakelock = null;

    public Useragent() {
        // A second instance skips all setup, so the alarm receiver is registered only once and the
        // shared static fields keep their first values.
        if (mContext != null) {
            Log.e(DTAG, "Useragent already initialized");
            return;
        }

        /* Register alarm receiver */
        mContext = getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ACTION);
        mContext.registerReceiver(alarmReceiver, filter);

        /* Create Alarm manager */
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        /* Setup alarm intent */
        Intent intent_ = new Intent(ALARM_ACTION);
        // Request code 0 with a fixed action gives the same PendingIntent each time, so
        // alarmManager.cancel(alarmIntent) removes whichever alarm was set with it.
        alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent_, 0);

        /* register power-manager for wake-lock */
        powerManager  = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        CallManager.init();
    }

    @Override
    public void setEnabled(boolean state) {
        super.setEnabled(state);
        if (state) {
            // Enabling again while an instance exists skips creation and the service start, so
            // there is never a second RcsUseragent; only the engine state is set.
            if (useragent == null) {
                createUseragent();
                mContext.startService(new Intent(mContext, RCSService.class));
            }
            setState(State.ENABLED);
        } else {
            if (useragent != null) {
                // The service is stopped before the instance is destroyed, the reverse of
                // enabling, where the instance exists before the service starts.
                mContext.stopService(new Intent(mContext, RCSService.class));
                destroyUseragent();
            }
            setState(State.DISABLED);
        }
    }

    /**
     * Handle registration in android M, sets up alarm for registration renew.
     */
    private static AlarmManager alarmManager;
    /**
     * Both are set once by the constructor; the observer arms and cancels the alarm, and
     * destroyUseragent cancels it again.
     */
    private static PendingIntent alarmIntent;

    private final static BroadcastReceiver alarmReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DTAG, "Re-registration ALARM");

            // The alarm can fire after destroyUseragent has cleared the field, so that case is
            // only logged.
            if (useragent == null) {
                Log.e(DTAG, "Cannot re-register, useragent is null");
            } else if (useragent.getRegistrationState() ==
                       RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED) {
                // Re-registers only from the registered state. The wakelock taken here stays held
                // until the observer sees a registered, disabled or unconfigured state, or until
                // destroyUseragent runs.
                aquireWakelock();   /* wakelock is released by useragentObserver */
                useragent.register();
            }
        }
    };

    private static void aquireWakelock() {
        // Releasing first keeps repeated calls, such as one for each non-registered state the
        // observer sees, from stacking several held wakelocks.
        releaseWakelock();
        // A partial wakelock keeps the CPU running with the screen off, so the registration
        // exchange can finish.
        wakelock  = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fi.daldenia.vowifi:RegistrationWakelock");
        wakelock.acquire();
        Log.d(DTAG, "aquireWakelock Wakelock acquired");
    }

    private static void releaseWakelock() {
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
            Log.d(DTAG, "releaseWakelock Wakelock released");
        }
    }

    private static final IRcsUseragentState useragentObserver = new IRcsUseragentState() {
        @Override
        public void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState registrationState, int internalFailCode) {
            /* Distribute state change notification */
            Intent intUserAgent = new Intent(ServiceStateApiIntents.SERVICE_STATE_CHANGED);
            intUserAgent.putExtra(ServiceStateApiIntents.EXTRA_USERAGENT_STATE, state);
            intUserAgent.putExtra(ServiceStateApiIntents.EXTRA_REGISTRATION_STATE,registrationState);
            // The failure reason extra is always sent as 0; internalFailCode reaches only the
            // analytics call below.
            intUserAgent.putExtra(ServiceStateApiIntents.EXTRA_FAILURE_REASON, 0);
            mContext.getApplicationContext().sendBroadcast(intUserAgent);

            // Registration fail analytic
            if ((registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_FAILED) && (internalFailCode != 0)){
                // A failed registration with code 0 is not reported.
                AnalyticEngine.regFailedEvent(internalFailCode);
            }

            // Counts as registered only when connected and registered; UPDATING does not count
            // here, unlike in isRegistrationValid.
            boolean isRegistered = (state == RcsUseragent.State.USERAGENT_STATE_CONNECTED) &&
                                   (registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED);

            // setExactAndAllowWhileIdle exists from API 23, so alarm and wakelock handling happen
            // only on Android M and later; older versions skip this whole block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isRegistered) {
                    Date nextReregistration = useragent.getNextRegistration();
                    Log.d(DTAG, "Registered, next = " + nextReregistration);
                    // RTC_WAKEUP takes wall-clock milliseconds, so for a next registration at time
                    // T the alarm is set at T − 10000 and may wake the device even while idle.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            nextReregistration.getTime() - 10000, alarmIntent);  /* Fire 10 seconds before the next registration */
                    // Registration is done, so the wakelock taken by the alarm or by an
                    // in-progress state is dropped.
                    releaseWakelock();

                    Model.updateConfiguration();
                } else if ((state != RcsUseragent.State.USERAGENT_STATE_DISABLED) &&
                            (state != RcsUseragent.State.USERAGENT_STATE_UNCONFIGURED)) {
                    // Any state other than disabled or unconfigured that is not registered,
                    // including a failed registration while connected, holds the wakelock and
                    // drops the pending renewal until registration succeeds.
                    aquireWakelock();
                    alarmManager.cancel(alarmIntent);   /* Cancel registration renewal */
                } else {
                    /*
                     * Cancel registration renewal, in disabled or unconfigured
                     * state
                     */
                    Log.d(DTAG, "User agent is disabled or not configured - Wakelock released");
                    releaseWakelock();
                    alarmManager.cancel(alarmIntent);
                }
            }

            if (isRegistered) {
                // The flag set after the alert keeps it from showing again on later registrations.
                if (!ApplicationSettings.getFirstWiFiRegistrationDone()) {
                    AlertEngine.launchAlert(AlertEngine.ALERT_FIRST_REGISTRATION_COMPLETED);
                    ApplicationSettings.setFirstWiFiRegistrationDone(true);
                }
            }
        }
    };

    /* Copy file from assets to working directory if it is not there - if available at assets */
    private static void checkAndCopyFile(String working_dir, String filename) {
        String path = working_dir + File.separator + filename;
        Log.d(DTAG, "looking " + filename + " at: " + path);
        File f = new File(path);
        // An existing file is never overwritten, so files already in the working directory are
        // kept as they are.
        if (!f.exists()) {
            Log.d(DTAG, filename + " is not available, copy from assets if available there");
            try {
                // If the asset is missing, open throws before the file is created; if the copy
                // fails part way, the partly written file is deleted so a later call tries again.
                InputStream is = mContext.getAssets().open(filename);
                f.createNewFile();
                OutputStream os = new FileOutputStream(f);
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte buffer[] = new byte[1024];
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.flush();
                os.close();
                Log.d(DTAG, filename + " copied to working directory");
            } catch (IOException e) {
                if (f.exists()) f.delete();
                Log.w(DTAG, filename + " not available at assets folder");
            }
        } else {
            Log.d(DTAG, filename + " exists already, do nothing");
        }
    }

    private static String getWorkingDir() {
        String working_directory = mContext.getFilesDir().getPath();

        // With an IMSI, each SIM gets its own subdirectory of the files directory and its own
        // copies of the config files; without one, the files directory is used directly.
        String imsi = SimEngine.getImsi();
        if (imsi != null) {
            working_directory += File.separator + imsi;
        }

        File working_dir = new File(working_directory);
        if (!working_dir.exists()) {
            Log.d(DTAG, "getWorkingDir creating");
            // A mkdirs failure is only logged; the path is returned anyway.
            if (!working_dir.mkdirs()) {
                Log.e(DTAG, "getWorkingDir mkdirs failed!");
            }
        }
        return  working_directory;
    }

    private static String getDownloadDirectoryName() {
        // An empty product download directory means there is no download location, and the caller
        // gets null.
        if (ConfigUtils.getProductDownloadDirectory().isEmpty()) {
            Log.w(DTAG, "getDownloadDirectoryName not configured");
            return null;
        }

        String storage_location = null;
        // Without mounted external storage the result stays null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

            String filesFolder = ConfigUtils.getProductDownloadDirectory();
            storage_location = storageDir  + File.separator + filesFolder;

            // Without write permission the path is returned unchecked. With it, the directory is
            // created if needed and null is returned if it still does not exist; mkdir creates
            // only the last level, so the parent must already exist.
            if (Permissions.hasWritePermissions()) {
                File dowload_dir = new File(storage_location + File.separator);
                if (!dowload_dir.exists() || !dowload_dir.isDirectory()) {
                    if (dowload_dir.mkdir()) {
                        dowload_dir.setWritable(true);
                    }
                }
                if (!dowload_dir.exists()) storage_location = null;
            }

            Log.d(DTAG, "getDownloadDirectoryName external storage location: " + storage_location);
        } else {
            Log.e(DTAG, "getDownloadDirectoryName external storage not mounted!");
        }
        return storage_location;
    }

    public static boolean ensureDownloadDirectory() {
        boolean download_dir_ok = false;
        // Needs a created instance with settings; otherwise it logs and returns false.
        if (useragent != null && useragent.mSettings != null) {
            String dl_dir = getDownloadDirectoryName();
            if (dl_dir != null) {
                download_dir_ok = EngineSettings.configureMessagingDirectory(useragent.mSettings, dl_dir);
            } else {
                Log.e(DTAG, "ensureDownloadDirectory DL dir is null");
            }
        } else {
            Log.e(DTAG, "ensureDownloadDirectory UA is null");
        }
        return  download_dir_ok;
    }

    public static String getDownloadPath() {
        String download_path = null;
        RcsUseragent ua = getUseragent();

        // Returns null while no instance exists or it has no settings.
        if ((ua != null) && (ua.mSettings != null)) {
            /* Messaging download directory setting */
            download_path = ua.mSettings.getString(2021);
        }
        Log.d(DTAG, "getDownloadPath returning " + download_path);
        return download_path;
    }

    private static void createUseragent() {
        // The constructor must have run first, since mContext supplies the files directory, the
        // assets and the services used below.
        if (mContext == null){
            Log.e(DTAG, "createUseragent Useragent shall be initialized first");
            return;
        }

        /* Secure working directory */
        String product_name = ConfigUtils.productName();
        // The working directory depends on the IMSI known at creation time, so a different SIM at
        // the next creation uses a different directory.
        String working_directory = getWorkingDir();
        String download_directory = getDownloadDirectoryName();

        Log.d(DTAG,
                "\n" + "Product Name: " + product_name  + "\n" +
                "Product Version: 1.2.0-b269" + "\n" +
                "Product Flavor: rcshubmessaging" + "\n" +
                "Working Directory: " + working_directory + "\n" +
                "Download Directory: " + download_directory);

        /* Copy settings.xml, codecs.xml and configure.xml from assets folder if available and not exists at working dir */
        checkAndCopyFile(working_directory, "settings.xml");
        // The three files are copied before the RcsUseragent is constructed on that directory, and
        // only those missing there are copied.
        checkAndCopyFile(working_directory, "codecs.xml");
        checkAndCopyFile(working_directory, "configure.xml");

        /* Create user agent */
        useragent = new RcsUseragent(working_directory);
        useragent.setEnabled(false);

        /* Enable Wi-Fi profile */
        useragent.profile("AndroidWFC").create();

        /*
         * Ensure that right configuration profile is initiated - default
         * implementation stays at AUTOCONFIG unless changed
         */
        RcsAutoconfiguration.RcsProfile config_profile = ConfigUtils.rcsProfile();
        // The profile is written only when it differs from the instance's current one.
        if (useragent.getConfigurationProfile() != config_profile){
            Log.d(DTAG, "createUseragent Setting up configuration profile: " + config_profile);
            useragent.setConfigurationProfile(config_profile);
        }

        /* Customize settings from control engine */
        EngineSettings.customize(useragent.mSettings, product_name, download_directory);

        /* Run-time check on download directory */
        if (Permissions.hasWritePermissions()) {
            // Runs after the static field is set and after EngineSettings.customize, since
            // ensureDownloadDirectory reads useragent.mSettings.
            ensureDownloadDirectory();
        }

        /* Customize features & profile from control engine */
        useragent.mFeatures.set(FeatureUtils.getInitialFeatures());
        Log.d(DTAG,useragent.mFeatures.toString());

        /* Customize autoconfig depending on product */
        AutoconfigCustomizer.customize(useragent);

        /* Attach observers */
        useragent.addListener(useragentObserver);

        /*  Attach call observer for incoming and outgoing call handling */
        CallManager.setUseragent(useragent);

        /* Enable notifications */
        NotificationEngine.enableNotifications(useragent);
    }

    /**
     * Clears the static field before teardown, so the alarm receiver and the static queries see no
     * instance while it is destroyed. The observer is detached before destroy, and the wakelock is
     * released last.
     */
    private void destroyUseragent() {
        Log.d(DTAG, "destroyUseragent");
        RcsUseragent temp = useragent;
        useragent = null;

        /*  Cancel registration renewal timer */
        alarmManager.cancel(alarmIntent);

        /*   Disable notification */
        NotificationEngine.disableNotifications();

        /* Detach call observer */
        CallManager.setUseragent(null);

        /* detach listener */
        temp.removeListener(useragentObserver);

        /*  Destroy useragent */
        temp.destroy();

        /* Release registration wake lock */
        releaseWakelock();
    }

    @Nullable
    public static RcsUseragent getUseragent() {
        return useragent;
    }

    /**
     * True once created and in any state except unconfigured or disabled; false when no instance
     * exists.
     */
    public static boolean isAuthorized() {
        boolean ret = false;
        if (getUseragent() != null) {
            RcsUseragent.State state = getUseragent().getState();
            ret = (state != RcsUseragent.State.USERAGENT_STATE_UNCONFIGURED &&
                   state != RcsUseragent.State.USERAGENT_STATE_DISABLED);
        }
        return ret;
    }

    /**
     * Unlike the observer's check, an UPDATING registration also counts as valid while connected.
     */
    public static boolean isRegistrationValid() {
        return (useragent != null) &&
                (useragent.getState() == RcsUseragent.State.USERAGENT_STATE_CONNECTED) &&
                (useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED
                    || useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING);
    }

    /**
     * False when no instance exists, so an instance that was never created is not reported as
     * disabled.
     */
    public static boolean isDisabled() {
        return getUseragent() != null && getUseragent().getState() == RcsUseragent.State.USERAGENT_STATE_DISABLED;
    }
}
