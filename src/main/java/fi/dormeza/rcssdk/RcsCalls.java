package fi.dormeza.rcssdk;

import android.util.Log;

import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The calls of one user agent. Call events come from RcsUseragent on the main thread and are passed
 * to the IRcsCall listeners. One RcsCall object is kept per native call handle until the call is
 * removed, so every lookup and every event gives the same object for the same call.
 */
public class RcsCalls {
    private static final String DTAG = "RcsCalls";

    private final RcsUseragent mUseragent;
    private final List<IRcsCall> mListeners = new ArrayList<>();
    private final HashMap<Long, RcsCall> mCalls = new HashMap<>();

    RcsCalls(RcsUseragent useragent) {
        mUseragent = useragent;
    }

    void addListener(IRcsCall listener) {
        mListeners.add(listener);
    }

    void removeListener(IRcsCall listener) {
        mListeners.remove(listener);
    }

    /**
     * Called on the main thread for the user agent events CALL_ADDED to CALL_MEDIA_UPDATED. object
     * is the call handle; the fields carry the call state, the previous state and the call type.
     * A removed call leaves the cache after its listeners have run.
     */
    void onCallEvent(int event, RcsFields fields, int error, long object) {
        int index = event - RcsUseragent.RCS_USERAGENT_EVENT_CALL_ADDED;
        RcsCall call = getCall(object);
        if (call == null || index < 0 || index >= IRcsCall.CallEvent.values().length) {
            Log.e(DTAG, "onCallEvent ignoring event " + event + " for call " + object);
            return;
        }
        IRcsCall.CallEvent callEvent = IRcsCall.CallEvent.values()[index];
        RcsCall.CallState state = RcsCall.CallState.values()[fields.intValue(RcsUseragent.RCS_EVENT_CALL_STATE, 0)];
        RcsCall.CallState prevState = RcsCall.CallState.values()[fields.intValue(RcsUseragent.RCS_EVENT_CALL_LAST_STATE, 0)];

        // A copy is walked, so a listener may add or remove listeners while it is being called.
        for (IRcsCall listener : new ArrayList<>(mListeners)) {
            try {
                listener.onCallEvent(callEvent, state, prevState, call, error);
            } catch (Exception e) {
                Log.e(DTAG, "Call event exception", e);
            }
        }

        if (callEvent == IRcsCall.CallEvent.CALL_REMOVED) {
            mCalls.remove(object);
        }
    }

    /**
     * Makes an outgoing call in INIT state; dial() sends it. Null if the user agent cannot call
     * now, for example when it is not registered.
     */
    public RcsCall create(String msisdn) {
        return getCall(rcsCallCreate(mUseragent.getHandler(), msisdn));
    }

    /**
     * A call in progress with this number, or null.
     */
    public RcsCall find(String msisdn) {
        return getCall(rcsCallFind(mUseragent.getHandler(), msisdn));
    }

    public RcsCall findByCallId(String callId) {
        return getCall(rcsCallFindByCallId(mUseragent.getHandler(), callId));
    }

    public RcsCall findCallWithState(RcsCall.CallState state) {
        return getCall(rcsCallFindWithState(mUseragent.getHandler(), state.ordinal()));
    }

    /**
     * The connected call that is not on hold; failing that, any connected call; else null.
     */
    public RcsCall getActive() {
        return getCall(rcsCallGetActive(mUseragent.getHandler()));
    }

    /**
     * The conference that the call is part of, or null if it is not a subcall.
     */
    public RcsCall getParent(RcsCall call) {
        return getCall(rcsCallGetParent(call.getHandle()));
    }

    /**
     * Every call in progress, conferences and their subcalls included.
     */
    public int getCallCount() {
        return rcsCallCount(mUseragent.getHandler());
    }

    public int getMaxCallsInConference() {
        return rcsCallMaxInConference(mUseragent.getHandler());
    }

    /**
     * The number of subcalls of a conference, 0 for any other call.
     */
    public int getConferenceCallCount(RcsCall conference) {
        return rcsConferenceCallCount(conference.getHandle());
    }

    public RcsCall getSubcall(RcsCall conference, int index) {
        return getCall(rcsConferenceSubcall(conference.getHandle(), index));
    }

    /**
     * Joins two connected calls into a conference, or adds a call to a conference. Returns the
     * conference, or null if the calls cannot be merged.
     */
    public RcsCall mergeCalls(RcsCall first, RcsCall second) {
        if (first == null || second == null) {
            return null;
        }
        return getCall(rcsCallMerge(first.getHandle(), second.getHandle()));
    }

    /**
     * Takes a subcall out of its conference as a call of its own, which becomes the active call
     * while the rest is held. Returns the subcall, or null on failure.
     */
    public RcsCall splitCalls(RcsCall subcall) {
        return getCall(rcsCallSplit(subcall.getHandle()));
    }

    // Return (maybe create new) call object with handle; 0 means none
    private RcsCall getCall(long handle) {
        if (handle == 0) {
            return null;
        }
        RcsCall call = mCalls.get(handle);
        if (call == null) {
            call = new RcsCall(handle);
            mCalls.put(handle, call);
        }
        return call;
    }

    /* JNI calls */
    private native long rcsCallCreate(long useragent, String msisdn);
    private native long rcsCallFind(long useragent, String msisdn);
    private native long rcsCallFindByCallId(long useragent, String callId);
    private native long rcsCallFindWithState(long useragent, int state);
    private native long rcsCallGetActive(long useragent);
    private native long rcsCallGetParent(long call);
    private native int rcsCallCount(long useragent);
    private native int rcsCallMaxInConference(long useragent);
    private native int rcsConferenceCallCount(long conference);
    private native long rcsConferenceSubcall(long conference, int index);
    private native long rcsCallMerge(long first, long second);
    private native long rcsCallSplit(long subcall);
}
