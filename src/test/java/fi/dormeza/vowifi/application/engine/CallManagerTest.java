package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of CallManager that calls rest on: which errors hand a call to the phone, the
 * codes calls are turned down with, the phone's own calls first, ringing, the conference limit.
 */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    private static final String BOB = "+358409999999";
    private static final String CAROL = "+358408888888";

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * An outgoing call that fails with a code of cs_fallback_code (404, 408, 480, 488) is dialled
     * again as a phone call, which the app then lets through, and leaves no entry in the call log
     * (the call goes on over the phone); other codes (486 busy) only end the call.
     */
    @Test
    public void fallbackCodesHandTheCallToThePhone() {
        EngineChain.registered();
        FarEnd.setAnswerMode(FarEnd.RING, 0);
        assertNull(Phone.dial(BOB));
        EngineChain.idle(100);
        started();
        FarEnd.reject(BOB, 480);
        EngineChain.idle(200);
        List<Intent> started = started();
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_CALL, started.get(0).getAction());
        assertEquals("tel:" + BOB, started.get(0).getDataString());
        assertEquals(BOB, Phone.dial(BOB));
        assertFalse(CallManager.fallbackMode());

        assertNull(Phone.dial(BOB));
        EngineChain.idle(100);
        started();
        FarEnd.reject(BOB, 486);
        EngineChain.idle(200);
        for (Intent intent : started()) {
            assertEquals(IpCallActivity.class.getName(), intent.getComponent().getClassName());
        }
        assertEquals(1, Phone.callLog().size()); // the busy one only
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) Phone.callLog().get(0).getAsInteger(CallLog.Calls.TYPE));
    }

    /**
     * A call that comes while another rings is turned down busy (486) and logged as missed; a
     * declined call is turned down with call_decline_code (603) and logged as rejected.
     */
    @Test
    public void busyAndDeclineCodes() {
        RcsUseragent ua = EngineChain.registered();
        FarEnd.incomingCall(BOB, false, null);
        EngineChain.idle(200);
        RcsCall bob = CallManager.getIncomingCall();
        RcsCall carol = ua.mCalls.findByCallId(FarEnd.incomingCall(CAROL, false, null));
        EngineChain.idle(200);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, carol.getState());
        assertEquals(486, carol.getError());
        assertSame(bob, CallManager.getIncomingCall());

        Phone.tapNotificationButton(BOB, AppHost.app().getString(R.string.label_notification_decline_ipcall));
        EngineChain.idle(200);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, bob.getState());
        assertEquals(603, bob.getError());
        List<ContentValues> log = Phone.callLog();
        assertEquals(CAROL, log.get(0).getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) log.get(0).getAsInteger(CallLog.Calls.TYPE));
        assertEquals(BOB, log.get(1).getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.REJECTED_TYPE, (int) log.get(1).getAsInteger(CallLog.Calls.TYPE));
    }

    /**
     * The phone's own calls come first: one ringing during a Wi-Fi call plays the call waiting
     * tone, taking it holds the Wi-Fi call, whose screen comes back when it ends; one ringing
     * while a Wi-Fi call rings ends that (an app cannot end the phone's call); a Wi-Fi call during
     * a phone call is busy.
     */
    @Test
    public void phoneCallsComeFirst() {
        RcsUseragent ua = EngineChain.registered();
        Phone.dial(BOB);
        EngineChain.idle(200);
        RcsCall bob = CallManager.getActiveCall();
        Phone.callState(TelephonyManager.CALL_STATE_RINGING, CAROL);
        EngineChain.idle(100);
        assertEquals(ToneGenerator.TONE_SUP_CALL_WAITING,
                ShadowToneGenerator.getPlayedTones().get(0).type());
        Phone.callState(TelephonyManager.CALL_STATE_OFFHOOK, CAROL);
        EngineChain.idle(200);
        assertTrue(bob.isLocallyHeld());
        started();
        Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);
        EngineChain.idle(100);
        assertEquals(IpCallActivity.class.getName(), started().get(0).getComponent().getClassName());
        CallManager.end();
        EngineChain.idle(200);

        FarEnd.incomingCall(CAROL, false, null);
        EngineChain.idle(200);
        RcsCall carol = CallManager.getIncomingCall();
        Phone.callState(TelephonyManager.CALL_STATE_RINGING, "+358407777777");
        EngineChain.idle(200);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, carol.getState());

        Phone.callState(TelephonyManager.CALL_STATE_OFFHOOK, "+358407777777");
        RcsCall late = ua.mCalls.findByCallId(FarEnd.incomingCall(BOB, false, null));
        EngineChain.idle(200);
        assertEquals(486, late.getError());
    }

    /**
     * With a minimum Wi-Fi level for calls, a call coming in is let ring only if a Wi-Fi scan
     * finds the signal strong enough; otherwise it is turned down with bad_wifi_rejection_code
     * (488).
     */
    @Test
    public void incomingCallOnWeakWifiIsTurnedDown() {
        RcsUseragent ua = EngineChain.registered();
        ProfileUtils.setRequiredWiFiLevel(-70);
        Phone.connectWifi(-80);
        RcsCall weak = ua.mCalls.findByCallId(FarEnd.incomingCall(BOB, false, null));
        EngineChain.idle(500);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, weak.getState());
        assertEquals(488, weak.getError());
        Phone.connectWifi(-60);
        FarEnd.incomingCall(CAROL, false, null);
        EngineChain.idle(500);
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_RINGING, CallManager.getIncomingCall().getState());
    }

    /** In vibrate mode the phone vibrates (2 s on, 2 s off) until the call is answered. */
    @Test
    public void vibrateModeVibratesUntilAnswered() {
        EngineChain.registered();
        AppHost.app().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        FarEnd.incomingCall(BOB, false, null);
        EngineChain.idle(200);
        Vibrator vibrator = AppHost.app().getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {0, 2000, 2000}, shadowOf(vibrator).getPattern());
        assertTrue(CallManager.accept());
        EngineChain.idle(200);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Calls join a conference up to the engine's limit (5); then neither merge nor add is offered. */
    @Test
    public void conferenceTakesCallsUpToItsLimit() {
        RcsUseragent ua = EngineChain.registered();
        Phone.dial(BOB);
        EngineChain.idle(200);
        for (int k = 1; k <= 4; k++) {
            assertTrue(CallManager.canAddCall());
            Phone.dial("+35840000000" + k);
            EngineChain.idle(200);
            assertTrue(CallManager.canMergeCalls());
            assertTrue(CallManager.mergeCalls());
            EngineChain.idle(200);
        }
        assertEquals(5, ua.mCalls.getConferenceCallCount(CallManager.getActiveCall()));
        assertFalse(CallManager.canAddCall());
        Phone.dial("+358400000005"); // from the phone's dialer all the same
        EngineChain.idle(200);
        assertFalse(CallManager.canMergeCalls());
    }

    /** The activities the app has started since asked last, oldest first. */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        return intents;
    }
}
