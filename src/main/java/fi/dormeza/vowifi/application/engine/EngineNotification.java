package fi.dormeza.vowifi.application.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * EngineNotification class provides way to handle broadcast receiving
 */
abstract class EngineNotification extends BroadcastReceiver {
    /**
     * Runs handleAction only for its own action string. Registration and the PendingIntent use the
     * same action.
     */
    private static final String DLOG_TAG = "EngineNotification";
    private final int mNotificationId;
    private final String mAction;

    /**
     * Constructor
     *
     * @param id notification id
     * @param action action to process
     */
    EngineNotification(int id, String action) {
        mNotificationId = id;
        mAction = action;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs every received action at error level, matching or not.
        Log.e(DLOG_TAG, "onReceive action: " + intent.getAction());
        // Check matching against passed action
        if(mAction.equals(intent.getAction())) {
            handleAction();
        }
    }

    /**
     * Get the target intent to be launched by user action
     *
     * @param ctx application context
     * @return PendingIntent to be used as target
     */
    PendingIntent getIntent(Context ctx) {
        Intent intent = new Intent(mAction);
        // The notification id is the request code, so each id keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT reuses it.
        return PendingIntent.getBroadcast(ctx, mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Register the BroadcastReceiver
     *
     * @param ctx application context
     */
    void register(Context ctx) {
        // The receiver stays registered until unregistered, and registering twice on the same
        // context throws no error here.
        ctx.registerReceiver(this, new IntentFilter(mAction));
    }

    /**
     * Execute the notification action
     */
    protected abstract void handleAction();
}
