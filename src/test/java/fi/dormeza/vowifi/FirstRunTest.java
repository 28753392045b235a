package fi.dormeza.vowifi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.internal.SettingsActivity;
import fi.dormeza.vowifi.application.setupwizard.CountryPickerActivity;
import fi.dormeza.vowifi.application.setupwizard.PermissionActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.setupwizard.TutorialActivity;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The first run of the app, each on a new phone from the main launcher, driven
 * as its user would through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** A new process of the app on a new phone, started from its main launcher. */
    private static AppHost start() {
        EngineChain.killProcess();
        Phone.setUp();
        AppHost.app().onCreate();
        return new AppHost().launch("LaunchActivityMain");
    }

    private static String text(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    private static boolean shown(AppHost host, int id) {
        return Onboarding.shown(host, id);
    }

    /** The splash, then the tutorial's pages; "Get started" lets the chain go on. */
    @Test
    public void splashThenTutorialThenGetStarted() {
        AppHost host = start();
        assertTrue(host.top() instanceof SetupWizardActivity);
        assertTrue(shown(host, R.string.app_name));
        host.run(2100);
        TutorialActivity tutorial = host.find(TutorialActivity.class);
        assertSame(tutorial, host.top());
        assertEquals(3, tutorial.getCount());
        assertTrue(shown(host, R.string.tutorial_text_page_1));
        host.run(5000);
        assertTrue(shown(host, R.string.tutorial_text_page_2));
        host.click(text(R.string.label_skip)).run(1000);
        assertTrue(shown(host, R.string.tutorial_text_page_3));

        host.click(text(R.string.label_tutorial_get_started)).run(500);
        assertTrue(host.top() instanceof PermissionActivity);
        assertTrue(ApplicationSettings.getNeedWelcomeWizard()); // until a configuration is stored
    }

    /** A model listed in disabled_devices gets the error page, which nothing follows. */
    @Test
    public void blockedModelGetsErrorPage() {
        ShadowBuild.setModel("SM-J120F");
        AppHost host = start();
        Onboarding.until(host, () -> shown(host, R.string.activation_model_detection_title));
        host.run(3000);
        assertTrue(shown(host, R.string.activation_model_detection_title));
        assertTrue(shown(host, R.string.activation_model_detection_body));
        assertEquals(View.GONE, host.top().findViewById(R.id.primary_button).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.secondary_button).getVisibility());
        assertNull(host.find(PermissionActivity.class));
    }

    /**
     * A slide for each missing permission group (none for a granted one), then battery
     * optimisation and Data Saver (on a metered network); granting all moves the chain on.
     */
    @Test
    public void permissionSlidesForWhatIsMissing() {
        AppHost host = start();
        Phone.mobileDataWithDataSaver();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        Onboarding.until(host, () -> host.top() instanceof PermissionActivity);
        List<String> titles = new ArrayList<>();
        for (Slide slide : ((PermissionActivity) host.top()).getSlides()) {
            View page = slide.getFragment().getView();
            titles.add(((TextView) page.findViewById(R.id.permission_fragment_title)).getText().toString());
        }
        assertEquals(9, titles.size());
        assertEquals(text(R.string.activation_permission_title, text(R.string.app_name)), titles.get(0));
        assertEquals(new HashSet<>(asList(text(R.string.activation_permission_group_phone),
                text(R.string.activation_permission_group_contacts),
                text(R.string.activation_permission_group_microphone),
                text(R.string.activation_permission_group_location),
                text(R.string.activation_permission_group_sms),
                text(R.string.activation_permission_group_storage))), new HashSet<>(titles.subList(1, 7)));
        assertEquals(asList(text(R.string.activation_background_title), text(R.string.activation_datasaver_title)),
                titles.subList(7, 9));

        Onboarding.until(host, () -> shown(host, R.string.label_start));
        assertNull(Permissions.checkAll());
        assertTrue(Permissions.isBatteryOptimizationIgnored());
        assertTrue(Permissions.isBackgroundDataWhiteListed());
    }

    /**
     * Activation. Manual settings opens the manual configuration; "Change phone number" gives
     * the number page, whose country comes from the picker and whose invalid number is refused; the
     * PIN typed by hand completes it, the configuration is stored in the engine and the chain goes
     * on to the main screen.
     */
    @Test
    public void activationWithPickedCountryAndTypedPin() {
        AppHost host = start();
        Onboarding.until(host, () -> shown(host, R.string.label_configure));
        host.click(text(R.string.label_manual_settings));
        assertTrue(host.top() instanceof SettingsActivity);
        assertTrue(host.top().getIntent().getBooleanExtra(SettingsActivity.SETTINGS_ACTIVITY_MANUAL_CONFIG, false));
        host.top().onBackPressed();
        host.run(100).click(text(R.string.label_retry)).click(text(R.string.label_configure)).run(500);

        host.click(text(R.string.activation_config_pin_edit_phone_number)).run(100);
        assertTrue(shown(host, R.string.activation_config_msisdn_description));
        host.click(new Locale("", "FI").getDisplayCountry());
        assertTrue(host.top() instanceof CountryPickerActivity);
        host.click(new Locale("", "FR").getDisplayCountry()).run(100);
        EditText number = host.top().findViewById(R.id.msisdn_edit_text);
        assertEquals("33", ((EditText) host.top().findViewById(R.id.country_code_edit_text)).getText().toString());
        number.setText("12345");
        host.click(text(R.string.activation_config_msisdn_label_activate)).run(500);
        assertEquals(text(R.string.activation_config_msisdn_number_is_not_valid_hint), String.valueOf(number.getError()));
        assertNull(FarEnd.pendingPin());
        number.setText("612345678");
        host.click(text(R.string.activation_config_msisdn_label_activate)).run(500);

        EngineChain.enter(host, FarEnd.pendingPin());
        Onboarding.provision(host);
        RcsUseragent ua = Useragent.getUseragent();
        assertEquals("+33612345678", ua.mConfiguration.getOwnNumber());
        assertFalse(ApplicationSettings.getNeedWelcomeWizard());
    }

    /**
     * Location required and turned off: the "location is off" page, whose Settings opens the
     * system's location settings; turned on there, the page waits for a fix, which moves the chain
     * on to the main screen and goes into the PANI header.
     */
    @Test
    public void locationOffThenWaitingThenFixInPaniHeader() {
        AppHost host = start();
        Phone.setLocationEnabled(false);
        Onboarding.until(host, () -> shown(host, R.string.activation_location_disabled_title));
        assertTrue(host.findView(text(R.string.activation_disable_client, text(R.string.app_name))) != null);
        host.click(text(R.string.label_settings));
        Intent settings = host.externalIntents().get(host.externalIntents().size() - 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        Phone.setLocationEnabled(true);
        host.deliverResult(settings, Activity.RESULT_CANCELED, null).run(200);
        assertTrue(shown(host, R.string.activation_location_waiting_title));

        Phone.locationFix(60.1699, 24.9384);
        Onboarding.provision(host);
        assertTrue(FarEnd.header("P-Access-Network-Info").endsWith(";geoloc=60.1699000!24.9384000"));
    }

    /**
     * The chain's order on a first run: tutorial, permissions, activation, location, then the main
     * screen. A launcher opened on the way returns to the step that waits for the user.
     */
    @Test
    public void firstRunFollowsChainOrder() {
        List<String> chain = asList(text(R.string.app_name), "TutorialActivity", "PermissionActivity",
                text(R.string.activation_config_init_title, text(R.string.app_name)),
                text(R.string.activation_location_waiting_title), "MainActivity");
        List<String> steps = new ArrayList<>();
        AppHost host = start();
        Onboarding.until(host, () -> step(host, chain, steps) && shown(host, R.string.label_start));
        host.launch("LaunchActivityMessaging");
        assertTrue(host.top() instanceof SetupWizardActivity);
        assertTrue(shown(host, R.string.label_start));
        Onboarding.until(host, () -> step(host, chain, steps) && host.top() instanceof MainActivity
                && Useragent.isRegistrationValid());
        assertEquals(chain, steps);
    }

    /** Notes the step of the chain on screen (a wizard page by its title), once. */
    private static boolean step(AppHost host, List<String> chain, List<String> steps) {
        Activity top = host.top();
        String step = top == null ? null : top.getClass().getSimpleName();
        if (top instanceof SetupWizardActivity) {
            step = ((TextView) top.findViewById(R.id.title_textview)).getText().toString();
        }
        if (chain.contains(step) && !steps.contains(step)) {
            steps.add(step);
        }
        return true;
    }
}
