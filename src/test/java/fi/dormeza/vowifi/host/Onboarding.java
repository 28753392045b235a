package fi.dormeza.vowifi.host;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;

import java.util.function.BooleanSupplier;

/**
 * The first run of the app, driven as its user would through the app's own screens, on the
 * simulated phone: the tutorial ("Get started"), the permission slides (Grant; the system's battery
 * optimisation and Data Saver screens are accepted there), the activation wizard (Start, Configure,
 * the phone number typed if asked, the PIN coming as an SMS from a listed sender), a GPS fix while
 * the wizard waits for the location, until the main screen shows with the user agent registered.
 * Never presses the OK of the main screen's "licence expired" dialog.
 */
public final class Onboarding {
    /** A sender listed in R.array.autoconfig_otp_sms_src. */
    public static final String OTP_SENDER = "+15555550100";
    public static final double LATITUDE = 60.1699;
    public static final double LONGITUDE = 24.9384;
    private static final long TIMEOUT_MS = 60_000;

    private Onboarding() {
    }

    /**
     * A new process of the app on a new phone (nothing kept from an earlier test): starts the main
     * launcher and goes through the first run.
     */
    public static AppHost toMainScreen() {
        EngineChain.killProcess();
        Phone.setUp();
        AppHost.app().onCreate();
        return provision(new AppHost().launch("LaunchActivityMain"));
    }

    /**
     * Goes through the first run from whatever screen of it is shown, until MainActivity is on top
     * and the user agent is registered; fails with the screen it is stuck on.
     */
    public static AppHost provision(AppHost host) {
        return until(host, () -> done(host));
    }

    /**
     * Goes through the first run as {@link #provision} does, but only until the condition holds
     * (it is checked before each step); fails with the screen it is stuck on.
     */
    public static AppHost until(AppHost host, BooleanSupplier condition) {
        String sentPin = null;
        boolean located = false;
        for (long t = 0; !condition.getAsBoolean(); t += 250) {
            if (t > TIMEOUT_MS) {
                throw new AssertionError("first run stuck on " + host.top() + ": " + host.visibleTexts());
            }
            Activity top = host.top();
            EditText number = top == null ? null : top.findViewById(R.id.msisdn_edit_text);
            if (click(host, R.string.label_tutorial_get_started) || click(host, R.string.label_next)
                    || click(host, R.string.label_start) || click(host, R.string.label_configure)) {
                continue;
            } else if (click(host, R.string.label_skip)) {
                host.run(1000); // the pages scroll on to the last one
            } else if (click(host, R.string.label_activation_grant_permissions)) {
                acceptSystemScreen(host);
            } else if (number != null && number.isShown() && number.length() == 0) {
                // the rest of the number after the country code that the wizard shows
                EditText code = top.findViewById(R.id.country_code_edit_text);
                number.setText(Phone.NUMBER.substring(code.length() + 1));
                click(host, R.string.activation_config_msisdn_label_activate);
            } else if (top instanceof SetupWizardActivity && FarEnd.pendingPin() != null
                    && !FarEnd.pendingPin().equals(sentPin)) {
                sentPin = FarEnd.pendingPin();
                Phone.receiveSms(OTP_SENDER, "Your activation code is " + sentPin);
            } else if (!located && shown(host, R.string.activation_location_waiting_title)) {
                located = true;
                Phone.locationFix(LATITUDE, LONGITUDE);
            }
            host.run(250);
        }
        return host;
    }

    private static boolean done(AppHost host) {
        RcsUseragent ua = Useragent.getUseragent();
        return host.top() instanceof MainActivity && ua != null
                && ua.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED;
    }

    /** The system screen the app has just opened, answered as a user allowing what it asks. */
    private static void acceptSystemScreen(AppHost host) {
        if (host.externalIntents().isEmpty()) {
            return;
        }
        Intent screen = host.externalIntents().get(host.externalIntents().size() - 1);
        if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(screen.getAction())) {
            Phone.ignoreBatteryOptimizations();
            host.deliverResult(screen, Activity.RESULT_OK, null);
        } else if (Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS.equals(screen.getAction())) {
            Phone.allowBackgroundData();
            host.deliverResult(screen, Activity.RESULT_CANCELED, null);
        }
    }

    /** Whether a view with that text (a string resource) is shown. */
    public static boolean shown(AppHost host, int text) {
        return host.findView(Phone.context().getString(text)) != null;
    }

    private static boolean click(AppHost host, int text) {
        View view = host.findView(Phone.context().getString(text));
        if (view == null || !view.isEnabled()) {
            return false;
        }
        host.click(Phone.context().getString(text));
        return true;
    }
}
