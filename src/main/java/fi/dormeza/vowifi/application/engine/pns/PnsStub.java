/*
 * Push callbacks that only log their arguments and contact no backend; checkParams always reports
 * the stub as configured.
 */
package fi.dormeza.vowifi.application.engine.pns;

import android.util.Log;

import fi.dormeza.rcssdk.RcsCall;

import java.util.Map;

public class PnsStub implements IPnsInterface{
    private static final String DTAG = "PnsStub";

    /**
     * Always true, so the stub is usable without any push settings in the profile.
     */
    public static boolean checkParams() {
        return true;
    }

    @Override
    public void onPnsRegisterUser(String token) {
        Log.d(DTAG,"onPnsRegisterUser: token = \"" + token + "\"");
    }

    @Override
    public void onPnsUnregisterUser(String token) {
        Log.d(DTAG,"onPnsUnregisterUser: token = \"" + token + "\"");
    }

    @Override
    public void onCallStateChanged(RcsCall call, RcsCall.CallState callstate) {
        // Calls toString() on call, so call must not be null here.
        Log.d(DTAG,"onPnsUnregisterUser: Call = " + call.toString() + ", state = " + callstate);
    }

    @Override
    public void onUseragentRegistered() {
        Log.d(DTAG,"onUseragentRegistered");
    }

    @Override
    public void onIncomingPush(Map<String, String> payload) {
        // Calls toString() on payload, so the payload map must not be null.
        Log.d(DTAG,"onIncomingPush: payload: " + payload.toString());
    }
}
