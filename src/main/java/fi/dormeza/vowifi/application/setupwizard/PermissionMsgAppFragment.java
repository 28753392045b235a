/*
 * Slide that tries to make the app the default messaging app. It first ensures the messaging
 * runtime permissions are granted. Once they are, it checks whether native integration is enabled:
 * if so it advances, otherwise it offers a Yes button that launches the system's change-default
 * intent. Permission results and activity results both call refreshState, which re-checks state
 * and rewires the primary button; the No button advances without changing anything.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.daldenia.messaging.nativeintegration.NativeMessaging;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionMsgAppFragment extends PermissionFragmentBase {
    private static final String DLOG_TAG = "PermissionMsgAppFrag";

    /**
     * Fetched once at construction and used both for the runtime request and for the rationale
     * check.
     */
    private final String[] mPermissions = Permissions.getMessagingPermissions();

    public PermissionMsgAppFragment(){
    }

    public static PermissionMsgAppFragment newInstance() {
        return new PermissionMsgAppFragment();
    }


    /**
     * super.onViewCreated already runs refreshState, which may call nextSlide. The lines below set
     * only the parts refreshState never touches: the icon, the title and the No button.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIcon.setImageResource(R.drawable.ic_sms_white_48dp);
        mTitleText.setText(R.string.activation_default_msgapp_title);
        mPrimaryButton.setVisibility(View.VISIBLE);
        mSecondaryButton.setVisibility(View.VISIBLE);
        mSecondaryButton.setText(R.string.label_no);

        mSecondaryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                nextSlide();
            }
        });
    }

    @Override
    protected void refreshState() {
        // Permissions come first because the default-app step is only offered once every messaging
        // permission is held.
        if (Permissions.hasMessagingPermissions()) {
            Log.d(DLOG_TAG, "refreshState has permissions");
            if (NativeMessaging.nativeIntegrationEnabled(getContext(),
                    BuildConfig.APPLICATION_ID) )
                nextSlide();
            else {
                mBodyText.setText(getString(R.string.activation_default_msgapp_text_setdefault,
                        getString(R.string.app_name)));
                mPrimaryButton.setText(R.string.label_yes);
                mPrimaryButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        Intent i = NativeMessaging.
                                getIntentForDefaultMessagingApp(BuildConfig.APPLICATION_ID);
                        startActivityForResult(i,MESSAGING_APP_REQ_CODE);
                    }
                });
            }
        } else {
            Log.d(DLOG_TAG, "refreshState need permissions");
            mBodyText.setText(R.string.activation_default_msgapp_text_permissions);
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the button
            // then reads Retry instead of Grant.
            boolean block = permissionsBlocked();
            mPrimaryButton.setText(block ? R.string.label_retry : R.string.label_activation_grant_permissions);
            mPrimaryButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    // The outcome arrives in onRequestPermissionsResult, which ignores its
                    // arguments and simply re-reads the state through refreshState.
                    requestPermissions(mPermissions,PERMISSIONS_REQ_CODE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        refreshState();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // The result code is ignored; refreshState re-checks integration and advances only if the
        // app actually became the default.
        if (reqCode == MESSAGING_APP_REQ_CODE) {
            refreshState();
        }
    }


    /**
     * Returns true as soon as any one permission needs a rationale; an empty permission array
     * returns false.
     */
    private boolean permissionsBlocked() {
        for(String p: mPermissions) {
            if (shouldShowRequestPermissionRationale(p))
                return true;
        }
        return false;
    }
}
