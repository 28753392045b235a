package fi.dormeza.rcssdk.farend;

import fi.dormeza.rcssdk.RcsEngine;

/**
 * Stand-in control, part of the engine stand-in (stubs/rcs_core.c): it plays the other end of the
 * network that the real RCS/IMS engine talks to (remote callers, the registrar and the
 * autoconfiguration server), so that a test or a person trying the app can act as the other
 * party. Every method acts on the stand-in's current state and emits the same events the engine
 * emits for that traffic. Incoming calls go to the user agent created last, which must be
 * registered. Numbers are compared as given, so use the form the app uses.
 */
public final class FarEnd {

    static {
        // The natives are in librcs_jni, which RcsEngine loads when it is initialised.
        RcsEngine.registerThread();
    }

    /** Answer modes of the far end for outgoing calls; the default is ANSWER. */
    public static final int ANSWER = 0;  // DIALLING, CONNECTING, then CONNECTED
    public static final int RING = 1;    // DIALLING, CONNECTING, then waits for answer() or reject()
    public static final int REJECT = 2;  // DIALLING, then ended with the given SIP code

    private FarEnd() {
    }

    /**
     * A call from the number (null or empty: anonymous); with video, the caller offers video.
     * callId may be null to get a generated one. Returns the call id, or null if no user agent is
     * registered.
     */
    public static native String incomingCall(String from, boolean video, String callId);

    /**
     * The remote party hangs up every call with the number (null: every call). A call not yet
     * answered ends with 487 (incoming) or 603 (outgoing). Returns true if a call ended.
     */
    public static native boolean hangUp(String msisdn);

    /**
     * How the far end treats calls dialled from now on; code is the SIP code for REJECT.
     */
    public static native void setAnswerMode(int mode, int code);

    /**
     * The far end answers outgoing calls to the number (null: any) that are still ringing there.
     */
    public static native boolean answer(String msisdn);

    /**
     * The far end declines outgoing calls to the number (null: any) not yet answered.
     */
    public static native boolean reject(String msisdn, int code);

    /**
     * The DTMF digits received so far on the call with the number, or null if there is none.
     */
    public static native String receivedDtmf(String msisdn);

    /**
     * Sets the capabilities (RcsUseragent.Features bits) of a number, as the network reports
     * them, and sends them to a registered user agent.
     */
    public static native void setCapabilities(String msisdn, int features);

    /**
     * The one-time PIN the autoconfiguration server has sent for the session waiting for it, or
     * null. Deliver it to the app as the OTP SMS (or type it in).
     */
    public static native String pendingPin();

    /**
     * The value of the custom SIP header with that name (e.g. "P-Access-Network-Info") that the
     * user agent created last sends in its requests, as the far end receives it, or null.
     */
    public static native String header(String name);

    /**
     * With a status other than 0 the registrar rejects registrations with that status, and the
     * user agents report a FAILED registration; 0 lets them register again.
     */
    public static native void failRegistration(int status);
}
