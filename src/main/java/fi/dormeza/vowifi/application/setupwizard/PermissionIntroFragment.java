/*
 * First slide of the sequence, explaining that permissions will be requested. Its only button
 * moves on to the next slide.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;

public class PermissionIntroFragment extends PermissionFragmentBase {
    private static final String DLOG_TAG = "PermissionIntroFragment";

    public static PermissionIntroFragment newInstance() {
        return new PermissionIntroFragment();
    }

    @Override
    protected void refreshState() {
        // The "mci" flavor sets the title and body strings without arguments. Other flavors format
        // them with the app name.
        if (BuildConfig.FLAVOR.equals("mci")) {
            mTitleText.setText(R.string.activation_permission_title);
            mBodyText.setText(R.string.activation_permission_text);
        } else {
            mTitleText.setText(
                    getString(R.string.activation_permission_title, getString(R.string.app_name)));
            mBodyText.setText(
                    getString(R.string.activation_permission_text, getString(R.string.app_name)));
        }

        mIcon.setImageResource(R.drawable.ic_settings_white_48dp);
        // Only the primary button is configured; this slide sets no secondary button text or
        // listener.
        mPrimaryButton.setVisibility(View.VISIBLE);
        mPrimaryButton.setText(R.string.label_next);

        mPrimaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Log.d(DLOG_TAG, "onClick primary");
                nextSlide();
            }
        });
    }
}
