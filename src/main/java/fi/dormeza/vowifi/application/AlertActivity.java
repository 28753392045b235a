/*
 * Shows one-off dialogs chosen by an integer alert type that AlertEngine puts in the launching
 * intent. onCreate and onNewIntent both pass that type to one dispatcher. Each display method
 * first dismisses the dialog held in mAlertDialog, so a later intent replaces the shown dialog
 * rather than stacking another. Pressing OK reports the dismissal to AlertEngine and closes the
 * activity, while a cancel-type intent closes it without that report.
 */
package fi.dormeza.vowifi.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.AlertEngine;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

public class AlertActivity extends Activity {
    private static final String DTAG = "AlertActivity";
    /**
     * Dialog currently shown, or null before the first one; it is tracked so it can be dismissed
     * when replaced or cancelled.
     */
    private AlertDialog mAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent receivedIntent = getIntent();
        // A missing extra yields -1, which falls to the unknown-type branch unless it equals one
        // of the AlertEngine types.
        handleAlertIntentType(receivedIntent.getIntExtra(AlertEngine.ALERT_INTENT_EXTRA_TYPE, -1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(DTAG, "New INTENT received");
        // getIntent() still returns the first intent here, so the new type must be read from the
        // parameter.
        handleAlertIntentType(intent.getIntExtra(AlertEngine.ALERT_INTENT_EXTRA_TYPE, -1));
    }

    private void handleAlertIntentType(int type) {
        if (type == AlertEngine.ALERT_FIRST_CALL_COMPLETED) {
            displayFirstCallCompleted();
        } else if (type == AlertEngine.ALERT_FIRST_REGISTRATION_COMPLETED) {
            displayFirstRegisterCompleted();
        } else if (type == AlertEngine.CANCEL_ALERT) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            finish();
        } else {
            Log.e(DTAG, "Received unknown alert type " + type);
            finish();
        }
    }

    private void displayFirstCallCompleted() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.first_call_completed_layout, null);
        TextView desc1 = dialogLayout.findViewById(R.id.firstCallCompletedDesc1);
        desc1.setText(getString(R.string.alert_first_call_completed_desc1, getString(R.string.app_name)));
        // The 0 gives no message resource; the body text comes from the inflated layout instead.
        AlertDialog.Builder alertDialogBuilder = AlertUtils.getBuilder(this, R.string.app_name, 0, false).setView(dialogLayout)
                .setPositiveButton(getString(R.string.label_ok), new DefaultAlertButtonListener());
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    private void displayFirstRegisterCompleted() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.first_registration_completed_layout, null);
        TextView desc1 = dialogLayout.findViewById(R.id.firstRegistrationCompletedDesc1TextView);
        final String appName;
        // For the "mci" flavor, the WiFi hotspot name fills the name slot of the message, with
        // app_name as the fallback when it is null. Other flavors use app_name.
        if ("mci".equals(BuildConfig.FLAVOR)) {
            String textUserId = NetworkUtils.getWiFiHotspotName(this);
            if (textUserId == null) {
                textUserId = getString(R.string.app_name);
            }
            appName = textUserId;
        } else {
            appName = getString(R.string.app_name);
        }
        desc1.setText(getString(R.string.alert_first_registration_completed_desc1, appName));

        AlertDialog.Builder alertDialogBuilder = AlertUtils.getBuilder(this, R.string.alert_first_registration_completed_title, 0, false)
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.label_ok), new DefaultAlertButtonListener());
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * OK handler for both dialogs: it reports the dismissal to AlertEngine, then finishes the
     * activity.
     */
    private class DefaultAlertButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            AlertEngine.userCanceledAlert();
            finish();
        }
    }
}
