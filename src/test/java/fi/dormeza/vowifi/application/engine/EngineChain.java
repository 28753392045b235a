package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.AppProcess;
import fi.dormeza.vowifi.host.Phone;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Brings the app up the way it comes up on a phone it has been set up on before: the welcome
 * wizard done, every permission granted, a location fix, and the app started by its process start
 * (Model's engine chain). The engine stand-in keeps its configuration per working directory,
 * which is fresh in each test, so {@link #registered()} activates the service through the app's
 * activation pages (server, PIN from the far end) before the chain goes on to register.
 */
public final class EngineChain {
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
        AppProcess.kill();
        ApplicationSettings.setNeedWelcomeWizard(false);
        ApplicationSettings.setFirstWiFiRegistrationDone(true);
        AppProcess.start();
        return new AppHost().run(200);
    }

    /** The app started and activated; returns its registered user agent. */
    public static RcsUseragent registered() {
        phone();
        AppHost host = start();
        host.click("Start").click("Configure");
        enter(host, FarEnd.pendingPin());
        awaitRegistered();
        return Useragent.getUseragent();
    }

    /** Types the code into the PIN page and taps Activate; only the main looper runs on. */
    public static void enter(AppHost host, String pin) {
        ((EditText) host.top().findViewById(R.id.password_edittext)).setText(pin);
        host.findView("Activate").performClick();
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
            java.lang.reflect.Field f = Model.class.getDeclaredField("engines");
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
