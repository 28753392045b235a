package fi.dormeza.rcssdk;

/**
 * Receives the user agent state and registration state on the main thread, after every state
 * event. status is the status code of the event, 0 if none.
 */
public interface IRcsUseragentState extends IRcsUseragent {
    void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState regState, int status);
}
