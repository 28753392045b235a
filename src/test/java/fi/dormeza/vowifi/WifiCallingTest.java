/*
 * Each test starts from the state Onboarding.toMainScreen leaves, meaning provisioned and
 * registered. It then changes the simulated phone (Wi-Fi presence and signal, mobile data,
 * broadcasts) or the scripted far end, and advances app time with host.run. The tests assert on
 * settings, user agent state, the target connection method, the status notification and alert
 * screens. The helpers resolve resource strings with format arguments, tap main-screen items, and
 * search view trees and dialogs for a text. The engine's process is killed after every test.
 */
package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.AlertActivity;
import fi.dormeza.vowifi.application.InCallAlertActivity;
import fi.dormeza.vowifi.application.LaunchActivityMain;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.ConnectionManager;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.ServiceStateApiIntents;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod.ConnectionMethodId;
import fi.dormeza.vowifi.application.internal.DevelopmentSettingsActivity;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Wi-Fi calling from the app's first start: the main screen, the choice of bearer, the status
 * notification and the call quality watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCallingTest {
    /**
     * This is the id under which the status notification is looked up in the shadow
     * NotificationManager.
     */
    private static final int STATUS_NOTIFICATION = 20112016;
    private static final String FRIEND = "+358409876543";

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    private static String text(int id, Object... args) {
        // Arguments fill the string's format placeholders. For example,
        // text(R.string.main_signal_selector_percent_format, 50) gives the picker's 50 percent
        // label.
        return Phone.context().getString(id, args);
    }

    /** The user scrolls the text into view and taps it. */
    private static void tap(AppHost host, int id) {
        // Scrolling first lets the test reach items lower on the main screen. The 500 of app time
        // after the click lets the change it starts settle before the test asserts on it.
        host.scrollTo(text(id));
        host.click(text(id)).run(500);
    }

    private static View find(View view, String text) {
        // String.contentEquals compares characters only, so a TextView holding styled (Spanned)
        // text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first and returns the first match. For a view that is not a
        // ViewGroup the loop condition fails at once, so the search ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView view(AppHost host, int id) {
        // The result is assigned to TextView, so this is only called with ids of text views.
        return host.top().findViewById(id);
    }

    /**
     * The main screen behind the engine's "licence expired" dialog shows the registration
     * status and number; its switches turn Wi-Fi calling, the status notification and mobile data
     * off, its picker sets the minimum Wi-Fi signal, and seven taps on About open the developer
     * settings.
     */
    @Test
    public void mainScreen() {
        // The extra 1000 of app time lets the licence dialog come up over the main screen, where
        // it is the first dialog.
        AppHost host = Onboarding.toMainScreen().run(1000);
        MainActivity main = (MainActivity) host.top();
        Dialog licence = AppHost.dialogs(main).get(0);
        assertTrue(licence.isShowing());
        // The licence item on the main screen shows the expired title in place of an expiry date.
        assertEquals(text(R.string.main_license_error_expired_title),
                view(host, R.id.about_item_license_expiry_date_text_view).getText().toString());
        TextView status = view(host, R.id.wifi_status_text);
        assertEquals(text(R.string.main_registration_status_online), status.getText().toString());
        // Online uses the primary colour. Disabled switches the background to gray.
        assertEquals(Phone.context().getColor(R.color.primary), ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(Phone.NUMBER, view(host, R.id.main_registered_msisdn_container_text).getText().toString());

        // The first tap turns Wi-Fi calling off: the setting is cleared and the user agent is
        // disabled. The second tap turns it back on, and registration becomes valid again.
        tap(host, R.string.main_item_wifi_calls_title);
        assertFalse(ApplicationSettings.getClientEnabled());
        assertEquals(RcsUseragent.State.USERAGENT_STATE_DISABLED, Useragent.getUseragent().getState());
        assertEquals(text(R.string.main_registration_status_disabled), status.getText().toString());
        assertEquals(Color.GRAY, ((ColorDrawable) status.getBackground()).getColor());
        tap(host, R.string.main_item_wifi_calls_title);
        assertTrue(Useragent.isRegistrationValid());
        assertEquals(text(R.string.main_registration_status_online), status.getText().toString());

        tap(host, R.string.main_item_notification_title);
        assertFalse(ApplicationSettings.getShowWifiCallNotification());
        tap(host, R.string.main_item_mobile_data_title);
        // The mobile data switch turns off the VCS connection method, the same method that
        // connectionManagement falls back to without Wi-Fi.
        assertFalse(ProfileUtils.NetworkSettings.getMethodEnabled(ConnectionMethodId.CALL_METHOD_VCS));

        tap(host, R.string.main_item_signal_strength_title);
        host.click(text(R.string.main_signal_selector_percent_format, 50)).run(500);
        // Picking 50 percent stores a required Wi-Fi level of -75. The picker item then shows the
        // same label.
        assertEquals(-75, ProfileUtils.getRequiredWiFiLevel());
        assertEquals(text(R.string.main_signal_selector_percent_format, 50),
                view(host, R.id.wifi_call_signal_strength_item_value).getText().toString());

        for (int i = 0; i < 7; i++) {
            // Each of the seven taps is followed by 500 of app time. Only after the seventh is the
            // developer settings screen on top.
            tap(host, R.string.main_item_about_title);
        }
        assertTrue(host.top() instanceof DevelopmentSettingsActivity);
    }

    /**
     * Registered over Wi-Fi; with Wi-Fi gone calls move to mobile data, with that gone too to
     * the circuit-switched network (the user agent shut down), and back to Wi-Fi when it returns.
     * Another app hears each step; the re-registration alarm renews the registration.
     */
    @Test
    public void connectionManagement() {
        AppHost host = Onboarding.toMainScreen();
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ServiceStateApiIntents.SERVICE_STATE_CHANGED);
        filter.addAction(ConnectionManager.CONNECTIVITY_UPDATED);
        Phone.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver records both actions in the order they arrive, and later checks
                // read the latest of each.
                heard.add(intent);
            }
        }, filter);
        ConnectionManager manager = Model.getConnectionManager();
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, manager.getTargetConnection());
        assertEquals(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI, RcsEngine.getConnectionMode());
        // At start the target is VPS over Wi-Fi. The access network header seen by the far end is
        // checked here and again after the move to mobile data.
        assertEquals("IEEE-802.11;i-wlan-node-id=020000000001;geoloc=60.1699000!24.9384000",
                FarEnd.header("P-Access-Network-Info"));

        // Mobile data goes on before Wi-Fi goes away, so the move lands on VCS in WWAN mode with
        // the registration still valid. The header changes to its cellular form, and its geoloc
        // part stays the same.
        Phone.mobileData(true);
        Phone.wifi(null);
        host.run(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VCS, manager.getTargetConnection());
        assertEquals(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN, RcsEngine.getConnectionMode());
        assertTrue(Useragent.isRegistrationValid());
        assertEquals("3GPP-E-UTRAN;utran-cell-id-3gpp=244911A2B4711;geoloc=60.1699000!24.9384000",
                FarEnd.header("P-Access-Network-Info"));
        assertEquals(ConnectionManager.CONNECTIVITY_UPDATED, heard.get(heard.size() - 1).getAction());

        Phone.mobileData(false);
        host.run(1000);
        // With no Wi-Fi and no mobile data the target becomes GSM, and the user agent is disabled
        // rather than kept registered.
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, manager.getTargetConnection());
        assertEquals(RcsUseragent.State.USERAGENT_STATE_DISABLED, Useragent.getUseragent().getState());
        Intent last = null;
        // The loop keeps the last SERVICE_STATE_CHANGED intent heard. If none had arrived, last
        // would stay null and the next assertion would throw.
        for (Intent intent : heard) {
            last = intent.getAction().equals(ServiceStateApiIntents.SERVICE_STATE_CHANGED) ? intent : last;
        }
        assertEquals(RcsUseragent.State.USERAGENT_STATE_DISABLED,
                last.getSerializableExtra(ServiceStateApiIntents.EXTRA_USERAGENT_STATE));
        assertEquals(text(R.string.main_registration_status_not_supported),
                view(host, R.id.wifi_status_text).getText().toString());

        // Wi-Fi coming back at -60 brings the target back to VPS and makes the registration valid
        // again.
        Phone.wifi(-60);
        host.run(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, manager.getTargetConnection());
        assertTrue(Useragent.isRegistrationValid());
        ShadowAlarmManager alarms = shadowOf(Phone.context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm renewal = alarms.peekNextScheduledAlarm();
        // The renewal alarm is expected 10000 ms before the next registration time, within 2000.
        // If the next registration is at T, the trigger must fall between T-12000 and T-8000.
        assertEquals(Useragent.getUseragent().getNextRegistration().getTime() - 10000, renewal.getTriggerAtMs(), 2000);
        // Clearing first makes heard.get(0) the first broadcast caused by the alarm, which must
        // report the registered state.
        heard.clear();
        alarms.fireAlarm(renewal);
        host.run(200);
        assertEquals(RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED,
                heard.get(0).getSerializableExtra(ServiceStateApiIntents.EXTRA_REGISTRATION_STATE));
        // Once the renewal is done, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * While registered an ongoing notification says Wi-Fi calling is on and opens the app;
     * it goes with the main screen's switch and while the Wi-Fi is weaker than the minimum set
     * there, and comes back with them.
     */
    @Test
    public void statusNotification() {
        AppHost host = Onboarding.toMainScreen();
        ShadowNotificationManager notifications = shadowOf(Phone.context().getSystemService(NotificationManager.class));
        Notification status = notifications.getNotification(STATUS_NOTIFICATION);
        assertEquals(text(R.string.notifications_client_state_enabled), status.extras.getString(Notification.EXTRA_TITLE));
        // The status notification is ongoing, and its content intent starts LaunchActivityMain.
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(LaunchActivityMain.class.getName(),
                shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());

        tap(host, R.string.main_item_notification_title);
        assertNull(notifications.getNotification(STATUS_NOTIFICATION));
        tap(host, R.string.main_item_notification_title);
        assertNotNull(notifications.getNotification(STATUS_NOTIFICATION));

        tap(host, R.string.main_item_signal_strength_title);
        host.click(text(R.string.main_signal_selector_percent_format, 50)).run(500);
        // With the minimum at 50 percent (-75), a signal of -76 is below it. The notification goes
        // and the status text reads poor signal.
        Phone.wifiSignal(-76);
        host.run(200);
        assertNull(notifications.getNotification(STATUS_NOTIFICATION));
        assertEquals(text(R.string.main_registration_status_poor_wifi_signal),
                view(host, R.id.wifi_status_text).getText().toString());
        // At exactly -75 the notification returns, so a signal equal to the minimum counts as
        // strong enough.
        Phone.wifiSignal(-75);
        host.run(200);
        assertNotNull(notifications.getNotification(STATUS_NOTIFICATION));
    }

    /**
     * The first registration brings its alert. On a later start, a call dialled on the phone
     * goes over Wi-Fi; each time the signal drops to the warning level during it, a "call might
     * drop" alert with a beep comes up, three times at most; the call's end brings the first call
     * alert. The phone's shutdown takes the user agent down.
     */
    @Test
    public void callQualityWatchdog() throws InterruptedException {
        AppHost host = Onboarding.toMainScreen();
        AlertActivity alert = host.find(AlertActivity.class);
        // The first registration leaves an AlertActivity with its completed-registration dialog.
        assertTrue(shown(alert, text(R.string.alert_first_registration_completed_title)));

        // the process ends and the app is started again from its launcher
        EngineChain.killProcess();
        // The test restarts by hand: it calls onCreate on the application, then a new host
        // launches LaunchActivityMain and registers again.
        AppHost.app().onCreate();
        host = new AppHost().launch("LaunchActivityMain").run(1000);
        assertTrue(Useragent.isRegistrationValid());
        // An ordered NEW_OUTGOING_CALL broadcast is how the phone's dialler announces a call. The
        // app takes it over Wi-Fi, the call screen is on top and the call is connected.
        Phone.context().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, FRIEND), null);
        host.run(1000);
        assertTrue(host.top() instanceof IpCallActivity);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_CONNECTED, CallManager.getPrimaryCall().getState());

        // Each pass drops the signal to -75, then restores it to -60. The warning appears on
        // passes 1 to 3 but not on pass 4, and each one shown is dismissed with OK.
        for (int drop = 1; drop <= 4; drop++) {
            Phone.wifiSignal(-75);
            host.run(500);
            InCallAlertActivity warning = host.find(InCallAlertActivity.class);
            assertEquals(drop <= 3, warning != null);
            if (warning != null) {
                assertTrue(shown(warning, text(R.string.alert_call_might_drop_title)));
                host.click(text(R.string.label_ok));
            }
            Phone.wifiSignal(-60);
            host.run(500);
        }
        // One tone per warning gives three tones, and the first is TONE_PROP_BEEP2.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());

        Thread.sleep(1000); // the call lasts a second
        FarEnd.hangUp(FRIEND);
        host.run(1000);
        alert = host.find(AlertActivity.class);
        // After the far end hangs up, the first-call alert shows its description formatted with
        // the app's name.
        assertTrue(shown(alert, text(R.string.alert_first_call_completed_desc1, text(R.string.app_name))));

        Phone.context().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.run(500);
        // The shutdown broadcast leaves the user agent disabled.
        assertFalse(Useragent.getUseragent().isEnabled());
    }

    /** The activity shows a dialog with that text. */
    private static boolean shown(Activity activity, String text) {
        // All dialogs of the activity are searched, and the first one whose decor view holds the
        // text makes this true.
        for (Dialog dialog : AppHost.dialogs(activity)) {
            if (find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }
}
