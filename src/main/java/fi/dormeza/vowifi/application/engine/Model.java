/*
 * Drives a fixed chain of engines one at a time from static state, re-evaluated whenever an engine
 * changes state through setState. initModel builds the list once and must run first, since every
 * other method iterates it. doStateUpdate enables the first DISABLED engine and waits while one is
 * ENABLING or DISABLING. When one is ACTIVE, it disables the engines after it from the end
 * backward. Once every engine is ENABLED the service is marked ready, which may launch the main
 * activity, and UI calls are routed to the first ACTIVE engine.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main application class which is responsible for application logic and
 * serves as main point and communication hub for both Service and UI
 * This module should handle all logic and contain minimum platform specific code
 */
public class Model {
	private static final String DTAG = "Model";
	
	/**
	 * Null until initModel, which also uses it as its already-initialized guard.
	 */
	private static ArrayList<GenericEngine> engines = null;
	private static ConnectionManager connectionManager = null;
	private static boolean serviceReady = false;
	/**
	 * Set whenever the chain is found not ready, so the main activity is launched on the next
	 * change to ready.
	 */
	private static boolean needToLaunchMainUi = false;

	public static void initModel() {
		if (engines != null) {
			Log.e(DTAG, "Model already initialized");
			return;
		}

		NotificationEngine.cancelAll();
		
		engines = new ArrayList<>();

		// order of engine definition ensures state of their initialization
		// modules will be enabled in order as they defined
		// Modules will be disabled in backward order as defined
		engines.add(new TutorialEngine());
        // The native client detection engine is only added below Android O, so positions in the
        // chain depend on the API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            engines.add(new NativeClientDetectionEngine());
        }
        engines.add(new DeviceModelDetectionEngine());
		engines.add(new PermissionEngine());
		engines.add(new BootEngine());
		engines.add(new SimEngine());
		engines.add(new Useragent());
		engines.add(new ConfigurationEngine());
		engines.add(new LocationEngine());
		// Also kept in its own field for getConnectionManager, which LocationEngine uses to push
		// header updates.
		connectionManager = new ConnectionManager();
		engines.add(connectionManager);
		engines.add(new PnsEngine());
	}
	
	public static void updateState() {
		doStateUpdate();
	}

	/**
	 * Runs re-entrantly: an engine's setEnabled can call setState and start a nested pass. Each
	 * acting branch returns at once, so the outer pass never continues on stale states.
	 */
	private static void doStateUpdate() {
		for (GenericEngine engine : engines) {
			Log.d(DTAG, "doStateUpdate: " + engine.getClass().getSimpleName() + " state: " + engine.getState());
			switch (engine.getState()) {
				// An ACTIVE engine marks the service not ready, and the backward scan disables
				// only the last later engine still ENABLED, ENABLING or ACTIVE. With A, B
				// (ACTIVE), C and D enabled, D is disabled first; its state change starts a pass
				// that disables C, and that scan then reaches B and stops.
				case ACTIVE:
					setReady(false);
					// find other enabled modules and disable them backward
					for (int active_index = engines.size() - 1; active_index >= 0; active_index--) {
						if (engines.get(active_index) == engine) return;
						switch (engines.get(active_index).getState()) {
							case ENABLED:
							case ENABLING:
							case ACTIVE:
								// procedure of disabling is done backward
								engines.get(active_index).setEnabled(false);
								return;
							case DISABLING:
								return;
						}
					}
					break;
				// An engine mid-transition blocks every later one until it calls setState again.
				case ENABLING:
				case DISABLING:
					return;
				// Only the first DISABLED engine is enabled; later ones wait for the pass its
				// state change starts.
				case DISABLED:
					engine.setEnabled(true);
					return;
				default:
					break;
			}
		}
		// all engines are ready
		Log.d(DTAG, "All modules enabled");
		// Reached only when every engine is ENABLED; the deactivated flag then mirrors the
		// client-enabled setting, which updateUI checks before showing the wizard.
		setReady(true);
		if (ApplicationSettings.getClientEnabled()) {
			ApplicationSettings.setClientDeactivated(false);
		} else {
			Log.d(DTAG, "doStateUpdate: client disable, deactivating");
			ApplicationSettings.setClientDeactivated(true);
		}
	}
	
	/**
	 * Calls getUiPage on each engine until the first ACTIVE one that returns a page; an ACTIVE
	 * engine without a page is skipped.
	 */
	public static SetupWizardPage getPage() {
		for (GenericEngine engine : engines) {
			GenericEngine.State state = engine.getState();
			SetupWizardPage page = engine.getUiPage();
			if (state == GenericEngine.State.ACTIVE && page != null) {
				Log.d(DTAG, "getPage show page for " + engine.getClass().getSimpleName());
				return page;
			} else if (state == GenericEngine.State.ACTIVE && page == null) {
				Log.e(DTAG, "getPage for " + engine.getClass().getSimpleName() + " is NULL");
			} else if (state != GenericEngine.State.ACTIVE && page != null) {
				Log.e(DTAG, "getPage page exists for NON active module " + engine.getClass().getSimpleName());
			}
		}
		Log.d(DTAG,"getPage No Active module found");
		return null;
	}

	public static Intent getEngineIntent() {
		for (GenericEngine engine : engines) {
			Intent engine_intent = engine.getUiIntent();
			if ((engine.getState() == GenericEngine.State.ACTIVE) &&  engine_intent != null) {
				Log.d(DTAG, "getEngineIntent returning intent for " + engine.getClass().getSimpleName());
				return engine_intent;
			} 
		}
		Log.d(DTAG,"getEngineIntent No Active module found");
		return null;
	}	

	public static void resetConfiguration() {
		Log.d(DTAG, "Reseting configuration:");
		// The stored IMSI and MSISDN values are cleared only when the user agent exists.
		if (Useragent.getUseragent() != null) {
			Useragent.getUseragent().resetConfiguration();
			ApplicationSettings.setSelectedIMSI(null);
			ApplicationSettings.setAutoconfigMsisdn(null);
			ApplicationSettings.setAutoconfigImsi(null);
		} else {
			Log.e(DTAG, "Cannot reset configuration, Useragent is not initialized");
		}
	}
	
	static void updateConfiguration() {
		Log.d(DTAG, "Updating configuration");
		for (GenericEngine engine : engines) {
			if (engine instanceof ConfigurationEngine) {
				((ConfigurationEngine)engine).updateConfiguration();
				return;
			}
		}
	}
	
	/**
	 * Only the first ACTIVE engine gets the result; if it returns false, updateUI requests the
	 * wizard again.
	 */
	public static void sendEngineUiResult(int result) {
		for (GenericEngine e : engines) {
			if (e.getState() == GenericEngine.State.ACTIVE) {
				Log.d(DTAG, "sendEngineUiResult " + e.getClass().getSimpleName() + " is active");
				if(!e.handleUiResult(result)) {
					e.updateUI();
				}
				return;
			}
		}
	}

	public static boolean isReady() {
		return serviceReady;
	}

	/**
	 * Acts only on a change, and launches only when the client is enabled and a not-ready pass was
	 * recorded. A chain that never has an ACTIVE engine becomes ready without ever launching.
	 */
	private static void setReady(boolean ready) {
		if (serviceReady != ready) {
			serviceReady = ready;
			Log.d(DTAG, "Service is " + (serviceReady ? "" : "NOT ") + "READY now");
			if (serviceReady && ApplicationSettings.getClientEnabled() && needToLaunchMainUi) {
				Log.d(DTAG, "Launching Main Activity");
				// The launch runs 500 ms later on a Timer thread, and the flag is cleared there.
				new Timer().schedule(new TimerTask() {
					public void run() {
						Context c = RcsApplication.getContext();
						Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						c.startActivity(intent);
						//noinspection AssignmentToStaticFieldFromInstanceMethod
						needToLaunchMainUi = false;
					}
				}, 500);
			}
		}
		// Runs even when the value did not change.
		if (!serviceReady) {
			needToLaunchMainUi = true;
		}
	}

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
