/*
 * Slide that asks the user to exempt the app from background data restrictions through the
 * system's per-app settings screen. It has two stages: REQUEST at first, then DENIED after the
 * user returns from settings without the exemption. In DENIED, forward navigation is allowed and a
 * Next button appears, so the user can skip. The settings result comes back in onActivityResult,
 * which re-reads the real setting rather than trusting the result code.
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

/**
 * TargetApi only suppresses lint for the API 24 settings action used below; it does not stop the
 * fragment from being created on older devices.
 */
@TargetApi(Build.VERSION_CODES.N)
public class PermissionDataSaverFragment extends PermissionFragmentBase {
    private static final String DLOG_TAG = "PermissionDataFragment";
    /**
     * Starts at REQUEST and only ever moves to DENIED, never back, for the life of this fragment
     * instance.
     */
    private Stage mStage = Stage.REQUEST;

    private enum Stage {
        REQUEST,
        DENIED
    }

    public PermissionDataSaverFragment() {
    }

    public static PermissionDataSaverFragment newInstance() {
        return new PermissionDataSaverFragment();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(DLOG_TAG, "onActivityResult req: " + reqCode + " res: " + resultCode);

        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == DATASAVER_OPT_REQ_CODE) {
            Log.d(DLOG_TAG, "onActivityResult DATASAVER_OPT_REQ_CODE");
            // Asks the framework to re-query canGoForward, since the whitelist state may have
            // changed while settings was open.
            updateNavigation();

            if (Permissions.isBackgroundDataWhiteListed()) {
                // setting updated, proceed
                nextSlide();
                return;
            }

            // With two enum values, the default branch cannot be reached. REQUEST moves to DENIED
            // and refreshes navigation again, because canGoForward now returns true. DENIED only
            // redraws the page.
            switch(mStage) {
                case REQUEST:
                    mStage = Stage.DENIED;
                    updateNavigation();
                    refreshState();
                    break;
                case DENIED:
                    refreshState();
                    break;
                default:
                    Log.d(DLOG_TAG, "onActivityResult no state change for mStage: " + mStage);
                    break;
            }
        }
    }

    @Override
    public boolean canGoForward() {
        // Forward is allowed after one refused attempt or once the app is whitelisted. Either
        // condition unlocks it.
        return (mStage == Stage.DENIED || Permissions.isBackgroundDataWhiteListed());
    }


    @Override
    protected void refreshState() {
        Log.d(DLOG_TAG, "refreshState mStage: " + mStage);
        mIcon.setImageResource(R.drawable.ic_perm_data_setting_white_48dp);
        mPrimaryButton.setVisibility(View.VISIBLE);

        mTitleText.setText(R.string.activation_datasaver_title);
        mBodyText.setText( getString(R.string.activation_datasaver_text, getString(R.string.app_name)) );
        switch(mStage) {
            case REQUEST:
                mPrimaryButton.setText(R.string.label_activation_grant_permissions);
                break;
            case DENIED:
                mPrimaryButton.setText(R.string.label_retry);
                mSecondaryButton.setText(R.string.label_next);
                mSecondaryButton.setVisibility(View.VISIBLE);
                break;
        }

        mPrimaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Log.d(DLOG_TAG, "onClick primary");
                Intent sett_intent = new Intent();
                sett_intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                // Targets this app's package through a package: URI, so settings opens the page
                // for this app rather than a general list.
                sett_intent.setData(getIntentUri());
                // The result arrives in onActivityResult under DATASAVER_OPT_REQ_CODE whatever
                // button the user pressed in settings.
                startActivityForResult(sett_intent,DATASAVER_OPT_REQ_CODE);
            }
        });

        mSecondaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                nextSlide();
            }
        });
    }
}
