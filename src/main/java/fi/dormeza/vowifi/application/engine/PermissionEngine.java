/*
 * Watches the app's runtime permissions, and optionally the battery optimization and background
 * data exemptions, and asks the user for whatever is missing. checkPermissions sets ENABLED and
 * clears the reminder when everything is granted. Otherwise it sets ACTIVE and calls updateUI,
 * which launches the permission wizard while the welcome wizard is still needed and posts a
 * notification after that. On Android N and later, a receiver registered in setEnabled(true) and
 * unregistered in setEnabled(false) repeats the full check whenever the Data Saver setting
 * changes. Wizard results arrive through handleUiResult.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.setupwizard.PermissionActivity;
import fi.dormeza.vowifi.application.utils.Permissions;

class PermissionEngine extends GenericEngine {
    private static final String DTAG = "PermissionEngine";

    /**
     * Feeds the intro slide extra of the wizard intent; it becomes false once the notification
     * path is taken, so later launches skip the intro.
     */
    private boolean mShowPermissionWizardSplash = true;
    private BroadcastReceiver mDataSaverReceiver = null;

    PermissionEngine() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Re-check the permissions when the Data Saver settings change.
            mDataSaverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(
                            intent.getAction())) {
                        Log.d(DTAG, "onReceive datasaver prefs changed");
                        // Data Saver changes are ignored while the welcome wizard is still
                        // pending.
                        if (!ApplicationSettings.getNeedWelcomeWizard()) {
                            checkPermissions(true);
                        }
                    }
                }
            };
        }
    }

    /**
     * Registers the Data Saver observer while enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // The receiver exists only on N and later; it is registered before the first check, so
            // a Data Saver change while the wizard is open triggers a recheck.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && mDataSaverReceiver != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
                getContext().registerReceiver(mDataSaverReceiver, filter);
            }
            checkPermissions(true);
        } else {
            setState(GenericEngine.State.DISABLED);
            // The null check keeps pre-N devices, which never created a receiver, away from
            // unregisterReceiver.
            if (mDataSaverReceiver != null) {
                getContext().unregisterReceiver(mDataSaverReceiver);
            }
        }
    }

    @Override
    boolean handleUiResult(int result) {
        switch (result) {
        case UI_RESULT_RELOAD:
            checkPermissions(true);
            break;
        case Activity.RESULT_OK:
            // RESULT_OK triggers no recheck and leaves the state unchanged.
            break;
        case Activity.RESULT_CANCELED:
            // check again, without the battery and background data settings
            checkPermissions(false);
            break;
        default:
            Log.e(DTAG, "handleUiResult unknown result " + result);
            return false;
        }
        return true;
    }

    @Override
    Intent getUiIntent() {
        Intent perm_ui = new Intent(getContext(), PermissionActivity.class);
        perm_ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // True until updateUI first takes the notification path.
        perm_ui.putExtra("fi.rcshub.vowifimessaging.EXTRA_SHOW_INTRO_SLIDE",
            mShowPermissionWizardSplash);
        return perm_ui;
    }

    @Override
    void updateUI() {
        if (ApplicationSettings.getNeedWelcomeWizard()) {
            Log.d(DTAG, "updateUI - starting permission wizard");
            // The NEW_TASK flag in getUiIntent allows this start from a non-activity context.
            getContext().startActivity(getUiIntent());
        } else {
            // User might be ignoring us - lets keep reminding until
            // we get what is needed to function.
            Log.d(DTAG, "updateUI - showing notification");
            // From here on the wizard opens without the intro slide, including when the
            // notification is tapped.
            mShowPermissionWizardSplash = false;
            Context ctx = getContext();
            notify(getUiIntent(),  ctx.getString(
                        R.string.activation_permission_title_error,
                        ctx.getString(R.string.app_name)),
                    PERMISSION_ENGINE_NOTIFICATION_ID);
        }
    }

    private void checkPermissions(boolean checkMetas) {
        if (getEnabled()) {
            boolean need_meta_perms = false;

            if (checkMetas) {
                // Either a missing battery optimization exemption or a missing background data
                // whitelisting makes the exemptions needed.
                need_meta_perms = !Permissions.isBatteryOptimizationIgnored() || !Permissions.isBackgroundDataWhiteListed();
            }
            // A null from checkAll means no runtime permission is missing. Example: all granted
            // but battery optimization still active gives ACTIVE with checkMetas true and ENABLED
            // with checkMetas false.
            if (Permissions.checkAll() == null && need_meta_perms == false) {
                setState(GenericEngine.State.ENABLED);
                cancelNotification(PERMISSION_ENGINE_NOTIFICATION_ID);
            } else {
                Log.d(DTAG, "checkPermissions need to activate");
                // request the missing permissions from the user
                setState(GenericEngine.State.ACTIVE);
                updateUI();
            }
        }
    }
}
