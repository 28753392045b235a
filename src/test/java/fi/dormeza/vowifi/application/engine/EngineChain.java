package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Brings the app up the way it comes up on a phone it has been set up on before: the welcome
 * wizard done, every permission granted, a location fix, and the app started by its process start
 * (Model's engine chain). The engine stand-in keeps its configuration per working directory,
 * which is fresh in each test, so {@link #registered()} activates the service through the app's
 * activation pages (server, PIN from the far end) before the chain goes on to register.
 */
public final class EngineChain {
    private static final String[] STATIC_STATE = {
        "fi.dormeza.vowifi.application.engine.Model",
        "fi.dormeza.vowifi.application.engine.Useragent",
        "fi.dormeza.vowifi.application.engine.CallManager",
        "fi.dormeza.vowifi.application.engine.NotificationEngine",
        "fi.dormeza.vowifi.application.engine.ConnectionManager",
        "fi.dormeza.vowifi.application.engine.BootEngine",
        "fi.dormeza.vowifi.application.engine.PnsEngine",
        "fi.dormeza.vowifi.application.engine.AnalyticEngine",
        "fi.dormeza.vowifi.application.engine.AlertEngine",
        "fi.dormeza.vowifi.application.engine.LocationEngine",
        "fi.dormeza.vowifi.application.engine.CallLogsHandler",
        "fi.dormeza.vowifi.application.configuration.ApplicationSettings",
        "fi.dormeza.vowifi.application.contacthandling.ContactAccess",
        "fi.dormeza.vowifi.application.contacthandling.CapabilityEngine",
        "fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity",
        "fi.dormeza.vowifi.application.messaging.VoiceMessagePlayer",
        "fi.dormeza.vowifi.application.utils.Permissions",
        "fi.dormeza.rcssdk.utils.RcsEngineParamDescription",
        "fi.daldenia.messaging.nativeintegration.NativeMessaging",
    };

    /** The system starts the app's process: the application's onCreate. */
    static void startProcess() {
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.app().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What dies with the app's process: the engine's user agent, static state, registered
     * receivers. Robolectric keeps the app's static state (Model's engine chain, the user agent,
     * CallManager, cached preferences) from one test to the next in the same JVM and has already
     * run the application's onCreate on it when a test starts.
     */
    public static void killProcess() {
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            quitThread(ua);
            ua.destroy();
        }
        for (String name : STATIC_STATE) {
            try {
                clearStatics(Class.forName(name));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowApplication shadowApp = shadowOf(AppHost.app());
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowApp.getRegisteredReceivers())) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (!declared(receiver)) { // the manifest's receivers outlive the process
                AppHost.app().unregisterReceiver(receiver);
            }
        }
        setStatic("fi.dormeza.vowifi.application.engine.AlertEngine", "mCallId", "");
        shadowApp.clearNextStartedActivities();
        FarEnd.setAnswerMode(FarEnd.ANSWER, 0);
        FarEnd.failRegistration(0);
    }

    private static boolean declared(BroadcastReceiver receiver) {
        try {
            for (ActivityInfo info : AppHost.app().getPackageManager().getPackageInfo(
                    AppHost.app().getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                if (info.name.equals(receiver.getClass().getName())) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String cls, String name, Object value) {
        try {
            Field field = Class.forName(cls).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user agent's engine thread (a looper thread of its own) ends with the process. */
    private static void quitThread(RcsUseragent ua) {
        try {
            Field thread = RcsUseragent.class.getDeclaredField("mUseragentThread");
            thread.setAccessible(true);
            Object engineThread = thread.get(ua);
            Field handler = engineThread.getClass().getDeclaredField("mHandler");
            handler.setAccessible(true);
            ((Handler) handler.get(engineThread)).getLooper().quitSafely();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Static fields back to their defaults; static collections emptied. */
    private static void clearStatics(Class<?> cls) throws IllegalAccessException {
        for (Field field : cls.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (Modifier.isFinal(mod)) {
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
            } else if (type == boolean.class) {
                field.setBoolean(null, false);
            } else if (type == int.class) {
                field.setInt(null, 0);
            } else if (type == long.class) {
                field.setLong(null, 0);
            } else if (!type.isPrimitive()) {
                field.set(null, null);
            }
        }
    }

    private EngineChain() {
    }

    /** The phone: SIM and Wi-Fi, permissions, battery exemption, a location fix. */
    public static void phone() {
        Phone.setUp();
        Context ctx = AppHost.app();
        for (Permissions p : Permissions.values()) {
            shadowOf(AppHost.app()).grantPermissions(p.androidId);
        }
        shadowOf(ctx.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A new process of the app, past its welcome wizard; the chain runs until it waits. */
    public static AppHost start() {
        killProcess();
        ApplicationSettings.setNeedWelcomeWizard(false);
        ApplicationSettings.setFirstWiFiRegistrationDone(true);
        startProcess();
        return new AppHost().run(200);
    }

    /** The app started and activated; returns its registered user agent. */
    public static RcsUseragent registered() {
        phone();
        AppHost host = start();
        host.click(text(R.string.label_start)).click(text(R.string.label_configure));
        enter(host, FarEnd.pendingPin());
        awaitRegistered();
        return Useragent.getUseragent();
    }

    /** Types the code into the PIN page and taps Activate; only the main looper runs on. */
    public static void enter(AppHost host, String pin) {
        ((EditText) host.top().findViewById(R.id.password_edittext)).setText(pin);
        host.findView(text(R.string.activation_config_msisdn_label_activate)).performClick();
    }

    static String text(int id) {
        return AppHost.app().getString(id);
    }

    public static void awaitRegistered() {
        await(() -> Useragent.isRegistrationValid() && Model.isReady(), 5000);
    }

    /**
     * Runs the main looper in steps of the app's clock while the engine thread runs in real time,
     * until the condition holds; activities the app starts are not opened.
     */
    public static void await(BooleanSupplier condition, long ms) {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            assertTrue("condition not met in " + ms + " ms", t < ms);
            idle(50);
        }
    }

    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static GenericEngine.State state(Class<? extends GenericEngine> cls) {
        return engine(cls).getState();
    }

    @SuppressWarnings("unchecked")
    static <T extends GenericEngine> T engine(Class<T> cls) {
        try {
            Field f = Model.class.getDeclaredField("engines");
            f.setAccessible(true);
            for (GenericEngine e : (java.util.List<GenericEngine>) f.get(null)) {
                if (cls.isInstance(e)) {
                    return (T) e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no " + cls.getSimpleName() + " in the chain");
    }
}
