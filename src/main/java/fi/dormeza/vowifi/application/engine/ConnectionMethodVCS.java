/*
 * Tracks cellular data for the VCS call method. From Lollipop on, a NetworkCallback stores the
 * current cellular Network in mNetwork and posts connectivityUpdated to the main thread. The
 * callback is a hard request when the method has priority and permission, and only a passive
 * listener otherwise. Older versions instead take a snapshot of the active mobile NetworkInfo.
 * getConnectionState judges that network against the roaming, EDGE and GPRS settings, lock and
 * unlock bind the process to it from M on, and getPaniHeaderInfo builds an access-network string
 * from the network type and cell location.
 */
package fi.dormeza.vowifi.application.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

/**
 * Mobile data based call method.
 */
public class ConnectionMethodVCS extends ConnectionMethod {

	private static final String DTAG = "ConnectionMethodVCS";

    /**
     * Set only by updateNetworkRegistration; it is null while disabled and always null below
     * Lollipop.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Null below Lollipop, where no code path reads it.
     */
    private final NetworkRequest mNetworkRequest;
    /**
     * Last network reported by MobileDataNetworkCallback; it is set to null on losing, lost and
     * unavailable, which getConnectionState reports as MISSED.
     */
    private Network mNetwork;
    /**
     * Used only below Lollipop and refreshed by refreshKitkatNetworkInfo.
     */
    private NetworkInfo mNetworkInfo;


    /**
     * Filled by reloadConfiguration from the base constructor; these fields have no initializer,
     * so the loaded values are kept.
     */
    private boolean mUseInEdge;
    private boolean mUseInGprs;
    private boolean mUseInRoaming;


    /**
	 * Constructor.
	 *
	 * @param context Android application context.
	 */
    public ConnectionMethodVCS(Context context) {
        super(context);
        // Built after super returns, so reloadConfiguration must not rely on it.
        mNetworkRequest = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? new NetworkRequest.Builder()
                                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionMethodId id() {
        return ConnectionMethodId.CALL_METHOD_VCS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionState getConnectionState() {
        if (!getEnabled()) {
            return ConnectionState.CONNECTION_DISABLED;
        }

		// The Android version decides which field shows whether a mobile network is present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        if (mFlightMode || mNetwork == null) {
				return ConnectionState.CONNECTION_MISSED;
			}
		} else {
			if (mFlightMode || mNetworkInfo == null) {
				return ConnectionState.CONNECTION_MISSED;
			}
		}

		// From Lollipop on, this asks ConnectivityManager for fresh info on mNetwork, so the
		// roaming and subtype checks see the current state.
		NetworkInfo networkInfo = getCurrentNetworkInfo();

		// If no info is found, the subtype and roaming checks are skipped and the state counts as
		// ready.
		if (networkInfo != null) {
			// Check if use in roaming is allowed.
			if (networkInfo.isRoaming() && !mUseInRoaming) {
				return ConnectionState.CONNECTION_BAD;
			}

			// Only EDGE and GPRS can be refused; e.g. an EDGE link with mUseInEdge false is BAD,
			// while an LTE link passes on to READY.
			final int subtype = networkInfo.getSubtype();
			// Check if EDGE is allowed.
			if (TelephonyManager.NETWORK_TYPE_EDGE == subtype && !mUseInEdge) {
				return ConnectionState.CONNECTION_BAD;
			}

			// Check if GPRS is allowed
			if (TelephonyManager.NETWORK_TYPE_GPRS == subtype && !mUseInGprs) {
				return ConnectionState.CONNECTION_BAD;
			}
		}

        return ConnectionState.CONNECTION_READY;
    }

    /**
     * Checks CHANGE_NETWORK_STATE only from M on and returns true below that. The result decides
     * whether updateNetworkRegistration uses requestNetwork or only listens.
     */
    private boolean hasPermission() {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        	return ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
	        }
			return true;
        }
		return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enable) {
        // Skipping an unchanged value avoids tearing down and re-registering the network callback.
        if (enable == getEnabled()) {
            return;
        }
        super.setEnabled(enable);
        // Runs after super.setEnabled so that getEnabled already returns the new value when it
        // decides whether to register.
        updateNetworkRegistration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloadConfiguration() {
        mUseInEdge = ProfileUtils.NetworkSettings.getVcsUseEDGE();
        mUseInGprs = ProfileUtils.NetworkSettings.getVcsUseGPRS();
        mUseInRoaming = ProfileUtils.NetworkSettings.getVcsUseInRoaming();
    }

    /**
     * Returns null when no mobile network is known, which callers treat as "no mobile data".
     */
    private NetworkInfo getCurrentNetworkInfo() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		return mNetwork != null ? mConnectivityManager.getNetworkInfo(mNetwork) : null;
    		} else {
			return mNetworkInfo;
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStatusDesc() {
        String statusDescription = "";
        if (getEnabled()) {
            if (mFlightMode) {
                statusDescription = "Flight mode";
            } else {
				NetworkInfo current = getCurrentNetworkInfo();
                if (current != null) {
                    statusDescription = current.getTypeName();
                    statusDescription = statusDescription + " " + current.getSubtypeName();
                } else {
                    statusDescription = "No mobile data connected";
                }
            }
        } else {
            statusDescription = "Disabled";
        }

        return statusDescription;
    }

    @Override
    public boolean lock() {
		// Binds the whole process to the cellular network so its traffic goes over mobile data.
		// Below M, or with no network, mLocked is not changed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!mLocked && mNetwork != null) {
				mLocked = mConnectivityManager.bindProcessToNetwork(mNetwork);
			}
		}
		return mLocked;
    }

    @Override
    public boolean unlock() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mLocked && mNetwork != null) {
				// Unbinds only if the process is still bound to this network, so a binding made
				// elsewhere to another network stays. mLocked is cleared in either case, and the
				// method then returns false.
				Network currentBoundNetwork = mConnectivityManager.getBoundNetworkForProcess();
				if (currentBoundNetwork != null && currentBoundNetwork.equals(mNetwork)) {
					mConnectivityManager.bindProcessToNetwork(null);
				}
				mLocked = false;
			}
		}
		return mLocked;
    }

	@Override
	public String getPaniHeaderInfo() {
        String companyCode = "rcshubmessaging";
		// The header is the network class string built by getNetworkClass.
		String networkPaniInfo = getNetworkClass();
		if ("mci".equals(companyCode)) {
			networkPaniInfo += ";network-provided";
		}
		Log.d(DTAG, "PANI header information: " + networkPaniInfo);
		return networkPaniInfo;
	}

    /**
     * Maps the radio network type to an access type and appends a location suffix when one is
     * known. E.g. LTE with SIM operator "12345", LAC 6699 (0x1A2B) and cell ID 42 gives
     * "3GPP-E-UTRAN;utran-cell-id-3gpp=123451A2B42".
     */
    private String getNetworkClass() {
        int networkType = mTelephonyManager.getNetworkType();
        String cellularNetworkType = "Unknown";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                cellularNetworkType = "3GPP2-1X";
                // The CDMA suffix already starts with its own ";ci-3gpp2=" key, so it is appended
                // as it is, unlike the GSM-family cases.
                String suffix = getCDMANetworkLocation();
    			if (!suffix.isEmpty()) {
	        		cellularNetworkType = cellularNetworkType + suffix;
	        	}
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                cellularNetworkType = "3GPP-GERAN";
                String suffix = getGSMNetworkLocation();
    			if (!suffix.isEmpty()) {
	        		cellularNetworkType = cellularNetworkType + ";cgi-3gpp=" + suffix;
	        	}
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                cellularNetworkType = "3GPP-UTRAN";
                String suffix = getGSMNetworkLocation();
    			if (!suffix.isEmpty()) {
	        		cellularNetworkType = cellularNetworkType + ";utran-sai-3gpp=" + suffix;
	        	}
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                cellularNetworkType = "3GPP-E-UTRAN";
                String suffix = getGSMNetworkLocation();
    			if (!suffix.isEmpty()) {
	        		cellularNetworkType = cellularNetworkType + ";utran-cell-id-3gpp=" + suffix;
	        	}
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default: {
                cellularNetworkType = "Unknown";
                break;
            }
        }
        return cellularNetworkType;
    }

    private String getGSMNetworkLocation() {
        String suffix = "";
        final String ope = mTelephonyManager.getSimOperator();
        // At least four characters are needed: three for the MCC and at least one for the MNC.
        if (ope == null || ope.length() < 4) {
            return suffix;
        }
        final String mnc = ope.substring(3);
        final String mcc = ope.substring(0, 3);
        // Null when location permission is missing or the phone type is not GSM.
        GsmCellLocation currentLocation =(GsmCellLocation) getCellLocation(TelephonyManager.PHONE_TYPE_GSM);
        if (mcc != null && mcc.length() > 0) {
            suffix = mcc;
            Log.d(DTAG, "PANI MCC value: " + mcc);
            if (mnc != null && mnc.length() > 0) {
	        	suffix = suffix + mnc;
                Log.d(DTAG, "PANI MNC value: " + mnc);
                // Without a usable LAC, the whole suffix is dropped, even though MCC and MNC are
                // known, so the caller appends nothing.
                if (currentLocation == null || currentLocation.getLac() == -1) {
                    Log.d(DTAG, "Cell location null return empty");
                    return "";
                }
                if (currentLocation != null) {
                    Log.d(DTAG, "PANI LAC value: " + currentLocation.getLac());
                    // The LAC is padded to four uppercase hex digits while the cell ID is appended
                    // in decimal, e.g. LAC 255 becomes "00FF" and cell ID 42 stays "42".
                    final String lacHex = String.format("%04X", currentLocation.getLac());   // Hex
                    Log.d(DTAG, "PANI LAC value as HEX: " + lacHex);
                    if (lacHex != null) {
                        suffix = suffix + lacHex;
                    }
                    // A cell ID of -1 is left out, so the suffix then ends at the LAC.
                    if ( currentLocation.getCid() != -1) {
                    	Log.d(DTAG, "PANI CELLID value: " + currentLocation.getCid());
                        suffix = suffix + currentLocation.getCid();
                    }
                }
            }
        } else {
            Log.d(DTAG, "mcc mnc are empty return empty");
            return "";
        }
        return suffix;
    }

    private String getCDMANetworkLocation() {
        String suffix = "";
        // Null unless location permission is granted and the phone type is CDMA, in which case the
        // suffix stays empty.
        CdmaCellLocation currentLocation =(CdmaCellLocation) getCellLocation(TelephonyManager.PHONE_TYPE_CDMA);
        if (currentLocation != null) {
            suffix = suffix + ";ci-3gpp2=";
            // Each part is four hex digits and -1 becomes "0000"; e.g. system ID 300, network ID 5
            // and base ID 16 give ";ci-3gpp2=012C0005" + "0000" + "0010".
            String sysId = idAsString(currentLocation.getSystemId());
            Log.d(DTAG, "CDMA system ID: " + sysId);
            suffix = suffix + sysId;
            String netId = idAsString(currentLocation.getNetworkId());
            Log.d(DTAG, "CDMA network ID: " + netId);
            suffix = suffix + netId;
            suffix = suffix + "0000";// SectorID not defined in Android API
            String baseId = idAsString(currentLocation.getBaseStationId());
            Log.d(DTAG, "CDMA baseStation ID: " + baseId);
            suffix = suffix + baseId;
        }
        return suffix;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void updateNetworkRegistration() {
        // Unregistering first lets a change of priority or of enabled state replace a request with
        // a passive listener or the reverse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mNetworkCallback != null) {
				mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
				mNetworkCallback = null;
			}
			// Registers again while enabled, so network changes keep being tracked when ready.
			if (getEnabled()) {
				if (mNetworkCallback == null) {
					mNetworkCallback = new MobileDataNetworkCallback();
					// requestNetwork asks the system to bring up and keep cellular data, while
					// registerNetworkCallback only observes it.
					if (hasPriority() && hasPermission()) {
						mConnectivityManager.requestNetwork(mNetworkRequest, mNetworkCallback);
					} else {
						mConnectivityManager.registerNetworkCallback(mNetworkRequest, mNetworkCallback);
					}
				}
			}
		} else {
			// Below Lollipop there is no callback, so each call takes a new snapshot of the active
			// network.
			refreshKitkatNetworkInfo();
		}
	}

    @Override
    public void setHasPriority(boolean hasPriority) {
		// Re-registers only on a real change, since each registration tears down the previous
		// callback.
		if (hasPriority() != hasPriority) {
			super.setHasPriority(hasPriority);
			updateNetworkRegistration();
		}
	}

    /**
     * Returns null unless location permission is granted and the device's phone type equals the
     * requested one.
     */
    private CellLocation getCellLocation(int phonetType) {
		CellLocation cellLocation = null;
		if (Permissions.hasLocationPermissions()) {
			if (mTelephonyManager.getPhoneType() == phonetType) {
				cellLocation = mTelephonyManager.getCellLocation();
			}
		}
		return cellLocation;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MobileDataNetworkCallback extends ConnectivityManager.NetworkCallback {

    	/**
    	 * Posts to the main looper so that connectivityUpdated runs on the main thread, whatever
    	 * thread delivers the network callbacks.
    	 */
    	final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				connectivityUpdated();
			}
		};

        private void doConnectivityUpdated(@Nullable Network network) {
			// mNetwork is written before the post, so the connection manager sees the new network
			// when the update runs.
			mNetwork = network;
			handler.post(updateRunnable);
		}


        @Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onAvailable");
			doConnectivityUpdated(network);
			
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			super.onCapabilitiesChanged(network, networkCapabilities);
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onCapabilitiesChanged");
			doConnectivityUpdated(network);
		}

		@Override
		public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
			super.onLinkPropertiesChanged(network, linkProperties);
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onLinkPropertiesChanged");
			doConnectivityUpdated(network);
		}

		@Override
		public void onLosing(Network network, int maxMsToLive) {
			super.onLosing(network, maxMsToLive);
			// unlock runs before mNetwork is cleared, because it only unbinds while mNetwork is
			// non-null.
			unlock();
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onLosing msToLive: " + maxMsToLive );
			// A losing network is treated as gone right away, so the state turns MISSED before the
			// loss itself.
			doConnectivityUpdated(null);
			
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			unlock();
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onLost");
			doConnectivityUpdated(null);
		}

		@Override
		public void onUnavailable() {
			super.onUnavailable();
			Log.d(DTAG, "Connectivity update: VCS method, Cellular data onUnavailable");
			doConnectivityUpdated(null);
		}

        
    }

	/**
	 * Only a connected or connecting mobile network counts; e.g. when Wi-Fi is the active network,
	 * mNetworkInfo becomes null and the state is MISSED.
	 */
	private void refreshKitkatNetworkInfo() {
		NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
		final boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.d(DTAG, "MOBILE CONNECTIVITY");
			mNetworkInfo = activeNetwork;
		} else {
			Log.d(DTAG, "IN NOT MOBILE CONNECTIVITY");
			mNetworkInfo = null;
		}
	}
}
