package fi.dormeza.vowifi.application.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.utils.AbstractNetworkCallback;

/**
 * Reference implementation class to receive connection change events.
 *
 * Handles the broadcasts as expected on API prior to 21 and register for updates on 21 and up.
 * On 21 and up asks updates on status changes.
 *
 */

public class ConnectionMonitor extends BroadcastReceiver {
    /**
     * Interface to receive connection change events.
     */
    public interface IConnectionMonitor {

        void onConnectivityChange(final ConnectionType curr, final ConnectionType bef);

        void onBoundStatusUpdated();
    }

    /**
     * Connection types.
     */
    public enum ConnectionType {
        NONE,   ///< * No connection currently active.
        WIFI,   ///< < Connected to WLAN.
        CELLULAR///< < Connected to mobile network.
    }

    private static final String DTAG = "ConnectionMonitor";

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final IConnectionMonitor mObserver;

    private boolean mStarted = false;
    private ConnectionType mConnectionType;

    private boolean mBoundToMobile = false;
    private MobileDataNetworkCallback mNetworkCallback;

    /**
     * Create the connection monitor.
     * <p>
     *
     * @param observer The implementation of the receiving instance.
     */
    public ConnectionMonitor(final IConnectionMonitor observer) {
        mObserver = observer;
        mContext = RcsApplication.getContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();
    }
    /**
     * boolean, if the monitor is currently bound to mobile data.
     * @return true if data is bound to cellular network.
     */
    public boolean isBoundToMobile() {
        return mBoundToMobile;
    }

    /**
     * Start the connection monitor and register its {@code receiver}.
     */
    public void start() {
        if (!mStarted) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, intentFilter);
            mConnectionType = connectionType();
            mStarted = true;
        }
    }

    /**
     * Stops the connection monitor and removes its {@code receiver}.
     */
    public void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(this);
            unbindAny();
            mConnectionType = null;
            mStarted = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetwork();
    }

    private void checkNetwork() {
        ConnectionType connectionType = connectionType();
        if (connectionType != mConnectionType) {
            Log.d(DTAG, "Connection changed: " + mConnectionType + " => " + connectionType);
            ConnectionType old = mConnectionType;
            mConnectionType = connectionType;
            mObserver.onConnectivityChange(connectionType, old);
        }
    }

    /**
     * Convert to an application connection type from the technical network information.
     *
     * @return Current connection type.
     */
    @SuppressWarnings("deprecation")
    public ConnectionType connectionType() {
        ConnectionType type;
        type = ConnectionType.NONE;
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        if (activeNetwork != null) {
            Log.d(DTAG, "connectionType active nw: " + activeNetwork);
            if (activeNetwork.isConnected()) {
                int cm_type = activeNetwork.getType();
                Log.d(DTAG, "connectionType connected type: " + cm_type);
                if (cm_type == ConnectivityManager.TYPE_WIFI) {
                    type = ConnectionType.WIFI;
                } else if (cm_type == ConnectivityManager.TYPE_MOBILE ||
                        cm_type == ConnectivityManager.TYPE_MOBILE_DUN ||
                        cm_type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    type = ConnectionType.CELLULAR;
                }
            }
        } else {
            Log.d(DTAG, "connectionType no active network");
        }
        return type;
    }

    // <editor-fold defaultstate="collapsed" desc="API 21">
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean canBind() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Request data binding to cellular network.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startMobileDataBinding() {
        if (canBind()) {
            mNetworkCallback = new MobileDataNetworkCallback();
            mConnectivityManager.requestNetwork(AbstractNetworkCallback.getNetworkRequest(), mNetworkCallback);
            mNetworkCallback.postTimeout();
            return true;
        }
        return false;
    }

    /**
     * Handle the process binding based on API.
     *
     * @param network The network session for mobile data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    // Lollipop had android.net.ConnectivityManager.setProcessDefaultNetwork(Network network)
    // but Marshmallow moved the functionality to android.net.ConnectivityManager.bindProcessToNetwork(Network network)
    private boolean bindActive(Network network) {
        Log.d(DTAG, "bindActive curr: " + connectionType());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(DTAG, "bindActive using Marshmallow methodology");
            return mConnectivityManager.bindProcessToNetwork(network);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(DTAG, "bindActive using Lollipop methodology");
            return ConnectivityManager.setProcessDefaultNetwork(network);
        }
        Log.w(DTAG, "bindActive you should not see this");
        return false;
    }

    /**
     * Remove existing bind.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    private void unbindAny() {
        Log.d(DTAG, "unbindAny curr: " + connectionType());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // unbind with null
            boolean result = mConnectivityManager.bindProcessToNetwork(null);
            Log.d(DTAG, "unbindAny bindProcessToNetwork returns " + result);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // unbind with null
            boolean result = ConnectivityManager.setProcessDefaultNetwork(null);
            Log.d(DTAG, "unbindAny setProcessDefaultNetwork returns " + result);
        }

        if (canBind()) {
            if (mNetworkCallback != null) {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
        }
    }

    /**
     * Callback utility for mobile data binding.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MobileDataNetworkCallback extends AbstractNetworkCallback {
        private Network mNetwork;

        MobileDataNetworkCallback() {
            super(DTAG);
        }

        private final Runnable mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mNetwork != null) {
                    if (canBind()) {
                        mBoundToMobile = bindActive(mNetwork);
                    } else {
                        checkNetwork();
                    }
                } else {
                    mBoundToMobile = false;
                    unbindAny();
                }
                if (canBind()) {
                    // bind status changed again
                    mObserver.onBoundStatusUpdated();
                }
            }
        };

        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(DTAG, "timeout runnable activated!");
                doConnectivityUpdated(null);
            }
        };

        @Override
        protected void doConnectivityUpdated(Network network) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mNetwork = network;
            mHandler.post(mUpdateRunnable);
        }

        /**
         * Schedule the timeout which clears the binding if no network has been reported before it runs.
         */
        void postTimeout() {
            mHandler.postDelayed(mTimeoutRunnable, ConfigUtils.getConfigurationMobileDataBindTimeout());
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        }
    }
    // </editor-fold>

    @SuppressWarnings("deprecation")
    private NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        // On API 23+ the information of an existing active network is re-read
        // from the active network itself when it is available.
        if (info != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = mConnectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                info = mConnectivityManager.getNetworkInfo(activeNetwork);
            }
            Log.d(DTAG, "getActiveNetworkInfo hard-try network: " +
                    activeNetwork + " info: " + info);
        }
        return info;
    }

}
