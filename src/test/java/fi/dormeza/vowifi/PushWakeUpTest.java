package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import fi.dormeza.rcssdk.RcsProfile;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.pns.PnsService;
import fi.dormeza.vowifi.application.engine.pns.farend.PnsBackend;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Push wake-up for incoming calls, with the push backend (PnsEngine, PnsNeusoft, PnsService). */
@RunWith(RobolectricTestRunner.class)
public class PushWakeUpTest {
    private static final String CALLER = "+358409876543";
    private PnsBackend backend;

    @After
    public void stopBackend() throws IOException {
        backend.stop();
    }

    /**
     * With the backend set in the engine profile, the app registers its user and device once
     * registered; a wake-up push registers them again; a call push shows the call screen and
     * re-registers, the call is forwarded to the app, and its start and end reach the backend.
     */
    @Test
    public void pushedCallWakesTheAppAndReachesTheBackend() throws IOException {
        backend = PnsBackend.start(0);
        Onboarding.toMainScreen();
        RcsProfile profile = Useragent.getUseragent().profile("AndroidWFC");
        profile.setString("push_notification_backend_type", "neusoft");
        profile.setString("push_notification_backend_id", "vowifi");
        profile.setString("push_notification_backend_uri", backend.uri());
        // the app's next process reads the profile when its engine chain comes up
        EngineChain.killProcess();
        AppHost.app().onCreate();
        AppHost app = new AppHost();
        await(app, () -> backend.requests().size() == 3);
        assertEquals(1, backend.users().size());
        PnsBackend.User user = backend.users().get(0);
        assertEquals(Phone.NUMBER, user.msisdn);
        assertEquals(1, user.devices.size());
        PnsBackend.Device device = user.devices.get(0);
        assertEquals(FirebaseInstanceId.getInstance().getId(), device.token);
        assertEquals(Arrays.asList("reset"), device.calls);

        push("type", "wakeup");
        await(app, () -> backend.requests().size() == 6);
        assertTrue(backend.requests().get(3).startsWith("PUT /api/user/vowifi/" + Phone.NUMBER + "/"));
        assertEquals(1, user.devices.size());

        push("type", "call", "callId", "c1", "callFrom", CALLER);
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(IpCallActivity.class.getName(), shown.getComponent().getClassName());
        String forward = "forward c1 " + Useragent.getUseragent().getLocalContact();
        await(app, () -> device.calls.contains(forward));

        assertNotNull(FarEnd.incomingCall(CALLER, false, "c1"));
        await(app, () -> device.calls.contains("started c1"));
        assertNotNull(app.find(IpCallActivity.class));
        FarEnd.hangUp(CALLER);
        await(app, () -> device.calls.contains("ended c1"));
        List<String> calls = device.calls;
        assertEquals("ended c1", calls.get(calls.size() - 1));
        assertEquals(1, backend.users().size());
    }

    /** A push as the phone's push service delivers it: PnsService started with the data. */
    private static void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(PnsService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the app run (its HTTP requests go on in real time) until the condition holds. */
    private static void await(AppHost app, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("not reached in 10 s of the app's time", i < 200);
            app.run(50);
        }
    }
}
