/*
 * Wraps a native RCS user agent that is identified by the long handle from rcsUseragentCreate, and
 * exposes its state, registration, configuration, feature masks, capabilities and active
 * conversation by passing that handle to native methods. Events enter through onUseragentEvent,
 * which posts a CallbackRunnable to the main looper. There the cached mState, mRegState and
 * mConfigured are refreshed, state and capability listeners are notified, and call events are
 * forwarded to mCalls. setEnabled runs on a separate engine thread under the instance lock, and
 * destroy clears the handle under the same lock. The helper objects (settings, configuration,
 * calls, database, addressbook) receive this instance and read the handle through getHandler.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsEngineThread;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RcsUseragent {
    private static final String DTAG = "RcsUseragent";

    /**
     * Keys into the RcsFields of an event. CallbackRunnable reads STATUS, USERAGENT_STATE,
     * REGISTRATION_STATE, MSISDN and ACTIVE_FEATURES; the other keys are not read in this class.
     */
    static final int RCS_EVENT_STATUS                 =  0;
    static final int RCS_EVENT_MSISDN                 =  1;
    static final int RCS_EVENT_CAPABILITIES           =  2;
    static final int RCS_EVENT_FEATURES               =  3;
    static final int RCS_EVENT_ACTIVE_FEATURES        =  4;
    static final int RCS_EVENT_CONVERSATION_ID        =  5;
    static final int RCS_EVENT_MSISDN_ID              =  6;
    static final int RCS_EVENT_CONTACT_ID             =  7;
    static final int RCS_EVENT_PRESENCE_STATE         =  8;
    static final int RCS_EVENT_CALL_STATE             =  9;
    static final int RCS_EVENT_CALL_LAST_STATE        = 10;
    static final int RCS_EVENT_CALL_TYPE              = 11;
    static final int RCS_EVENT_USERAGENT_STATE        = 12;
    static final int RCS_EVENT_REGISTRATION_STATE     = 13;
    static final int RCS_EVENT_MESSAGE                = 14;
    static final int RCS_EVENT_MESSAGE_FROM           = 15;
    static final int RCS_EVENT_MESSAGE_TO             = 16;
    static final int RCS_EVENT_EULA_CONTENT           = 17;
    static final int RCS_EVENT_EULA_FROM              = 18;

    /**
     * Event type codes matched in CallbackRunnable.run. Only the two state codes, CAPABILITIES and
     * the four call codes are acted on; the rest only get a name in the debug log.
     */
    static final int RCS_USERAGENT_EVENT_STATE_UPDATED                 =  0;
    static final int RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED    =  1;
    static final int RCS_USERAGENT_EVENT_CAPABILITIES                  =  2;
    static final int RCS_USERAGENT_EVENT_IM_INCOMING                   =  3;
    static final int RCS_USERAGENT_EVENT_END_USER_AGREEMENT_REQUIRED   =  4;
    static final int RCS_USERAGENT_EVENT_PRESENCE_SHARE_INVITE         =  5;
    static final int RCS_USERAGENT_EVENT_RECONFIGURATION_REQUEST       =  6;
    static final int RCS_USERAGENT_EVENT_GROUP_CHAT_CANCELED           =  7;
    // - call state events
    static final int RCS_USERAGENT_EVENT_CALL_ADDED                    =  8;
    static final int RCS_USERAGENT_EVENT_CALL_REMOVED                  =  9;
    static final int RCS_USERAGENT_EVENT_CALL_STATE_CHANGED            = 10;
    static final int RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED            = 11;

    /* Useragent SIP methods */
    public static final int RCS_SIP_METHOD_UNKNOWN             =      0;

    /**
     * Each method has its own bit, so methods combine with |; for example ACK | INV is 1 + 8 = 9.
     */
    public static final int RCS_SIP_METHOD_ACK                 = (1 << 0);
    public static final int RCS_SIP_METHOD_BYE                 = (1 << 1);
    public static final int RCS_SIP_METHOD_CAN                 = (1 << 2);
    public static final int RCS_SIP_METHOD_INV                 = (1 << 3);
    public static final int RCS_SIP_METHOD_OPT                 = (1 << 4);
    public static final int RCS_SIP_METHOD_REG                 = (1 << 5);
    public static final int RCS_SIP_METHOD_SUB                 = (1 << 6);
    public static final int RCS_SIP_METHOD_MES                 = (1 << 7);
    public static final int RCS_SIP_METHOD_NOT                 = (1 << 8);
    public static final int RCS_SIP_METHOD_REF                 = (1 << 9);
    public static final int RCS_SIP_METHOD_INF                 = (1 << 10);
    public static final int RCS_SIP_METHOD_UPD                 = (1 << 11);
    public static final int RCS_SIP_METHOD_PRA                 = (1 << 12);

    /**
     * -1 has every bit set in two's complement, so any mask test against it is true.
     */
    public static final int RCS_SIP_METHOD_ALL = -1;

    /**
     * An inner (non-static) class, so its methods reach the enclosing agent's mHandler and native
     * methods; mFeatures is the instance held by each agent.
     */
    public class Features {
        /* Features codes */
        public static final int RCS_FEATURE_ALL                  = RCS_SIP_METHOD_ALL;

        /**
         * The bits are not in name order: chat session is bit 0, file transfer is bit 1 and
         * standalone chat is bit 2.
         */
        public static final int RCS_FEATURE_CHAT_SESSION         = (1 << 0);
        public static final int RCS_FEATURE_CHAT_STANDALONE      = (1 << 2);
        /**
         * Evaluates to 1 | 4 = 5.
         */
        public static final int RCS_FEATURE_CHAT                 = RCS_FEATURE_CHAT_SESSION
                | RCS_FEATURE_CHAT_STANDALONE;
        public static final int RCS_FEATURE_FILETRANSFER         = (1 << 1);
        public static final int RCS_FEATURE_GROUP_CHAT           = (1 << 4);
        public static final int RCS_FEATURE_GROUP_FILETRANSFER   = (1 << 5);
        public static final int RCS_FEATURE_LOCATION             = (1 << 8);
        public static final int RCS_FEATURE_PRESENSE             = (1 << 9);
        public static final int RCS_FEATURE_IP_CALL              = (1 << 12);
        public static final int RCS_FEATURE_VIDEO_CALL           = (1 << 13);
        public static final int RCS_FEATURE_IMAGE_SHARE          = (1 << 16);
        public static final int RCS_FEATURE_VIDEO_SHARE          = (1 << 17);
        public static final int RCS_FEATURE_SMS_OVER_IP          = (1 << 18);
        public static final int RCS_FEATURE_MMS_OVER_IP          = (1 << 19);

        /**
         * Evaluates to 5 | 262144 | 524288 = 786437.
         */
        public static final int RCS_FEATURE_MESSAGING            = RCS_FEATURE_CHAT
                | RCS_FEATURE_SMS_OVER_IP
                | RCS_FEATURE_MMS_OVER_IP;

        /**
         * Writes one true/false line per single-bit feature, with composite masks such as CHAT
         * left out. For example, dump(5) marks only CHAT_SESSION and CHAT_STANDALONE true, and
         * dump(RCS_FEATURE_ALL) marks every line true.
         */
        public String dump(int features) {
            StringBuilder result = new StringBuilder();
            result.append("RCS_FEATURE_CHAT_SESSION:       " +
                            ((features & RCS_FEATURE_CHAT_SESSION) == 0?                 "false\n" : "true\n"));
            result.append("RCS_FEATURE_CHAT_STANDALONE:    " +
                            ((features & RCS_FEATURE_CHAT_STANDALONE) == 0?              "false\n" : "true\n"));
            result.append("RCS_FEATURE_FILETRANSFER:       " +
                            ((features & RCS_FEATURE_FILETRANSFER) == 0?                 "false\n" : "true\n"));
            result.append("RCS_FEATURE_GROUP_CHAT:         " +
                            ((features & RCS_FEATURE_GROUP_CHAT) == 0?                   "false\n" : "true\n"));
            result.append("RCS_FEATURE_GROUP_FILETRANSFER: " +
                            ((features & RCS_FEATURE_GROUP_FILETRANSFER) == 0?           "false\n" : "true\n"));
            result.append("RCS_FEATURE_LOCATION:           " +
                            ((features & RCS_FEATURE_LOCATION) == 0?                     "false\n" : "true\n"));
            result.append("RCS_FEATURE_PRESENSE:           " +
                            ((features & RCS_FEATURE_PRESENSE) == 0?                     "false\n" : "true\n"));
            result.append("RCS_FEATURE_IP_CALL:            " +
                            ((features & RCS_FEATURE_IP_CALL) == 0?                      "false\n" : "true\n"));
            result.append("RCS_FEATURE_VIDEO_CALL:         " +
                            ((features & RCS_FEATURE_VIDEO_CALL) == 0?                   "false\n" : "true\n"));
            result.append("RCS_FEATURE_IMAGE_SHARE:        " +
                            ((features & RCS_FEATURE_IMAGE_SHARE) == 0?                  "false\n" : "true\n"));
            result.append("RCS_FEATURE_VIDEO_SHARE:        " +
                            ((features & RCS_FEATURE_VIDEO_SHARE) == 0?                  "false\n" : "true\n"));
            result.append("RCS_FEATURE_SMS_OVER_IP:        " +
                            ((features & RCS_FEATURE_SMS_OVER_IP) == 0?                  "false\n" : "true\n"));
            result.append("RCS_FEATURE_MMS_OVER_IP:        " +
                            ((features & RCS_FEATURE_MMS_OVER_IP) == 0?                  "false\n" : "true\n"));
            return result.toString();
        }

        @Override
        public String toString() {
            // Queries the active mask from native code on each call, so the text reflects the
            // current moment and nothing is cached.
            return dump(getActive());
        }

        public int getSupported() {
            // Passes no handle, so the result is not tied to this agent's mHandler.
            return rcsFeatureSupported();
        }
        public int getConfigured() {
            return rcsFeatureConfigured(mHandler);
        }
        public int getEnabled() {
            return rcsFeatureEnabled(mHandler);
        }
        public int getActive() {
            return rcsFeatureActive(mHandler);
        }

        /**
         * Masks are passed to native code unchanged; build them by OR-ing the constants above.
         */
        public void enable(int features) {
            rcsFeatureEnable(mHandler, features);
        }
        public void disable(int features) {
            rcsFeatureDisable(mHandler, features);
        }
        public void set(int features) {
            rcsFeatureSet(mHandler, features);
        }
    }

    /**
     * The single Features view of this agent, usable through toString for a readable dump of
     * active features.
     */
    public final Features mFeatures = new Features();

    /**
     * Both lists are read on the main looper by CallbackRunnable. The state list is iterated over
     * a copy, so a listener may remove itself during its callback.
     */
    private final List<IRcsUseragentState> mStateListeners  = new ArrayList<>();
    private final List<IRcsCapabilities>   mCapabilitiesListeners = new ArrayList<>();

    /**
     * Native integers are turned into constants with values()[n], so the declaration order must
     * match the native numbering; a number outside the range throws
     * ArrayIndexOutOfBoundsException.
     */
    public enum State {
        USERAGENT_STATE_DISABLED,       /*!< User agent disabled */
        USERAGENT_STATE_UNCONFIGURED,   /*!< User agent not yet configured */
        USERAGENT_STATE_ENABLING,       /*!< Enabling the user agent */
        USERAGENT_STATE_CONNECTED,      /*!< User agent is connected */
        USERAGENT_STATE_DISABLING,      /*!< Disabling the user agent */
        USERAGENT_STATE_FAILED,         /*!< User agent failed */
    }

    /**
     * Mapped from native integers by ordinal in the same way as State, so the order of these
     * constants is significant.
     */
    public enum RegistrationState {
        USERAGENT_REGISTRATION_STATE_DISABLED,      /*!< User agent disabled */
        USERAGENT_REGISTRATION_STATE_REGISTERING,   /*!< User agent (re-)registering */
        USERAGENT_REGISTRATION_STATE_REGISTERED,    /*!< User agent registered */
        USERAGENT_REGISTRATION_STATE_UPDATING,      /*!< User agent resubscribing to registrar */
        USERAGENT_REGISTRATION_STATE_UNREGISTERING, /*!< User agent un-registering */
        USERAGENT_REGISTRATION_STATE_FAILED,        /*!< User agent registration failed */
    }

    /**
     * Bound to the main looper, so every posted CallbackRunnable, and with it every listener
     * callback, runs on the main thread.
     */
    private final Handler mUiHandler;
    /**
     * Runs the setEnabled tasks off the caller's thread.
     */
    private final RcsEngineThread mUseragentThread;
    /**
     * Native handle, where 0 means no native agent. destroy, the setEnabled task and
     * CallbackRunnable read or write it under the instance lock.
     */
    private long mHandler;
    /**
     * Set by destroy so that a late event cannot re-adopt a handle after the agent was destroyed.
     */
    private boolean mDestroyed;

    public final RcsSettings      mSettings;
    public final RcsConfiguration mConfiguration;
    public final RcsCalls         mCalls;
    public final RcsDatabase      mDatabase;
    public final RcsAddressbook   mAddressbook;

    /**
     * Cached values that are updated only by the constructor, configuration update/reset and state
     * events. The getters return these caches without calling into native code.
     */
    private State mState;
    private RegistrationState mRegState;
    private Boolean mConfigured;

    /**
     * The native agent is created first, because the initial state queries and the helper objects
     * all need the handle. The engine thread is created last.
     */
    public RcsUseragent(final String working_directory) {
        mUiHandler = new Handler(Looper.getMainLooper());
        mHandler = rcsUseragentCreate(working_directory);
        mState = State.values()[rcsUseragentState(mHandler)];
        mRegState = RegistrationState.values()[rcsUseragentRegistrationState(mHandler)];
        mConfigured = rcsUseragentIsConfigured(mHandler);

        mSettings = new RcsSettings(this);
        mConfiguration = new RcsConfiguration(this);
        mCalls = new RcsCalls(this);
        mDatabase = new RcsDatabase(this);
        mAddressbook = new RcsAddressbook(this);
        mUseragentThread = new RcsEngineThread("RcsUseragent");
    }

    /**
     * Synchronized so it cannot interleave with a running setEnabled task or with handle adoption
     * in CallbackRunnable. The database is shut down while the handle is still set. A second call
     * does nothing because mHandler is already 0.
     */
    public synchronized void destroy() {
        if (mHandler != 0) {
            mDatabase.shutdown();
            rcsUseragentDestroy(mHandler);
            mHandler = 0;
            mDestroyed = true;
        }
    }

    /**
     * Destroys the native agent only if destroy() never ran. It first registers the finalizer
     * thread with RcsEngine, then makes the native call.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mHandler != 0) {
            RcsEngine.registerThread();
            rcsUseragentDestroy(mHandler);
        }
    }

    /**
     * One object may implement several sub-interfaces, and it is then added to each matching list.
     * Adding the same object twice makes it get each callback twice.
     */
    public void addListener(final IRcsUseragent listener) {
        if (listener instanceof IRcsUseragentState) {
            mStateListeners.add((IRcsUseragentState) listener);
        }
        if (listener instanceof IRcsCall) {
            mCalls.addListener((IRcsCall) listener);
        }
        if (listener instanceof IRcsCapabilities) {
            mCapabilitiesListeners.add((IRcsCapabilities) listener);
        }
    }

    /**
     * List.remove drops only the first occurrence of the listener, so a listener that was added
     * twice stays registered once.
     */
    public void removeListener(final IRcsUseragent listener) {
        if (listener instanceof IRcsUseragentState) {
            mStateListeners.remove(listener);
        }
        if (listener instanceof IRcsCall) {
            mCalls.removeListener((IRcsCall) listener);
        }
        if (listener instanceof IRcsCapabilities) {
            mCapabilitiesListeners.remove(listener);
        }
    }

    /**
     * Returns right away. The event is handled later on the main looper, so the cached state and
     * the listeners change only on that thread.
     */
    private void onUseragentEvent(long handler, int event_type, int event_error, RcsFields event_fields, long event_object) {
        CallbackRunnable runnable = new CallbackRunnable(this, handler, event_type, event_fields, event_error, event_object);
        mUiHandler.post(runnable);
    }

    public State getState() {
        return mState;
    }

    /**
     * Unlike getState, this asks native code on each call.
     */
    public boolean isEnabled() {
        return rcsUseragentEnabled(mHandler);
    }

    /**
     * Asynchronous: the task runs later on mUseragentThread. If destroy ran in the meantime, the
     * lock and the zero check make the task skip the native call and only log.
     */
    public void setEnabled(final boolean enabled) {
        mUseragentThread.runTask(new Runnable() {
            @Override
            public void run() {
                synchronized (RcsUseragent.this) {
                    if (mHandler != 0) {
                        rcsUseragentSetEnabled(mHandler, enabled);
                    } else {
                        Log.d(DTAG, "setEnabled task - mHandler 0");
                    }
                }
            }
        });
    }

    public RegistrationState getRegistrationState() {
        return mRegState;
    }

    public boolean isRegistrationEnabled() {
        return rcsUseragentRegistrationEnabled(mHandler);
    }

    public void setRegistrationEnabled(boolean enabled) {
        rcsUseragentSetRegistrationEnabled(mHandler, enabled);
    }

    /**
     * Native code returns seconds, and Date expects milliseconds; for example 1700 seconds becomes
     * new Date(1700000). The product is computed as a long.
     */
    public Date getNextRegistration() {
        long epoch = rcsUseragentNextRegistration(mHandler);
        return new Date(1000 * epoch);
    }

    /**
     * The profile is sent as its ordinal, and getConfigurationProfile maps the integer back with
     * values(), so RcsProfile order must match native numbering.
     */
    public void setConfigurationProfile(RcsAutoconfiguration.RcsProfile profile) {
        rcsConfigSetProfile(mHandler, profile.ordinal());
    }

    public RcsAutoconfiguration.RcsProfile getConfigurationProfile() {
        return RcsAutoconfiguration.RcsProfile.values()[rcsConfigGetProfile(mHandler)];
    }

    public String getLocalContact() {
        return rcsUseragentGetLocalContact(mHandler);
    }

    /**
     * Returns the cache, which updateConfiguration, resetConfiguration and state events keep
     * current.
     */
    public boolean isConfigured() {
        return mConfigured;
    }

    /**
     * The update is blocking (true), so the configured flag is reread from native code only after
     * it completes. The native result code is returned unchanged.
     */
    public int updateConfiguration(final RcsFields configuration) {
        int result = rcsUseragentUpdateConfiguration(mHandler, configuration, true);
        mConfigured = rcsUseragentIsConfigured(mHandler);
        return result;
    }

    public void resetConfiguration() {
        // The cache is cleared before the native reset, so isConfigured reports false from this
        // point on.
        mConfigured = false;
        rcsUseragentResetConfiguration(mHandler);
    }

    public void resetDatabase() {
        rcsUseragentResetDatabase(mHandler);
    }

    /**
     * The boolean selects the schema: true gives the settings schema and false (see
     * getConfigurationSchema) the configuration schema.
     */
    public ArrayList<RcsEngineParamDescription> getSettingsSchema() {
        return rcsGetSchema(mHandler, true);
    }

    public ArrayList<RcsEngineParamDescription> getConfigurationSchema() {
        return rcsGetSchema(mHandler, false);
    }

    /**
     * Package-private, so the helper objects built in the constructor can make their own native
     * calls with this handle.
     */
    long getHandler() {
        return mHandler;
    }

    /**
     * Snapshot of a single native event, carried from the posting thread to the main looper.
     */
    private class CallbackRunnable implements Runnable {
        RcsUseragent instance;
        long         handler;
        int          event;
        RcsFields    fields;
        int          error;
        long         object;

        private CallbackRunnable(RcsUseragent i, long h, int et, RcsFields ef, int ee, long o) {
            instance = i;
            handler = h;
            event = et;
            fields = ef;
            error = ee;
            object = o;
        }

        @Override
        public void run() {
            // Adopt the native handler if the event arrives before it is known
            synchronized (instance) {
                // Takes the handle carried by the event only while no handle is known and the
                // agent was never destroyed, so it never overwrites a live handle or revives a
                // destroyed one.
                if (instance.mHandler == 0 && !instance.mDestroyed) {
                    instance.mHandler = handler;
                }
            }

            switch (event) {
                case RCS_USERAGENT_EVENT_STATE_UPDATED:
                case RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED: {
                    // A missing status reads as 0, and missing state fields fall back to the
                    // DISABLED ordinals. Both event codes refresh both cached states.
                    int status = fields.intValue(RcsUseragent.RCS_EVENT_STATUS, 0);
                    mState = State.values()[fields.intValue(RcsUseragent.RCS_EVENT_USERAGENT_STATE, State.USERAGENT_STATE_DISABLED.ordinal())];
                    mRegState = RegistrationState.values()[fields.intValue(RcsUseragent.RCS_EVENT_REGISTRATION_STATE,
                            RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED.ordinal())];
                    // A DISABLED state leaves mConfigured as it was. Any other state sets it to
                    // true unless the state is UNCONFIGURED; for example ENABLING gives true and
                    // UNCONFIGURED gives false.
                    if (mState != State.USERAGENT_STATE_DISABLED) {
                        mConfigured = (mState != State.USERAGENT_STATE_UNCONFIGURED);
                    }

                    Log.d(DTAG, "State updated: State: " + mState + " RegState: " + mRegState + " status: " + status);
                    // Each listener runs inside its own try block, so an exception in one is
                    // logged and the remaining listeners are still notified.
                    for (IRcsUseragentState listener : new ArrayList<>(mStateListeners)) {
                        try {
                            listener.onStateChanged(mState, mRegState, status);
                        } catch (Exception e) {
                            Log.e(DTAG, "State updating exception", e);
                        }
                    }
                    break;
                }
                case RCS_USERAGENT_EVENT_CAPABILITIES: {
                    String msisdn = fields.strValue(RCS_EVENT_MSISDN);
                    // With no ACTIVE_FEATURES field the mask defaults to RCS_FEATURE_ALL (-1), so
                    // every feature bit appears set.
                    int    features = fields.intValue(RCS_EVENT_ACTIVE_FEATURES, Features.RCS_FEATURE_ALL);
                    Log.d(DTAG, "Capabilities updated: MSISDN: " + msisdn + " features: " + features);
                    for (IRcsCapabilities listener: mCapabilitiesListeners) {
                        try {
                            listener.onCapabilitiesUpdate(msisdn, features);
                        } catch (Exception e) {
                            Log.e(DTAG, "Capability update exception", e);
                        }
                    }
                    break;
                }
                // All four call codes go to mCalls together with the error code and the native
                // object handle from the event.
                case RCS_USERAGENT_EVENT_CALL_ADDED:
                case RCS_USERAGENT_EVENT_CALL_REMOVED:
                case RCS_USERAGENT_EVENT_CALL_STATE_CHANGED:
                case RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED: {
                    mCalls.onCallEvent(event, fields, error, object);
                    break;
                }
            }

            // Logging only. It runs after dispatch for every event, including codes that the
            // switch above ignores.
            if (BuildConfig.DEBUG) {
                String event_name = "UNKNOWN EVENT";
                switch (event) {
                    case RCS_USERAGENT_EVENT_STATE_UPDATED              : event_name = "RCS_USERAGENT_EVENT_STATE_UPDATED"; break;
                    case RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED : event_name = "RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED"; break;
                    case RCS_USERAGENT_EVENT_CAPABILITIES               : event_name = "RCS_USERAGENT_EVENT_CAPABILITIES"; break;
                    case RCS_USERAGENT_EVENT_IM_INCOMING                : event_name = "RCS_USERAGENT_EVENT_IM_INCOMING"; break;
                    case RCS_USERAGENT_EVENT_END_USER_AGREEMENT_REQUIRED: event_name = "RCS_USERAGENT_EVENT_END_USER_AGREEMENT_REQUIRED"; break;
                    case RCS_USERAGENT_EVENT_PRESENCE_SHARE_INVITE      : event_name = "RCS_USERAGENT_EVENT_PRESENCE_SHARE_INVITE"; break;
                    case RCS_USERAGENT_EVENT_RECONFIGURATION_REQUEST    : event_name = "RCS_USERAGENT_EVENT_RECONFIGURATION_REQUES"; break;
                    case RCS_USERAGENT_EVENT_GROUP_CHAT_CANCELED        : event_name = "RCS_USERAGENT_EVENT_GROUP_CHAT_CANCELED"; break;
                    case RCS_USERAGENT_EVENT_CALL_ADDED                 : event_name = "RCS_USERAGENT_EVENT_CALL_ADDED"; break;
                    case RCS_USERAGENT_EVENT_CALL_REMOVED               : event_name = "RCS_USERAGENT_EVENT_CALL_REMOVED"; break;
                    case RCS_USERAGENT_EVENT_CALL_STATE_CHANGED         : event_name = "RCS_USERAGENT_EVENT_CALL_STATE_CHANGED"; break;
                    case RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED         : event_name = "RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED"; break;
                }

                // Logs the handler carried by the event, printed in hex, which may differ from
                // instance.mHandler.
                Log.d(DTAG, String.format("UA event, mHandler: 0x%x", handler) + " event: " + event_name + " error: " + error);
                if (fields != null) {
                    fields.dump();
                }
            }
        }
    }

    /**
     * rcsResetConnection takes no result back; connect below uses rcsReconnect on the same handle.
     */
    public void resetConnection() {
        rcsResetConnection(mHandler);
    }

    public void connect() {
        rcsReconnect(mHandler);
    }

    /**
     * Returns the native result code unchanged.
     */
    public int register() {
        return rcsRegister(mHandler);
    }

    public RcsConversation getActiveConversation() {
        // A handle of 0 means there is no active conversation, and the method then returns null.
        long conversationHandler = rcsGetActiveConversation(mHandler);
        if (conversationHandler == 0) {
            return null;
        }
        // The handle is turned into an RcsConversation through mDatabase rather than by building a
        // new wrapper here.
        return mDatabase.getConversationWithHandler(conversationHandler);
    }

    public void setActiveConversation(final RcsConversation conversation) {
        // Passing null clears the active conversation by sending handle 0 to native code.
        long conversationHandler = 0;
        if (conversation != null) {
            conversationHandler = conversation.getHandler();
        }
        rcsSetActiveConversation(mHandler, conversationHandler);
    }

    public void setUserTyping(boolean is_typing) {
        rcsSetIsTyping(mHandler, is_typing);
    }

    /**
     * A negative native result is reported as false; zero or above counts as success.
     */
    public boolean requestCapabilities(String msisdn) {
        return rcsRequestCapabilities(mHandler, msisdn) >= 0;
    }

    public int getCapabilities(String msisdn) {
        // Passes update = true to the native lookup and returns the feature mask it reports for
        // that number.
        return rcsGetCapabilities(mHandler, msisdn, true);
    }

    public RcsProfile profile(String profileName) {
        // Builds a new RcsProfile on each call, bound to this agent and the given name.
        return new RcsProfile(this, profileName);
    }

    public boolean setHeader(String name, String value, int request, int response) {
        // A nonzero native result counts as success.
        return rcsCustomHeaderAdd(mHandler, name, value, request, response) != 0;
    }

    /* JNI calls */
    private native long rcsUseragentCreate(String working_directory);
    /**
     * Every native method except rcsUseragentCreate and rcsFeatureSupported takes the handle, so
     * all of them depend on mHandler being set.
     */
    private native void rcsUseragentDestroy(long handler);
    private native boolean rcsUseragentEnabled(long handler);
    private native void rcsUseragentSetEnabled(long handler, boolean enable);

    private native int rcsUseragentState(long handler);
    private native int rcsUseragentRegistrationState(long handler);

    private native boolean rcsUseragentIsConfigured(long handler);
    private native int rcsUseragentUpdateConfiguration(long handler, RcsFields fields, boolean blocking);
    private native void rcsUseragentResetConfiguration(long handler);

    private native String rcsUseragentGetLocalContact(long handler);
    private native boolean rcsUseragentRegistrationEnabled(long handler);
    private native void rcsUseragentSetRegistrationEnabled(long handler, boolean enable);
    private native long rcsUseragentNextRegistration(long handler);

    private native void rcsResetConnection(long handler);
    private native void rcsReconnect(long handler);
    private native int rcsRegister(long handler);

    private native int rcsConfigGetProfile(long handler);
    private native int rcsConfigSetProfile(long handler, int profile);

    private native ArrayList<RcsEngineParamDescription> rcsGetSchema(long handler, boolean settings);
    private native void rcsUseragentResetDatabase(long handler);

    private native int rcsFeatureSupported();
    private native int rcsFeatureConfigured(long handler);
    private native int rcsFeatureEnabled(long handler);
    private native int rcsFeatureActive(long handler);
    private native void rcsFeatureEnable(long handler, int mask);
    private native void rcsFeatureDisable(long handler, int mask);
    private native void rcsFeatureSet(long handler, int mask);

    private native long rcsGetActiveConversation(long handler);
    private native void rcsSetActiveConversation(long handler, long conversation);
    private native void rcsSetIsTyping(long handler, boolean is_typing);

    private native int rcsRequestCapabilities(long handler, String msisdn);
    private native int rcsGetCapabilities(long handler, String msisdn, boolean update);

    private native long rcsCustomHeaderAdd(long handler, String name, String value, int request, int response);
}
