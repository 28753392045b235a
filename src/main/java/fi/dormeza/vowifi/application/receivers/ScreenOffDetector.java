/*
 * Runs a caller-supplied action once the screen has turned off and stayed off for a short delay.
 * enable registers this receiver for screen-off and screen-on broadcasts and wraps the client
 * action in a runnable that re-checks the power manager before running it. onReceive posts that
 * wrapper on screen off and cancels it on screen on, and disable unregisters and drops any pending
 * post. The delay is 800 ms until the first screen-on after enabling, then 250 ms.
 */
package fi.dormeza.vowifi.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import fi.dormeza.vowifi.application.RcsApplication;

public class ScreenOffDetector extends BroadcastReceiver
{

	/** Log tag */
	private final static String DTAG = "ScreenOffDetector";

	/**
	 * Wrapper posted to mHandler on screen off; null while disabled, and replaced on each enable.
	 */
	private Runnable mActionOnScreenOff = null;

	private Runnable mClientRunnable = null;

	private boolean mIsEnabled = false;
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper and runs
	 * the delayed check on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Reset to false on enable and set true by the first screen-on after it, which switches the
	 * screen-off delay from 800 ms to 250 ms.
	 */
	private boolean mScreenActivated = false;

	public boolean isEnabled()
	{
		return mIsEnabled;
	}

	public void enable(Runnable actionOnScreenOff)
	{
		// Stops the receiver being registered a second time and the client action being replaced
		// while enabled.
		if (mIsEnabled) {
			Log.w(DTAG, "enable - ALREADY ENABLED!");
			return;
		}
		Log.d(DTAG, "enable");
		mClientRunnable = actionOnScreenOff;
		mActionOnScreenOff = new Runnable() {
			@Override
			public void run()
			{
				boolean screen_on = getScreenOn();
				Log.d(DTAG, "run  - screen on: " + screen_on);
				// If the screen came back on after the post but before this runs, the client
				// action is skipped.
				if (!screen_on) ScreenOffDetector.this.mClientRunnable.run();
			}
		};
		IntentFilter off_filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// The same receiver is registered under two filters; the single unregisterReceiver in
		// disable removes both registrations.
		RcsApplication.getContext().registerReceiver(this, off_filter);
		IntentFilter on_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		RcsApplication.getContext().registerReceiver(this, on_filter);
		mIsEnabled = true;
		mScreenActivated = false;
	}

	public void disable()
	{
		if (mIsEnabled == false) {
			Log.w(DTAG, "disable - NOT ENABLED!");
			return;
		}
		Log.d(DTAG, "disable");
		RcsApplication.getContext().unregisterReceiver(this);
		mIsEnabled = false;
		// The pending wrapper is cancelled before the reference is cleared, so no client action
		// fires after disable returns.
		mHandler.removeCallbacks(mActionOnScreenOff);
		mActionOnScreenOff = null;
		mClientRunnable = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(DTAG, "onReceive ac: " + intent.getAction() + " act: " + mScreenActivated);
		if (mIsEnabled == false) {
			Log.w(DTAG, "onReceive - NOT ENABLED!");
			return;
		}

		// For example, screen off right after enable runs the check 800 ms later; after one
		// screen-on it runs 250 ms later.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Start timer task after delay
			mHandler.postDelayed(mActionOnScreenOff, mScreenActivated ? 250L
					: 800L);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Cancel timer task
			mHandler.removeCallbacks(mActionOnScreenOff);
			mScreenActivated = true;
		}

	}

	/**
	 * Returns false if the power service lookup throws, so the client action then runs.
	 */
	private boolean getScreenOn()
	{
		boolean result = false;
		try {
			PowerManager powerManager =
					(PowerManager) RcsApplication.getContext().getSystemService(
							Context.POWER_SERVICE);
			result = powerManager.isScreenOn();
		}
		catch (Exception ex) {
			Log.e(DTAG, "getScreenOn", ex);
		}
		return result;
	}

}
