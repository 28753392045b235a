/*
 * Callbacks a push notification backend implements: token registration and removal, call state
 * changes, user agent registration, and incoming push payloads.
 */
package fi.dormeza.vowifi.application.engine.pns;

import fi.dormeza.rcssdk.RcsCall;

import java.util.Map;

/**
 * Push notification interface
 */
public interface IPnsInterface {
    void onPnsRegisterUser(String token);

    void onPnsUnregisterUser(String token);

    void onCallStateChanged(RcsCall call, RcsCall.CallState callState);

    void onUseragentRegistered();

    void onIncomingPush(Map<String, String> payload);
}
