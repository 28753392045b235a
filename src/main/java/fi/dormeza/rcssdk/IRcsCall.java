package fi.dormeza.rcssdk;

/**
 * Receives call events on the main thread. state and prevState are the states carried by the
 * event; call.getState() gives the state of the call now, which may already be further on.
 */
public interface IRcsCall extends IRcsUseragent {

    /**
     * The order follows the user agent call event codes 8 to 11 (RCS_USERAGENT_EVENT_CALL_*).
     */
    enum CallEvent {
        CALL_ADDED,
        CALL_REMOVED,
        CALL_STATE_CHANGED,
        CALL_MEDIA_UPDATED,
    }

    void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState prevState, RcsCall call, int status);
}
