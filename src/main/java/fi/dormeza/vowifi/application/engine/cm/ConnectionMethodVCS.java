/*
 * Judges whether mobile data can carry traffic, and can bind the app process to that network. From
 * Lollipop on, a MobileDataNetworkCallback either requests or only observes the network described
 * by AbstractNetworkCallback.getNetworkRequest(), depending on priority and permission, and stores
 * the reported Network in mNetwork. Older releases poll the active NetworkInfo into mNetworkInfo
 * instead. getConnectionState filters that network's info by the roaming, EDGE and GPRS settings,
 * lock and unlock bind and release the process network, and getPaniHeaderInfo builds an
 * access-network string from the telephony network type and the cell location.
 */
package fi.dormeza.vowifi.application.engine.cm;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.utils.AbstractNetworkCallback;
import fi.dormeza.vowifi.application.utils.Permissions;

public class ConnectionMethodVCS extends ConnectionMethod {

	private static final String DTAG = "ConnectionMethodVCS";

	/**
	 * These fields are set by reloadConfiguration during the base constructor, before field
	 * initializers run, so they must stay without initializers.
	 */
	private boolean mUseInRoaming;
	private boolean mUseInEdge;
	private boolean mUseInGprs;
	/**
	 * Lollipop and above use network callback
	 */
	private MobileDataNetworkCallback mNetworkCallback;
	/**
	 * Kitkat uses active network info
	 */
	private NetworkInfo mNetworkInfo;
	/**
	 * Network instance
	 * Android 5.0 or more uses this for connection,
	 * and NetworkInfo (android/net/NetworkInfo) for network type and subtype.
	 */
	private Network mNetwork;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	class MobileDataNetworkCallback extends AbstractNetworkCallback {

		/**
		 * Fixed per instance: switching between requesting and observing means replacing the whole
		 * callback, as updateNetworkRegistration does.
		 */
		private final boolean mRequestsNetwork;

		MobileDataNetworkCallback(final boolean requestsNetwork) {
			super(DTAG);
			mRequestsNetwork = requestsNetwork;
		}

		boolean requestsNetwork() {
			return mRequestsNetwork;
		}

		@Override
		protected void doConnectivityUpdated(final @Nullable Network network) {
			// A lost network drops the process binding and the callback itself, so the next
			// updateNetworkRegistration registers a fresh one. unlock runs before mNetwork is
			// cleared because it needs the old network to check the binding.
			if (network == null) {
				unlock();
				mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
				mNetworkCallback = null;
			}
			dumpNetworkInfo(DTAG);
			mNetwork = network;
			// The manager update is posted to the callback's handler instead of being called
			// directly from the callback.
			mHandler.post(updateRunnable);
		}

		/**
		 * Triggered when connectivity changes.
		 */
		final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				connectivityUpdated();
			}
		};
	}

	public ConnectionMethodVCS() {
		super();
	}

	@Override
	public ConnectionMethodId id() {
		return ConnectionMethodId.CALL_METHOD_VCS;
	}

	@Override
	public ConnectionState getConnectionState() {
		if (!getEnabled()) {
			return ConnectionState.CONNECTION_DISABLED;
		} else if (mFlightMode) {
			return ConnectionState.CONNECTION_MISSED;
		} else if (mNetwork == null && mNetworkInfo == null) {
			return ConnectionState.CONNECTION_MISSED;
		}

		// The info can still be null here if the system no longer knows the stored Network.
		NetworkInfo networkInfo = getCurrentNetworkInfo();
		if (networkInfo == null) {
			return ConnectionState.CONNECTION_MISSED;
		}

		if (networkInfo.isRoaming() && !mUseInRoaming) {
			return ConnectionState.CONNECTION_BAD;
		}

		// Subtype 2 is gated by the EDGE setting and subtype 1 by the GPRS setting. Any other
		// subtype passes when roaming is allowed.
		int subType = networkInfo.getSubtype();
		if (2 == subType && !mUseInEdge) {
			return ConnectionState.CONNECTION_BAD;
		} else if (1 == subType && !mUseInGprs) {
			return ConnectionState.CONNECTION_BAD;
		}

		return ConnectionState.CONNECTION_READY;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Repeating the current state does nothing, so the receiver and the callback are not
		// registered twice.
		if (enabled != getEnabled()) {
			super.setEnabled(enabled);
			// The process binding is released while mNetwork is still set, because unlock needs it
			// to compare against the bound network. The base call has already cleared priority, so
			// the registration update below unregisters the callback.
			if (!enabled) {
				unlock();
			}
			updateNetworkRegistration();
		}
	}

	@Override
	public void reloadConfiguration() {
		mUseInEdge = ProfileUtils.NetworkSettings.getVcsUseEDGE();
		mUseInGprs = ProfileUtils.NetworkSettings.getVcsUseGPRS();
		mUseInRoaming = ProfileUtils.NetworkSettings.getVcsUseInRoaming();
	}

	@Override
	public String getStatusDesc() {
		String status = "";
		if (!getEnabled()) {
			status = "Disabled";
		} else if (mFlightMode) {
			status = "Flight mode";
		} else {
			NetworkInfo networkInfo = null;
			if (mNetwork != null || mNetworkInfo != null) {
				networkInfo = getCurrentNetworkInfo();
			}
			if (networkInfo != null) {
				status = networkInfo.getTypeName();
				status += " " + networkInfo.getSubtypeName();
			} else {
				status = "No mobile data connected";
			}
		}
		return status;
	}

	@Override
	public boolean lock() {
		// Locking needs Lollipop or later, a known network and no existing lock. If already
		// locked, it returns true without rebinding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mLocked && mNetwork != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Marshmallow and later use bindProcessToNetwork, while Lollipop uses the static
				// setProcessDefaultNetwork, which the later call replaces.
				mLocked = mConnectivityManager.bindProcessToNetwork(mNetwork);
			} else {
				mLocked = ConnectivityManager.setProcessDefaultNetwork(mNetwork);
			}
		}
		return mLocked;
	}

	@Override
	public boolean unlock() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLocked && mNetwork != null) {
			// Release binding only if the process is still bound to this network
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network network = mConnectivityManager.getBoundNetworkForProcess();
				if (network != null && network.equals(mNetwork)) {
					mConnectivityManager.bindProcessToNetwork(null);
				}
			} else {
				Network network = ConnectivityManager.getProcessDefaultNetwork();
				if (network != null && network.equals(mNetwork)) {
					ConnectivityManager.setProcessDefaultNetwork(null);
				}
			}
			// The lock flag is cleared even when another network owns the binding. If mNetwork is
			// null, the flag stays set and true is returned.
			mLocked = false;
		}
		return mLocked;
	}

	@Override
	public String getPaniHeaderInfo() {
		String ret = getNetworkClass();
		if ("rcshubmessaging".equals("mci")) {
			ret += ";network-provided";
		}
		Log.d(DTAG, "PANI header information: " + ret);
		return ret;
	}

	@Override
	public void updateNetworkRegistration() {
		dumpNetworkInfo(DTAG);
		Log.d(DTAG, "updateNetworkRegistration enabled: " + getEnabled() + " prio: " + hasPriority() + " state: " + getConnectionState());

		if (getEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The network is requested only while this method holds priority and the app has
				// the change-network-state permission. Otherwise it is only observed.
				boolean requestsNetwork = this.hasPriority() && Permissions.hasChangeNetworkStatePermission();

				if (mNetworkCallback != null && mNetworkCallback.requestsNetwork() != requestsNetwork) {
					// Changing between observer and request requires new instance of the callback.
					mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
					mNetworkCallback = null;
				}
				if (mNetworkCallback == null) {
					mNetworkCallback = new MobileDataNetworkCallback(requestsNetwork);
					// requestNetwork asks the system to bring up and keep a matching network,
					// while registerNetworkCallback only reports matching networks that already
					// exist.
					if (requestsNetwork) {
						// Prioritized method requests the network.
						mConnectivityManager.requestNetwork(AbstractNetworkCallback.getNetworkRequest(), mNetworkCallback);
					} else {
						// Otherwise only observe the network.
						mConnectivityManager.registerNetworkCallback(AbstractNetworkCallback.getNetworkRequest(), mNetworkCallback);
					}
				}
			} else {
				// Before Lollipop there are no callbacks, so the state is refreshed only when this
				// method is called.
				refreshKitkatNetworkInfo();
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mNetworkCallback != null) {
					mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
					mNetworkCallback = null;
				}
			}
			// mNetwork is not cleared here, but getConnectionState returns DISABLED first while
			// the method is off.
			mNetworkInfo = null;
		}
	}

	@Override
	public void setHasPriority(boolean priority) {
		// Priority changes re-run registration so that the callback switches between requesting
		// and observing the network.
		if (hasPriority() != priority) {
			super.setHasPriority(priority);
			// Update network request based on priority.
			updateNetworkRegistration();
		}
	}

	private NetworkInfo getCurrentNetworkInfo() {
		NetworkInfo networkInfo = null;
		// Returns null when no network is known. On Lollipop and later it also returns null when
		// the system has no info for mNetwork.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mNetwork != null) {
				networkInfo = mConnectivityManager.getNetworkInfo(mNetwork);
			}
		} else {
			networkInfo = mNetworkInfo;
		}
		return networkInfo;
	}

	/**
	 * Kitkat network refresh
	 */
	@SuppressWarnings("deprecation")
	private void refreshKitkatNetworkInfo() {
		NetworkInfo nwi = mConnectivityManager.getActiveNetworkInfo();
		boolean connected = nwi != null && nwi.isConnectedOrConnecting();

		// Only a connected or connecting mobile-type active network is kept, so an active Wi-Fi
		// network leaves mNetworkInfo null.
		if (connected && nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.d(DTAG, "MOBILE CONNECTIVITY");
			mNetworkInfo = nwi;
		} else {
			Log.d(DTAG, "IN NOT MOBILE CONNECTIVITY");
			mNetworkInfo = null;
		}
	}

	private String getNetworkClass() {
		String ret;
		String data;
		// The type of the current data network picks the access label, and the cell location is
		// appended where one is available. Types not listed give "Unknown" with no location.
		switch (mTelephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				ret = "3GPP2-1X"; // Base station info
				data = getCDMANetworkLocation();
				// The CDMA data already starts with its own ";ci-3gpp2=" key, unlike the GSM
				// cases, which add the key here.
				if (!data.isEmpty()) {
					ret += data;
				}
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				ret = "3GPP-GERAN"; // MCC MNC LAC CID
				data = getGSMNetworkLocation();
				if (!data.isEmpty()) {
					ret += ";cgi-3gpp=" + data;
				}
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				ret = "3GPP-UTRAN"; // MCC MNC LAC CID
				data = getGSMNetworkLocation();
				if (!data.isEmpty()) {
					ret += ";utran-sai-3gpp=" + data;
				}
				break;
			case TelephonyManager.NETWORK_TYPE_LTE: // MCC MNC TAC+ECI
				ret = "3GPP-E-UTRAN";
				data = getGSMNetworkLocation();
				if (!data.isEmpty()) {
					ret += ";utran-cell-id-3gpp=" + data;
				}
				break;
			// This case covers unlisted types, including an unknown network type.
			default:
				ret = "Unknown";
				break;
		}

		return ret;
	}

	private String getGSMNetworkLocation() {
		String data = "";
		String ope = mTelephonyManager.getSimOperator();
		// The SIM operator string must have at least four characters, or no location is produced.
		if (ope != null && ope.length() >= 4) {
			final GsmCellLocation loc = getCellLocation(TelephonyManager.PHONE_TYPE_GSM);

			data = ope;
			Log.d(DTAG, "PANI MCC/MNC value: " + data);
			// Without location permission, without a GSM phone, or with an unknown LAC, the whole
			// location is dropped, even though the operator code is valid.
			if (loc != null && loc.getLac() != -1) {
				Log.d(DTAG, "PANI LAC value: " + loc.getLac());
				String LacHexValue = String.format("%04X", loc.getLac());
				Log.d(DTAG, "PANI LAC value as HEX: " + LacHexValue);

				// LAC is appended as at least four hex digits and CID in decimal. Operator "00101"
				// with LAC 255 and CID 77 gives "0010100FF77".
				data += LacHexValue;

				if (loc.getCid() != -1) {
					Log.d(DTAG, "PANI CELLID value: " + loc.getCid());
					data += loc.getCid();
				}
			} else {
				Log.d(DTAG, "Cell location null return empty");
				return "";
			}
		} else {
			Log.w(DTAG, "getNetworkClass MCC/MNC not valid: " + ope);
			return "";
		}
		return data;
	}

	private String getCDMANetworkLocation() {
		String data = "";
		CdmaCellLocation cdmaCellLocation = getCellLocation(TelephonyManager.PHONE_TYPE_CDMA);
		// A null location, caused by missing permission or a non-CDMA phone, returns an empty
		// string, so the header shows only "3GPP2-1X".
		if (cdmaCellLocation != null) {
			/*
			+---------+---------+--------+----------------+
			| Spare	  |  SID	| NID	 |  BS+BSC+MSC	  |
			+---------+---------+--------+----------------+
			0			8			16				32

			•	SID = Unique number assigned to a carrier system per service provider area.
			•	NID = Identification of regional networks within each carrier system.
			•	BS+BSC+MSC = Id of the Base Station+Base Station Controller+Mobile Switching Center
			(MSC) the mobile is communication with at this time.
			•	Spare = 0
			 */
			data = data + ";ci-3gpp2=";
			// idAsString pads each ID to at least four hex digits and writes -1 as "0000". With
			// SID 5, NID 3 and BS 16, the value is ";ci-3gpp2=0005000300000010".
			String SidHexValue = idAsString(cdmaCellLocation.getSystemId());
			Log.d(DTAG, "CDMA system ID: " + SidHexValue);
			data += SidHexValue;
			String NidHexValue = idAsString(cdmaCellLocation.getNetworkId());
			Log.d(DTAG, "CDMA network ID: " + NidHexValue);
			data += NidHexValue;
			final String spare = "0000";
			data += spare;
			String BsHexValue = idAsString(cdmaCellLocation.getBaseStationId());
			Log.d(DTAG, "CDMA baseStation ID: " + BsHexValue);
			data += BsHexValue;
		}
		return data;
	}
}
