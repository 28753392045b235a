/*
 * Enables or disables this engine and reports the result through setState. Enabling first
 * initializes the RCS engine and then video, at most once per process, guarded by a static flag.
 * If either init fails, the error is logged and the flag stays unset, so the next enable tries
 * again.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsVideo;

/**
 * The boot engine setups android system and prepares system for registration.
 *
 */
class BootEngine extends GenericEngine {

    private static final String DLOG_TAG  = "BootEngine";

    /**
     * Static, so all instances share it. It is set only after both inits succeed.
     */
    private static boolean mEngineInitialized = false;

    @Override
    public void setEnabled(final boolean on) {
        super.setEnabled(on);

        if (on) {
            setupEngine();
            setState(State.ENABLED);
        }
        else {
            // Do nothing if disabled.
            setState(State.DISABLED);
        }
    }

    /**
     * Initialize the RCS engine and video once.
     */
    private static
    void setupEngine() {

        if (!mEngineInitialized) {
            int ret = RcsEngine.rcsInit(
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
            );
            // Returning before the flag is set means the next setupEngine call runs rcsInit again,
            // even when video init was the step that failed.
            if (ret != 0) {
                Log.e(DLOG_TAG,"setupEngine engine init failed: "+ret);
                return;
            }
            ret = RcsVideo.videoInit();
            if (ret != 0) {
                Log.e(DLOG_TAG,"setupEngine video init failed: "+ret);
                return;
            }

            // Sets the connection mode to USERAGENT_CONNECTION_MODE_NOT_AVAILABLE after a
            // successful init.
            RcsEngine.setConnectionMode(RcsEngine.ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE);
            mEngineInitialized = true;
        }
    }
}
