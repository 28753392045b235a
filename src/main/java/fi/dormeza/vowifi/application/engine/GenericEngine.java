package fi.dormeza.vowifi.application.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

/**
 * Generic class for all engines, each engine has to be inherited from this one
 */
public class GenericEngine {
	private static final String DTAG = "GenericEngine";
	
	static final int PERMISSION_ENGINE_NOTIFICATION_ID = 1;
	static final int SIM_ENGINE_NOTIFICATION_ID = 2;
	static final int LOCATION_ENGINE_NOTIFICATION_ID = 3;
	static final int DEFAULT_MSG_ENGINE_NOTIFICATION_ID = 4;
	
	enum State {
		// engine is not enabled yet, Model enables it when the chain reaches it
		DISABLED,
		// this state means that engine is in process of activation.
		// Model cannot proceed to other engines until current one leaves this state
		ENABLING,
		// engine is now enabled, Model can proceed with other engines
		// engine can be set to disable when model check engine states backward however
		// then state has to be set to DISABLING first and after complete DISABLED
		ENABLED,
		// engine is active, Model is waiting for it and cannot proceed with other modules
		// until active engine leaves this state by calling model.updateState() when done
		ACTIVE, 
		DISABLING
		// this state means that engine is in process of disabling itself.
		// Model cannot proceed to other engines until current one leaves this state
	}
	
	public static final int UI_RESULT_OK = 0;
	public static final int UI_RESULT_CANCEL = -1;
	public static final int UI_RESULT_RELOAD = -2;

	/**
	 * Every engine starts DISABLED, so the first Model pass enables the first engine in the chain.
	 */
	private State mState = State.DISABLED;
	private boolean mEnabled = false;
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
	 * them.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	GenericEngine() {
	}

	/**
	 * Default of null means the engine has no wizard page; Model.getPage skips it.
	 */
	SetupWizardPage getUiPage() {
		return null;
	};
	
	Intent getUiIntent() {
		return null;
	};

	/**
	 * Returning false makes Model.sendEngineUiResult call updateUI so the wizard is shown again.
	 */
	boolean handleUiResult(int result) {
		return false;
	}

	/**
	 * Only a real change triggers Model.updateState, which avoids re-entering the state walk on
	 * repeated calls with the same state.
	 */
	void setState(State state) {
		if (mState != state) {
			Log.d(DTAG, this.getClass().getSimpleName() + " state changed " + mState + " => " + state);
			mState = state;
			Model.updateState();
		}
	}
	
	State getState() {
		return mState;
	}
	
	/**
	 * Only stores the flag; subclasses override this to start or stop their work and move State.
	 */
	void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	boolean getEnabled() {
		return mEnabled;
	}
	
	/**
	 * Logs when not ACTIVE but still goes on; the wizard is suppressed only while the client is
	 * deactivated.
	 */
	void updateUI() {
		if (mState != State.ACTIVE) {
			Log.e(DTAG, "Engine is not in ACTIVE state");
		}
		Log.d(DTAG, this.getClass().getSimpleName() + " requests UI update");
		if (!ApplicationSettings.getClientDeactivated()) {
			Log.d(DTAG, "Client activated, WIZARD will be shown");
			SetupWizardActivity.show();
		} else {
			Log.d(DTAG, "Client disactivated, WIZARD is blocked");
		}
	}
	
	static Context getContext() {
		return RcsApplication.getContext();
	}
	
	void notify(Intent intent, String message, int id) {
		notify(intent, message, id, true);
	}

	/**
	 * FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing PendingIntent for
	 * the same intent instead of making a new one.
	 */
	void notify(Intent intent, String message, int id, boolean cancel_available_calls) {
		PendingIntent pending_intent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify(pending_intent, message, id, cancel_available_calls);
	}

	void cancelNotification(int id) {
		NotificationManagerCompat nm = NotificationEngine.getNotificationManager();
		nm.cancel(id);
	}

	void notify(PendingIntent pending_intent, String message, int id, boolean cancel_available_calls) {
		
		Context ctx = getContext();
		
		NotificationCompat.Builder builder = NotificationEngine.getNotificationBuilder(ctx,
				pending_intent,
		        android.R.drawable.stat_notify_error,
				"err",
		        ctx.getString(R.string.app_name),
				false, "fi.rcshub.vowifimessaging.notification.status");

		builder.setContentText(message)
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // By default the calls-available notification is removed so it is not shown next to this
        // error.
        if (cancel_available_calls) {
		    NotificationEngine.cancelWifiCallsAvailableNotification();
        }

		NotificationManagerCompat nm = NotificationEngine.getNotificationManager();
		
		// Reusing an id replaces that engine's earlier notification instead of stacking a new one.
		nm.notify(id, builder.build());
	}

}
