/*
 * Registers the user and device with an HTTP push backend, tracks calls announced by push, and
 * reports their progress back to it. onPnsRegisterUser sends a PUT for the user, and only on
 * success a second PUT for the device; that reply stores the device id and triggers a call reset
 * request. onIncomingPush records a call in the calls map in the received state and starts
 * registration, onUseragentRegistered asks the backend to forward every call still in that state,
 * and onCallStateChanged reports start or end. User and device ids persist in shared preferences
 * and are read back into every later call URL.
 */
package fi.dormeza.vowifi.application.engine.pns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.Useragent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification service functionality for Neusoft backend
 */
public class PnsNeusoft implements IPnsInterface {
    private static final String DTAG = "PnsNeusoft";
    /**
     * Calls announced by push, keyed by call id; an entry is added only in onIncomingPush and
     * removed only in informCallEnded.
     */
    private final Map<String, PnsCall> calls;
    /**
     * Private preference file that keeps the user id and device id across restarts.
     */
    private final SharedPreferences settings;
    private final RequestQueue requestQueue;
    /**
     * Bound to the main looper; used to delay registration after an incoming call push.
     */
    private final Handler handler;
    /**
     * Backend id and URI are read once in the constructor, so later profile changes do not reach
     * this instance.
     */
    private final String backendId;
    private final String backendUri;
    /**
     * Push token from the latest onPnsRegisterUser call; a wakeup push re-registers with it, and
     * it is null until registration has run once.
     */
    private String token;
    /**
     * Lifecycle of a pushed call: received from the push, forwarded once the backend accepts the
     * forward request, started once reported to the backend.
     */
    private enum PushCallState {
        CallStateReceived,
        CallStateForwarded,
        CallStateStarted
    }
    /**
     * Per-call bookkeeping; call holds the engine call and stays null until the engine knows this
     * call id.
     */
    private class PnsCall {
        String callId;
        String from;
        PushCallState state;
        RcsCall call;
    }

    public PnsNeusoft() {
        calls = new HashMap<String, PnsCall>();
        settings = RcsApplication.getContext().getSharedPreferences("pns_preferences", Context.MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(RcsApplication.getContext());
        handler = new Handler(Looper.getMainLooper());
        backendId = ProfileUtils.getPnsBackendId();
        backendUri = ProfileUtils.getPnsBackendUri();
    }

    /**
     * Push is usable only when both the backend id and the backend URI are set in the profile; a
     * null or empty value in either gives false.
     */
    public static boolean checkParams() {
        if (TextUtils.isEmpty(ProfileUtils.getPnsBackendId())) return false;
        if (TextUtils.isEmpty(ProfileUtils.getPnsBackendUri())) return false;
        return true;
    }

    /**
     * apply() writes to disk asynchronously, but later reads through the same preferences object
     * already see the new value.
     */
    private void setUserId(String userId) {
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("userId", userId).apply();
    }

    /**
     * Null until a user id has been stored by a successful user registration.
     */
    private String getUserId() {
        return settings.getString("userId",null);
    }

    private void setDeviceId(String deviceId) {
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("deviceId", deviceId).apply();
    }

    private String getDeviceId() {
        return settings.getString("deviceId",null);
    }

    @Override
    public void onPnsRegisterUser(String token) {
        // Own number, username and password come from the user agent configuration; the last two
        // are read by numeric configuration keys.
        String msisdn = Useragent.getUseragent().mConfiguration.getOwnNumber();
        String username = Useragent.getUseragent().mConfiguration.getString(4016);
        String password = Useragent.getUseragent().mConfiguration.getString(4049);
        this.token = token;
        // Each value is URL-encoded as UTF-8 so it stays inside one path segment; if encoding
        // throws, the values not yet encoded are used as they are.
        try {
            msisdn = URLEncoder.encode(msisdn,"utf-8");
            username = URLEncoder.encode(username,"utf-8");
            password = URLEncoder.encode(password,"utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(DTAG,"onPnsRegisterUser",e);
        }

        Log.d(DTAG,"onPnsRegisterUser: msisdn:"+msisdn+", username:"+username);

        // URL shape is <uri>/api/user/<backendId>/<msisdn>/<username>/<password>/, for example
        // backendId 7, number 12345, user alice and password pw give
        // <uri>/api/user/7/12345/alice/pw/.
        String url = backendUri;
        url += "/api/user/";
        url += backendId+"/";
        url += msisdn+"/";
        url += username+"/";
        url += password+"/";
        // Keep the password out of the log
        Log.d(DTAG,"HTTP req: "+url.replace(password, "***"));

        // The device PUT is queued only inside this success listener, so device registration
        // always follows a user response and never runs on a user error.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Starts from the stored id, so a reply without a readable userId falls
                        // back to the last known one because getString throws before the
                        // assignment.
                        String userId = getUserId();
                        try {
                            userId = new JSONObject(response).getString("userId");
                            Log.d(DTAG,"UserID: "+userId);
                            setUserId(userId);
                        } catch (JSONException e) {
                            Log.e(DTAG,"onResponse",e);
                        }

                        // Without any user id the device URL cannot be built, so the chain stops
                        // here.
                        if (userId == null || userId.isEmpty()) return;

                        // Device URL is <uri>/api/device/<userId>/android/<token>/0/debug, with
                        // the token read from the field when the reply arrives.
                        String url = backendUri;
                        url += "/api/device/";
                        url += userId+"/";
                        url += "android/";
                        url += PnsNeusoft.this.token+"/";
                        url += "0/";
                        url += "debug";
                        Log.d(DTAG,"HTTP req: "+url);

                        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response ) {
                                        Log.d(DTAG,"response: "+response);
                                        try {
                                            String deviceId = new JSONObject(response).getString("deviceId");
                                            if (deviceId != null) {
                                                Log.d(DTAG,"DeviceId updated: "+deviceId);
                                                setDeviceId(deviceId);
                                                // Each newly stored device id is followed by a
                                                // request asking the backend to reset calls for this
                                                // user and device.
                                                resetCalls();
                                            }
                                        } catch (JSONException e) {
                                            Log.e(DTAG,"onResponse",e);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(DTAG,"HTTP error: "+error.toString());
                            }
                        });

                        // Add the request to the RequestQueue.
                        requestQueue.add(stringRequest);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(DTAG,"HTTP error: "+error.toString());
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    @Override
    public void onPnsUnregisterUser(String token) {
        // Unregistering only logs; no request is sent to the backend and stored ids are kept.
        Log.d(DTAG,"onPnsUnregisterUser: token = \"" + token + "\"");

    }

    @Override
    public void onCallStateChanged(RcsCall call, RcsCall.CallState callstate) {
        Log.d(DTAG,"onPnsUnregisterUser: Call = " + call.toString() + ", state = " + callstate);

        String callId = call.getCallId();
        // Only calls that first arrived by push are tracked; a missing call id or one not in the
        // map is ignored.
        if (callId == null || callId.isEmpty()) return;

        PnsCall pnsCall = calls.get(callId);
        if (pnsCall == null) return;

        // Attaches the engine call the first time it is seen, for calls that reached the engine
        // after their push.
        if (pnsCall.call == null) {
            pnsCall.call = call;
        }

        // Ending or disconnecting reports the end and drops the entry; any other state reports a
        // start only once, because informCallStarted sets CallStateStarted and later states skip
        // this branch.
        if (callstate == RcsCall.CallState.RCS_CALL_STATE_ENDED
                || callstate == RcsCall.CallState.RCS_CALL_STATE_DISCONNECTING) {
            informCallEnded(pnsCall);
        } else if (pnsCall.state != PushCallState.CallStateStarted) {
            informCallStarted(pnsCall);
        }
    }

    @Override
    public void onUseragentRegistered() {
        Log.d(DTAG,"onUseragentRegistered");
        // Check if there are calls waiting to be forwarded
        for (String callId:calls.keySet()) {
            PnsCall pnsCall = calls.get(callId);
            if (pnsCall.state == PushCallState.CallStateReceived) {
                forwardCall(pnsCall);
            }
        }
    }

    @Override
    public void onIncomingPush(Map<String, String> payload) {
        // Payload keys read here are type, callId and callFrom; a wakeup push needs only type,
        // while a call push also needs a non-empty callId and callFrom.
        String callId = payload.get("callId");
        String from = payload.get("callFrom");

        String type = payload.get("type");
        if (type == null) {
            Log.d(DTAG,"onIncomingPush: Payload error, type field is missing");
            return;
        }

        if (type.equalsIgnoreCase("wakeup")) {
            Log.d(DTAG,"Wakeup");
            // A wakeup push re-runs user and device registration with the token kept from the
            // previous registration.
            onPnsRegisterUser(token);
            return;
        }

        if (callId == null || callId.isEmpty()) {
            Log.d(DTAG,"onIncomingPush: Payload error, callId field is missing");
            return;
        }

        if (from == null || from.isEmpty()) {
            Log.d(DTAG,"onIncomingPush: Payload error, from field is missing");
            return;
        }

        Log.d(DTAG,"onIncomingPush: from: " + from + ", callId: " + callId);

        // A repeated push for a call id already in the map is ignored, so each call is entered
        // once.
        PnsCall call = calls.get(callId);
        if (call != null) {
            Log.d(DTAG,"Received push notification for the call which already exists");
            return;
        }
        call = new PnsCall();
        call.callId = callId;
        call.from = from;
        call.state = PushCallState.CallStateReceived;
        // If the engine already has this call, it is reported as started at once and no
        // registration is triggered.
        call.call = Useragent.getUseragent().mCalls.findByCallId(callId);
        calls.put(callId,call);

        if (call.call != null) {
            Log.d(DTAG,"Received push notification for the call which already exists in the engine");
            informCallStarted(call);
            return;
        }

        // With push enabled, the call UI is shown first and the connection is reset and registered
        // again after 3000 ms on the main thread; otherwise registration starts at once. The entry
        // waits in CallStateReceived for onUseragentRegistered to forward it.
        if (ProfileUtils.isPnsEnabled()) {
            // Start call UI
            Log.d(DTAG,"Waking up the client to get connection");
            CallManager.showCallUi();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Trigger registration after 3 seconds
                    Useragent.getUseragent().resetConnection();
                    Useragent.getUseragent().register();
                    Log.d(DTAG, "Starting registration");
                }
            }, 3000);
        } else {
            Useragent.getUseragent().register();
            Log.d(DTAG, "Starting registration");
        }
    }

    /**
     * Sends GET <uri>/api/call/started/<userId>/<deviceId>/<callId>.
     */
    private void informCallStarted(PnsCall call) {
        Log.d(DTAG,"informCallStarted:");

        String url = backendUri;
        url += "/api/call/started/";
        url += getUserId()+"/";
        url += getDeviceId()+"/";
        url += call.callId;
        Log.d(DTAG,"HTTP req: "+url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(DTAG,"Request sent");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(DTAG,"HTTP error: "+error.toString());
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

        // State is set when the request is queued, not when it succeeds, so onCallStateChanged
        // does not send the start report again even if this request fails.
        call.state = PushCallState.CallStateStarted;
    }

    /**
     * Same URL shape as the start report, under /api/call/ended/; the entry is removed right after
     * queueing, so later state changes for this call id are ignored.
     */
    private void informCallEnded(PnsCall call) {
        Log.d(DTAG,"informCallEnded:");
        String url = backendUri;
        url += "/api/call/ended/";
        url += getUserId()+"/";
        url += getDeviceId()+"/";
        url += call.callId;
        Log.d(DTAG,"HTTP req: "+url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(DTAG,"Request sent");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(DTAG,"HTTP error: "+error.toString());
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
        calls.remove(call.callId);
    }

    private void forwardCall(final PnsCall call) {
        Log.d(DTAG,"PNS Start Call Forwarding:");
        // The user agent contact is appended as the last path segment when non-empty, giving
        // <uri>/api/call/forward/<userId>/<deviceId>/<callId>/<contact>; otherwise the URL ends
        // with the slash after the call id.
        String contact = Useragent.getUseragent().getLocalContact();

        Log.d(DTAG,"CallId = "+ call.callId);
        Log.d(DTAG,"UserId = "+ getUserId());
        Log.d(DTAG,"DeviceId = "+ getDeviceId());
        Log.d(DTAG,"Contact = "+ contact);

        String url = backendUri;
        url += "/api/call/forward/";
        url += getUserId() + "/";
        url += getDeviceId() + "/";
        url += call.callId + "/";
        if (contact != null && !contact.isEmpty()) {
            url += contact;
        }
        Log.d(DTAG,"HTTP req: "+url);


        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(DTAG,"Redirection request sent");
                        // State moves to forwarded only after a successful reply; on error it
                        // stays received and the next user agent registration forwards it again.
                        call.state = PushCallState.CallStateForwarded;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(DTAG,"HTTP error: "+error.toString());
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Sends GET <uri>/api/call/reset/<userId>/<deviceId> after each device registration; the local
     * calls map is left unchanged.
     */
    private void resetCalls() {
        Log.d(DTAG,"resetCalls:");
        String url = backendUri;
        url += "/api/call/reset/";
        url += getUserId()+"/";
        url += getDeviceId();
        Log.d(DTAG,"HTTP req: "+url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(DTAG,"Request sent");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(DTAG,"HTTP error: "+error.toString());
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

}
