/*
 * Chooses which connection method the user agent should use, and turns the agent on or off to
 * follow that choice. processConnectivityUpdate walks the configured method order, gives priority
 * to the first enabled method that accepts it, and picks the first method reported ready. It falls
 * back to the GSM method when none is ready and fallback is set, or whenever the client is off. A
 * move to GSM or VoLTE disables the agent through a delayed callback and, if the agent is
 * connected, through a soft shutdown that ends when a service-state broadcast reports it disabled
 * or failed. Any other target sets the engine connection mode and enables the agent at once.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.util.Log;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;

import java.util.HashMap;

public class ConnectionManager extends GenericEngine {

    /**
     * Broadcast action sent at the end of every processConnectivityUpdate, whether or not the
     * target changed.
     */
    public static final String CONNECTIVITY_UPDATED = "fi.dormeza.rcs.CONNECTIVITY_UPDATED";
    /**
     * Last value requested through setUseragentEnabled; the delayed disable callback reads it, so
     * a later enable cancels a queued disable.
     */
    private boolean isUseragentEnabled;

    private final static String DTAG = "ConnectionManager";

    /**
     * Static, so method instances created lazily by getMethodForType are shared by all
     * ConnectionManager instances; the static getMethodEnabled returns false until a method has
     * been created.
     */
    private final static HashMap<ConnectionMethod.ConnectionMethodId, ConnectionMethod> connectionMethods = new HashMap<ConnectionMethod.ConnectionMethodId, ConnectionMethod>();

    /**
     * Priority order walked by processConnectivityUpdate; it is set by reloadConfiguration or
     * setOrder.
     */
    private ConnectionMethod.ConnectionMethodId[] order;

    /**
     * Queued delayed disable posted on mHandler; while it is non-null, processConnectivityUpdate
     * always re-runs its switch logic.
     */
    private Runnable unregistrationCallback;
    /**
     * True from ua.setEnabled(false) on a connected agent until a service-state update reports the
     * agent disabled or failed.
     */
    private boolean softShutdown;

    /**
     * Defers to mHandler so that registrationStatusUpdated runs on the same handler as the delayed
     * disable callback.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    registrationStatusUpdated();
                }
            });
        }
    };

    /**
     * Target connectivity required for connecting or currently connected
     */
    private ConnectionMethod.ConnectionMethodId mTargetConnectivity = null;

    /**
     * Target connectivity after soft shutdown has been completed
     */
    private ConnectionMethod.ConnectionMethodId mNextTargetConnectivity = null;

    /**
     * Registers for the service-state action so that a soft shutdown can complete.
     */
    ConnectionManager() {
        softShutdown = false;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
        getContext().registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        getContext().unregisterReceiver(updateReceiver);
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        // Enabling reloads the settings, which can select a target and start the agent straight
        // away.
        if (enable) {
            reloadConfiguration();
            setState(State.ENABLED);
        } else {
            // getEnabled is now false, so this update targets GSM and begins disabling the agent;
            // if that leaves a soft shutdown or a queued callback, the state stays DISABLING until
            // the shutdown finishes.
            processConnectivityUpdate();
            if(softShutdown || null != unregistrationCallback) {
                // UA soft shutdown in progress
                setState(State.DISABLING);
            } else {
                setState(State.DISABLED);
            }
        }
    }

    /**
     * Creates and caches the method on first use, so callers always get a non-null instance.
     */
    private ConnectionMethod getMethodForType(ConnectionMethod.ConnectionMethodId type) {
        ConnectionMethod method = connectionMethods.get(type);
        if(null == method) {
            method = type.createMethodInstance();
            connectionMethods.put(type, method);
        }
        return method;
    }

    /**
     * Plain lookup that does not create the method, so it reports false for a type never touched.
     */
    public static boolean getMethodEnabled(ConnectionMethod.ConnectionMethodId type) {
        boolean result = false;
        ConnectionMethod method = connectionMethods.get(type);
        if(null != method) {
            result = method.getEnabled();
        }
        return result;
    }

    public void setMethodEnabled(ConnectionMethod.ConnectionMethodId type, boolean enable) {
        // Get method reference and enable it
        ConnectionMethod method = getMethodForType(type);
        // This creates the method if needed, and the chosen state is saved to settings so
        // reloadConfiguration can restore it.
        method.setEnabled(enable);

        // Set the enabled state into settings
        ProfileUtils.NetworkSettings.setMethodEnabled(type, enable);
        Log.d(DTAG, "setMethodEnabled method: " + type + " enabled: " + enable);

        // Trigger update to the connectivity
        processConnectivityUpdate();
    }

    /**
     * Info for a method not yet created is dropped, but the connectivity update still runs.
     */
    public void setNetworkInfo(ConnectionMethod.ConnectionMethodId type, NetworkInfo info) {
        ConnectionMethod method = connectionMethods.get(type);
        if(null != method) {
            method.setNetworkInfo(info);
        }
        // Trigger update to the connectivity
        processConnectivityUpdate();
    }

    public ConnectionMethod.ConnectionMethodId[] getOrder() {
        return order;
    }

    public void setOrder(ConnectionMethod.ConnectionMethodId[] order) {
        // Null restores the enum's declaration order, and that order is what gets saved.
        if(null == order) {
            this.order = ConnectionMethod.ConnectionMethodId.values();
        } else {
            this.order = order;
        }

        // Store the new order to the settings
        ProfileUtils.NetworkSettings.setMethodOrder(this.order);

        Log.d(DTAG, "Connectivity update: Method order changed");
        processConnectivityUpdate();
    }

    /**
     * Returns null for a method not yet created, as getMethodStatusDesc does.
     */
    public String getMethodSettingsDesc(ConnectionMethod.ConnectionMethodId type){
        String result = null;
        ConnectionMethod method = connectionMethods.get(type);
        if(null != method) {
            result = method.getSettingsDesc();
        }
        return result;
    }

    public String getMethodStatusDesc(ConnectionMethod.ConnectionMethodId type){
        String result = null;
        ConnectionMethod method = connectionMethods.get(type);
        if(null != method) {
            result = method.getStatusDesc();
        }
        return result;
    }

    /**
     * Reports CONNECTION_DISABLED for a method not yet created.
     */
    public ConnectionMethod.ConnectionState getMethodState(ConnectionMethod.ConnectionMethodId type){
        ConnectionMethod.ConnectionState result = ConnectionMethod.ConnectionState.CONNECTION_DISABLED;
        ConnectionMethod method = connectionMethods.get(type);
        if(null != method) {
            result = method.getConnectionState();
        }
        return result;
    }

    public void reloadConfiguration() {
        // Does nothing while the manager is disabled; setEnabled(true) calls it again.
        if(!getEnabled()) {
            return;
        }
        // Initialize method order
        order = ProfileUtils.NetworkSettings.getMethodOrder();

        // Reload configuration of all methods
        unlockTarget();
        // The target is cleared only after unlocking, so any non-null target chosen by the next
        // update is applied as a change and locked afresh.
        mTargetConnectivity = null;
        // Each setMethodEnabled call runs processConnectivityUpdate itself, so this loop triggers
        // one update per method type before the final one below.
        for(ConnectionMethod.ConnectionMethodId type : ConnectionMethod.ConnectionMethodId.values()) {
            // Set the enabled state using the storage
            setMethodEnabled(type, ProfileUtils.NetworkSettings.getMethodEnabled(type));
            ConnectionMethod method = connectionMethods.get(type);
            if(null != method) {
                method.reloadConfiguration();
            }
        }

        // Process connectivity update
        Log.d(DTAG, "Connectivity update: Configuration reloaded");
        processConnectivityUpdate();
    }

    public ConnectionMethod.ConnectionMethodId getTargetConnection() {
        return mTargetConnectivity;
    }

    /**
     * Lock connectivity selected to the current connection target
     */
    private void lockTarget() {
        if(null != mTargetConnectivity) {
            ConnectionMethod method = getMethodForType(mTargetConnectivity);
            method.lock();
        }
    }

    /**
     * Unlock connectivity selected to the current connection target
     */
    private void unlockTarget() {
        if(null != mTargetConnectivity) {
            ConnectionMethod method = getMethodForType(mTargetConnectivity);
            method.unlock();
        }
    }

    public void processConnectivityUpdate() {
        // Evaluate new target connectivity
        ConnectionMethod.ConnectionMethodId target = null;

        RcsUseragent ua = Useragent.getUseragent();

        // Selection runs only while the manager and client are enabled and a configured agent
        // exists; otherwise the target is GSM.
        if(getEnabled() && null != ua && ua.isConfigured()
                && ApplicationSettings.getClientEnabled()) {
            boolean prioritised = false;

            for(ConnectionMethod.ConnectionMethodId iterate : order) {
                ConnectionMethod method = getMethodForType(iterate);
                // Priority goes to the first enabled method in order that can take it, and every
                // other method has it cleared, so at most one holds priority. Example: with order
                // [VPS, VCS] and VPS disabled, VCS gets priority if it can take it.
                if(method.getEnabled() && method.canPrioritize() && !prioritised) {
                    prioritised=true;
                    method.setHasPriority(true);
                } else {
                    method.setHasPriority(false);
                }

                ConnectionMethod.ConnectionState state = method.getConnectionState();
                // The target is the first method in order whose state is CONNECTION_READY,
                // whichever method got priority.
                if(null == target &&
                   state == ConnectionMethod.ConnectionState.CONNECTION_READY) {
                    target = iterate;
                }
            }

            // Update network registrations only if there is no PS connectivity
            if(target == ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM ||
                    target == null) {
                // Only when no packet-switched method is ready (target null or GSM) are the
                // enabled methods asked to refresh their network registration.
                for(ConnectionMethod.ConnectionMethodId iterate : order) {
                    ConnectionMethod method = getMethodForType(iterate);

                    if(method.getEnabled()) {
                        method.updateNetworkRegistration();
                    }
                }
            }

            // Check if target is still not found and GSM must be used as a fallback
            if(null == target && ProfileUtils.NetworkSettings.getFallbackToGsm()) {
                // Without fallback the target stays null, which the branch below handles like any
                // non-GSM target, with mode NOT_AVAILABLE.
                target = ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM;
                Log.d(DTAG, "Active connection not found, fallback to GSM");
            }

        } else {
            // Client disabled
            target = ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM;
            Log.d(DTAG, "Client disabled, fallback to GSM");
        }

        // A queued disable forces this block even when the target is unchanged, so returning to
        // the current packet target cancels the queued switch.
        if(target != mTargetConnectivity || unregistrationCallback != null) {
            Log.d(DTAG, "processConnectivityUpdate: Target connectivity will be updated: "
                    + mTargetConnectivity + " => "+target);
            // Only VPS maps to Wi-Fi and VCS to WWAN; every other target leaves the mode
            // NOT_AVAILABLE.
            RcsEngine.ConnectionMode mode = RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE;
            if(target == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VPS) {
                mode = RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WIFI;
            }
            else if(target == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS){
                mode = RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN;
            }

            if(target == ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM
               || target == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VOLTE) {
                // Initiate soft shutdown, unless one to this target is already pending
                if(null == unregistrationCallback || target != mNextTargetConnectivity) {
                    // This is skipped when a disable to this same target is already queued; a
                    // different target re-arms the disable through setUseragentEnabled.
                    mNextTargetConnectivity = target;
                    setUseragentEnabled(false);
                }
            } else {
                // Cancel ongoing shutdown - new target connectivity found
                softShutdown = false;
                // Clearing the pending target means a soft shutdown still under way will not
                // overwrite the target chosen here.
                mNextTargetConnectivity = null;

                // Update target connectivity
                unlockTarget();
                // Unlock the old target, swap, then lock the new one, so only the current target
                // stays locked.
                mTargetConnectivity = target;
                lockTarget();
                // Update PANI
                updatePaniHeader();

                Log.d(DTAG, "setting connection mode to engine " + mode);

                // Set connection mode to RCS engine
                RcsEngine.setConnectionMode(mode);

                // Sets isUseragentEnabled to true, which makes any queued disable callback skip
                // the disable.
                setUseragentEnabled(true);
            }
        }

        Intent intent = new Intent(CONNECTIVITY_UPDATED);
        getContext().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Ignored unless a soft shutdown is running; once the agent reports disabled or failed, the
     * pending target becomes current and a DISABLING manager finishes as DISABLED.
     */
    private void registrationStatusUpdated() {
        if(softShutdown) {
            // Client registration update
            final RcsUseragent.State ua_state =
                    Useragent.getUseragent().getState();
            final RcsUseragent.RegistrationState registrationState =
                    Useragent.getUseragent().getRegistrationState();

            Log.d(DTAG, "registrationStatusUpdated registration status updated "
                    + "state: " + ua_state + ", reg: " + registrationState);

            if (ua_state == RcsUseragent.State.USERAGENT_STATE_DISABLED
                || ua_state == RcsUseragent.State.USERAGENT_STATE_FAILED) {
                // Update active VMS
                softShutdown = false;
                unlockTarget();
                mTargetConnectivity = mNextTargetConnectivity;
                mNextTargetConnectivity = null;
                lockTarget();

                if(getState() == State.DISABLING) {
                    // Shutdown completed
                    setState(State.DISABLED);
                }
            }
        }
    }

    /**
     * Builds the P-Access-Network-Info value from the target method's info plus the geolocation
     * header, only when a target exists and the profile enables the header.
     */
    void updatePaniHeader() {
        RcsUseragent ua = Useragent.getUseragent();
        if(null != ua && null != mTargetConnectivity) {
            if(ProfileUtils.voipPaniHeaderEnabled()) {
                ConnectionMethod method = getMethodForType(mTargetConnectivity);
                String pani = method.getPaniHeaderInfo();
                pani += LocationEngine.getGeolocationHeader();
                if("rcshubmessaging".equals("altanmvoip")) {
                    Log.w(DTAG, "updatePaniHeader ALTAN PANI HEADER HACK");
                    pani = "3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=33414077FF003E901;call-type=voip";
                }
                Log.d(DTAG, "PANI = \"" + pani + "\"");
                ua.setHeader("P-Access-Network-Info", pani, 40, 8);
            }
        } else {
            Log.w(DTAG, "updatePaniHeader UA or target connectivity NULL");
        }
    }

    /**
     * The request is recorded before the null check, so the delayed callback follows the latest
     * request even if the agent is absent now.
     */
    private void setUseragentEnabled(boolean enable) {
        isUseragentEnabled = enable;
        RcsUseragent ua = Useragent.getUseragent();
        if (ua == null) {
            return;
        }

        if(enable) {
            if(!ua.isEnabled()) {
                Log.d(DTAG, "setUseragentEnabled: Enabling UA");
                ua.setEnabled(true);
            }
        } else {
            if(ua.isEnabled()) {
                // Clear existing reconnection callback
                if(null != unregistrationCallback) {
                    // Only one disable callback is kept; re-arming restarts the timeout.
                    mHandler.removeCallbacks(unregistrationCallback);
                    unregistrationCallback = null;
                }

                // Create reconnection timeout callback
                unregistrationCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the timeout and disables only if nothing re-enabled the agent
                        // in between and the agent is still on.
                        RcsUseragent ua = Useragent.getUseragent();
                        // If UA has recovered, cancel disable
                        if(null != ua && !isUseragentEnabled && ua.isEnabled()) {
                            Log.d(DTAG, "setUseragentEnabled: Disabling UA");
                            if(softShutdown) {
                                Log.d(DTAG, "setUseragentEnabled: Soft shutdown already in progress");
                            } else if(ua.getState() == RcsUseragent.State.USERAGENT_STATE_CONNECTED) {
                                // A connected agent gets a soft shutdown: the target switches
                                // later, in registrationStatusUpdated, which is also called here
                                // at once in case the agent already reports disabled.
                                Log.d(DTAG, "setUseragentEnabled: Soft shutdown started");
                                softShutdown = true;
                                ua.setEnabled(false);
                                registrationStatusUpdated();
                            } else {
                                // Direct disable
                                Log.d(DTAG, "setUseragentEnabled: Soft shutdown cannot be started - UA is not connected");
                                // Agent not connected: the target switches now, defaulting to GSM
                                // when no next target is pending.
                                unlockTarget();
                                if(null != mNextTargetConnectivity) {
                                    mTargetConnectivity = mNextTargetConnectivity;
                                    mNextTargetConnectivity = null;
                                } else {
                                    // Default to GSM.
                                    mTargetConnectivity = ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM;
                                }
                                lockTarget();
                                ua.setEnabled(false);
                            }
                        }
                        // Next disable can be done immediately, no pending disable any more
                        unregistrationCallback = null;
                        // Completes a manager shutdown when no soft shutdown still keeps it
                        // waiting.
                        if(!softShutdown && getState() == State.DISABLING) {
                            setState(State.DISABLED);
                        }
                    }
                };

                // Disable UA after reconnection timeout.
                // Only apply timeout if there are active calls
                int reconnectTimeout = 0;
                // With no active calls the timeout is 0 and the disable runs on the next handler
                // turn; with calls it waits the profile's handover time in seconds. Example: a
                // value of 5 posts with a 5000 ms delay.
                if(CallManager.hasCalls()) {
                    // Disable with a reconnect timer.
                    reconnectTimeout = ProfileUtils.getHandoverReconnectionTimeout();
                }
                Log.d(DTAG, "setUseragentEnabled: Starting reconnection timeout ("+reconnectTimeout+" sec)");
                mHandler.postDelayed(unregistrationCallback, reconnectTimeout * 1000);

                // Clear connection mode
                RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE);

            } else if (null == unregistrationCallback && !softShutdown) {
                // Already down and no shutdown under way: nothing to wait for, the target switches
                // at once.
                unlockTarget();
                // The agent is already off and nothing is pending, so the next target becomes
                // current at once.
                mTargetConnectivity = mNextTargetConnectivity;
                mNextTargetConnectivity = null;
                lockTarget();
            }
        }
    }
}
