/*
 * Main screen of the Wi-Fi calling client. It shows the registration status and holds the switches
 * and rows for the client, the status notification, mobile data use, the minimum signal strength
 * and the About and license information. Switch and dialog handlers write their setting, ask the
 * connection manager to reload its configuration where needed, and then updateRegistrationStatus
 * recomputes the status text and color and calls updateUi to enable or grey out the dependent
 * rows. Two broadcast receivers are registered in onCreate and unregistered in onDestroy: one
 * rechecks the license expiry every minute, the other refreshes the status on engine and Wi-Fi
 * changes. The app bar offset listener drives the collapsing title logo and fades the expanded
 * header content.
 */
package fi.dormeza.vowifi.application;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.NotificationEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;
import fi.dormeza.vowifi.application.internal.DevelopmentSettingsActivity;
import fi.dormeza.vowifi.application.internal.SettingsActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.ExpandableImageView;
import fi.dormeza.vowifi.application.utils.NetworkUtils;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    private static final String DTAG = "MainActivity";
    /**
     * Expiry in epoch milliseconds, converted from the engine's seconds in onCreate; 0 means no
     * expiry, which skips the license alerts and hides the license line in the About item.
     */
    private long mEngineLicenseExpiryTime;

    // Used to load and hide the title logo and background image while using
    // as scrolling effect.
    private ExpandableImageView mTitleLogo;
    /**
     * Header background image, hidden once the toolbar is collapsed past
     * PERCENTAGE_TO_HIDE_EXPANDED_CONTENT_BACKGROUND.
     */
    private ImageView mExpandedContentBackground;
    /**
     * Header details, hidden earlier than the background, past
     * PERCENTAGE_TO_HIDE_EXPANDED_CONTENT.
     */
    private FrameLayout mExpandedContent;


    // Used to hide the application icon and title when the Toolbar's collapsed
    // state changes.
    private AppBarLayout mAppBar;

    // An animated background color is used when WiFi call status changes. Hence,
    // we are keeping track of the last seen status background color.
    private int mLastStatusBackground;

    // Listens to AppBarLayout's offset changes and collapses the content title
    // according to the scrolled percentage.
    private final AppBarLayout.OnOffsetChangedListener mAppBarOffsetChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            int maxScroll = appBarLayout.getTotalScrollRange();
            // The result is 0 when fully expanded and 1 when fully collapsed; for example an
            // offset of -150 with a scroll range of 300 gives 0.5, so the logo's expansion level
            // becomes 0.5.
            float percentage = (float) Math.abs(offset) / maxScroll;
            // The offset is dispatched on every layout pass: applying an unchanged level again
            // would request another layout each time, and the screen would never stop laying out.
            if (mTitleLogo.getExpansionLevel() == 1f - percentage) {
                return;
            }
            /**
             * Handle collapsing toolbar appear / disappear
             */
            // Title content
            mTitleLogo.setExpansionLevel(1f - percentage);
            // The same percentage drives the two fade thresholds of the header views.
            updateTitleContentVisibility(percentage);
        }
    };

    private static final int DEFAULT_MESSAGING_APP_REQ = 1000;

    /**
     * At 30% collapse the header details fade out.
     */
    private static final float PERCENTAGE_TO_HIDE_EXPANDED_CONTENT = 0.3f;

    /**
     * The background stays until 80% collapse, so the details disappear well before the image
     * behind them.
     */
    private static final float PERCENTAGE_TO_HIDE_EXPANDED_CONTENT_BACKGROUND = 0.8f;

    /**
     * Receives the per-minute time tick so that the license check is repeated while the screen
     * exists.
     */
    private BroadcastReceiver mTimeReceiver;

    /**
     * Registered in onCreate and unregistered in onDestroy; the null checks there cover the early
     * returns in onCreate that never register it.
     */
    private BroadcastReceiver mServiceStateReceiver;

    /**
     * Counts About taps in debug builds; onResume resets it, so the seven taps must happen within
     * one visit to the screen.
     */
    private int mAboutTapCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // An EXIT extra closes the screen at once. finishAndRemoveTask exists only from Lollipop,
        // so older releases fall back to finish.
        if (launchIntent.getBooleanExtra("EXIT", false)) {
            Log.d(DTAG, "Closing activity: onCreate");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            // Returning before setContentView means no views, listeners or receivers exist, which
            // is why onDestroy checks each field for null.
            return;
        }

        // Skips setup when the activity is already being finished.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.main_activity);

        // Engine specific
        mEngineLicenseExpiryTime = RcsEngine.rcsLicenseExpiryTime() * 1000L;

        // Runs the check once at start. The tick receiver repeats it every minute and, inside the
        // warning window, shows the dialog again each time.
        handleEngineLicenseExpiryTime();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleEngineLicenseExpiryTime();
            }
        };
        registerReceiver(mTimeReceiver, intentFilter);

        intentFilter = new IntentFilter();
        // Engine service state, engine connectivity and Wi-Fi signal changes all recompute the
        // status. The signal matters because a registered client is shown as online only when the
        // signal meets the chosen threshold.
        intentFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
        intentFilter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        mServiceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(DTAG, "Service state receiver action: " + intent.getAction());
                updateRegistrationStatus();
            }
        };
        registerReceiver(mServiceStateReceiver, intentFilter);

        Switch enableSwitch = findViewById(R.id.wifi_calls_enabled_switch);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d(DTAG, "enable switch changed = " + isChecked);
                // Compares with the stored value so that the setChecked call in onResume does not
                // enable or disable the client a second time for a value that is already stored.
                if (ApplicationSettings.getClientEnabled() != isChecked) {
                    ApplicationSettings.setClientEnabled(isChecked);
                    // The engine is enabled or disabled first; updateUi then greys out or restores
                    // the dependent rows.
                    enableWifiCalls(isChecked);
                    updateUi();
                }
            }
        });

        Switch wifiCallNotificationSwitch = findViewById(R.id.wifi_call_notification_enabled_switch);
        wifiCallNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Log.d(DTAG, "notification switch changed = " + isChecked);
                ApplicationSettings.setShowWifiCallNotification(isChecked);
                // Notifications are rebuilt at once so that the status notification appears or
                // disappears to match the switch.
                NotificationEngine.updateNotifications();
            }
        });

        Switch useMobileDataSwitch = findViewById(R.id.mobile_data_enabled_switch);
        useMobileDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(DTAG, "mobile data switch changed = " + isChecked);
                // The mobile data switch maps to the enabled flag of the CALL_METHOD_VCS
                // connection method. The configuration is reloaded only when the flag really
                // changes.
                if (ProfileUtils.NetworkSettings.getMethodEnabled(ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS) != isChecked) {
                    ProfileUtils.NetworkSettings.setMethodEnabled(ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS, isChecked);
                    Model.getConnectionManager().reloadConfiguration();
                }
            }
        });

        // This first call runs before mLastStatusBackground is assigned at the end of onCreate, so
        // the color comparison is made against 0.
        updateRegistrationStatus();

        // The manual settings row is shown only in debug builds when the configuration allows it,
        // matching the DEBUG guard in onManualSettingsItemClick.
        findViewById(R.id.manual_settings_item).setVisibility(BuildConfig.DEBUG && ConfigUtils.showManualSettings() ? View.VISIBLE : View.GONE);

        // Rows can be hidden per operator profile. Hidden rows are still enabled and disabled by
        // updateUi.
        if (ProfileUtils.hideUseMobileDataMainItem())
            findViewById(R.id.enable_mobile_data_item).setVisibility(View.GONE);

        if (ProfileUtils.hideMinimumSignalStrengthMainItem())
            findViewById(R.id.wifi_call_signal_strength_item).setVisibility(View.GONE);

        if (ProfileUtils.hideShowStatusNotificationMainItem())
            findViewById(R.id.wifi_call_notification_enabled_item).setVisibility(View.GONE);

        if (ProfileUtils.hideRegisteredMsisdnMainItem()) {
            findViewById(R.id.main_registered_msisdn_container).setVisibility(View.GONE);
        }

        mAppBar = findViewById(R.id.main_appbar);
        // The listener is removed in onDestroy.
        mAppBar.addOnOffsetChangedListener(mAppBarOffsetChangeListener);

        setSupportActionBar(findViewById(R.id.main_toolbar));
        // This assigns mTitleLogo, which the offset listener added above reads. Offsets are
        // dispatched on layout passes, and those come only after onCreate returns.
        setupTitleContent();

        // Starting color for the status background animation in updateRegistrationStatus.
        mLastStatusBackground = ContextCompat.getColor(this, R.color.primary);
    }

    /**
     * Closes activity when the intent carries the EXIT extra
     *
     * @param intent Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an EXIT request delivered to an instance that is already running, with the same
        // API split as in onCreate.
        if (intent.getBooleanExtra("EXIT", false)) {
            Log.d(DTAG, "Closing activity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();
        final View mainLayout = findViewById(R.id.main_layout);

        // With no layout, for example after the EXIT path in onCreate returned early, none of the
        // views below exist.
        if (mainLayout == null) {
            Log.e(DTAG, "onResume - main layout view is null");
            return;
        }

        Switch switchView = findViewById(R.id.wifi_calls_enabled_switch);
        // setChecked fires the change listeners only when the shown state differs. The
        // stored-value checks in those listeners keep this refresh from reloading the engine.
        switchView.setChecked(ApplicationSettings.getClientEnabled());

        switchView = findViewById(R.id.mobile_data_enabled_switch);
        boolean mobileDataUsage = ProfileUtils.NetworkSettings.getMethodEnabled(ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS);
        switchView.setChecked(mobileDataUsage);

        switchView = findViewById(R.id.wifi_call_notification_enabled_switch);
        switchView.setChecked(ApplicationSettings.getShowWifiCallNotification());

        // The stored threshold is shown as a percentage; 0 is how the "always" choice from the
        // picker is stored.
        int strength = ProfileUtils.getWiFiRequiredLevelPercent();
        TextView value = findViewById(R.id.wifi_call_signal_strength_item_value);
        value.setText(getString(R.string.main_signal_selector_percent_format, strength));

        // Development menu visibility is read again on each resume, so a change made in another
        // screen shows up on return.
        findViewById(R.id.development_menu_item).setVisibility(ApplicationSettings.getShowDevelopmentMenu() ? View.VISIBLE : View.GONE);

        // Resetting here means taps from an earlier visit do not count toward the seven.
        mAboutTapCount = 0;
        updateAboutItem();
        updateRegistrationStatus();

        // Also refreshes the status here, since engine state may have changed while the screen was
        // in the background.
        updateDefaultMessagingAppItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAppBar != null) {
            // Detaches the listener so that the app bar no longer calls back into this finished
            // activity.
            mAppBar.removeOnOffsetChangedListener(mAppBarOffsetChangeListener);
        }
        if (mTimeReceiver != null) {
            unregisterReceiver(mTimeReceiver);
        }
        if (mServiceStateReceiver != null) {
            unregisterReceiver(mServiceStateReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Sets the initial status of the toolbar's content title views.
     */
    private void setupTitleContent() {
        // Title content
        mTitleLogo = findViewById(R.id.expandable_title_logo);
        int appBarHeight = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        int homeIconSizeCollapsed = getResources().getDimensionPixelOffset(R.dimen.home_icon_size_collapsed);
        // Centers the collapsed logo vertically in the action bar; for example a 56 px bar and a
        // 32 px icon give a top margin of (56 - 32) / 2 = 12.
        mTitleLogo.setMarginTopCollapsed((appBarHeight - homeIconSizeCollapsed) / 2);
        // Starts fully expanded, matching percentage 0 in the offset listener.
        mTitleLogo.setExpansionLevel(1f);


        mExpandedContentBackground = findViewById(R.id.expanded_background_imageview);
        mExpandedContent = findViewById(R.id.expanded_content);
        CollapsingToolbarLayout.LayoutParams background_params =
                (CollapsingToolbarLayout.LayoutParams) mExpandedContentBackground.getLayoutParams();
        CollapsingToolbarLayout.LayoutParams details_params = (CollapsingToolbarLayout.LayoutParams) mExpandedContent.getLayoutParams();
        // The two views get different multipliers so that the details and the background scroll at
        // different rates during collapse. The params are set back afterwards so that the change
        // is applied.
        details_params.setParallaxMultiplier(0.7f);
        background_params.setParallaxMultiplier(0.9f);
        mExpandedContentBackground.setLayoutParams(background_params);
        mExpandedContent.setLayoutParams(details_params);
    }


    /**
     * Adjusts the title content's visibility according to the provided percentage.
     *
     * @param percentage The scroll percentage of CollapsingToolbarLayout.
     */
    private void updateTitleContentVisibility(float percentage) {

        // For example, 0.5 hides the details but keeps the background, and 0.85 hides both.
        if (percentage >= PERCENTAGE_TO_HIDE_EXPANDED_CONTENT) {
            ViewAnimator.animateVisibility(mExpandedContent, View.INVISIBLE);
        } else {
            ViewAnimator.animateVisibility(mExpandedContent, View.VISIBLE);

        }

        if (percentage >= PERCENTAGE_TO_HIDE_EXPANDED_CONTENT_BACKGROUND) {
            ViewAnimator.animateVisibility(mExpandedContentBackground, View.INVISIBLE);
        } else {
            ViewAnimator.animateVisibility(mExpandedContentBackground, View.VISIBLE);

        }

    }

    private void enableWifiCalls(final boolean enabled) {
        if (enabled) {

            // When enabling, the model state is refreshed first so that getPage and
            // getEngineIntent reflect the current engine.
            Model.updateState();

            // A non-null page sends the user to the setup wizard; otherwise an engine intent, if
            // the model has one, is started.
            if (Model.getPage() != null) {
                // Redirect to setup wizard if engine was not ready
                SetupWizardActivity.show();
            } else if (Model.getEngineIntent() != null) {
                startActivity(Model.getEngineIntent());
            }
        }

        // Runs for both enabling and disabling so that the connection manager picks up the new
        // client setting before the status is redrawn.
        Model.getConnectionManager().reloadConfiguration();
        updateRegistrationStatus();
    }

    private void openDevelopmentSettingsActivity() {
        // Does nothing in release builds, so the About tap sequence and the menu row cannot open
        // it there.
        if (BuildConfig.DEBUG) {
            final Intent intent = new Intent(this, DevelopmentSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Updates the registration status text view.
     */
    private void updateRegistrationStatus() {

        String regStatus = null;
        // Stays primary when no branch below picks a color, which includes the online states.
        int color = ContextCompat.getColor(this, R.color.primary);

        View progressBar = findViewById(R.id.wifi_calls_enabled_item_progressbar);
        // A user-disabled client shows grey "disabled" text and no spinner, whatever the engine is
        // doing.
        if (!ApplicationSettings.getClientEnabled()) {
            // WiFi calls are disabled by the user in Vowifi settings
            regStatus = getString(R.string.main_registration_status_disabled);
            color = Color.GRAY;
            ViewAnimator.animateVisibility(progressBar, View.GONE);
        } else if (!Model.isReady() || Useragent.getUseragent() == null) {
            // Engine not ready
            regStatus = getString(R.string.label_please_wait);
            ViewAnimator.animateVisibility(progressBar, View.VISIBLE);
            color = Color.GRAY;
        } else {
            // Engine ready
            RcsUseragent.State uaState = Useragent.getUseragent().getState();
            RcsUseragent.RegistrationState regState = Useragent.getUseragent().getRegistrationState();
            final boolean isConfigured = Useragent.getUseragent().isConfigured();

            Log.d(DTAG, "updateRegistrationStatus UA: " + uaState + ", REG: " + regState + ", Configured: " + isConfigured);

            // Show only while enabling, disabling, registering or unregistering
            if (uaState == RcsUseragent.State.USERAGENT_STATE_ENABLING ||
                    uaState == RcsUseragent.State.USERAGENT_STATE_DISABLING ||
                    regState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERING ||
                    regState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UNREGISTERING) {
                Log.d(DTAG, "PROGRESSBAR VISIBLE");
                ViewAnimator.animateVisibility(progressBar, View.VISIBLE);
            } else {
                Log.d(DTAG, "PROGRESSBAR GONE");
                ViewAnimator.animateVisibility(progressBar, View.GONE);
            }

            final ConnectionMethod.ConnectionMethodId tgtId = Model.getConnectionManager().getTargetConnection();

            // The configuration check comes before the target connection, so an unconfigured agent
            // always shows "not configured".
            if (!isConfigured) {
                regStatus = getString(R.string.main_registration_status_not_configured);
                color = Color.GRAY;
                Log.d(DTAG, "start autoconfiguration activity as service not configured");
            } else if (tgtId == ConnectionMethod.ConnectionMethodId.CALL_METHOD_GSM) {
                regStatus = getString(R.string.main_registration_status_not_supported);
                color = 0xFFFF8800;  // Orange
            } else if (tgtId == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VOLTE && Model.getConnectionManager().getMethodState(tgtId) == ConnectionMethod.ConnectionState.CONNECTION_READY) {
                regStatus = getString(R.string.main_registration_status_native_volte);
                color = 0xFFFF8800;  // Orange
            } else {

                // States without a case here, or in the inner switch, leave regStatus null and the
                // color primary.
                switch (uaState) {
                    case USERAGENT_STATE_DISABLED:
                        regStatus = getString(R.string.main_registration_status_not_supported);
                        color = 0xFFFF8800; // Orange
                        break;

                    case USERAGENT_STATE_UNCONFIGURED:
                        regStatus = getString(R.string.main_registration_status_not_configured);
                        color = Color.GRAY;
                        break;

                    case USERAGENT_STATE_ENABLING:
                        regStatus = getString(R.string.main_registration_status_registering);
                        color = Color.LTGRAY;
                        break;

                    case USERAGENT_STATE_CONNECTED:
                        switch (regState) {
                            case USERAGENT_REGISTRATION_STATE_DISABLED:
                                regStatus = getString(R.string.main_registration_status_disabled);
                                color = Color.RED;
                                break;

                            case USERAGENT_REGISTRATION_STATE_REGISTERING:
                                regStatus = getString(R.string.main_registration_status_registering);
                                color = Color.LTGRAY;
                                break;

                            case USERAGENT_REGISTRATION_STATE_REGISTERED:
                            case USERAGENT_REGISTRATION_STATE_UPDATING:
                                // Registered counts as online when the Wi-Fi signal meets the
                                // threshold, or when the target is CALL_METHOD_VCS, where Wi-Fi
                                // strength does not apply. Otherwise the text reports a poor
                                // signal.
                                if (NetworkUtils.isWifiSignalStrengthStrongEnoughForCall(getApplicationContext()) || tgtId == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VCS) {
                                    regStatus = getString(R.string.main_registration_status_online);
                                } else {
                                    regStatus = getString(R.string.main_registration_status_poor_wifi_signal);
                                }
                                break;

                            case USERAGENT_REGISTRATION_STATE_UNREGISTERING:
                                regStatus = getString(R.string.main_registration_status_unregistering);
                                color = Color.LTGRAY;
                                break;

                            case USERAGENT_REGISTRATION_STATE_FAILED:
                                regStatus = getString(R.string.main_registration_status_failed);
                                color = Color.RED;
                                break;

                        }
                        break;

                    case USERAGENT_STATE_DISABLING:
                        regStatus = getString(R.string.main_registration_status_unregistering);
                        color = Color.LTGRAY;
                        break;

                    case USERAGENT_STATE_FAILED:
                        regStatus = getString(R.string.main_registration_status_failed);
                        color = Color.RED;
                        break;
                }
            }
        }


        final TextView status = findViewById(R.id.wifi_status_text);

        if (status != null) {
            status.setText(regStatus);
        }

        // The animation runs only on a real color change, so repeated broadcasts with the same
        // state do not restart it.
        if (color != mLastStatusBackground) {
            // ArgbEvaluator interpolates each color channel over 300 ms, animating the view's
            // "backgroundColor" property from the last color to the new one.
            final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(status, "backgroundColor",
                    new ArgbEvaluator(),
                    mLastStatusBackground,
                    color);
            backgroundColorAnimator.setDuration(300);
            backgroundColorAnimator.start();

            // Storing the target color makes the next change start from it.
            mLastStatusBackground = color;
        }

        // Every status refresh also refreshes the enabled state of the rows and the MSISDN text.
        updateUi();
    }

    private void updateAboutItem() {
        //Update About-item
        final TextView licenseTextView = findViewById(R.id.about_item_license_expiry_date_text_view);

        // Insert icon in to string.
        final String magicWord = UUID.randomUUID().toString();
        final String versionAbout = getString(R.string.vowifi_label_app_about, "1.2.0-b269", magicWord);
        // Newlines become br tags because HTML collapses raw line breaks.
        final String versionAboutMagic = versionAbout.replace(magicWord, "<img src=\"ic_about_logo.png\"/>").replace("\n", "<br>");
        final String versionHtml = "<html><p>" + versionAboutMagic + "</p></html>";

        // The ImageGetter callback turns the img tag's src back into the logo drawable.
        final Spanned versionSpan = Html.fromHtml(versionHtml, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable ret = null;

                // Only the known source name gets a drawable; any other source returns null. The
                // bounds must be set to the intrinsic size, or the image is drawn with zero size.
                if (source.equals("ic_about_logo.png")) {
                    ret = ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_about_logo);
                    ret.setBounds(0, 0, ret.getIntrinsicWidth(), ret.getIntrinsicHeight());
                }

                return ret;
            }
        }, null);

        final TextView aboutText = findViewById(R.id.about_item_def);
        aboutText.setText(versionSpan);

        // The license line is shown only when the engine reported an expiry.
        if (mEngineLicenseExpiryTime != 0) {
            licenseTextView.setText(getLicenseExpirationText());
            licenseTextView.setVisibility(View.VISIBLE);
        } else {
            licenseTextView.setVisibility(View.GONE);
        }
    }

    private void updateDefaultMessagingAppItem() {
        final View container = findViewById(R.id.main_default_messaging_app_container);
        container.setVisibility(View.GONE);
    }

    public void onManualSettingsItemClick(View v) {
        // Starts advanced settings activity
        if (BuildConfig.DEBUG) {
            final Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    public void onDevelopmentMenuItemClick(final View v) {
        Log.d(DTAG, "onDevelopmentMenuItemClick");
        openDevelopmentSettingsActivity();
    }

    public void onWifiCallSignalStrengthItemClick(View v) {
        Log.d(DTAG, "onWifiCallSignalStrengthItemClick");

        int defaultValue = ProfileUtils.getMinWifiStrengthDefault();
        int currentValue = ProfileUtils.getWiFiRequiredLevelPercent();
        // This array runs parallel to items: index 0 ("always") stores 0, indices 1 to 9 store 10
        // to 90, and index 10 stores the profile default. For example, picking the last entry with
        // a default of 65 stores 65.
        final int levels[] = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, defaultValue};
        CharSequence items[] = new CharSequence[]{getString(R.string.main_signal_selector_always),
                getString(R.string.main_signal_selector_percent_format, levels[1]),
                getString(R.string.main_signal_selector_percent_format, levels[2]),
                getString(R.string.main_signal_selector_percent_format, levels[3]),
                getString(R.string.main_signal_selector_percent_format, levels[4]),
                getString(R.string.main_signal_selector_percent_format, levels[5]),
                getString(R.string.main_signal_selector_percent_format, levels[6]),
                getString(R.string.main_signal_selector_percent_format, levels[7]),
                getString(R.string.main_signal_selector_percent_format, levels[8]),
                getString(R.string.main_signal_selector_percent_format, levels[9]),
                getString(R.string.main_signal_selector_default)
        };

        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {

                int strength = levels[item];
                // Stores the picked percentage before the engine reload, so that the reload and
                // the status refresh use the new threshold.
                ProfileUtils.setWiFiRequiredLevelPercent(strength);

                // update strength value on item
                TextView value = findViewById(R.id.wifi_call_signal_strength_item_value);
                value.setText(getString(R.string.main_signal_selector_percent_format, strength));

                // Notify engine settings were changed
                Model.getConnectionManager().reloadConfiguration();
                NotificationEngine.updateNotifications();
                updateRegistrationStatus();

                // The comparison is with the value read when the dialog opened, so a new WLAN scan
                // starts only when the threshold actually changed.
                if (levels[item] != currentValue) {
                    NetworkUtils.startWlanScan(MainActivity.this);
                }
                dialog.dismiss();
            }
        }).show();

    }

    public void onAboutItemClick(View v) {

        // The About item reacts only in debug builds. There it reveals the text and license line
        // and counts taps.
        if (BuildConfig.DEBUG) {
            Log.d(DTAG, "onAboutItemClicked");

            final TextView aboutText = findViewById(R.id.about_item_def);
            aboutText.setVisibility(View.VISIBLE);

            findViewById(R.id.about_item_license_expiry_date_text_view).setVisibility(View.VISIBLE);

            mAboutTapCount++;

            // The seventh tap opens the development settings, and the count restarts so that
            // another seven taps are needed.
            if (mAboutTapCount == 7) {
                openDevelopmentSettingsActivity();
                mAboutTapCount = 0;
            }
        }
    }

    public void onEnableWifiCallsEnabledItemClick(View v) {
        // Row clicks flip the switch, which runs the switch's change listener. A switch disabled
        // by updateUi ignores the click.
        swapSwitch(R.id.wifi_calls_enabled_switch);
    }

    public void onEnableWifiCallNotificationItemClick(final View v) {
        swapSwitch(R.id.wifi_call_notification_enabled_switch);
    }

    public void onEnableMobileDataItemClick(View v) {
        swapSwitch(R.id.mobile_data_enabled_switch);
    }

    public void onChangeDefaultMessagingApp(final View v) {
    }

    private void handleEngineLicenseExpiryTime() {
        // Zero means the engine reported no expiry, so no alerts are shown.
        if (mEngineLicenseExpiryTime == 0) {
            return;
        }

        final long difference = getLicenseValidityTimeFromNow();
        final String message = getLicenseExpirationText();
        // An expired license shows a dialog whose OK button ends the whole process with
        // System.exit(0). A license with 7 days or less left, for example 3 days, shows a
        // dismissible warning instead.
        if (difference <= 0) {
            final AlertDialog.Builder alertBuilder = AlertUtils.getBuilder(MainActivity.this, message);
            alertBuilder.setMessage(R.string.main_license_error_expired_body)
                    .setPositiveButton(R.string.label_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Close application
                                    System.exit(0);
                                }
                            }
                    ).create().show();
        } else if (difference <= (TimeUnit.DAYS.toMillis(7))) { // Show alert if license is valid less than 1 week
            AlertDialog.Builder builder = AlertUtils.getBuilder(this, false);

            builder.setMessage(message)
                    .setPositiveButton(R.string.label_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                }
                            }
                    ).create().show();
        }

    }

    /**
     * Chooses the wording from the remaining time: zero or less reads expired, up to 1 day reads
     * today, up to 2 days reads tomorrow, and beyond that the days are truncated. For example, 5.7
     * days is shown as 5.
     */
    private String getLicenseExpirationText() {
        String message;
        final long difference = getLicenseValidityTimeFromNow();

        if (difference <= 0) {
            message = getString(R.string.main_license_error_expired_title);
        } else {
            final double dayMillis = (double) TimeUnit.DAYS.toMillis(1);
            // Uses double division so that the 1-day and 2-day boundaries compare fractions. For
            // example, 36 hours gives 1.5 and selects the "tomorrow" text.
            final double differenceDays = difference / dayMillis;

            if (differenceDays <= (double) 1) {
                message = getString(R.string.main_license_error_expired_title_today);
            } else if (differenceDays <= (double) 2) {
                message = getString(R.string.main_license_error_expired_title_tomorrow);
            } else {
                message = getString(R.string.main_license_error_expired_title_other, (int) differenceDays);
            }
        }
        return message;
    }

    private long getLicenseValidityTimeFromNow() {
        Calendar expiryDate = Calendar.getInstance();
        expiryDate.setTimeInMillis(mEngineLicenseExpiryTime);
        Calendar dateNow = Calendar.getInstance();

        // Result in milliseconds; zero or negative once the expiry moment has passed.
        return mEngineLicenseExpiryTime - dateNow.getTimeInMillis();
    }

    /**
     * Updates the disabled/enabled state of the UI elements.
     */
    private void updateUi() {
        // Every row that depends on the client is enabled only while the client is enabled. The
        // client switch itself is never disabled, so it can always turn the client back on.
        final boolean isEnabled = ApplicationSettings.getClientEnabled();

        findViewById(R.id.wifi_call_notification_enabled_item).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_notification_enabled_switch).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_notification_item_text).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_notification_item_text_def).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_signal_strength_item).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_signal_strength_item_value).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_signal_strength_item_text).setEnabled(isEnabled);
        findViewById(R.id.wifi_call_signal_strength_item_text_def).setEnabled(isEnabled);
        findViewById(R.id.enable_mobile_data_item).setEnabled(isEnabled);
        findViewById(R.id.mobile_data_enabled_switch).setEnabled(isEnabled);
        findViewById(R.id.enable_mobile_data_item_text).setEnabled(isEnabled);
        findViewById(R.id.enable_mobile_data_item_text_def).setEnabled(isEnabled);

        findViewById(R.id.main_default_messaging_app_container).setEnabled(isEnabled);
        findViewById(R.id.main_item_default_messaging_app_title).setEnabled(isEnabled);
        findViewById(R.id.main_item_default_messaging_app_text).setEnabled(isEnabled);

        // The MSISDN comes from the user agent's configuration. The "not available" text is used
        // while there is no agent or no configuration.
        if (!ProfileUtils.hideRegisteredMsisdnMainItem()) {
            final TextView msisdn = findViewById(R.id.main_registered_msisdn_container_text);
            final RcsUseragent ua = Useragent.getUseragent();
            if (ua != null && ua.mConfiguration != null) {
                msisdn.setText(ua.mConfiguration.getOwnNumber());
            } else {
                msisdn.setText(R.string.main_item_registered_msisdn_not_available);
            }
        }
    }

    private void swapSwitch(int id) {
        final Switch switchView = findViewById(id);

        // Only enabled switches toggle, so clicks on a greyed-out row leave its setting unchanged.
        if (switchView.isEnabled()) {
            switchView.setChecked(!switchView.isChecked());
        }
    }
}
