/*
 * Warns during a call that the call might drop. When AlertEngine sends the low-WiFi type, it shows
 * a dialog with a warning icon and plays a low-signal tone. Every intent, first or later, goes
 * through one dispatcher. A cancel-type intent dismisses any shown dialog and finishes, and any
 * other type is logged before finishing.
 */
package fi.dormeza.vowifi.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.AlertEngine;
import fi.dormeza.vowifi.application.engine.AudioManager;
import fi.dormeza.vowifi.application.utils.AlertUtils;

/**
 * Dialog to alert call might drop
 */

public class InCallAlertActivity extends Activity {
    private static final String DTAG = "InCallAlertActivity";
    private AlertDialog mAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent receivedIntent = getIntent();
        handleAlertIntentType(receivedIntent.getIntExtra(AlertEngine.ALERT_INTENT_EXTRA_TYPE, -1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(DTAG, "New INTENT received");
        // A repeated low-signal intent dismisses the current dialog, shows a new one and replays
        // the tone.
        handleAlertIntentType(intent.getIntExtra(AlertEngine.ALERT_INTENT_EXTRA_TYPE, -1));
    }

    private void handleAlertIntentType(int type) {
        if (type == AlertEngine.ALERT_LOW_WIFI_SIGNAL) {
            displayLowSignalAlert();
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

    private void displayLowSignalAlert() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = AlertUtils.getBuilder(this, R.string.alert_call_might_drop_title, R.string.alert_call_might_drop_desc, false)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // finish() only schedules the end of the activity, so the two calls after
                        // it still run. Clearing mAlertDialog stops a later cancel intent from
                        // dismissing a dialog the button already closed.
                        finish();
                        AlertEngine.userCanceledAlert();
                        mAlertDialog = null;
                    }
                })
                .create();
        mAlertDialog.show();
        AudioManager.playWiFiLevelLowTone();
    }
}
