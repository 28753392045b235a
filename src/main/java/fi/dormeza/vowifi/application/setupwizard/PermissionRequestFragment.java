/*
 * Shows one wizard slide that asks the user for a set of runtime permissions from a single
 * permission group. The arguments bundle carries the group name and the permission names, and
 * refreshState reads them back and rebuilds the title, body, icon and both buttons from the
 * current mStage. After a denial, checkBlockingStatus moves the stage to DENIED (retry and
 * settings buttons) or BLOCKED (settings button only). Once every permission is granted, the
 * result handler moves on to the next slide, and canGoForward gates manual paging with the same
 * check. Coming back from the app settings screen asks the hosting PermissionActivity to reload
 * the wizard.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import fi.dormeza.vowifi.R;

public class PermissionRequestFragment extends PermissionFragmentBase {
    private static final String DLOG_TAG = "PermissionReqFragment";
    private static final String KEY_ARG_CAT_ID = "PermissionRequestFragment_CATEGORY";
    private static final String KEY_ARG_PERMS_ID = "PermissionRequestFragment_PERMISSIONS";
    private String mCategory;
    private String[] mPermissions;
    /**
     * Starts at REQUEST, so the first render shows only the grant button; only checkBlockingStatus
     * changes it afterwards.
     */
    private Stage mStage = Stage.REQUEST;
    /**
     * The group and the permissions go into the arguments bundle rather than fields, because the
     * framework keeps a fragment's arguments when it re-creates the fragment; refreshState reads
     * them back on every call.
     */
    public static PermissionRequestFragment newInstance(String cat, String[] permissions) {
        PermissionRequestFragment frag = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ARG_CAT_ID, cat);
        args.putStringArray(KEY_ARG_PERMS_ID, permissions);
        frag.setArguments(args);
        return frag;
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, android.content.Intent data) {
        Log.d(DLOG_TAG, "onActivityResult req: " + reqCode + " res: " + resultCode);
        // The base class handles the result first; the wizard reload below runs only for the
        // settings request code.
        super.onActivityResult(reqCode, resultCode, data);
        // Returning from the application settings screen
        if (reqCode == SETTINGS_REQ_CODE) {
            Log.d(DLOG_TAG, "onActivityResult should restart permission wizard totally");
            ((PermissionActivity) getIntroActivity()).requestReload();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Neither requestCode nor grantResults is used: the real state is queried again through
        // hasAllPermissions, so a partial grant counts as a failure. For example, with two
        // permissions of which only one was granted, the code goes to the else branch.
        Log.d(DLOG_TAG, "onRequestPermissionsResult req: " + requestCode + " perms: " + TextUtils.join(", ", permissions));
        if (hasAllPermissions() == true) {
            nextSlide();
        } else {
            // checkBlockingStatus must run before refreshState, because refreshState picks the
            // button labels and visibility from the stage it sets.
            checkBlockingStatus();
            refreshState();
        }
    }
    @Override
    public boolean canGoForward() {
        // The same test that advances the slide after a grant, so paging forward is allowed
        // exactly when every listed permission is held.
        boolean cangofwd = hasAllPermissions();
        Log.d(DLOG_TAG, "canGoForward: " + cangofwd + " group: " + mCategory + " perms: " + (mPermissions == null ? "null" : TextUtils.join(",", mPermissions)));
        return cangofwd;
    }
    @Override
    protected void refreshState() {
        // The fields are reloaded from the arguments on each refresh. mCategory must not be null,
        // because the switch statements in the three getPermissionGroup methods throw
        // NullPointerException on a null String.
        mCategory = getArguments().getString(KEY_ARG_CAT_ID);
        mPermissions = getArguments().getStringArray(KEY_ARG_PERMS_ID);
        Log.d(DLOG_TAG, "refreshState cat: " + mCategory + " perms: " + TextUtils.join(", ", mPermissions));
        mTitleText.setText(getPermissionGroupTitle());
        mBodyText.setText(getPermissionGroupBody());
        mIcon.setImageResource(getPermissionGroupIcon());
        // DENIED shows the retry label and REQUEST shows the grant label; in BLOCKED the button is
        // hidden below anyway.
        mPrimaryButton.setText(mStage == Stage.DENIED ? R.string.label_retry : R.string.label_activation_grant_permissions);
        mPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(DLOG_TAG, "onClick primary");
                // The result arrives in onRequestPermissionsResult, which does not check the
                // code.
                requestPermissions(mPermissions, PERMISSIONS_REQ_CODE);
            }
        });
        // Hidden in BLOCKED because once the user has chosen not to be asked again, Android denies
        // a new request without showing its dialog, and only the settings screen can change the
        // grant.
        mPrimaryButton.setVisibility(mStage == Stage.BLOCKED ? View.GONE : View.VISIBLE);
        mSecondaryButton.setText(R.string.label_settings);
        mSecondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(DLOG_TAG, "onClick secondary");
                Intent sett_intent = new Intent();
                sett_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                sett_intent.setData(getIntentUri());
                // The request code must match the check in onActivityResult, which reloads the wizard
                // when the user comes back from settings.
                startActivityForResult(sett_intent, SETTINGS_REQ_CODE);
            }
        });
        // The settings button appears only after a first denial, that is, in DENIED or BLOCKED.
        mSecondaryButton.setVisibility(mStage != Stage.REQUEST ? View.VISIBLE : View.GONE);
    }
    /**
     * Supported groups map to a drawable. CALENDAR and SENSORS (with a warning) and unknown groups
     * (with an error) return 0, which is not a valid drawable id.
     */
    @DrawableRes private int getPermissionGroupIcon() {
        switch (mCategory) {
        case Manifest.permission_group.CALENDAR:
        case Manifest.permission_group.SENSORS:
            Log.w(DLOG_TAG, "getPermissionGroupIcon group " + mCategory + " not supported");
            return 0;
        case Manifest.permission_group.CAMERA:
            return R.drawable.ic_camera_alt_white_48dp;
        case Manifest.permission_group.CONTACTS:
            return R.drawable.ic_contacts_white_48dp;
        case Manifest.permission_group.LOCATION:
            return R.drawable.ic_location_on_white_48dp;
        case Manifest.permission_group.MICROPHONE:
            return R.drawable.ic_mic_white_48dp;
        case Manifest.permission_group.PHONE:
            return R.drawable.ic_phone_white_48dp;
        case Manifest.permission_group.SMS:
            return R.drawable.ic_sms_white_48dp;
        case Manifest.permission_group.STORAGE:
            return R.drawable.ic_folder_white_48dp;
        default:
            Log.e(DLOG_TAG, "getPermissionGroupIcon unknown group " + mCategory);
            return 0;
        }
    }
    /**
     * Supported groups read a localized string resource; the unsupported and unknown cases return
     * fixed English placeholder texts.
     */
    private String getPermissionGroupTitle() {
        switch (mCategory) {
        case Manifest.permission_group.CALENDAR:
        case Manifest.permission_group.SENSORS:
            Log.w(DLOG_TAG, "getPermissionGroupTitle group " + mCategory + " not supported");
            return "Unused permission group";
        case Manifest.permission_group.CAMERA:
            return getString(R.string.activation_permission_group_camera);
        case Manifest.permission_group.CONTACTS:
            return getString(R.string.activation_permission_group_contacts);
        case Manifest.permission_group.LOCATION:
            return getString(R.string.activation_permission_group_location);
        case Manifest.permission_group.MICROPHONE:
            return getString(R.string.activation_permission_group_microphone);
        case Manifest.permission_group.PHONE:
            return getString(R.string.activation_permission_group_phone);
        case Manifest.permission_group.SMS:
            return getString(R.string.activation_permission_group_sms);
        case Manifest.permission_group.STORAGE:
            return getString(R.string.activation_permission_group_storage);
        default:
            Log.e(DLOG_TAG, "getPermissionGroupIcon unknown group " + mCategory);
            return "Unknown permission group";
        }
    }
    /**
     * Matches getPermissionGroupTitle case by case but returns the explanation text shown under
     * the title.
     */
    private String getPermissionGroupBody() {
        switch (mCategory) {
        case Manifest.permission_group.CALENDAR:
        case Manifest.permission_group.SENSORS:
            Log.w(DLOG_TAG, "getPermissionGroupTitle group " + mCategory + " not supported");
            return "N/A (Unused)";
        case Manifest.permission_group.CAMERA:
            return getString(R.string.activation_permission_explanation_camera);
        case Manifest.permission_group.CONTACTS:
            return getString(R.string.activation_permission_explanation_contacts);
        case Manifest.permission_group.LOCATION:
            return getString(R.string.activation_permission_explanation_location);
        case Manifest.permission_group.MICROPHONE:
            return getString(R.string.activation_permission_explanation_microphone);
        case Manifest.permission_group.PHONE:
            return getString(R.string.activation_permission_explanation_phone);
        case Manifest.permission_group.SMS:
            return getString(R.string.activation_permission_explanation_sms);
        case Manifest.permission_group.STORAGE:
            return getString(R.string.activation_permission_explanation_storage);
        default:
            Log.e(DLOG_TAG, "getPermissionGroupIcon unknown group " + mCategory);
            return "N/A (Unknown)";
        }
    }
    /**
     * Returns false when the array is null and stops at the first permission reported as denied.
     * An empty array has nothing to check, so it yields true.
     */
    private boolean hasAllPermissions() {
        if (mPermissions == null) {
            Log.w(DLOG_TAG, "hasAllPermissions mPermissions are null");
            return false;
        }
        for (String p : mPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
    /**
     * shouldShowRequestPermissionRationale is true only for a permission that was denied but can
     * still be asked for; it is false for granted ones too. Any single true picks DENIED. Example:
     * [A granted, B denied with "don't ask again"] gives false, false, so the stage is BLOCKED.
     */
    private void checkBlockingStatus() {
        boolean blocked = true;
        for (String p : mPermissions) {
            if (shouldShowRequestPermissionRationale(p)) {
                blocked = false;
                break;
            }
        }
        if (blocked == true) {
            mStage = Stage.BLOCKED;
        } else {
            mStage = Stage.DENIED;
        }
    }
    /**
     * REQUEST before any answer, DENIED when a new request can still show the dialog, BLOCKED when
     * only the settings screen can grant the permissions.
     */
    private enum Stage {
        REQUEST, DENIED, BLOCKED
    }
}
