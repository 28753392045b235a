/*
 * Abstract slide fragment shared by the permission slides. It inflates one layout holding a title,
 * body, icon and two buttons, binds them to package-private fields and tints them. It then calls
 * refreshState, which each subclass implements to set texts, visibility and click handlers, so the
 * view fields are only usable from onViewCreated onward. The request codes let subclasses tell
 * their own activity or permission results apart.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import fi.dormeza.vowifi.R;

public abstract class PermissionFragmentBase extends SlideFragment {
    private static final String DLOG_TAG = "PermissionFragmentBase";

    /**
     * These view fields stay null until onViewCreated binds them; subclasses read them from
     * refreshState and later callbacks.
     */
    AppCompatTextView mTitleText;
    AppCompatTextView mBodyText;
    AppCompatImageView mIcon;
    Button mPrimaryButton;
    Button mSecondaryButton;

    /**
     * Subclasses match these codes in onActivityResult, so each value must stay distinct.
     */
    static final int SETTINGS_REQ_CODE = 1500;
    static final int PERMISSIONS_REQ_CODE = 1501;
    static final int BATTERY_OPT_REQ_CODE = 1502;
    static final int DATASAVER_OPT_REQ_CODE = 1503;
    static final int MESSAGING_APP_REQ_CODE = 1504;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.permission_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onViewCreated");
        mTitleText = view.findViewById(R.id.permission_fragment_title);
        mBodyText = view.findViewById(R.id.permission_fragment_body);
        mIcon = view.findViewById(R.id.permission_fragment_icon);
        mPrimaryButton = view.findViewById(R.id.permission_fragment_primary_button);
        mSecondaryButton = view.findViewById(R.id.permission_fragment_secondary_button);

        // By default, text uses tint_2 on a tint_1 background; a tint-mode resource value of 2
        // swaps the two colours. The icon always takes the background colour.
        int txtcolor = R.color.tutorial_icon_tint_2;
        int bgcolor = R.color.tutorial_icon_tint_1;

        if (getResources().getInteger(R.integer.tutorial_page_button_tint_mode) == 2) {
            txtcolor = R.color.tutorial_icon_tint_1;
            bgcolor =R.color.tutorial_icon_tint_2;
        }

        mPrimaryButton.setTextColor( ContextCompat.getColor(getContext(), txtcolor) );
        ViewCompat.setBackgroundTintList(mPrimaryButton,
                ColorStateList.valueOf( ContextCompat.getColor(getContext(), bgcolor)) );

        mSecondaryButton.setTextColor( ContextCompat.getColor(getContext(), txtcolor) );
        ViewCompat.setBackgroundTintList(mSecondaryButton,
                ColorStateList.valueOf( ContextCompat.getColor(getContext(), bgcolor)) );

        mIcon.setColorFilter(ContextCompat.getColor(getContext(), bgcolor));

        // Called last, after the views are bound and tinted, so subclass implementations can use
        // every field safely.
        refreshState();
    }

    /**
     * Builds a URI of the form "package:<name>" from this app's package name, which the settings
     * intents use to open this app's own page.
     */
    Uri getIntentUri() {
        return Uri.fromParts("package", getContext().getPackageName(), null);
    }

    protected abstract void refreshState();
}
