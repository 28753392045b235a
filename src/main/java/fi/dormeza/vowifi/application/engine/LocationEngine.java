/*
 * Keeps a current device location for building a geolocation header and, when the configured mode
 * requires a fix, holds the engine chain in ACTIVE until a fresh one arrives. Fixes come from the
 * network and GPS providers through one listener. Each accepted fix is stored statically and in
 * settings, and it pushes a header update to the connection manager. It then stops updates and
 * schedules doRefresh to restart them after the refresh time. In required mode
 * checkIfLocationIsValid is also scheduled for the fix's expiry and calls activate, which posts a
 * notification or requests the setup wizard; setEnabled(false) cancels all of this.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationEngine extends GenericEngine {
	private static final String DTAG = "LocationEngine";
	/**
	 * Used with LOCATION_ENGINE_NOTIFICATION_ID to construct NotificationListener, which receives
	 * taps on this engine's notification.
	 */
	private static final String LOCATION_ENGINE_NOTIFICATION_ACTION =
			"fi.rcshub.vowifimessaging.LOCATION_ENGINE_ACTION";

	/**
	 * Compared with ConfigUtils.locationMode(): DISABLED skips all fetching and header output,
	 * OPTIONAL fetches but lets the engine be ENABLED without a fix, and REQUIRED makes a missing
	 * or expired fix block the chain through activate.
	 */
	public static final int LOCATION_MODE_DISABLED = 0;
	public static final int LOCATION_MODE_OPTIONAL = 1;
	public static final int LOCATION_MODE_REQUIRED = 2;

	/**
	 * With a 1 ms minimum interval and a 10 m minimum distance, updates arrive as often as the
	 * provider allows; fetching is stopped after the first accepted fix anyway.
	 */
	private static final int LOCATION_INTERVAL = 1; // milliseconds
	private static final float LOCATION_DISTANCE = 10; // meters
	
	/**
	 * Static so the static header builder and setLocation share it; seeded from settings in the
	 * constructor and replaced or cleared only through setLocation.
	 */
	private static Location location;
	/**
	 * Returns ";geoloc=<lat>!<lon>", or an empty string when the mode is disabled or no fix is
	 * held.
	 */
	static String getGeolocationHeader() {
		String geoloc_header = "";
		if (ConfigUtils.locationMode() != LOCATION_MODE_DISABLED &&
				location != null) {
			geoloc_header += ";geoloc=";
			// Each coordinate is formatted with 15 decimals in US locale, so the separator is a
			// dot, then cut to its first 10 characters. For example, 60.123456789012345 gives
			// "60.1234567" and -33.5 gives "-33.500000". The 15 decimals keep the string longer
			// than 10 characters.
			geoloc_header += String.format(Locale.US, "%.15f",
					location.getLatitude()).substring(0, 10);
			geoloc_header += "!";
			geoloc_header += String.format(Locale.US, "%.15f",
					location.getLongitude()).substring(0, 10);
		}
		return geoloc_header;
	}

	/**
	 * Every change to the fix, including clearing it with null, is persisted and triggers
	 * updatePaniHeader. The null check covers calls made before Model has created the connection
	 * manager.
	 */
	private static void setLocation(Location location) {
		LocationEngine.location = location;
		ApplicationSettings.setLocation(LocationEngine.location);
		ConnectionManager connectionManager = Model.getConnectionManager();
		if (connectionManager != null) connectionManager.updatePaniHeader();
	}
	
	private final LocationManager manager;
	private NotificationListener mNotificationListener;
	private BroadcastReceiver mLocationProvidersListener;
	/**
	 * Whether listener is registered with the LocationManager, so repeated start and stop calls do
	 * nothing.
	 */
	private boolean started;
	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Mock fixes are dropped entirely, leaving any earlier fix and any pending refresh
			// untouched.
			if (location.isFromMockProvider()) {
				Log.e(DTAG, "Location from MOCK PROVIDER - ignored");
				return;
			}
			// Only network and GPS fixes are accepted; a fix from any other provider is ignored.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER) ||
					location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				Log.d(DTAG, "Location update received " + location);
				Log.d(DTAG, "fix timestamp: " + new Date(location.getTime()) + " cur timestamp: " + new Date());
				setLocation(location);
				// If the engine was blocking the chain waiting for a fix, clearing the
				// notification and returning to ENABLED lets Model continue, and updateUI
				// refreshes the wizard.
				if (getState() == State.ACTIVE) {
					removeNotification();
					setState(State.ENABLED);
					updateUI();
				}
				// One accepted fix is enough; updates stay stopped until doRefresh restarts them.
				stop();
				// Schedule next refresh
				long delay = Math.max(0, location.getTime() +
						ProfileUtils.locationRefreshTime() * 1000 - System.currentTimeMillis());
				// The refresh is timed from the fix time, not from now, and clamped at zero. With
				// a 300 s refresh time and a fix taken 20 s ago, the delay is 280000 ms; a fix
				// older than 300 s refreshes at once.
				Log.d(DTAG, "doRefresh scheduled at " +
						new Date(System.currentTimeMillis() + delay));
				mHandler.postDelayed(doRefresh, delay);
				// Any earlier validity check is removed before posting a new one, so only one is
				// pending. Its delay uses the validity time with the same clamping.
				if (ConfigUtils.locationMode() == LOCATION_MODE_REQUIRED) {
					// Check that location will be valid when this refresh expires
					mHandler.removeCallbacks(checkIfLocationIsValid);
					delay = Math.max(0, location.getTime() +
							ProfileUtils.locationValidityTime() * 1000 - System.currentTimeMillis());
					Log.d(DTAG, "checkIfLocationIsValid scheduled at " +
							new Date(System.currentTimeMillis() + delay));
					mHandler.postDelayed(checkIfLocationIsValid, delay);
				}
			}
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(DTAG, "onStatusChanged");
		}

		public void onProviderEnabled(String provider) {
			Log.d(DTAG, "Provider enabled");
		}

		public void onProviderDisabled(String provider) {
			Log.d(DTAG, "Provider disabled");
		}
	};

	/**
	 * Drops an expired fix and restarts fetching; if neither provider is enabled it re-posts
	 * itself after the refresh time instead.
	 */
	private final Runnable doRefresh = new Runnable() {
		@Override
		public void run() {
			Log.d(DTAG, "doRefresh");
			// Remove current location if it is not valid anymore
			Location loc = getLocation();
			if (loc != null) {
				Date now = new Date();
				// The expiry rule used throughout: a fix is valid until its time plus
				// locationValidityTime seconds.
				if (now.getTime() > (loc.getTime() + ProfileUtils.locationValidityTime() * 1000)) {
					Log.d(DTAG, "Location outdated and will be removed");
					setLocation(null);
				}
			}

			// Start find location
			if (hasLocationProviders()) {
				LocationEngine.this.start();
			} else {
				Log.d(DTAG, "Position providers disabled, cannot get fix now");
				// Re-schedule
				int delay = ProfileUtils.locationRefreshTime();
				Log.d(DTAG, "doRefresh scheduled at " +
						new Date(System.currentTimeMillis() + delay * 1000L));
				// The refresh time is in seconds and is converted to milliseconds for the handler.
				mHandler.postDelayed(doRefresh, delay * 1000);
			}
		}
	};

	/**
	 * Re-arms itself until the stored fix expires. When no fix is held, delay stays -1 and, like
	 * an expired fix, leads to activate.
	 */
	private final Runnable checkIfLocationIsValid = new Runnable() {
		@Override
		public void run() {
			Log.d(DTAG, "checkIfLocationIsValid");
			long delay = -1;
			Date now = new Date();
			// Check that we still have a valid location
			Location loc = getLocation();
			if (loc != null) {
				// Validity 600 s with a fix taken 100 s ago gives 500000 ms until the next check.
				delay = loc.getTime() + ProfileUtils.locationValidityTime() * 1000 - now.getTime();
			}
			if (delay > 0) {
				Log.d(DTAG, "checkIfLocationIsValid - current location is OK");
				Log.d(DTAG,"checkIfLocationIsValid scheduled at: " +
						new Date(System.currentTimeMillis() + delay));
				mHandler.postDelayed(checkIfLocationIsValid, delay);
			} else {
				Log.d(DTAG, "Location is not valid anymore");
				activate();
			}
		}
	};
	
	/**
	 * The stored fix is restored so a header can be built before any new fix arrives; its expiry
	 * is not checked until hasLocation runs.
	 */
	LocationEngine() {
		location = ApplicationSettings.getLocation();
		manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		if (b) {
			// With the mode disabled the engine becomes ENABLED at once, without listening or
			// fetching.
			int locationMode = ConfigUtils.locationMode();
			if (locationMode == LOCATION_MODE_DISABLED) {
				setState(State.ENABLED);
			} else {
				// Listen for changes of the enabled location providers
				if (mLocationProvidersListener == null) {
					// Registered only once per enable; setEnabled(false) unregisters it and resets
					// the field, so the next enable registers a new one.
					IntentFilter filter = new IntentFilter();
					filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
					mLocationProvidersListener = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							Log.d(DTAG, "Location providers updated");
							// When a provider comes back, fetching restarts. When providers are
							// switched off, fetching stops and a refresh is posted to retry later.
							// In both cases the notification text and the wizard are updated to
							// match.
							if (hasLocationProviders()) {
								Log.d(DTAG, "Position providers enabled");
								start();
							} else {
								stop();
								// Re-schedule
								int delay = ProfileUtils.locationRefreshTime();
								Log.d(DTAG, "Position providers disabled");
								Log.d(DTAG, "doRefresh scheduled at " +
										new Date(System.currentTimeMillis() + delay * 1000));
								mHandler.postDelayed(doRefresh, delay * 1000);
							}
							updateNotification();
							updateUI();
						}
					};
					getContext().registerReceiver(mLocationProvidersListener, filter);
				}

				// hasLocation may adopt the providers' last known fixes, and it clears an expired
				// one.
				if (hasLocation()) {
					setState(State.ENABLED);
					if (locationMode == LOCATION_MODE_REQUIRED) {
						// Check that location will be valid when this refresh expires and schedule
						// then re-acquire
						long delay = Math.max(0, getLocation().getTime() +
								ProfileUtils.locationValidityTime() * 1000 - new Date().getTime());
						Log.d(DTAG, "checkIfLocationIsValid scheduled at " +
								new Date(System.currentTimeMillis() + delay));
						mHandler.postDelayed(checkIfLocationIsValid, delay);
					}
				} else {
					// Without a valid fix, required mode blocks the chain through activate, while
					// optional mode proceeds as ENABLED.
					if (locationMode == LOCATION_MODE_REQUIRED) {
						activate();
					} else {
						setState(State.ENABLED);
					}
				}
				// Fetching starts in every non-disabled mode, so a new fix is sought even when a
				// valid one was restored.
				start();
			}
		} else {
			// Undoes what setEnabled(true) set up: updates, both pending runnables, the providers
			// receiver and the notification. setState(DISABLED) calls Model.updateState before
			// this cleanup runs.
			setState(State.DISABLED);
			stop();
			mHandler.removeCallbacks(doRefresh);
			mHandler.removeCallbacks(checkIfLocationIsValid);
			if (mLocationProvidersListener != null) {
				getContext().unregisterReceiver(mLocationProvidersListener);
				mLocationProvidersListener = null;
			}
			removeNotification();
		}
	}
	
	@Override
	public SetupWizardPage getUiPage() {
		// A page is offered only while ACTIVE; Model.getPage calls this for every engine.
		if (getState() != State.ACTIVE) return null;
		SetupWizardPage page = new SetupWizardPage();

		Context context = getContext();
		// With a provider enabled the page just waits for a fix. Otherwise it shows an error with
		// a button to the system location settings and another that disables the client and closes
		// the wizard.
		if (hasLocationProviders()) {
			page.title = context.getString(R.string.activation_location_waiting_title);
			page.description = context.getString(R.string.activation_location_waiting_body);
			page.mode = SetupWizardPage.SetupWizardMode.WAITING;
		} else {
			page.title = context.getString(R.string.activation_location_disabled_title);
			page.description = context.getString(R.string.activation_location_disabled_body);
			page.mode = SetupWizardPage.SetupWizardMode.ERROR;
			SetupWizardPage.SetupWizardButton button = page.new SetupWizardButton();
			button.title = context.getString(R.string.label_settings);
			button.intent = new Intent();
			button.intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			button.action = new Runnable() {
				@Override
				public void run() {
					updateNotification();
				}
			};
			page.primaryButton = button;
			SetupWizardPage.SetupWizardButton button2 = page.new SetupWizardButton();
			String app_name = context.getString(R.string.app_name);
			button2.title = context.getString(R.string.activation_disable_client, app_name);
			button2.action = new Runnable() {
				public void run() {
					removeNotification();
					ApplicationSettings.setClientEnabled(false);
					SetupWizardActivity.close();
				}
			};
			page.actionButton1 = button2;
		}
		return page;
	}

	private void updateNotification() {
		Log.d(DTAG, "updateNotification");
		// Posts only after activate has created the listener; the text depends on whether a
		// provider is enabled.
		if (mNotificationListener != null) {
			String message;
			if (hasLocationProviders()) {
				message = getContext().getString(R.string.activation_location_waiting_body);
			} else {
				message = getContext().getString(R.string.activation_location_disabled_body);
			}
			// Passing true also cancels the Wi-Fi calls available notification in
			// GenericEngine.notify.
			notify(mNotificationListener.getIntent(getContext()),
					message, LOCATION_ENGINE_NOTIFICATION_ID, true);
		} else {
			Log.d(DTAG, "updateNotification nothing to update");
		}
	}
	
	/**
	 * There are two ways into ACTIVE. If the engine is already ENABLED and the client is enabled,
	 * a notification is posted instead of the wizard. Otherwise, as during setEnabled(true) while
	 * still DISABLED, the wizard is requested. updateNotification runs before setState(ACTIVE),
	 * which calls Model.updateState.
	 */
	private void activate() {
		if (getState() == State.ENABLED && ApplicationSettings.getClientEnabled()) {
			Log.d(DTAG, "activate - Notify");
			if (mNotificationListener == null) {
				Log.d(DTAG, "activate - register receiver");
				mNotificationListener = new NotificationListener();
			}
			updateNotification();
			setState(State.ACTIVE);
		} else {
			Log.d(DTAG, "activate - Activate");
			setState(State.ACTIVE);
			updateUI();
		}
	}
	
	/**
	 * Unregistering the tap receiver and clearing it also stops updateNotification from reposting.
	 */
	private void removeNotification() {
		Log.d(DTAG, "removeNotification");
		if (mNotificationListener != null) {
			getContext().unregisterReceiver(mNotificationListener);
			mNotificationListener = null;
		}
		cancelNotification(LOCATION_ENGINE_NOTIFICATION_ID);
	}

	/**
	 * Each provider is requested separately, so an exception for one, such as a SecurityException
	 * without permission, does not skip the other.
	 */
	private void start() {
		if (hasLocationProviders() && !started) {
			Log.d(DTAG, "Starting location fetching");
			try {
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, listener);
			} catch (SecurityException e) {
				Log.d(DTAG, "SecurityException", e);
			} catch (Exception e) {
				Log.d(DTAG, "Exception", e);
			}
			try {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, listener);
			} catch (SecurityException e) {
				Log.d(DTAG, "SecurityException", e);
			} catch (Exception e) {
				Log.d(DTAG, "Exception", e);
			}
			started = true;
		}
	}
	
	private void stop() {
		if (started) {
			Log.d(DTAG, "Stopping location fetching");
			manager.removeUpdates(listener);
			started = false;
		}
	}
	
	/**
	 * Reports whether a non-expired fix is held. When none is stored, the newer of the non-mock
	 * network and GPS last known fixes is adopted, with network winning ties: net at 1000 and gps
	 * at 900 picks net. An expired fix is cleared before false is returned, and any exception also
	 * gives false.
	 */
	private boolean hasLocation() {
		try {
			if (getLocation() == null) {
				Location net = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (net != null && net.isFromMockProvider()) net = null;
				if (gps != null && gps.isFromMockProvider()) gps = null;
				if (gps != null && net != null) {
					if (net.getTime() >= gps.getTime()) setLocation(net);
					else setLocation(gps);
				} else if (net != null) {
					setLocation(net);
				} else setLocation(gps);
				if (getLocation() == null) return false;
				Log.d(DTAG, "Location fetched:" + getLocation());
			}
		} catch (SecurityException e) {
			return false;
		} catch (Exception e) {
			Log.d(DTAG, "Exception", e);
			return false;
		}
		Date now = new Date();
		if (now.getTime() > (getLocation().getTime() + ProfileUtils.locationValidityTime() * 1000)) {
			Log.d(DTAG, "Location outdated:" + getLocation().getTime());
			setLocation(null);
			return false;
		}
		Log.d(DTAG, "Has valid location: " + getLocation());
		return true;
	}

	/**
	 * True only when GPS or network is among the enabled providers.
	 */
	private boolean hasLocationProviders() {
		List<String> providers = manager.getProviders(true);
		Log.d(DTAG, "Available providers: " + providers);
		for (String provider : providers) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				return true;
			}
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				return true;
			}
		}
		return false;
	}

	private static Location getLocation() {
		return location;
	}

	/**
	 * Created by activate and registered on construction; a tap on the notification reopens the
	 * wizard and reposts the notification.
	 */
	private class NotificationListener extends EngineNotification {
		NotificationListener() {
			super(LOCATION_ENGINE_NOTIFICATION_ID, LOCATION_ENGINE_NOTIFICATION_ACTION);
			register(getContext());
		}
		@Override protected void handleAction() {
			Log.e(DTAG, "NotificationListener.handleAction");
			// Must precede updateUI, which will not show the wizard while the client is
			// deactivated.
			ApplicationSettings.setClientDeactivated(false);
			updateUI();
			updateNotification();
		}
	}
}
