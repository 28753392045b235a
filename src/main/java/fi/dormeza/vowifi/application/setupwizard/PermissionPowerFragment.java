/*
 * Slide that asks the user to exempt the app from battery optimizations. It moves through three
 * stages, REQUEST, DENIED and DENIED_BUT_PROCEED, advancing one step each time the user returns
 * from settings without the exemption. Forward navigation unlocks only in the last stage or once
 * the app is exempt, so the user must be refused twice before skipping. The primary button opens
 * the exemption request, falling back to the app details screen if nothing handles it, and in the
 * last stage it advances instead. The secondary button always opens app details.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.Permissions;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionPowerFragment extends PermissionFragmentBase {
    private static final String DLOG_TAG = "PermissionPowerFragment";
    /**
     * Progresses only forward, one stage per unsuccessful return, and stays at DENIED_BUT_PROCEED
     * after that.
     */
    private Stage mStage = Stage.REQUEST;

    private enum Stage {
        REQUEST,
        DENIED,
        DENIED_BUT_PROCEED
    }

    public PermissionPowerFragment() {
    }

    public static PermissionPowerFragment newInstance() {
        return new PermissionPowerFragment();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(DLOG_TAG, "onActivityResult req: " + reqCode + " res: " + resultCode);

        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == BATTERY_OPT_REQ_CODE) {
            Log.d(DLOG_TAG, "onActivityResult BATTERY_OPT_REQ_CODE");

            // The first update covers an exemption just granted; the second, after the switch, is
            // needed because reaching DENIED_BUT_PROCEED is what flips canGoForward to true.
            updateNavigation();

            if (Permissions.isBatteryOptimizationIgnored()) {
                // setting updated, proceed
                nextSlide();
                return;
            }

            // Traced: the first return without exemption moves to DENIED, showing Retry and
            // Settings. The second moves to DENIED_BUT_PROCEED, showing Next. Later returns only
            // log and keep the stage.
            switch(mStage) {
                case REQUEST:
                    mStage = Stage.DENIED;
                    refreshState();
                    break;
                case DENIED:
                    mStage = Stage.DENIED_BUT_PROCEED;
                    refreshState();
                    break;
                default:
                    Log.d(DLOG_TAG, "onActivityResult no state change for mStage: " + mStage);
                    break;
            }

            updateNavigation();
        }
    }

    @Override
    public boolean canGoForward() {
        // DENIED alone does not unlock forward navigation; only the third stage or an actual
        // exemption does.
        return (mStage == Stage.DENIED_BUT_PROCEED || Permissions.isBatteryOptimizationIgnored());
    }

    @Override
    protected void refreshState() {
        Log.d(DLOG_TAG, "refreshState mStage: " + mStage);
        mIcon.setImageResource(R.drawable.ic_battery_std_white_48dp);
        mPrimaryButton.setVisibility(View.VISIBLE);

        String app_name = getString(R.string.app_name);
        switch(mStage) {
            case REQUEST:
                mTitleText.setText(R.string.activation_background_title);
                mBodyText.setText( getString(R.string.activation_background_text, app_name) );
                mPrimaryButton.setText(R.string.label_activation_grant_permissions);

                break;
            case DENIED:
                // The error title is formatted with the app name. The DENIED and
                // DENIED_BUT_PROCEED stages share it and differ only in body text and primary
                // label.
                mTitleText.setText( getString(R.string.activation_background_title_error, app_name));
                mBodyText.setText( getString(R.string.activation_background_text, app_name) );
                mPrimaryButton.setText(R.string.label_retry);
                mSecondaryButton.setText(R.string.label_settings);
                mSecondaryButton.setVisibility(View.VISIBLE);
                break;
            case DENIED_BUT_PROCEED:
                mTitleText.setText( getString(R.string.activation_background_title_error, app_name));
                // This body string takes the app name twice, once for each placeholder it formats.
                mBodyText.setText(getString(R.string.battery_opt_error_proceed_anyway, app_name, app_name));
                mPrimaryButton.setText(R.string.label_next);
                mSecondaryButton.setText(R.string.label_settings);
                mSecondaryButton.setVisibility(View.VISIBLE);
                break;
        }

        mPrimaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Log.d(DLOG_TAG, "onClick primary");

                // In the last stage the primary button just advances and opens no settings screen.
                if (mStage == Stage.DENIED_BUT_PROCEED)
                    nextSlide();
                else {
                    Intent sett_intent = new Intent();
                    sett_intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    sett_intent.setData(getIntentUri());

                    // resolveActivity returns null when no installed activity handles the
                    // exemption action. The code then falls back to the app details screen for
                    // this package.
                    if (sett_intent.resolveActivity(getContext().getPackageManager()) == null) {
                        Log.e(DLOG_TAG, "onClick no activity for IGN BAT OPTs");
                        sett_intent = new Intent();
                        sett_intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        sett_intent.setData(getIntentUri());
                    }
                    // Whichever screen was opened, its return is handled under
                    // BATTERY_OPT_REQ_CODE, so it counts toward the stage progression.
                    startActivityForResult(sett_intent, BATTERY_OPT_REQ_CODE);
                }
            }
        });

        mSecondaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Intent sett_intent = new Intent();
                sett_intent.setAction(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                sett_intent.setData(getIntentUri());
                // Reuses BATTERY_OPT_REQ_CODE, so returning from app details without the exemption
                // also advances the stage.
                startActivityForResult(sett_intent, BATTERY_OPT_REQ_CODE);
            }
        });

    }
}
