/*
 * Runs a single Wi-Fi scan on request and tells a listener whether the signal is strong enough for
 * a call. startSignalStrengthScan stores the listener, registers for scan-result broadcasts, wakes
 * the screen with a dim wake lock and starts the scan 200 ms later. onReceive releases the lock
 * and checks signal strength, and sendStatus unregisters before reporting. If the scan cannot be
 * started, false is reported at once and the lock is released. Each call replaces the listener, so
 * only the latest caller hears the result.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import fi.dormeza.vowifi.application.utils.NetworkUtils;

public class WlanScanner extends BroadcastReceiver {

	public interface IWlanScanListener {
		public void handleWlanScanCompleted(boolean hasEnoughSignalStrength);
	}

	private final Context mContext;

	/**
	 * Not cleared after a report; the same listener hears any later result until replaced.
	 */
	private IWlanScanListener mListener = null;

	/**
	 * Held from the start of a scan until the results arrive or the scan fails to start.
	 */
	private PowerManager.WakeLock mScreenWakeLock;

	private final static String DLOG_TAG = "WlanScanBcastReceiver";

	private boolean mIsRegistered = false;

	public WlanScanner(Context context) {
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			Log.d(DLOG_TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
			// Checks isHeld so a late broadcast after the lock was already released does not
			// release it twice.
			if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) mScreenWakeLock.release();

			if (NetworkUtils.isWifiSignalStrengthStrongEnoughForCall(context))
				sendStatus(true);
			else
				sendStatus(false);
		}
	}

	public void startSignalStrengthScan(IWlanScanListener listener) {
		mListener = listener;
		registerReceiver();
		// Turn on screen
		@SuppressWarnings("deprecation")
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Releases a lock still held from an earlier scan before the reference is overwritten, so
		// that lock is not left held.
		if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) mScreenWakeLock.release();
		mScreenWakeLock =
				powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "fi.daldenia.vowifi:WlanScanWakelog");
		mScreenWakeLock.acquire();

		// Need to wait some time before start wlan scan, otherwise scanning
		// doesn't work
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					// On success the result comes later through onReceive; on failure false is
					// reported here and the lock is released.
					if (NetworkUtils.startWlanScan(mContext)) {
						Log.d(DLOG_TAG, "startWlanScan and wait");
						// Screen wake lock is released in onReceive()
					} else {
						sendStatus(false);
						mScreenWakeLock.release();
					}
				} catch (Exception ex) {
					Log.e(DLOG_TAG, "startWlanScan update", ex);
				}
			}
		}, 200L);
	}

	private void registerReceiver() {
		Log.d(DLOG_TAG, "registerReceiver");
		// The flag keeps overlapping scans from registering the receiver twice, and
		// unregisterReceiver checks it before unregistering.
		if (mIsRegistered == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			mContext.registerReceiver(this, intentFilter);
		}
		mIsRegistered = true;
	}

	private void unregisterReceiver() {
		Log.d(DLOG_TAG, "unregisterReceiver");
		if (mIsRegistered) mContext.unregisterReceiver(this);
		mIsRegistered = false;
	}


	/**
	 * Unregisters before calling the listener, so the listener can start a new scan and register
	 * again.
	 */
	private void sendStatus(boolean wifiAvailable) {
		Log.d(DLOG_TAG, "sendStatus - wifiAvailable: " + wifiAvailable);
		unregisterReceiver();
		if (mListener != null) mListener.handleWlanScanCompleted(wifiAvailable);
	}


}
