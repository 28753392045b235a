/*
 * Polls for running Android services whose class names contain any configured native-service
 * string, and turns the result into the engine state that the setup wizard reads. setEnabled(true)
 * starts checkNativeState. That method reschedules itself on mHandler every second while such a
 * service runs, every 30 seconds otherwise, and stops once getEnabled() is false. ACTIVE means a
 * native service was found: getUiPage then returns an error page asking the user to deal with it,
 * and returns null in every other state.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

class NativeClientDetectionEngine extends GenericEngine {
    private static final String DTAG="NativeClientDetection";

    NativeClientDetectionEngine() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Starts the self-rescheduling poll; each run posts the next one.
            checkNativeState();
        } else {
            // Only the state changes here; a poll already posted still runs once, sees
            // getEnabled() false, and posts nothing more.
            setState(GenericEngine.State.DISABLED);
        }
    }

    /**
     * Query which native apps are found to decide whether
     * or not to fire up the client detection page to ask users
     * to disable them first.
     */
    private void checkNativeState() {
        if (getEnabled()) {
            // A short interval while a native service runs, so the page clears soon after the user
            // stops it; it is raised to 30 below when none is found.
            int delay = 1; // seconds
            if (isNativeServiceRunning()) {
                // updateUI is called only on the transition into ACTIVE, so the page is not
                // rebuilt every second while the service keeps running.
                if (this.getState() != GenericEngine.State.ACTIVE) {
                    setState(GenericEngine.State.ACTIVE);
                    updateUI();
                }
            } else {        // if we were already shown...
                // Leaving ACTIVE refreshes the UI so the error page goes away; staying out of
                // ACTIVE just keeps ENABLED without a UI update.
                if (this.getState() == GenericEngine.State.ACTIVE) {
                    setState(GenericEngine.State.ENABLED);
                    updateUI();
                } else {
                    setState(GenericEngine.State.ENABLED);
                }
                // Delay is in seconds and multiplied by 1000 for postDelayed, so 30 becomes 30000
                // ms.
                delay = 30;
            }

            // Post us to the main thread to check again in a while
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNativeState();
                }
            }, delay * 1000);
        } 
    }

    private boolean isNativeServiceRunning() {
        String [] nativeServices = ConfigUtils.getNativeServices();
        // An empty configuration skips the system query and reports no native client.
        if (nativeServices.length == 0) {
            return false;
        }

        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching is a substring test of each
        // class name against each configured entry, so a partial name matches too; the first hit
        // ends the search.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String serviceClass = service.service.getClassName();
            for (String nativeService : nativeServices) {
                if (serviceClass.contains(nativeService)) {
                    Log.d(DTAG, "NATIVE SERVICE FOUND: " + serviceClass);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public SetupWizardPage getUiPage() {
        // Only ACTIVE, set when a native service was found, produces a page; the title string is
        // formatted with the app name.
        if (getState() == GenericEngine.State.ACTIVE) {
            SetupWizardPage page = new SetupWizardPage();
            page.title = getContext().getString(
                    R.string.activation_native_detection_title,
                    getContext().getString(R.string.app_name));
            page.description =
                getContext().getString(R.string.activation_native_detection_description);
            page.mode = SetupWizardPage.SetupWizardMode.ERROR;
            return page;
        }
        return null;
    }
}
