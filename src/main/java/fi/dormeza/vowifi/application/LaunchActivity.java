/*
 * Picks which screen a launcher tap opens, then finishes itself and starts that screen in a new
 * task. With the client enabled, it first clears the deactivated flag. It then prefers the setup
 * wizard when Model has a pending page, next the engine intent that Model holds, and otherwise the
 * resolveClass target of the subclass. With the client disabled, it goes straight to resolveClass.
 */
package fi.dormeza.vowifi.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

/**
 * Activity used by launchers. Depending on current state of client, will either open setup wizard, engine activity or normal activity of client
 */
public abstract class LaunchActivity extends Activity {
    private static final String DTAG = "LaunchActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent newIntent;
        if (ApplicationSettings.getClientEnabled()) {
            Log.d(DTAG, "Launcher, client enabled, need to activate");
            ApplicationSettings.setClientDeactivated(false);
            if (Model.getPage() != null) {
                newIntent = new Intent(this, SetupWizardActivity.class);
            } else if (Model.getEngineIntent() != null) {
                newIntent = Model.getEngineIntent();
            } else {
                newIntent = new Intent(this, resolveClass());
            }
        } else {
            Log.d(DTAG, "Launcher, client disabled, will go to the class");
            newIntent = new Intent(this, resolveClass());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
            finishAndRemoveTask();
        }
        Log.d(DTAG, "Starting activity from launcher: " + newIntent.getComponent());
        // setFlags replaces any flags already on the intent, including an intent taken from
        // Model.getEngineIntent().
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(newIntent);
    }

    /**
     * Subclasses return the activity to open when no wizard page or engine intent takes
     * precedence.
     */
    protected abstract Class<?> resolveClass();
}
