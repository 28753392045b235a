/*
 * Turns ConnectivityManager network events into a single abstract hook, doConnectivityUpdated,
 * which subclasses implement. onAvailable and onLinkPropertiesChanged pass the current network
 * along. onLost and onUnavailable pass null to mean that no network is usable. onLosing and
 * onCapabilitiesChanged only log. getNetworkRequest builds a request for cellular transport with
 * internet capability, to be used when registering an instance. Every event is logged under the
 * tag given to the constructor.
 */
package fi.dormeza.vowifi.application.utils;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractNetworkCallback extends ConnectivityManager.NetworkCallback
{
    /**
     * Bound to the main looper, so subclasses can post work from these callbacks onto the main
     * thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String DTAG;

    protected AbstractNetworkCallback(final String tag)
    {
        DTAG = tag;
    }

    public static NetworkRequest getNetworkRequest()
    {
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
    }

    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);
        Log.d(DTAG, "onAvailable " + network);
        doConnectivityUpdated(network);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        super.onLosing(network, maxMsToLive);
        Log.d(DTAG, "onLosing " + network + " " + maxMsToLive);
    }

    @Override
    public void onLost(Network network)
    {
        super.onLost(network);
        Log.d(DTAG, "onLost " + network);
        // Null is passed whichever network was lost, so a subclass cannot tell from this call
        // which network went away.
        doConnectivityUpdated(null);
    }

    @Override
    public void onUnavailable()
    {
        super.onUnavailable();
        Log.d(DTAG, "onUnavailable");
        doConnectivityUpdated(null);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);
        Log.d(DTAG, "onCapabilitiesChanged " + network + " " + networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        super.onLinkPropertiesChanged(network, linkProperties);
        Log.d(DTAG, "onLinkPropertiesChanged " + network + " " + linkProperties);
        // A link change on a live network is reported like a new network, so subclasses get the
        // update again with the same network.
        doConnectivityUpdated(network);
    }

    /**
     * A null argument means no usable network, as sent by onLost and onUnavailable; a non-null one
     * comes from onAvailable or a link change.
     */
    protected abstract void doConnectivityUpdated(@Nullable final Network network);
}
