/*
 * Tracks the device's current Wi-Fi connection as one call connection method. While the method is
 * enabled, a broadcast receiver keeps a snapshot of network info, SSID, BSSID and RSSI in step
 * with Wi-Fi and connectivity broadcasts, and reports changes through the inherited
 * connectivityUpdated. getConnectionState grades that snapshot against the settings read by
 * reloadConfiguration: whether flight mode is allowed, and a minimum signal level. The same
 * snapshot feeds the status text and the PANI header value. setEnabled(true) seeds the snapshot
 * and registers the receiver, and setEnabled(false) unregisters the receiver and clears every
 * tracked field.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;

class ConnectionMethodVPS extends ConnectionMethod {
	private static final String DTAG = "ConnectionMethodVPS";

	private final WifiManager					mWifiManager;
	/**
	 * Null whenever Wi-Fi is not the active network or is not connected; isConnected looks only at
	 * this field.
	 */
	private NetworkInfo 						mNetworkInfo;
	/**
	 * Zero stands for "no reading", and getConnectionState treats it as a missing connection.
	 */
	private int									mRSSI;
	private String								mSSID;
	private String								mBSSID;
	private BroadcastReceiver					mNetworkStateNotificationReceiver;
	/**
	 * Set only by reloadConfiguration; until that runs they stay false and 0, so flight mode
	 * grades as bad and no signal floor applies.
	 */
	private boolean 							mUseInFlightMode;
	private int									mMinSignalLevel;
	
	public ConnectionMethodVPS(Context context) {
		super(context);
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
	}

	@Override
	public ConnectionMethodId id() {
		return ConnectionMethodId.CALL_METHOD_VPS;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The null check stops repeated enables from registering a second receiver.
			if (mNetworkStateNotificationReceiver == null) {
				// Seeding from the current connection means the state is known before any
				// broadcast arrives.
				NetworkInfo nwInfo = mConnectivityManager.getActiveNetworkInfo();
				if (nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					mNetworkInfo = nwInfo;
					WifiInfo wi = mWifiManager.getConnectionInfo();
					mRSSI = wi.getRssi();
					mBSSID = wi.getBSSID();
					mSSID = wi.getSSID();
				}
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mNetworkStateNotificationReceiver = new NetworkStateNotificationReceiver();
				mContext.registerReceiver(mNetworkStateNotificationReceiver, filter);
			}
		} else {
			if (mNetworkStateNotificationReceiver != null) {
				mContext.unregisterReceiver(mNetworkStateNotificationReceiver);
				mNetworkStateNotificationReceiver = null;
			}
			mNetworkInfo = null;
			mBSSID = null;
			mSSID = null;
			mRSSI = 0;
		}
	}

	@Override
	public void reloadConfiguration() {
		mUseInFlightMode = ProfileUtils.NetworkSettings.getVpsUseInFlightMode();
		mMinSignalLevel = ProfileUtils.NetworkSettings.getVpsMinSignalLevel();
	}
	
	private boolean isConnected() {
		return (mNetworkInfo != null) && (mNetworkInfo.getState() == State.CONNECTED);
	}
	
	@Override
	public ConnectionState getConnectionState() {
		if (!getEnabled()) {
			return ConnectionState.CONNECTION_DISABLED;
		} else if (!isConnected() || (mRSSI == 0)) {
			return ConnectionState.CONNECTION_MISSED;
		} else if (mFlightMode && !mUseInFlightMode) {
			return ConnectionState.CONNECTION_BAD;
		} else if (mMinSignalLevel != 0 && mRSSI < mMinSignalLevel) {
			return ConnectionState.CONNECTION_BAD;
		} else {
			return ConnectionState.CONNECTION_READY;
		}
	}
	
	private class NetworkStateNotificationReceiver extends BroadcastReceiver {
		/**
		 * Bound to the main looper, so the delayed notification runs on the main thread.
		 */
		private final Handler	handler = new Handler(Looper.getMainLooper());

		/**
		 * connected records whether the last handled update had a tracked connection; pending is
		 * true while a delayed notification is queued.
		 */
		private boolean			connected = false;
		private boolean			pending = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(DTAG, "onReceive:" + action);
			boolean updated = false;
			// updating: mNetworkInfo and mRSSI are set here
			boolean wifiIsActive = false;
			NetworkInfo nwInfo = mConnectivityManager.getActiveNetworkInfo();
			if ((nwInfo != null) && (nwInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				wifiIsActive = true;
			}
			// When another network type is active, or none is, the snapshot is dropped once; later
			// broadcasts find it already null and report nothing.
			if (!wifiIsActive) {
				if(mNetworkInfo != null) {
					Log.d(DTAG, "Active network is not WIFI anymore. Reseting network info ");
					mNetworkInfo = null;
					mBSSID = null;
					mSSID = null;
					mRSSI = 0;
					updated = true;
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiInfo wi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
				// Only a CONNECTED state that carries Wi-Fi info is kept; any other state clears
				// the snapshot.
				if ((ni.getState() == State.CONNECTED) && (wi != null)) {
					mNetworkInfo = ni;
					mBSSID = wi.getBSSID();
					mSSID = wi.getSSID();
					mRSSI = wi.getRssi();
				} else {
					mNetworkInfo = null;
					mBSSID = null;
					mSSID = null;
					mRSSI = 0;
				}
				updated = true;
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				// RSSI broadcasts are ignored while disconnected, so they cannot revive a cleared
				// snapshot.
				if (isConnected()) {
					// A missing extra reads as 0, which getConnectionState then treats as a missed
					// connection.
					int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
					if (rssi != mRSSI) {
						mRSSI = rssi;
						updated = true;
					}
				}
			} else {
				// This branch is reached for CONNECTIVITY_ACTION, the one remaining action in the
				// filter.
				if(wifiIsActive && (mNetworkInfo == null)){
					// Wi-Fi is active but not tracked yet: take its current connection info
					mNetworkInfo = nwInfo;
					WifiInfo wi = mWifiManager.getConnectionInfo();
					mRSSI = wi.getRssi();
					mBSSID = wi.getBSSID();
					mSSID = wi.getSSID();
					updated = true;
				}
			}
			// Broadcasts that leave the fields unchanged send no notification.
			if (!updated) {
				return;
			}
			// While a delayed notification is queued, later updates only change the fields; the
			// queued run reports whatever state holds when it fires.
			if (!pending) {
				final boolean nowConnected = (mNetworkInfo != null);
				// Only a change from no connection to connected is delayed by 500 ms;
				// disconnections and signal changes are reported at once.
				final boolean notify = (nowConnected && !connected);
				if (notify) {
					pending = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(DTAG, "Connectivity update: WLAN: " + getStatusDesc());											
							connectivityUpdated();
							// Computed again at run time because the fields may have changed
							// during the delay.
							connected = (mNetworkInfo != null);
							pending = false;
						}
					}, 500);
				} else {
					Log.d(DTAG, "Connectivity update: WLAN: " + getStatusDesc());					
					connectivityUpdated();
				}
				// Set right away, so the next update compares against the new state even before
				// the delayed run finishes.
				connected = nowConnected;
			}
		}
	}

	@Override
	public String getPaniHeaderInfo() {

		// For BSSID "aa:bb:cc:dd:ee:ff" the result is "IEEE-802.11;i-wlan-node-id=aabbccddeeff"; a
		// null or empty BSSID leaves plain "IEEE-802.11".
		String headerString = "IEEE-802.11";
		if (mBSSID != null && mBSSID.length() > 0) {
			headerString += ";i-wlan-node-id=";
			String bssidNoDots = mBSSID.replace(":", "");
			headerString += bssidNoDots;
		}
		if ("rcshubmessaging".equals("mci"))
		{
			String paniNetworkClass = getNetworkClass();
			if (paniNetworkClass != null && paniNetworkClass.length() > 0) {
				headerString += ";" + paniNetworkClass;
			}
		}
		Log.d(DTAG, "PANI header information: " + headerString);

		return headerString;
	}
	
	private String getNetworkClass() {
		String panid = "";

		String gsm3gpp = "utran-cell-id-3gpp=";
		String cdma3gpp2 = "ci-3gpp2=";
		String netprovided = ";network-provided";

		String networkoperator = mTelephonyManager.getSimOperator();

		if (networkoperator == null || networkoperator.length() < 4) {
			return "";
		}

		String mnc_str = networkoperator.substring(3);
		String mcc_str = networkoperator.substring(0, 3);

		if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			Log.d(DTAG, "GSM phone use GsmCellLocation");
			panid = gsm3gpp;
			// get location
			GsmCellLocation location = (GsmCellLocation) mTelephonyManager.getCellLocation();
			String mcc = mcc_str;
			if (mcc.length() <= 0) {
				Log.d(DTAG,"mcc mnc are empty remove " + gsm3gpp + " parameter from header");
				return "";
			}

			Log.d(DTAG, "PANI MCC value: " + mcc);
			String value = mcc;
			String mnc = mnc_str;
			if (mnc.length() > 0) {
				value += mnc;
				Log.d(DTAG, "PANI MNC value: " + mnc);

				if (location != null && location.getLac() != -1) {
					Log.d(DTAG, "PANI LAC value: " + location.getLac());

					// LAC is in hex
					String hexLac = String.format("%04X", location.getLac());
					Log.d(DTAG, "PANI LAC value as HEX: "+ hexLac);
					panid += value + hexLac;
				} else {
					Log.d(DTAG, "Cell location null remove " + gsm3gpp + " parameter from header ");
					return "";
				}
				if (location.getCid() != -1) {
					Log.d(DTAG, "PANI CELLID value: " + location.getCid());
					panid += location.getCid();
				}
			}
		} else if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

			Log.d(DTAG, "CDMA phone use CDMACellLocation");
			panid = cdma3gpp2;

			CdmaCellLocation location = (CdmaCellLocation) mTelephonyManager.getCellLocation();

			String sid = idAsString(location.getSystemId());
			Log.d(DTAG, "CDMA system ID: " + sid);
			panid += sid;

			String nid = idAsString(location.getNetworkId());
			Log.d(DTAG, "CDMA network ID: " + nid);
			panid += nid;

			panid += "0000";

			String bid = idAsString(location.getBaseStationId());
			Log.d(DTAG, "CDMA baseStation ID: " + bid);
			panid += bid;

		} else {
			Log.d(DTAG, "SIP or no Phone capability return empty");
			return "";
		}

		panid += netprovided;

		return panid;
	}	
	
	@Override
	public String getStatusDesc() {
		if (!getEnabled()) {
			return "Disabled";
		}
		// Unlike getConnectionState, this reports a zero RSSI as a signal level rather than as no
		// network.
		if (!isConnected()) {
			return "No WIFI network";
		}
		String res = "Signal level = " + mRSSI + " dBm";
		// With 101 levels the result falls in 0..100, which is shown as a percentage.
		int level = WifiManager.calculateSignalLevel(mRSSI, 101);
		res += " (" + level + "%)";
		// The SSID is shown when known, with the BSSID in parentheses after it; without an SSID,
		// the BSSID appears alone on its line.
		if (TextUtils.isEmpty(mSSID)) {
			if (!TextUtils.isEmpty(mBSSID)) {
				res += "\n" + mBSSID;
			}
		} else {
			res += "\n" + mSSID;
			if (!TextUtils.isEmpty(mBSSID)) {
				res += " (" + mBSSID + ")";
			}
		}
		if (mFlightMode) {
			res += "\n" + "Flight mode";
		}
		return res;
	}
	
	@Override
	public String getSettingsDesc() {
		// Returns an empty string when both settings are at their defaults, flight mode allowed
		// and no floor.
		String res = "";
		if (!mUseInFlightMode) {
			res += "Do not use in flight mode\n";
		}
		if (mMinSignalLevel != 0) {
			res += "Min signal level: " + mMinSignalLevel + " dBm";
		}
		return res;
	}
}
