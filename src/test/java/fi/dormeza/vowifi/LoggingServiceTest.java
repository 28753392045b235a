package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.internal.LoggingService;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The debug build's logging service, started by the app's process when the log folder exists;
 * its notification starts logcat writing the app's log to a file there, and stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {
    private static final int NOTIFICATION_ID = 54545455;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    @Test
    public void startedWithTheLogFolderLogsToAFileUntilStopped() throws Exception {
        // Robolectric started the app's process before the test: the phone had no log folder then.
        assertEquals(null, nextStarted(LoggingService.class));

        File folder = new File(Environment.getExternalStorageDirectory(), "Neusoft_VoWiFi");
        assertTrue(folder.mkdirs());
        EngineChain.killProcess();
        AppHost.app().onCreate(); // the app's process starts again, now with the folder in place

        Intent started = nextStarted(LoggingService.class);
        assertNotNull("LoggingService not started", started);
        LoggingService service = Robolectric.buildService(LoggingService.class, started).create().startCommand(0, 1).get();
        assertEquals("Start logging", notification().extras.getString(Notification.EXTRA_TITLE));

        tapNotification(service);
        until(() -> "Click to stop logging".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        File log = new File(notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(folder, log.getParentFile());
        Log.d("LoggingServiceTest", "while logging");
        until(() -> read(log).contains("D/LogcatProcessor: " + log) && read(log).contains("while logging"));

        tapNotification(service);
        assertEquals("Start logging", notification().extras.getString(Notification.EXTRA_TITLE));
        until(() -> ProcessHandle.current().children().count() == 0); // logcat ended
        Log.d("LoggingServiceTest", "after stop");
        Thread.sleep(300);
        assertFalse(read(log).contains("after stop"));
    }

    private static Notification notification() {
        NotificationManager manager = AppHost.app().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    /** The user taps the notification: the phone starts the service with its intent. */
    private static void tapNotification(LoggingService service) throws Exception {
        notification().contentIntent.send();
        service.onStartCommand(nextStarted(LoggingService.class), 0, 2);
    }

    /** The next service the app asked the phone to start that is of the class, or null. */
    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Waits up to 5 s of real time (logcat and the service's thread run on their own). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
