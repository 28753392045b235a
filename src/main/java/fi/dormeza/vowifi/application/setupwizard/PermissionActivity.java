/*
 * Builds a slide sequence that asks only for what the app still lacks. It adds one slide for each
 * permission group that has ungranted required permissions. It then adds a battery-optimization
 * slide and a background-data slide when those exemptions are missing. onCreate hides the
 * framework's back, next and call-to-action buttons, so each slide fragment drives its own
 * navigation. The activity result goes to the engine through Model.sendEngineUiResult, while
 * requestReload sends a reload result instead.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

import fi.dormeza.vowifi.application.engine.GenericEngine;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.utils.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*
This activity guides the user to grant runtime permissions (if needed).
Additionally, it asks to exempt the app from battery optimization and
background data restrictions, if needed.
 */

public class PermissionActivity extends IntroActivity {
    private static final String DLOG_TAG = "PermissionActivity";
    public static final String EXTRA_DEFAULT_MSG_APP_SLIDE =
            "fi.rcshub.vowifimessaging.EXTRA_DEF_MSG_APP_SLIDE";
    /**
     * Read in onCreate; when the extra is absent the intro slide is shown, because the default
     * passed there is true.
     */
    public static final String EXTRA_SHOW_INTRO_SLIDE =
            "fi.rcshub.vowifimessaging.EXTRA_SHOW_INTRO_SLIDE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(false);
        Intent i = getIntent();

        // The intro flag decides only whether PermissionIntroFragment is prepended; loadPages
        // still decides whether any other slides are added.
        loadPages(i.getBooleanExtra(EXTRA_SHOW_INTRO_SLIDE,true));
    }

    @Override
    public Intent onSendActivityResult(int res) {
        Log.d(DLOG_TAG, "onSendActivityResult res " + res);

        // Collapses the framework result into two engine codes: RESULT_OK becomes 0 and any other
        // value, such as a cancel, becomes -1.
        if (res == RESULT_OK)
            Model.sendEngineUiResult(0);
        else
            Model.sendEngineUiResult(-1);

        return super.onSendActivityResult(res);
    }

    /**
     * Closes the wizard and reports GenericEngine.UI_RESULT_RELOAD to the engine, instead of the 0
     * or -1 sent from onSendActivityResult.
     */
    void requestReload() {
        finish();
        Model.sendEngineUiResult(GenericEngine.UI_RESULT_RELOAD);
    }


    /**
     * Slides are added in a fixed order: the optional intro, then one slide per missing permission
     * group, then power, then data saver.
     */
    private void loadPages(boolean show_first) {
        HashMap<String,List<Permissions>> needed = groupPermissions();

        // Both checks are negated, so true here means the exemption is still missing and its slide
        // is needed.
        boolean need_pwr_optimization = !Permissions.isBatteryOptimizationIgnored();
        boolean need_bg_data = !Permissions.isBackgroundDataWhiteListed();

        Log.d(DLOG_TAG, "loadPages showIntro: " + show_first +
                " needed: " + needed.size() +
                " powermgmt: " + need_pwr_optimization +
                " bg data " + need_bg_data );

        // When nothing is missing, no slides are added and nextSlide is called straight away
        // instead of showing an empty wizard.
        if (needed.size() == 0 && !need_pwr_optimization && !need_bg_data) {
            // no permission pages needed, skip
            Log.d(DLOG_TAG, "loadPages no permission pages needed");
            nextSlide();
            return;
        }

        if (show_first)
            buildAndAddSlide(PermissionIntroFragment.newInstance());

        // HashMap iteration order is not defined, so the order of the group slides among
        // themselves can vary between runs.
        for(String cat: needed.keySet()) {
            List<Permissions> perms = needed.get(cat);

            // The fragment receives plain Android permission id strings, one per ungranted
            // permission in this group, for its runtime request.
            String[] android_ids = new String[perms.size()];
            for(int k=0; k<perms.size(); k++) {
                android_ids[k] = perms.get(k).androidId;
            }

            buildAndAddSlide(PermissionRequestFragment.newInstance(cat,android_ids));
        }

        if (need_pwr_optimization) {
            buildAndAddSlide(PermissionPowerFragment.newInstance());
        }

        if (need_bg_data) {
            buildAndAddSlide(PermissionDataSaverFragment.newInstance());
        }
    }

    /**
     * Maps each permission group to the required permissions in it that are not yet granted. For
     * example, if A and B are in group X and C is in group Y, and only B is ungranted, the result
     * is {X: [B]}. A group whose members are all granted gets no entry, so it is rescanned for
     * each of its members and always yields an empty list.
     */
    private static HashMap<String,List<Permissions>> groupPermissions() {
        Set<Permissions> perms = Permissions.getRequired();
        HashMap<String,List<Permissions>> grouped = new HashMap<>();
        List<Permissions> lst;

        for(Permissions p: perms) {
            String k = p.androidGroup;
            Log.d(DLOG_TAG, "groupPermissions checking group: " + k);
            if (!grouped.containsKey(k)) {
                lst = new ArrayList<>();

                for(Permissions ip: perms) {
                    if (ip.androidGroup.equals(k) && !ip.hasPermission()) {
                        Log.d(DLOG_TAG, "groupPermissions adding group: " + ip.androidGroup +
                                " name: " + ip.androidId + " has: " + ip.hasPermission());
                        lst.add(ip);
                    }
                }

                if (!lst.isEmpty()) {
                    grouped.put(k, lst);
                }
            }
        }

        return grouped;
    }


    /**
     * Every slide is wrapped with the same tutorial background colours, so the pages look alike
     * whatever fragment they host.
     */
    private void buildAndAddSlide(Fragment f) {
        addSlide( new FragmentSlide.Builder()
                .background(R.color.tutorial_background)
                .backgroundDark(R.color.tutorial_background_dark)
                .fragment(f)
                .build() );
    }
}
