package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Analytics: registrations and calls log their events (AnalyticEngine). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String CALLEE = "0409876543";

    /**
     * Nothing is logged until enable_firebase_analytic is set in the engine profile; then a failed
     * registration, a call that ends well and a call that fails log their events with the last 4
     * digits of the numbers, and a call failing with an ignored error (486) logs nothing.
     */
    @Test
    public void registrationsAndCallsLogEventsWhenEnabled() {
        AppHost app = Onboarding.toMainScreen();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppHost.app());
        analytics.clearLoggedEvents();
        failRegistration(app, 403);
        dial(app, CALLEE);
        FarEnd.hangUp(null);
        app.run(500);
        assertTrue(analytics.getLoggedEvents().isEmpty());

        Useragent.getUseragent().profile("AndroidWFC").setBool("enable_firebase_analytic", true);
        failRegistration(app, 403);
        dial(app, CALLEE);
        FarEnd.hangUp(null);
        app.run(500);
        FarEnd.setAnswerMode(FarEnd.REJECT, 503);
        dial(app, CALLEE);
        FarEnd.setAnswerMode(FarEnd.REJECT, 486);
        dial(app, CALLEE);

        List<FirebaseAnalytics.Event> events = analytics.getLoggedEvents();
        assertEquals(3, events.size());
        assertEquals("Registration_event", events.get(0).name);
        assertEquals("error: 403", events.get(0).params.getString("Reg_error"));
        assertEquals("4567", events.get(0).params.getString("Own_MSISDN"));
        assertEquals("Successful_Call_event", events.get(1).name);
        assertTrue(events.get(1).params.containsKey("duration"));
        Bundle failed = events.get(2).params;
        assertEquals("Failed_Call_event", events.get(2).name);
        assertEquals("error: 503", failed.getString("call_error"));
        assertEquals("6543", failed.getString("remote_MSISDN"));
        assertEquals("4567", failed.getString("Own_MSISDN"));
    }

    /** The registrar refuses the registration with the status, then takes it again. */
    private static void failRegistration(AppHost app, int status) {
        FarEnd.failRegistration(status);
        app.run(500);
        FarEnd.failRegistration(0);
        app.run(500);
    }

    /** The phone's dialer places a call: the ordered NEW_OUTGOING_CALL broadcast. */
    private static void dial(AppHost app, String number) {
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        AppHost.app().sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, number, null);
        app.run(1000);
    }
}
