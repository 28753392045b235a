/*
 * Robolectric tests of the call flows, driven through AppHost (run advances the app by the given
 * milliseconds), FarEnd for the remote party and Phone for the device side. Each test starts from
 * Onboarding.toMainScreen, and endProcess kills the engine afterwards so calls and registration do
 * not carry over into the next test. The static helpers resolve string resources, check visible
 * texts, read a call notification's buttons and synthesise touch gestures. touch keeps one shared
 * down time that is set on ACTION_DOWN, so each gesture must start with a down event.
 */
package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.AlertActivity;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.utils.DialpadButton;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls from the app's start: a number dialled in the phone goes over Wi-Fi, a call from
 * the far end rings and is answered, the in-call screen's controls, the call log and the first
 * call's notice. The screen is a recent phone's (393 x 851 dp), where the in-call menu shows whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp")
public class CallTest {
    /**
     * The dialled local number "040 999 9999" is expected to show up as this international form.
     */
    private static final String BOB = "+358409999999";
    private static final String CAROL = "+358408888888";

    @After
    public void endProcess() {
        // Runs after every test so the next one starts with a fresh engine.
        EngineChain.killProcess();
    }

    /** The phone's call is cancelled, the app calls over Wi-Fi, the far end answers. */
    @Test
    public void dialledNumberGoesOverWifi() {
        AppHost host = Onboarding.toMainScreen();
        // A null result is taken as the phone's own call being cancelled in favour of the Wi-Fi
        // call.
        assertNull(Phone.dial("040 999 9999"));
        host.run(500);
        assertTrue(host.top() instanceof IpCallActivity);
        assertShown(host, BOB);
        RcsCall call = CallManager.getActiveCall();
        assertEquals(BOB, call.getMsisdn());
        assertFalse(call.isIncoming());
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_CONNECTED, call.getState());

        // The 1000 ms run gives the call time to end and the in-call activity time to finish
        // before the checks.
        host.click(text(R.string.ipcall_cd_end)).run(1000);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, call.getState());
        assertNull(host.find(IpCallActivity.class));
    }

    /** The call rings (tone, screen, notification); swiping up on the screen answers it. */
    @Test
    public void incomingCallRingsAndIsAnswered() {
        AppHost host = Onboarding.toMainScreen();
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the first one is taken as the
        // ringtone below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        FarEnd.incomingCall(BOB, false, null);
        host.run(1500);
        assertShown(host, text(R.string.ipcall_status_incoming_call));
        MediaPlayer ringtone = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        assertTrue(ringtone.isLooping());
        // Ringing shows answer then decline; once answered only hang-up remains, and after the
        // call ends the list is empty.
        assertEquals(Arrays.asList(text(R.string.label_notification_answer_ipcall),
                text(R.string.label_notification_decline_ipcall)), actions(BOB));

        // A negative dy moves the finger upwards, which is the answer gesture.
        swipe(host.top().findViewById(R.id.ipcall_touch_capture_overlay), -300);
        host.run(500);
        RcsCall call = CallManager.getActiveCall();
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_CONNECTED, call.getState());
        // END means the ringtone player was released once the call was answered.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertEquals(Arrays.asList(text(R.string.label_notification_hangup_ipcall)), actions(BOB));

        FarEnd.hangUp(BOB);
        host.run(1000);
        assertNull(host.find(IpCallActivity.class));
        assertTrue(actions(BOB).isEmpty());
    }

    /** Mute, speaker, hold and resume, DTMF from the keypad, and the end button. */
    @Test
    public void inCallControls() {
        AppHost host = Onboarding.toMainScreen();
        Phone.dial(BOB);
        host.run(500);
        RcsCall call = CallManager.getActiveCall();
        // click returns the host, so mute and then speaker are pressed in turn.
        host.click(text(R.string.ipcall_label_mute)).click(text(R.string.ipcall_label_speaker));
        assertTrue(call.getMute());
        assertTrue(AppHost.app().getSystemService(AudioManager.class).isSpeakerphoneOn());
        host.click(text(R.string.ipcall_label_hold)).run(500);
        assertTrue(call.isLocallyHeld());
        assertShown(host, text(R.string.ipcall_status_on_hold));
        host.click(text(R.string.ipcall_label_hold)).run(200);
        assertFalse(call.isLocallyHeld());

        host.click(text(R.string.ipcall_label_dialpad)).run(1000);
        for (String key : new String[] {"1", "2", "#"}) {
            // The key's text finds its TextView; the loop climbs to the enclosing DialpadButton,
            // which is the view that gets the touches.
            View button = host.findView(key);
            while (!(button instanceof DialpadButton)) {
                button = (View) button.getParent();
            }
            // Down and up at the same spot with no delay make a tap; the far end collects each
            // call's tones in order, giving "12#".
            touch(button, MotionEvent.ACTION_DOWN, 0, 0);
            touch(button, MotionEvent.ACTION_UP, 0, 0);
        }
        assertEquals("12#", FarEnd.receivedDtmf(BOB));

        host.click(text(R.string.ipcall_cd_end)).run(1000);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, call.getState());
        assertNull(host.find(IpCallActivity.class));
    }

    /** A second call holds the first; swap, merge into a conference, split one off. */
    @Test
    public void secondCallSwapsMergesAndSplits() {
        AppHost host = Onboarding.toMainScreen();
        Phone.dial(BOB);
        host.run(500);
        RcsCall bob = CallManager.getActiveCall();
        FarEnd.incomingCall(CAROL, false, null);
        host.run(1000);
        // Answering the second call from its notification puts the first call on hold.
        Phone.tapNotificationButton(CAROL, text(R.string.label_notification_answer_ipcall));
        host.run(500);
        RcsCall carol = CallManager.getActiveCall();
        assertEquals(CAROL, carol.getMsisdn());
        assertTrue(bob.isLocallyHeld());
        assertShown(host, BOB); // the held call's bar

        host.click(text(R.string.ipcall_label_swap)).run(200);
        assertSame(bob, CallManager.getActiveCall());
        assertTrue(carol.isLocallyHeld());

        // Merging makes a new conference call the active one.
        host.click(text(R.string.ipcall_label_merge)).run(500);
        RcsCall conference = CallManager.getActiveCall();
        assertEquals(RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE, conference.getType());
        assertShown(host, text(R.string.ipcall_conf_title));

        host.click(text(R.string.ipcall_label_manage)).run(500);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList(BOB, CAROL)));
        // Splitting from the manage list brings Bob back as active with Carol held, and ends the
        // conference call.
        host.click(text(R.string.ipcall_cd_split)).run(500);
        assertSame(bob, CallManager.getActiveCall());
        assertSame(carol, CallManager.getSecondaryCall());
        assertTrue(carol.isLocallyHeld());
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, conference.getState());
    }

    /** Video on, the other camera, video off; the screen blanks at the ear. */
    @Test
    public void videoAndProximity() {
        AppHost host = Onboarding.toMainScreen();
        Phone.dial(BOB);
        host.run(500);
        host.click(text(R.string.ipcall_label_video)).run(500);
        assertTrue(CallManager.isOutgoingVideoActive() && CallManager.isIncomingVideoActive());
        assertNotNull(org.pjsip.PjCamera.getSurface());
        // Switching camera changes the reported orientation from 270 to 90.
        assertEquals(270, org.pjsip.PjCamera.getCameraOrientation());
        host.click(text(R.string.ipcall_label_switch_camera));
        assertEquals(90, org.pjsip.PjCamera.getCameraOrientation());
        host.click(text(R.string.ipcall_label_stop_video)).run(500);
        assertFalse(CallManager.isOutgoingVideoActive());
        assertNull(org.pjsip.PjCamera.getSurface());
        assertShown(host, text(R.string.ipcall_label_hold));

        View blank = host.top().findViewById(R.id.ip_call_proximity_fragment);
        // A reading of 0 shows the blanking view and 5 hides it again.
        Phone.proximity(0);
        host.run(200);
        assertTrue(blank.isShown());
        Phone.proximity(5);
        host.run(200);
        assertFalse(blank.isShown());
    }

    /**
     * A call answered and one missed reach the call log; the missed one is notified; the
     * first completed call brings the notice (on a later start of the app: the first start's own
     * notice, of the first registration, is still pending).
     */
    @Test
    public void callLogMissedCallAndFirstCallNotice() throws InterruptedException {
        Onboarding.toMainScreen();
        // Killing the engine and creating the application again makes this a later start, whose
        // first-call notice is not hidden behind the first start's registration notice.
        EngineChain.killProcess();
        AppHost.app().onCreate();
        AppHost host = new AppHost().launch("LaunchActivityMain").run(2000);
        FarEnd.incomingCall(BOB, false, null);
        host.run(1000);
        Phone.tapNotificationButton(BOB, text(R.string.label_notification_answer_ipcall));
        host.run(200);
        // This is a real sleep rather than host.run, so the logged duration can reach the one
        // second asserted below.
        Thread.sleep(1100); // the call lasts a second
        FarEnd.hangUp(BOB);
        host.run(1000);
        FarEnd.incomingCall(CAROL, false, null);
        host.run(1000);
        FarEnd.hangUp(CAROL);
        host.run(1000);

        // The entries come in the order the calls took place: Bob answered, then Carol missed.
        List<ContentValues> log = Phone.callLog();
        assertEquals(2, log.size());
        assertEquals(BOB, log.get(0).getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.get(0).getAsInteger(CallLog.Calls.TYPE));
        assertTrue(log.get(0).getAsLong(CallLog.Calls.DURATION) >= 1);
        assertEquals(CAROL, log.get(1).getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) log.get(1).getAsInteger(CallLog.Calls.TYPE));
        assertNotNull(Phone.notification(text(R.string.notifications_missed_call_title), CAROL));
        assertNotNull(host.find(AlertActivity.class));
        assertTrue(host.visibleTexts().contains(
                AppHost.app().getString(R.string.alert_first_call_completed_desc1, text(R.string.app_name))));
    }

    static void assertShown(AppHost host, String text) {
        // On failure the message lists every visible text.
        assertTrue(text + " not in " + host.visibleTexts(), host.visibleTexts().contains(text));
    }

    static String text(int id) {
        return AppHost.app().getString(id);
    }

    /** The titles of the buttons of the call's notification (titled with the number). */
    static List<String> actions(String number) {
        List<String> titles = new ArrayList<>();
        // The call's notification is looked up by the number in its title.
        Notification n = Phone.notification(number, null);
        // With no notification, or one without buttons, the result is an empty list.
        if (n != null && n.actions != null) {
            for (Notification.Action action : n.actions) {
                titles.add(action.title.toString());
            }
        }
        return titles;
    }

    /** A finger moves over the view by dy pixels, in a third of a second. */
    static void swipe(View view, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        // Ten moves, 30 ms apart and each a tenth of dy further; for dy -300 the finger goes -30,
        // -60 … -300 between 30 and 300 ms, and lifts at 330 ms.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, dy * i / 10f, i * 30);
        }
        touch(view, MotionEvent.ACTION_UP, dy, 330);
    }

    /**
     * The down time shared by all events of the current gesture.
     */
    private static long touchStart;

    static void touch(View view, int action, float dy, long ms) {
        if (action == MotionEvent.ACTION_DOWN) {
            touchStart = SystemClock.uptimeMillis();
        }
        // Each event lands at the view's centre, shifted by dy, with its time counted from the
        // gesture's down time.
        MotionEvent event = MotionEvent.obtain(touchStart, touchStart + ms, action,
                view.getWidth() / 2f, view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }
}
