package fi.dormeza.rcssdk;

import java.util.Date;

/**
 * One call of the user agent. RcsCalls keeps exactly one RcsCall per native call, so calls can be
 * compared with equals. Every getter reads the native state, which stays readable after the call
 * has been removed.
 */
public class RcsCall {

    /**
     * The native state is an index into values(). Every set-up state comes before CONNECTED, and
     * callers compare ordinals on that basis.
     */
    public enum CallState {
        RCS_CALL_STATE_INIT,            /*!< Created, not dialled yet */
        RCS_CALL_STATE_VERIFYING,       /*!< Incoming call waiting for doRinging() or reject() */
        RCS_CALL_STATE_DIALLING,        /*!< Outgoing call being sent */
        RCS_CALL_STATE_RINGING,         /*!< Incoming call ringing here */
        RCS_CALL_STATE_CONNECTING,      /*!< Outgoing call alerting at the remote end */
        RCS_CALL_STATE_CONNECTED,       /*!< Established; also while held */
        RCS_CALL_STATE_UPDATING,        /*!< Media being renegotiated */
        RCS_CALL_STATE_DISCONNECTING,   /*!< Ending; getError() tells why */
        RCS_CALL_STATE_ENDED,           /*!< Ended */
    }

    public enum CallType {
        RCS_CALL_TYPE_FULL,             /*!< Call with one remote party, audio and video capable */
        RCS_CALL_TYPE_CONFERENCE,       /*!< Conference made by RcsCalls.mergeCalls */
    }

    /**
     * State of one media stream, as given by getMediaState.
     */
    public enum CallStreamState {
        RCS_STREAM_STATE_NONE,
        RCS_STREAM_STATE_CONNECTING,
        RCS_STREAM_STATE_CONNECTED,
    }

    private final long mCallHandle;

    RcsCall(long callHandle) {
        mCallHandle = callHandle;
    }

    long getHandle() {
        return mCallHandle;
    }

    public CallState getState() {
        return CallState.values()[rcsCallState(mCallHandle)];
    }

    public CallType getType() {
        return CallType.values()[rcsCallType(mCallHandle)];
    }

    /**
     * Never null. A conference has an empty call id.
     */
    public String getCallId() {
        return rcsCallId(mCallHandle);
    }

    /**
     * Never null. It is empty for an anonymous call and for a conference.
     */
    public String getMsisdn() {
        return rcsCallMsisdn(mCallHandle);
    }

    public boolean isIncoming() {
        return rcsCallIsIncoming(mCallHandle);
    }

    public boolean isLocallyHeld() {
        return rcsCallIsLocallyHeld(mCallHandle);
    }

    public boolean isRemotlyHeld() {
        return rcsCallIsRemotelyHeld(mCallHandle);
    }

    /**
     * SIP status code of the failure that ended the call, 0 if none.
     */
    public int getError() {
        return rcsCallError(mCallHandle);
    }

    /**
     * Native code gives seconds since the epoch: the time the call connected, or, before that,
     * the time it was created.
     */
    public Date getStartTime() {
        return new Date(1000L * rcsCallStartTime(mCallHandle));
    }

    public boolean getMute() {
        return rcsCallGetMute(mCallHandle);
    }

    public void setMute(boolean mute) {
        rcsCallSetMute(mCallHandle, mute);
    }

    /**
     * Stream numbers are bits: 1 incoming audio, 2 outgoing audio, 4 incoming video, 8 outgoing
     * video.
     */
    public CallStreamState getMediaState(int stream) {
        return CallStreamState.values()[rcsCallMediaState(mCallHandle, stream)];
    }

    /**
     * Sends a call made by RcsCalls.create. The outcome arrives as call events.
     */
    public void dial() {
        rcsCallDial(mCallHandle);
    }

    /**
     * Lets an incoming call in VERIFYING state ring.
     */
    public void doRinging() {
        rcsCallDoRinging(mCallHandle);
    }

    public boolean accept() {
        return rcsCallAccept(mCallHandle);
    }

    /**
     * Declines an incoming call with the given SIP status code, for example 486 or 603.
     */
    public boolean reject(int sipCode) {
        return rcsCallReject(mCallHandle, sipCode);
    }

    public boolean end() {
        return rcsCallEnd(mCallHandle);
    }

    /**
     * The hold is confirmed by a CONNECTED state event with isLocallyHeld() true; resume likewise.
     */
    public boolean hold() {
        return rcsCallHold(mCallHandle);
    }

    public void resume() {
        rcsCallResume(mCallHandle);
    }

    public boolean startVideo() {
        return rcsCallStartVideo(mCallHandle);
    }

    public boolean stopVideo() {
        return rcsCallStopVideo(mCallHandle);
    }

    /**
     * Starts the DTMF tone of a digit; cancelDtmf stops it.
     */
    public void sendDtmf(char digit) {
        rcsCallSendDtmf(mCallHandle, digit);
    }

    public void cancelDtmf(char digit) {
        rcsCallCancelDtmf(mCallHandle, digit);
    }

    @Override
    public String toString() {
        return "RcsCall[id: " + getCallId() + " msisdn: " + getMsisdn() + " state: " + getState()
                + " type: " + getType() + " incoming: " + isIncoming() + " held: " + isLocallyHeld()
                + "/" + isRemotlyHeld() + " error: " + getError() + "]";
    }

    /* JNI calls */
    private native int rcsCallState(long call);
    private native int rcsCallType(long call);
    private native String rcsCallId(long call);
    private native String rcsCallMsisdn(long call);
    private native boolean rcsCallIsIncoming(long call);
    private native boolean rcsCallIsLocallyHeld(long call);
    private native boolean rcsCallIsRemotelyHeld(long call);
    private native int rcsCallError(long call);
    private native long rcsCallStartTime(long call);
    private native boolean rcsCallGetMute(long call);
    private native void rcsCallSetMute(long call, boolean mute);
    private native int rcsCallMediaState(long call, int stream);

    private native int rcsCallDial(long call);
    private native int rcsCallDoRinging(long call);
    private native boolean rcsCallAccept(long call);
    private native boolean rcsCallReject(long call, int sipCode);
    private native boolean rcsCallEnd(long call);
    private native boolean rcsCallHold(long call);
    private native boolean rcsCallResume(long call);
    private native boolean rcsCallStartVideo(long call);
    private native boolean rcsCallStopVideo(long call);
    private native void rcsCallSendDtmf(long call, char digit);
    private native void rcsCallCancelDtmf(long call, char digit);
}
