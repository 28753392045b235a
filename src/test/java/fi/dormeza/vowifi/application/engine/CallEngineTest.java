package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CallLog;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsCall.CallState;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Calls of the engine as CallManager, the app's call control, places, takes and joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    private static final String BOB = "+358409999999";
    private static final String CAROL = "+358408888888";

    /** An outgoing call reaches CONNECTED and ends. */
    @Test
    public void outgoingCallConnectsAndEnds() {
        EngineChain.registered();
        RcsCall call = CallManager.makeVoipCall(BOB);
        assertNotNull(call);
        EngineChain.idle(100);
        assertEquals(CallState.RCS_CALL_STATE_CONNECTED, call.getState());
        assertSame(call, CallManager.getActiveCall());
        assertFalse(call.isIncoming());
        assertEquals(BOB, call.getMsisdn());
        assertEquals(1, CallManager.count());

        assertTrue(CallManager.end());
        EngineChain.idle(100);
        assertEquals(CallState.RCS_CALL_STATE_ENDED, call.getState());
        assertNull(CallManager.getActiveCall());
        assertEquals(0, CallManager.count());
        assertFalse(CallManager.hasCalls());
    }

    /**
     * A call from the far end rings; the hidden caller hanging up takes it away again, and it is
     * logged as a missed call with its number restricted.
     */
    @Test
    public void incomingCallRingsUntilCallerHangsUp() {
        EngineChain.registered();
        String callId = FarEnd.incomingCall(null, false, null);
        assertNotNull(callId);
        EngineChain.idle(100);
        RcsCall call = CallManager.getIncomingCall();
        assertNotNull(call);
        assertEquals(CallState.RCS_CALL_STATE_RINGING, call.getState());
        assertTrue(call.isIncoming());
        assertEquals(callId, call.getCallId());

        assertTrue(FarEnd.hangUp(null));
        EngineChain.idle(100);
        assertNull(CallManager.getIncomingCall());
        assertEquals(487, call.getError());
        assertEquals(0, CallManager.count());
        ContentValues logged = null;
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(AppHost.app().getContentResolver()).getInsertStatements()) {
            if (CallLog.Calls.CONTENT_URI.equals(insert.getUri())) {
                logged = insert.getContentValues();
            }
        }
        assertNotNull(logged);
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) logged.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(CallLog.Calls.PRESENTATION_RESTRICTED,
                (int) logged.getAsInteger(CallLog.Calls.NUMBER_PRESENTATION));
    }

    /**
     * A call taken during another holds the first; the two merge into a conference (the engine
     * allows more than one call in it), a subcall splits off as the active call, and a swap
     * resumes the held one.
     */
    @Test
    public void secondCallHoldsMergesSplitsAndSwaps() {
        RcsUseragent ua = EngineChain.registered();
        RcsCall bob = CallManager.makeVoipCall(BOB);
        EngineChain.idle(100);
        FarEnd.incomingCall(CAROL, false, null);
        EngineChain.idle(100);
        RcsCall carol = CallManager.getIncomingCall();
        assertTrue(CallManager.accept());
        EngineChain.idle(100);
        assertSame(carol, CallManager.getActiveCall());
        assertSame(bob, CallManager.getSecondaryCall());
        assertTrue(bob.isLocallyHeld());
        assertEquals(CallState.RCS_CALL_STATE_CONNECTED, carol.getState());

        assertTrue(CallManager.isConferenceCallSupported());
        assertTrue(CallManager.canMergeCalls());
        assertTrue(CallManager.mergeCalls());
        EngineChain.idle(100);
        RcsCall conference = CallManager.getActiveCall();
        assertEquals(RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE, conference.getType());
        assertEquals(2, ua.mCalls.getConferenceCallCount(conference));
        assertSame(conference, ua.mCalls.getParent(bob));
        assertFalse(bob.isLocallyHeld());
        assertTrue(CallManager.canAddCall());

        assertTrue(CallManager.splitCall(carol));
        EngineChain.idle(100);
        assertSame(carol, CallManager.getActiveCall());
        assertSame(bob, CallManager.getSecondaryCall());
        assertNull(ua.mCalls.getParent(bob));
        assertTrue(bob.isLocallyHeld());
        assertEquals(2, CallManager.count());

        assertTrue(CallManager.swapCalls());
        EngineChain.idle(100);
        assertSame(bob, CallManager.getActiveCall());
        assertSame(carol, CallManager.getSecondaryCall());
        assertFalse(bob.isLocallyHeld());
        assertTrue(carol.isLocallyHeld());

        assertTrue(FarEnd.hangUp(null));
        EngineChain.idle(100);
        assertEquals(0, CallManager.count());
        assertFalse(CallManager.hasCalls());
    }
}
