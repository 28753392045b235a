package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CallLog;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsCall.CallState;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A call of the engine that CallManager, the app's call control, takes: the caller hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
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
}
