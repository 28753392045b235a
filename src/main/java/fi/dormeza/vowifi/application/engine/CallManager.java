/*
 * Keeps the VoIP calls of the current user agent in three slots (ringing incoming, foreground
 * active, held or pending second) plus an incoming call parked for replacement, and reacts both to
 * user-agent call events and to circuit-switched phone-state broadcasts. init must run first to
 * create the audio manager and register the phone-state receiver, and setUseragent then attaches
 * callsListener. Each call event flows through handleCallEvent, which updates call logs, tones,
 * slots, audio focus and the wakelock, then notifies the ICallManager listeners. UI-facing methods
 * such as accept, makeVoipCall and swapCalls often only request a hold, and the slot swap is
 * finished later when the held call reports CONNECTED.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.receivers.WlanScanner;
import fi.dormeza.vowifi.application.utils.TimeFormatter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CallManager {
    private static final String DTAG = "CallManager";
    /**
     * Null until setUseragent. count, isConferenceCallSupported, canMergeCalls and mergeCalls
     * check for null, but onCallEvent, canReceiveVoipCall, makeVoipCall and the merge/split
     * helpers read mCalls directly, so they require a user agent to be set.
     */
    private static RcsUseragent mUserAgent = null;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. It
     * runs the delayed fallback dial and the expiry of temporary wakelocks.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Ringing call waiting for the user's decision. It is set only when a RINGING event passes the
     * admission checks, and it is cleared by accept, reject, acceptReplace or removal of the call.
     */
    private static RcsCall mIncomingCall = null;
    /**
     * Foreground call. After a hold request it still points at the held call until the hold is
     * confirmed and handleCallEvent promotes the pending partner.
     */
    private static RcsCall mActiveCall = null;
    /**
     * Either the held call or a new outgoing call still in INIT, waiting for the active call's
     * hold to be confirmed before it is dialled.
     */
    private static RcsCall mSecondCall = null;
    /**
     * Incoming call parked by acceptReplace while the active call is being ended. It is accepted
     * when the active call is removed, or dropped if it ends first.
     */
    private static RcsCall mCallToReplace = null; //in case multiple incoming calls

    // True means that fallback to CS call has been triggered
    private static boolean mFallback = false;

    /**
     * Created in init. The receiver, setUseragent(null), handleCallEvent and the audio getters use
     * it without a null check, so init must precede any call event or phone-state broadcast. Only
     * the volume-key handlers tolerate null.
     */
    private static AudioManager mAudioManager = null;
    /**
     * Created lazily by the first VERIFYING event that needs a signal check, and reused for later
     * calls.
     */
    private static WlanScanner mWlanScanner = null;

    // Intent receiver to listen CS connected
    private static final BroadcastReceiver csCallStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The state is the IDLE, RINGING or OFFHOOK string. A missing extra gives null, which
            // fails all three equals checks and ends in the unknown-state log.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            Log.d(DTAG, "CS Call state changed: " + state);

            // Clear Ringback tone generator in incoming CS calls
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // Any state other than ringing, null included, stops the tone generator. A
                // call-waiting tone started for a ringing CS call therefore stops once that call
                // is answered or dropped.
                mAudioManager.stopTonegenerator();
            }

            // The incoming slot wins over the active one, so while a VoIP call rings, CS changes
            // are judged against that ringing call.
            RcsCall call = CallManager.getPrimaryCall();
            if (call == null) {
                Log.d(DTAG, "CS Call state changed: NO primary call");
                return;
            }

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // When the CS call ends, a VoIP call that was held for it stays held; only the
                // call UI is brought forward.
                if (call.isLocallyHeld()) {
                    // CS call state is idle and Voip call is in hold
                    Log.d(DTAG, "CS Call state changed: locally hold voip call back to front ");
                    CallManager.showCallUi(); //TODO: this may not be wanted in calls waiting
                }

            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // A VoIP call still being set up makes the device try to refuse the CS call. An
                // established call only plays a waiting tone, and any other state is ignored.
                switch (call.getState()) {
                    case RCS_CALL_STATE_VERIFYING:
                    case RCS_CALL_STATE_DIALLING:
                    case RCS_CALL_STATE_RINGING:
                    case RCS_CALL_STATE_INIT: {
                        // Incoming CS call and Voip in ringing, try to ignore CS call.

                        Log.d(DTAG, "CS Call state changed: voip call ringing try to cancel incoming cs call.");
                        // If the CS call cannot be ended, the VoIP call is ended instead, so at
                        // most one of the two proceeds.
                        boolean wasEndSuccessful = endCircuitSwitchedCall();
                        if (!wasEndSuccessful) {
                            Log.d(DTAG, "handleCsCallStateChange could not end cs call end voip call instead.");
                            call.end();
                        }

                    } break;

                    case RCS_CALL_STATE_UPDATING:
                    // The waiting tone plays over the VoIP call and is stopped by the non-ringing
                    // branch above when the CS state moves on.
                    case RCS_CALL_STATE_CONNECTED: {
                        // Incoming CS call and Voip in call state
                        mAudioManager.playCallWaitingTone();

                    } break;

                    default:
                        // Do nothing
                }
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // OFFHOOK means a CS call was answered or dialled. VoIP audio focus and all VoIP
                // audio are dropped first so telephony owns the audio path.
                Log.d(DTAG, "CS call gets connected");
                // CS call gets connected
                // Going to the Telephony state and must hold Voip call

                // Stop audio needs for VoIP calls
                mAudioManager.setNeedFocus(false);
                mAudioManager.stopAllAudio();

                // Only a CONNECTED call can be held. Any second VoIP call is ended, so only this
                // call remains, and a call already held locally is left alone.
                if (call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED) {
                    if (mSecondCall!=null) {
                        //TODO - end this or map to correct first..?
                        mSecondCall.end();
                        mSecondCall =null;
                    }
                    if (!call.isLocallyHeld()) {
                        // Without network hold support, the connected VoIP call is ended rather
                        // than held.
                        if (ProfileUtils.doesNetworkSupportHold() == true) {
                            call.hold();
                        } else {
                            call.end();
                        }
                    }
                } else {
                    Log.d(DTAG, "Cannot hold ongoing call, so it has to be ended");
                    call.end();
                }

            } else {
                // Reached for a null state or one that is not IDLE, RINGING or OFFHOOK.
                Log.e(DTAG, "handleActionCsCallStateChange - UNKNOWN STATE");

            }
        }
    };

    /**
     * Carries no arguments; listeners re-read the slots through the static getters after each
     * notification.
     */
    public interface ICallManager {
        void onCallUpdate();
    }
    /**
     * Kept in registration order without duplicates. Because the list is iterated directly, a
     * listener must not add or remove listeners from inside onCallUpdate, or the ArrayList
     * iterator throws ConcurrentModificationException.
     */
    private static final List<ICallManager> mListeners = new ArrayList<>();

    /**
     * Must run before setUseragent and before any call event, because both paths use
     * mAudioManager.
     */
    public static void init() {
        Context ctx = RcsApplication.getContext();

        mAudioManager = new AudioManager(ctx);

        //CS call state listener
        IntentFilter iFil = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver gets ACTION_PHONE_STATE_CHANGED on the application context. On current
        // Android versions these broadcasts need the READ_PHONE_STATE permission.
        ctx.registerReceiver(csCallStateReceiver, iFil);
    }

    /**
     * Moves the call listener from the old user agent to the new one. Passing null drops every
     * call slot, stops audio and closes the call UI. The wakelock is released unless a temporary
     * wakelock is still pending.
     */
    static void setUseragent(RcsUseragent ua)
    {
        if (mUserAgent!=null)
        {
            // Detaching from the old agent first keeps its late events out of handleCallEvent,
            // which reads mUserAgent.mCalls.
            mUserAgent.removeListener(callsListener);
        }
        mUserAgent = ua;
        if (mUserAgent!=null) {
            mUserAgent.addListener(callsListener);
        }
        else
        {
            mActiveCall = null;
            mSecondCall = null;
            mIncomingCall = null;
            mCallToReplace = null;
            mAudioManager.setNeedFocus(false);
            mAudioManager.stopAllAudio();
            if (!hasCalls()) {
                releaseWakelock();
            }
            // Hiding launches the call activity with the finishActivity extra, which asks the
            // activity to close itself.
            hideCallUi();
        }
        Log.d(DTAG, "setUserAgent done");
    }

    public static void addListener(ICallManager listener) {
        // Duplicates are detected with equals and ignored, so each listener is notified once per
        // update.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    public static void removeListener(ICallManager listener) {
        mListeners.remove(listener);
    }

    public static boolean hasCalls() {
        // Outstanding temporary wakelocks count as calls. With no call slot filled but lockCount
        // at 1, handleCallEvent still asks for audio focus and keeps the wakelock.
        return mIncomingCall != null || mActiveCall != null || mSecondCall != null || lockCount > 0;
    }

    /**
     * Registered on the user agent by setUseragent. It logs each event with its conference parent
     * and hands every state except UPDATING to handleCallEvent.
     */
    private static final IRcsCall callsListener = new IRcsCall() {
        @Override
        public void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState prevState, RcsCall call, int status) {
            Log.d(DTAG, "onCallEvent START event: " + event + " state: " + state +
                    " previous state: " + prevState + " call: " + (call!=null));

            RcsCall p_call, s_call;
            // In case of conference calls, check parent and subcall status from
            // RCSUserAgent, our own conf call handling is based on parent/subcall
            // scheme.
            p_call = mUserAgent.mCalls.getParent(call);
            if(p_call==null) {
                s_call=null;
            } else {
                s_call = call;
            }

            Log.d(DTAG, "onCallEvent primary: " + (s_call == null) + " secondary: " + (s_call != null) + " call:\n" + call.toString() );
            if(p_call!=null) {
                Log.d(DTAG, "onCallEvent parent:\n" + p_call.toString() );
            }

            //update possible video state changes if video is active
            if ( isVideoActive(call) ) {
                CallLogsHandler.updateEntryForVideo(call.getCallId());
            }
            // Ignore Updating state changes - other side must send INVITE
            // to trigger state changes on update side
            if(state != RcsCall.CallState.RCS_CALL_STATE_UPDATING) {
                handleCallEvent(event, state, prevState, call, status);
            } else {
                Log.d(DTAG, "onCallEvent skipping update state event handling");
            }

            Log.w(DTAG, "onCallEvent END");
        }
    };

    private static void handleCallEvent(IRcsCall.CallEvent event, RcsCall.CallState state,
                                        RcsCall.CallState prevState, RcsCall call, int status) {
        // Every event except ENDED takes the wakelock. acquireWakeLock creates a lock only when
        // none is held, so repeated events do not stack locks.
        if (state!= RcsCall.CallState.RCS_CALL_STATE_ENDED) {
            acquireWakeLock();
        }

        // VERIFYING decides whether a new call may start ringing. The early return skips the log
        // entry, slot changes, focus handling and listener notification.
        if (state== RcsCall.CallState.RCS_CALL_STATE_VERIFYING) {
            int reqWiFiLevel = ProfileUtils.getRequiredWiFiLevel();

            // The signal check runs only when the target connection is CALL_METHOD_VPS and the
            // required level is non-zero. A level of 0 therefore rings at once.
            if ( Model.getConnectionManager().getTargetConnection()
                    == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VPS && reqWiFiLevel != 0) {
                //if VoLTE not used and WiFi level checked
                if (mWlanScanner == null) {
                    mWlanScanner = new WlanScanner(RcsApplication.getContext());
                }
                Log.v(DTAG, "Call verification for WLAN call, min level = " + reqWiFiLevel);
                // The scan is asynchronous. The callback looks the call up again by VERIFYING
                // state, so a call that left that state during the scan is neither rung nor
                // rejected.
                mWlanScanner.startSignalStrengthScan(new WlanScanner.IWlanScanListener() {
                    @Override
                    public void handleWlanScanCompleted(boolean available) {
                        Log.v(DTAG, "handleWlanScanCompleted wifiAvailable: " + available);
                        RcsCall call = mUserAgent.mCalls.findCallWithState(RcsCall.CallState.RCS_CALL_STATE_VERIFYING);
                        if (call!=null) {
                            if (available == true)
                                call.doRinging();
                            else
                                call.reject(ProfileUtils.getBadWifiRejectionCode());
                        }
                    }
                });

            } else {
                // Either another connection method is targeted or no minimum level is set, so
                // verification passes straight to ringing.
                call.doRinging();
            }
            return;
        }

        if (state == RcsCall.CallState.RCS_CALL_STATE_RINGING || state == RcsCall.CallState.RCS_CALL_STATE_CONNECTING) {
            // RINGING and CONNECTING both open a log entry, with the direction taken from the call
            // itself.
            CallLogsHandler.addNewEntry(call.getCallId(), call.getMsisdn(), call.isIncoming());

        }
        // update the connected status for previous call
        if (state == RcsCall.CallState.RCS_CALL_STATE_CONNECTED) {
            CallLogsHandler.updateEntryToConnected(call.getCallId());
        }

        // Incoming call: check if call is allowed

        if (state== RcsCall.CallState.RCS_CALL_STATE_RINGING) {
            // The admission check rejects a ringing call when another call is already ringing, a
            // CS call exists, the active call is still being set up, or a video call is active. It
            // also rejects it when hold is unsupported and the user agent already counts more than
            // one call. For example, one existing call plus this ringing one gives a count of 2,
            // and the call is refused when hold is unsupported.
            if (! canReceiveVoipCall() ||
                    rejectDueToVideoMulticall()) {

                Log.d(DTAG, "Call in RINGING state will be rejected");
                // The log entry added above remains. The return skips ringtone, focus, wakelock
                // release and listener updates for this event.
                call.reject(486); // Busy Here 486
                return;
            }

            mIncomingCall = call;
            showCallUi();
            // count() reads the user agent's call list, which already includes this ringing call.
            if (count()==1) {
                // if this is second call, 1st is still playing the ring
                mAudioManager.playRingingTone();
            }
        }

        // Check if ringtone is ON and shall be turned off
        if(prevState == RcsCall.CallState.RCS_CALL_STATE_RINGING && state != RcsCall.CallState.RCS_CALL_STATE_RINGING) {
            Log.d(DTAG, "Call state changed form RINGING to " + state + ", ringtone shall be turned off");
            mAudioManager.stopRingingTone();
        }

        if (state == RcsCall.CallState.RCS_CALL_STATE_CONNECTED) {
            // In-call audio is started on every CONNECTED event, including the one that confirms a
            // local hold.
            mAudioManager.startIncallAudio();
        }

        // This block completes the two-step swaps. A CONNECTED event for the active call while it
        // is locally held means its hold was confirmed, and the pending partner is promoted. For
        // example, with A active, makeVoipCall(B) stores B as second and holds A; when A reports
        // CONNECTED and held, B becomes active, A becomes second, and B is dialled.
        if (state == RcsCall.CallState.RCS_CALL_STATE_CONNECTED && call.isLocallyHeld() && call.equals(mActiveCall))
        {
            if (mSecondCall!=null && mSecondCall.getState()== RcsCall.CallState.RCS_CALL_STATE_INIT) {
                // this means there is an outgoing call - essentially no active call
                // outgoing call may be established during first call
                // set call to secondcall and update active from INIT state
                mActiveCall = mSecondCall;
                mSecondCall =call;
                mActiveCall.dial();
            } else if (mIncomingCall!=null && mIncomingCall.getState()== RcsCall.CallState.RCS_CALL_STATE_RINGING)
            {
                // This is the accept() path: the active call was held on the user's accept, and
                // only now is the ringing call answered.
                mSecondCall = mActiveCall;
                mActiveCall = mIncomingCall;
                mIncomingCall = null;
                mActiveCall.accept();
            } else {
                // this may mean second call resume
                if (mSecondCall!=null && mSecondCall.getState()== RcsCall.CallState.RCS_CALL_STATE_CONNECTED &&
                        mSecondCall.isLocallyHeld()) {
                    // This is the swapCalls() path: the previously held call is resumed and the
                    // just-held call takes its place.
                    mActiveCall = mSecondCall;
                    mSecondCall = call;
                    mActiveCall.resume();
                }
            }
        }

        // Update call statistic
        // Check if call fallback to CS call needed
        if (state== RcsCall.CallState.RCS_CALL_STATE_DISCONNECTING) {
            // A non-zero error counts as a failed call. Zero records a successful call, with its
            // duration measured from the call's start time.
            int error = call.getError();
            Log.d(DTAG, "call ended, check for error: " + error);
            if (error!=0) {
                AnalyticEngine.failedCallEvent(error, call.getMsisdn());
            } else {
                int durationInSeconds = TimeFormatter.getDurationFrom(call.getStartTime());
                AnalyticEngine.successfulCallEvent(durationInSeconds);
            }
            // An outgoing call failing with a configured fallback code is ended here. The CS dial
            // itself waits for the CALL_REMOVED and ENDED event below.
            if (checkFallbackErrorCodes(error)) {
                if (call.isIncoming()==false) { //outgoing call fallback
                    Log.d(DTAG, "handleCallEvent error: " + error + ", will fallback, ending");
                    call.end();
                }
            }
        }

        // Check if call fallback to CS call needed
        if (event==IRcsCall.CallEvent.CALL_REMOVED && state== RcsCall.CallState.RCS_CALL_STATE_ENDED) {
            Log.d(DTAG, "handleCallEvent removed and ended, status: " + status + " incoming " + call.isIncoming());
            boolean remove_only = false;
            // The fallback decision here uses the event status, not call.getError(). For an
            // outgoing call it dials over CS and passes true as remove_only to the log handler.
            if (call.isIncoming()==false && checkFallbackErrorCodes(status)) {
                fallbackToCSCall(call.getMsisdn());
                remove_only = true;
            }
            CallLogsHandler.handleEndedEntry(call.getCallId(), remove_only);
        }

        // Slot cleanup runs when either condition holds, so one call can pass through it on both
        // its ENDED and its CALL_REMOVED events.
        if (event==IRcsCall.CallEvent.CALL_REMOVED || state== RcsCall.CallState.RCS_CALL_STATE_ENDED) {
            // A parked caller who hangs up is cleared before the active-slot check, so it is never
            // accepted afterwards.
            if (call.equals(mCallToReplace)) {
                mCallToReplace = null; //if last did not stack
            }
            if (call.equals(mIncomingCall)) {
                mIncomingCall = null;
            }

            if (call.equals(mActiveCall)) {
                mActiveCall = null;
                // This is the acceptReplace() path: the active call has gone, so the parked
                // incoming call takes its slot and is answered.
                if (mCallToReplace!=null) {
                    mActiveCall = mCallToReplace;
                    mCallToReplace = null;
                    mActiveCall.accept();
                }
            }

            if (call.equals(mSecondCall)) {
                mSecondCall = null;
            }

            if (mActiveCall == null) { //In Hold?
                // A held second call is moved to the active slot and the UI is shown, but only
                // while no CS call exists. It is not resumed here and stays locally held.
                if(mSecondCall != null && mSecondCall.isLocallyHeld() && hasCSCalls()==false) {
                    mActiveCall = mSecondCall;
                    mSecondCall = null;
                    showCallUi();
                }
            }

            // When a conference call is removed and no slot is active, the user agent's own active
            // call is adopted.
            if (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE ) {
                RcsCall c = mUserAgent.mCalls.getActive();
                if (c != null && mActiveCall==null) {
                    // this should not happen
                    Log.w(DTAG, "handleCallEvent activating: " + c.toString());
                    mActiveCall = c;
                }
            }

        }

        // Focus is kept only while hasCalls() holds, temporary locks included, and no CS call is
        // off-hook. Otherwise all VoIP audio is stopped.
        if (CallManager.hasCalls() && !hasOngoingCSCalls()) {
            mAudioManager.setNeedFocus(true);
        } else {
            Log.d(DTAG, "Audio focus is not needed");
            mAudioManager.setNeedFocus(false);
            //make sure audio is stopped if no calls
            //[there may be possibility that calls have been removed,
            // and calls are validated against RcsUseragent - this will
            // catch possible null call removals]
            mAudioManager.stopAllAudio();
        }

        // The wakelock is released only when every slot is empty and no temporary lock is
        // outstanding.
        if (!hasCalls()) {
            releaseWakelock();
        }

        // Listeners hear about every handled event except VERIFYING events and ringing calls
        // rejected at admission, which return earlier.
        for (ICallManager l : mListeners) {
            l.onCallUpdate();
        }

    }

    @Nullable
    public static RcsCall getActiveCall() {
        return mActiveCall;
    }
    @Nullable
    public static RcsCall getIncomingCall() {
        return mIncomingCall;
    }
    @Nullable
    public static RcsCall getPrimaryCall() {
        // The ringing call takes precedence, so UI and the CS receiver act on it before the active
        // call.
        return (mIncomingCall == null ? mActiveCall : mIncomingCall);
    }
    @Nullable
    public static RcsCall getSecondaryCall() {
        return mSecondCall;
    }

    /**
     * Counts the user agent's call list rather than the slots; with no user agent it is 0.
     */
    public static int count() {
        if(mUserAgent != null) {
            return mUserAgent.mCalls.getCallCount();
        }
        return 0;
    }

    /**
     * The slot is cleared before rejecting, and the profile's decline code is used rather than the
     * 486 sent for automatic rejections. Returns false when nothing is ringing.
     */
    public static boolean reject() {
        boolean result = false;
        if (mIncomingCall != null) {
            int decline_code = ProfileUtils.getCallDeclineCode();

            RcsCall call = mIncomingCall;
            mIncomingCall = null;
            //TODO - remove from active? - or is this not happening?
            CallLogsHandler.updateEntryToRejecting(call.getCallId());

            result = call.reject(decline_code);
        }
        return result;
    }

    /**
     * Answering while another call is active takes two steps. If the active call is not held yet,
     * it is only put on hold and true is returned, with mIncomingCall kept until handleCallEvent
     * sees the hold confirmed and accepts it. If it is already held, it becomes the second call
     * and the incoming one is accepted at once.
     */
    public static boolean accept() {
        if(mIncomingCall == null) {
            return false;
        }

        // Any existing second call is ended first, so after the swap there are at most two calls:
        // the new active one and the held one.
        if (mActiveCall != null) {
            //TODO - references pointing to same call object?

            if (mSecondCall != null) {
                // make sure that there only two calls
                // unify holding state
                mSecondCall.end();
                mSecondCall = null;
            }

            if (!mActiveCall.isLocallyHeld()) {
                // start hold
                mActiveCall.hold();
                return true;
            }

            mSecondCall = mActiveCall;
            mActiveCall = null;

        }
        mActiveCall = mIncomingCall;
        mIncomingCall = null;
        return mActiveCall.accept();
    }

    /**
     * With a second call present this behaves as accept(). Otherwise an existing active call is
     * ended and the ringing call is parked in mCallToReplace, to be accepted when the active call
     * is removed. The return value then reflects the end request, not the answer.
     */
    public static boolean acceptReplace() {
        if (mSecondCall != null) {
            return accept(); // HOLD + accept
        }
        if (mIncomingCall == null) {
            return false;
        }

        if (mActiveCall != null) {
             // Unlikely multiple INVITE here!
            mCallToReplace = mIncomingCall;
            mIncomingCall = null;
            return mActiveCall.end();
        }

        mActiveCall = mIncomingCall;
        mIncomingCall = null;
        return mActiveCall.accept();
    }

    /**
     * Acts on the active slot only and returns false when it is empty.
     */
    public static boolean end() {
        return (mActiveCall != null && mActiveCall.end());
    }
    /**
     * Dispatches by slot. A ringing call is routed to reject(), and a call in no slot is only
     * logged and returns false.
     */
    public static boolean end(RcsCall call) {
        boolean result = false;
        if (call.equals(mActiveCall)) {
            result = end();
        } else if (call.equals(mSecondCall)) {
            result = mSecondCall.end();
        } else if (call.equals(mIncomingCall)) {
            //unlogical call on incoming call
            Log.w(DTAG, "enc(call) should not reach incoming call!");
            result = reject();
        } else {
            Log.w(DTAG, "end(call) did not find matching call");
        }

        return result;
    }

    public static boolean getMute() {
        return (mActiveCall != null && mActiveCall.getMute());
    }
    public static boolean getLoud() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Listeners are notified only when an active call exists; otherwise nothing changes.
     */
    public static void setMute(boolean mute) {
        if (mActiveCall != null) {
            mActiveCall.setMute(mute);
            for (ICallManager l : mListeners) {
                l.onCallUpdate();
            }
        } else {
            Log.w(DTAG, "setMute - no active call");
        }
    }

    /**
     * The speakerphone is switched even without a call. A conference notification is refreshed so
     * it reflects the new routing.
     */
    public static void setLoud(boolean loud) {
        mAudioManager.setSpeakerphoneOn(loud);
        for (ICallManager l : mListeners) {
            l.onCallUpdate();
        }

        // update notification for conference call
        if ( mActiveCall!=null && mActiveCall.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            NotificationEngine.updateNotificationForCall(RcsApplication.getContext(), mActiveCall);
        }
    }

    public static void showCallUi() {
        sendCallUiIntent(false);
    }

    public static void hideCallUi() {
        sendCallUiIntent(true);
    }

    private static void sendCallUiIntent(boolean finish) {
        Context ctx = RcsApplication.getContext();
        Intent intent = new Intent(ctx, IpCallActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces any existing task of the call activity with a
        // fresh instance, both for showing and for hiding.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (finish) {
            intent.putExtra("finishActivity", true);
        }

        ctx.startActivity(intent);
    }

    public static boolean canMakeVoipCall() {
        if (!canReceiveVoipCall()) {
            return false;
        }

        // Adds a limit of two slots to the receive checks; an active call plus a second call
        // blocks a new outgoing call.
        if (mActiveCall!=null && mSecondCall!=null) {
            // Already two calls
            Log.d(DTAG, "CANNOT make VoIP call since there are two calls already");
            return false;
        }

        return true;
    }

    private static boolean canReceiveVoipCall() {
        if (mIncomingCall != null) {
            // There is already a call ringing
            Log.d(DTAG, "CANNOT make/receive VoIP call since there is ringing call already");
            return false;
        }

        // A ringing or off-hook CS call both count here.
        if (hasCSCalls()) {
            // CS network calls cannot be supported
            Log.d(DTAG, "CANNOT make/receive VoIP call since there is CS call already");
            return false;
        }

        // Compares enum positions: an active call in any state declared before CONNECTED counts as
        // still being set up.
        if (mActiveCall!=null && mActiveCall.getState().ordinal() < RcsCall.CallState.RCS_CALL_STATE_CONNECTED.ordinal() ) {
            Log.d(DTAG, "CANNOT make/receive VoIP call since there is another call creation");
            return false;
        }

        // When called for a ringing call from handleCallEvent, the count already includes that new
        // call.
        if ( ProfileUtils.doesNetworkSupportHold() == false ) {
            // Hold is not supported
            if ( mUserAgent.mCalls.getCallCount() > 1 ) {
                // There is already at least one active or held call
                Log.d(DTAG, "CANNOT make/receive VoIP call since there is another call already and network does not support hold");
                return false;
            }
        }

        return true;
    }

    // Check call list validation if MO call is allowed
    public static RcsCall makeVoipCall(String msisdn) {

        if (!canMakeVoipCall()) {
            return null;
        }

        RcsCall call = mUserAgent.mCalls.create(msisdn);
        if (call == null ) {
            Log.d(DTAG, "Cannot make a call, error in call creation");
            return null;
        }

        if (mActiveCall==null)
        {
            mActiveCall = call;
            call.dial();
        }
        else if (mActiveCall.isLocallyHeld()) {
            // there is already active call on hold
            Log.d(DTAG, "There is active call, it is ON HOLD");
            mSecondCall = mActiveCall;
            mActiveCall = call;
            call.dial();
        } else {
            // active call is put on hold first, the new call is dialled
            // once the hold has been confirmed
            Log.d(DTAG, "There is active call, need to hold it first");
            mSecondCall = call;
            mActiveCall.hold();
        }
        showCallUi();
        return call;
    }

    /**
     * Works only when the second call is locally held. It returns the result of the hold request,
     * and the slots are swapped later in handleCallEvent.
     */
    public static boolean swapCalls() {

        if (mActiveCall!=null && mSecondCall!=null && mSecondCall.isLocallyHeld() ) {
            // Hold still active call so second one can be activated
            return mActiveCall.hold(); //actual swap when the hold is confirmed
        }

        return false;
    }

    public static void handleVolumeKeyUp() {
        if (mAudioManager != null) {
            // Outside in-call audio, either volume key silences the ringtone instead of changing
            // the volume.
            if (mAudioManager.getIncallAudioActive()) {
                mAudioManager.adjustVolume(android.media.AudioManager.ADJUST_RAISE);
            } else {
                mAudioManager.stopRingingTone();
            }
        }
    }

    public static void handleVolumeKeyDown() {
        if (mAudioManager != null) {
            if (mAudioManager.getIncallAudioActive()) {
                mAudioManager.adjustVolume(android.media.AudioManager.ADJUST_LOWER);
            } else {
                mAudioManager.stopRingingTone();
            }
        }
    }

    /**
     * From API 28 uses the public TelecomManager.endCall() (needs ANSWER_PHONE_CALLS); below that
     * reaches ITelephony.endCall() through the hidden getITelephony method by reflection. Any
     * failure, including a missing method or permission, returns false.
     */
    private static boolean endCircuitSwitchedCall() {

        Log.d(DTAG, "endCircuitSwitchedCall");

        // Starts as true and becomes false only on an exception. On the reflection path the result
        // of endCall is not examined.
        boolean wasEndSuccessful = true;

        TelephonyManager telMgr = (TelephonyManager)
                RcsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return ((android.telecom.TelecomManager) RcsApplication.getContext()
                        .getSystemService(Context.TELECOM_SERVICE)).endCall();
            }
            // Resolves the runtime class of the service object, and getDeclaredMethod finds
            // getITelephony only if that exact class declares it.
            Class<?> c = Class.forName(telMgr.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(telMgr);
            ITelephony.class.getMethod("endCall").invoke(telephonyService);
        } catch (Exception e) {
            Log.e(DTAG, "endCircuitSwitchedCall", e);
            wasEndSuccessful = false;
        }

        return wasEndSuccessful;
    }

    private static void fallbackToCSCall(final String msisdn) {
        // Start outgoing CS call
        boolean has_cs_support = SimEngine.hasTelephonySupport();
        // Without telephony support, nothing is dialled and the fallback flag stays unchanged.
        if ( has_cs_support == true ) {
            // Mark that fallback to CS call has been triggered
            mFallback = true;

            // The dial is posted 10 ms later on mHandler rather than started inside the event
            // callback.
            long stopSelfDelay = 10;
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // ACTION_CALL places the call directly and needs the CALL_PHONE
                        // permission. Without it a SecurityException is logged and no call starts.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.setData(Uri.parse("tel:" + msisdn));
                        RcsApplication.getContext().startActivity(callIntent);

                    } catch(SecurityException e) {
                        Log.e(DTAG, "fallbackToCSCall SecurityException EXCEPTION", e);
                    } catch(Exception e) {
                        Log.e(DTAG, "fallbackToCSCall EXCEPTION", e);
                    }
                }
            }, stopSelfDelay);

        }
    }

    /**
     * True only while a CS call is off-hook. A CS call that is merely ringing returns false here
     * but true from hasCSCalls.
     */
    static boolean hasOngoingCSCalls() {
        TelephonyManager tm = (TelephonyManager) RcsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return (tm!=null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
    }

    public static boolean hasCSCalls() {
        TelephonyManager tm = (TelephonyManager) RcsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return (tm!=null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    public static void resetFallbackMode() {
        Log.d(DTAG, "Reset fallback flag");
        mFallback = false;
    }

    public static boolean fallbackMode() {
        return mFallback;
    }

    /**
     * Matches the decimal string of the code against each configured entry. For example, 503
     * becomes "503" and matches only an entry written exactly "503". An empty list never triggers
     * fallback.
     */
    private static boolean checkFallbackErrorCodes(int error) {
        Log.d(DTAG, "Check if error causes fallback to CS network");
        String str_error = Integer.toString(error);
        String[] fallbackCodes = ProfileUtils.voipCSFallbackCodes();
        for (String fb_code : fallbackCodes) {
            if (str_error.equalsIgnoreCase(fb_code)) {
                Log.d(DTAG, "call fallback with error code: " + fb_code);
                return true;
            }
        }
        return false;
    }

    /**
     * Number of temporary wakelocks still pending. Each call to acquireTemporaryWakeLock adds one,
     * and its posted runnable removes one.
     */
    private static int lockCount = 0;
    /**
     * Overlapping locks extend each other. After calls with 5 s and 10 s timeouts, the count
     * reaches 0 only at the 10 s expiry, and the lock is released then only if no call slot is
     * filled.
     */
    public static void acquireTemporaryWakeLock(int timeoutInSec) {
        acquireWakeLock();
        lockCount++;
        final int timeoutInMsec = timeoutInSec * 1000;
        Log.d(DTAG, "acquireTemporaryWakeLock new wakelock acquired for " + timeoutInSec + " sec");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lockCount--;
                if (lockCount == 0 && !hasCalls()) {
                    Log.d(DTAG, "acquireTemporaryWakeLock: wakelock will be released now");
                    releaseWakelock();
                }

            }
        }, timeoutInMsec);
    }


    /**
     * One shared lock with no timeout, held from the first non-ENDED event or temporary request
     * until releaseWakelock finds no calls.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static void acquireWakeLock() {
        // A new lock is created and acquired only when none exists. Each lock is acquired once and
        // released once, so Android's reference counting stays balanced.
        if (wakeLock == null) {
            Context ctx = RcsApplication.getContext();
            PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock( PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                    "fi.daldenia.vowifi:CallWakeLock");
            wakeLock.acquire();
            Log.d(DTAG, "Call wakelock acquired");
        }
    }

    private static void releaseWakelock() {
        if (wakeLock!=null)
        {
            wakeLock.release();
            wakeLock = null;
            Log.d(DTAG, "Call wakelock released");
        }
    }

    // Checks if there is call ongoing (any state) with given MSISDN
    public static boolean hasCallWithMsisdn(String msisdn) {
        boolean result = false;
        // Null or empty numbers never match.
        if (msisdn==null || msisdn.isEmpty()) {
            return result;
        }

        // Matching is exact string equality over the three slots; a parked mCallToReplace is not
        // checked.
        if (mIncomingCall !=null && msisdn.equals(mIncomingCall.getMsisdn())) {
            return true;
        }

        if (mActiveCall !=null && msisdn.equals(mActiveCall.getMsisdn())) {
            return true;
        }

        if (mSecondCall !=null && msisdn.equals(mSecondCall.getMsisdn())) {
            result = true;
        }

        return result;
    }

    // Check if Conference call is supported
    public static boolean isConferenceCallSupported() {

        if (mUserAgent==null) {
            return false;
        }

        int max_calls_in_conf = mUserAgent.mCalls.getMaxCallsInConference();
        Log.d(DTAG, "isConferenceCallSupported max: " + max_calls_in_conf);

        // A conference needs room for at least two calls, so a maximum of 0 or 1 means no support.
        return (max_calls_in_conf>1);
    }

    public static boolean isVideoCallSupported() {
        // Only an active call of type RCS_CALL_TYPE_FULL counts as video-capable.
        return (mActiveCall!=null &&
                mActiveCall.getType() == RcsCall.CallType.RCS_CALL_TYPE_FULL);
    }

    /**
     * Merging needs an active call that is CONNECTED or UPDATING and a locally held second call.
     * When a conference is involved, its subcall count must stay below the maximum; with a maximum
     * of 3, a conference of 2 can merge and a conference of 3 cannot. If both calls are
     * conferences, only the active one's count is checked.
     */
    public static boolean canMergeCalls() {

        if (mUserAgent==null) {
            return false;
        }

        int max_calls_in_conf = mUserAgent.mCalls.getMaxCallsInConference();

        RcsCall a_call = CallManager.getActiveCall();
        RcsCall s_call = CallManager.getSecondaryCall();

        if ( (a_call == null) || (s_call == null)) {
            return false;
        }

        if (s_call.isLocallyHeld() == false) {
            return false;
        }

        if ( (a_call.getState() != RcsCall.CallState.RCS_CALL_STATE_CONNECTED) &&
             (a_call.getState() != RcsCall.CallState.RCS_CALL_STATE_UPDATING) ) {
            return false;
        }

       // both calls could be parents of conference calls - this function works for single level only
       if (a_call.getType() != RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE &&
           s_call.getType() != RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            return true;
       }

        // if one is conference, check the limit
        int cc_count = -1;
        if (a_call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            cc_count = mUserAgent.mCalls.getConferenceCallCount(a_call);
        } else if (s_call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            cc_count = mUserAgent.mCalls.getConferenceCallCount(s_call);
        }

        return (cc_count != -1 && cc_count < max_calls_in_conf);
    }

    /**
     * Allowed only with exactly one established active call and no ringing or second call. A
     * conference must also have room for another subcall.
     */
    public static boolean canAddCall() {
        if ( (mActiveCall==null) ||
             (mIncomingCall!=null) ||
             (mSecondCall!=null) ) {
            return false;
        }

        if ( (CallManager.mActiveCall.getState() != RcsCall.CallState.RCS_CALL_STATE_CONNECTED) &&
             (CallManager.mActiveCall.getState() != RcsCall.CallState.RCS_CALL_STATE_UPDATING)) {
            return false;
        }

        if (CallManager.mActiveCall.getType()!= RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            // NEW / SINGLE call to merge
            return true;
        }

        // There is already conference call ongoing
        int max_calls_in_conf = mUserAgent.mCalls.getMaxCallsInConference();
        int cc_count = mUserAgent.mCalls.getConferenceCallCount(CallManager.mActiveCall);
        return cc_count < max_calls_in_conf;
    }

    /**
     * Does not repeat the canMergeCalls checks. On success the conference becomes the active call
     * and the second slot is emptied; a null result leaves both slots unchanged.
     */
    public static boolean mergeCalls() {

        if (mUserAgent==null) {
            return false;
        }
        RcsCall conf = mUserAgent.mCalls.mergeCalls(mActiveCall, mSecondCall);
        if (conf!=null) {
            mActiveCall = conf;
            mSecondCall = null;
            return true;
        }

        return false;
    }

    /**
     * The split call becomes active. With two subcalls, the remaining one becomes the second call;
     * with more, the shrunken conference stays as the second call. For example, splitting A from a
     * conference of A and B leaves A active and B second.
     */
    public static boolean splitCall(RcsCall call) {
        if (mActiveCall != null && mActiveCall.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            // Split the call from active conference
            //find second call from existing conf
            RcsCall next_secondary = null;

            int sc_count = mUserAgent.mCalls.getConferenceCallCount(mActiveCall);
            if (sc_count<=2) {
                for (int k=0;k<sc_count; k++) {
                    RcsCall sc = mUserAgent.mCalls.getSubcall(mActiveCall, k);
                    if (!sc.getCallId().equals(call.getCallId())) {
                        next_secondary = sc;
                        break;
                    }
                }
            } else {
                next_secondary = mActiveCall; //don't change
            }
            RcsCall split_call = mUserAgent.mCalls.splitCalls(call);
            if ( split_call != null) {
                //make split call to active;
                mSecondCall = next_secondary;
                mActiveCall = split_call;
                return true;
            }
        }
        return false;
    }

    /**
     * With at most two subcalls, the surviving subcall becomes the active call, but only if ending
     * the chosen one succeeded. Larger conferences keep the conference as the active call.
     */
    public static boolean endSubcall(RcsCall call) {
        if (mActiveCall != null && mActiveCall.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            //find second call from existing conf
            int sc_count = mUserAgent.mCalls.getConferenceCallCount(mActiveCall);
            // No change unless there are only two calls and one of them ends
            RcsCall next_active = null;
            boolean end_ok = false;
            if (sc_count<=2) {
                for (int k=0;k<sc_count; k++) {
                    RcsCall sc = mUserAgent.mCalls.getSubcall(mActiveCall, k);
                    if (!sc.getCallId().equals(call.getCallId())) {
                        next_active = sc;
                        break;
                    }
                }
            }
            end_ok = call.end();
            if (end_ok && next_active != null) {
                mActiveCall = next_active;
            }
            return end_ok;
        }
        return false;
    }

    /**
     * A ringing call is refused while the active call is a full-type call with video connected or
     * connecting.
     */
    private static boolean rejectDueToVideoMulticall() {
        boolean result = false;
        if (isVideoCallSupported() && isVideoActive(mActiveCall) ) {
            result = true;
            Log.d(DTAG, "rejectDueToVideoMulticall video supported and need to reject");
        }

        return result;
    }

    // media stream 4 = incoming video, 8 = outgoing video
    public static boolean isVideoActive(RcsCall call) {
        return (call.getMediaState(8) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTED ||
                call.getMediaState(4) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTED ||
                call.getMediaState(8) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTING ||
                call.getMediaState(4) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTING);
    }

    public static boolean isIncomingVideoActive() {
        return  isStreamConnected(4);
    }

    public static boolean isOutgoingVideoActive() {
        return  isStreamConnected(8);
    }

    private static boolean isStreamConnected(int stream) {
        // The isVideoCallSupported check runs first and ensures mActiveCall is non-null before its
        // media state is read.
        return (isVideoCallSupported() &&
                (mActiveCall.getMediaState(stream) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTED ||
                  mActiveCall.getMediaState(stream) == RcsCall.CallStreamState.RCS_STREAM_STATE_CONNECTING));
    }

}
