package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.internal.LoggingService;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J23: the debug build's logging service, started by the app's process when the log folder exists. */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {
    private static final int NOTIFICATION_ID = 54545455;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    @Test
    public void startsWithTheLogFolderAndOffersToStartLogging() {
        // Robolectric started the app's process before the test: the phone had no log folder then.
        assertEquals(null, nextStarted(LoggingService.class));

        File folder = new File(Environment.getExternalStorageDirectory(), "Neusoft_VoWiFi");
        assertTrue(folder.mkdirs());
        EngineChain.killProcess();
        AppHost.app().onCreate(); // the app's process starts again, now with the folder in place

        Intent started = nextStarted(LoggingService.class);
        assertNotNull("LoggingService not started", started);
        Robolectric.buildService(LoggingService.class, started).create().startCommand(0, 1);
        NotificationManager manager = AppHost.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ID);
        assertEquals("Start logging", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoggingService.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("start_clicked", false));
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
}
