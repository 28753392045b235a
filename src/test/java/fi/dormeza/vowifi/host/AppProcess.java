package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.engine.Useragent;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The app's process as the phone gives it: a test starts with what a fresh process has. Robolectric
 * keeps the app's static state (Model's engine chain, the user agent, CallManager, cached
 * preferences) from one test to the next in the same JVM, and has already run the application's
 * onCreate on that state. {@link #restart()} ends that old process (destroys its user agent, drops
 * the statics and the receivers its engines registered) and starts the app again the way the
 * system does, by the application's onCreate. Set up the phone and the preferences first.
 */
public final class AppProcess {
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

    private AppProcess() {
    }

    /** Ends the previous process of the app and starts a new one. */
    public static void restart() {
        kill();
        start();
    }

    /** The system starts the app's process: the application's onCreate. */
    public static void start() {
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.app().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What dies with the process: the engine's user agent, static state, registered receivers. */
    public static void kill() {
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
            AppHost.app().unregisterReceiver(receiver);
        }
        setStatic("fi.dormeza.vowifi.application.engine.AlertEngine", "mCallId", "");
        shadowApp.clearNextStartedActivities();
        FarEnd.setAnswerMode(FarEnd.ANSWER, 0);
        FarEnd.failRegistration(0);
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
}
