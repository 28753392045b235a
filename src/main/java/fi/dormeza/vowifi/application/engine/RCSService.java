/*
 * Android service whose only behaviour is logging its lifecycle callbacks; it refuses binding and
 * asks to be restarted by the system after being killed.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Sticky service that only logs its lifecycle.
 */
public class RCSService extends Service {
    private static final String DTAG = "RCSService";

    public RCSService() {
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(DTAG, "onBind");
        // A null binder means clients cannot bind; the service is only usable through
        // startService.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(DTAG, "onUnbind");
        // False means onRebind is not requested when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
    }
}
