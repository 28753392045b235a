/*
 * Runs device autoconfiguration against a server URI, a local configuration file, or an
 * MCC/MNC-based request, and feeds a setup wizard while it runs. setEnabled picks one of two
 * paths: a silent refresh of an existing configuration (ENABLED, with updateConfiguration posted
 * after 10 s) or an interactive flow (ACTIVE, starting at INIT). The wizard button Runnables and
 * the callbacks from the autoconfiguration session and ConnectionMonitor all move the shared
 * acState field and then call updateUI, and getUiPage renders the page for that state.
 * startConfiguration builds the request and opens the session. onAutoConfigurationEvent answers
 * the session's requests for number, PIN or password and passes the finished result to
 * processReceivedConfiguration, which writes it into the user agent.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.rcssdk.IRcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.AutoconfigCustomizer;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.internal.SettingsActivity;
import fi.dormeza.vowifi.application.receivers.ConnectionMonitor;
import fi.dormeza.vowifi.application.receivers.SMSDataReceiver;
import fi.dormeza.vowifi.application.receivers.SMSReceiver;
import fi.dormeza.vowifi.application.receivers.SMSTextReceiver;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage.SetupWizardMode;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.application.utils.Toasts;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Acts as the session listener (IRcsAutoconfiguration) and as the connection listener
 * (IConnectionMonitor), so session events and network changes both arrive here and drive the same
 * state machine.
 */
public class ConfigurationEngine extends GenericEngine implements IRcsAutoconfiguration, ConnectionMonitor.IConnectionMonitor {

    private static final String DTAG = "ConfigurationEngine";

    /**
     * Fallback from getSystemProperties, so the terminal getters can call replace and length on
     * its result without a null check.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * SMS listener that hands incoming OTP messages to the current session. It is created only
     * when configurationRequiresSms is true and is unregistered in closeSession.
     */
    private SMSReceiver smsReceiver = null;

    /**
     * Non-null only while an autoconfiguration session is in progress. updateConfiguration refuses
     * to start a refresh while it is set, and several wizard steps branch on it.
     */
    private RcsAutoconfiguration session = null;

    /**
     * Watches the connection type and can bind to mobile data. It is started only for interactive
     * server requests and stopped when a session completes, fails, or its result is accepted.
     */
    private final ConnectionMonitor connectionMonitor = new ConnectionMonitor(this);

    /**
     * Wizard sub-state used by getUiPage. It is only rendered while the engine state is ACTIVE.
     */
    private ACState acState;

    /**
     * Number of PINs the user has submitted in the current session. startConfiguration resets it
     * to 0, stepPinEntered increments it, and the PIN_REQUIRED handler compares it with the retry
     * limit.
     */
    private int pinCount;

    /**
     * Result of a completed session, held between RCS_AUTOCONFIG_COMPLETED and
     * processReceivedConfiguration so that a server message can be confirmed or rejected first.
     */
    private RcsFields pendingConfiguration;

    /**
     * Partial wakelock taken only for a background refresh in updateConfiguration. It is released
     * in closeSession, or at once if no session could be started.
     */
    private PowerManager.WakeLock wakelock = null;

    /**
     * Chooses how the one-time PIN is obtained. configurationRequiresSms registers an SMS receiver
     * only for MIXED and AUTO, MANUAL hides the resend option, and HE_ONLY requires a cellular
     * path for header enrichment.
     */
    public enum OTPMode {
        MANUAL,
        MIXED,
        AUTO,
        HE_ONLY,
    }

    /**
     * Screen the wizard shows while the engine is ACTIVE. Each value maps to one case in
     * getUiPage.
     */
    private enum ACState {
        INIT,
        WAITING,
        MAN,
        MSISDN,
        PIN,
        AUTOPIN,
        PASSWORD,
        ERROR,
        USER_CONFIRMATION,
        NO_NETWORK,
        NEED_MOBILE_DATA,
    }

    /**
     * Pending AUTOPIN timeout. getUiPage removes it on every rebuild and schedules a fresh one
     * only when it renders AUTOPIN, so each AUTOPIN render restarts the wait.
     */
    private Runnable cfgTimeout;

    /**
     * Stores the flag in the base class first, because updateState reads it back through
     * getEnabled.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        updateState();
    }

    /**
     * Maps the enabled flag and the presence of a stored configuration to the engine state. An
     * existing configuration leads to a delayed silent refresh; no configuration opens the wizard
     * at INIT.
     */
    private void updateState() {
        if (getEnabled()) {
            checkCachedData();
            if (hasConfiguration()) {
                setState(State.ENABLED);
                // The 10 000 ms delay defers the refresh check. updateConfiguration returns early
                // if the state is no longer ENABLED when it runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateConfiguration();
                    }
                }, 10000);
            } else {
                setState(State.ACTIVE);
                acState = ACState.INIT;
                updateUI();
            }
        } else {
            setState(State.DISABLED);
        }
    }

    /**
     * Records the current SIM IMSI in settings when it differs from the stored one. A null IMSI
     * leaves the stored value untouched.
     */
    private void checkCachedData() {
        String imsi = SimEngine.getImsi();
        String oldImsi = ApplicationSettings.getAutoconfigImsi();
        if (imsi != null && !imsi.equals(oldImsi)) {
            ApplicationSettings.setAutoconfigImsi(imsi);
        }
    }

    /**
     * Builds the wizard page for acState and returns null outside ACTIVE. Each case sets a title,
     * a description, a mode, and buttons whose actions are the step Runnables below, so pressing a
     * button moves the state machine.
     */
    @Override
    public SetupWizardPage getUiPage() {
        if (getState() != State.ACTIVE) {
            return null;
        }

        Context context = getContext();
        SetupWizardPage page = new SetupWizardPage();
        String msisdn = getMsisdn();
        // Wraps a non-empty number in Unicode left-to-right override and
        // pop-directional-formatting characters so digits keep their order inside right-to-left
        // text. The wrapped value is only used within this page.
        if (msisdn != null && !msisdn.isEmpty()) {
            msisdn = "\u202D" + msisdn + "\u202C";
        }
        String appName = context.getString(R.string.app_name);

        // Any earlier AUTOPIN timeout is removed on every rebuild, so leaving AUTOPIN through
        // another state cancels the timer.
        if (cfgTimeout != null) {
            mHandler.removeCallbacks(cfgTimeout);
            cfgTimeout = null;
        }

        Log.d(DTAG, "Updating configuration wizard page for state " + acState);
        switch (acState) {
            case INIT:
                page.title = context.getString(R.string.activation_config_init_title, appName);
                page.description = context.getString(R.string.activation_config_init_description, appName);
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.label_start);
                page.primaryButton.action = stepInit;
                break;

            case WAITING:
                page.title = context.getString(R.string.label_please_wait);
                page.mode = SetupWizardMode.WAITING;
                break;

            case MAN:
                page.title = context.getString(R.string.activation_config_man_title);
                page.description = context.getString(R.string.activation_config_man_description);
                page.mode = SetupWizardMode.MANUAL_CFG;
                // Prefills the manual source saved by stepManual. If none is saved it uses the
                // resolved server URI, which may be null.
                page.data = ApplicationSettings.getAutoconfigManualSource();
                if (page.data == null || page.data.isEmpty()) {
                    page.data = getConfigurationUri();
                }

                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.label_configure);
                page.primaryButton.action = stepManual;

                // The manual-settings shortcut exists only in debug builds with manual settings
                // enabled. Its action checks afterwards whether the user agent was configured by
                // hand and picks ENABLED or ERROR accordingly.
                if (BuildConfig.DEBUG && ConfigUtils.showManualSettings()) {
                    page.actionButton1 = page.new SetupWizardButton();
                    page.actionButton1.title = context.getString(R.string.label_manual_settings);
                    page.actionButton1.intent = new Intent(context, SettingsActivity.class);
                    page.actionButton1.intent.putExtra("fi.dormeza.vowifi.EXTRA_MANUAL_CONFIG", true);
                    page.actionButton1.action = new Runnable() {
                        @Override
                        public void run() {
                            RcsUseragent useragent = Useragent.getUseragent();
                            if (useragent != null && useragent.isConfigured()) {
                                setState(State.ENABLED);
                            } else {
                                acState = ACState.ERROR;
                            }
                            updateUI();
                        }
                    };
                }
                break;

            case MSISDN:
                page.title = context.getString(R.string.activation_config_init_title, appName);
                page.description = context.getString(R.string.activation_config_msisdn_description);
                page.mode = SetupWizardMode.MSISDN;
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.activation_config_msisdn_label_activate);
                page.primaryButton.action = stepMsisdnEntered;
                page.data = msisdn;
                break;

            case PIN:
                // pinCount above zero means at least one PIN was already sent in this session and
                // the server asked again, so the wrong-PIN title is shown.
                if (pinCount > 0) {
                    page.title = context.getString(R.string.activation_config_pin_title_wrong_pin);
                } else {
                    page.title = context.getString(R.string.activation_config_pin_title);
                }
                OTPMode mode = ConfigUtils.autoconfigOtpMode();
                // Outside MANUAL mode the PIN arrives by SMS, so the text names the number it was
                // sent to when one is known. MANUAL mode points the user to the operator instead.
                if (mode != OTPMode.MANUAL) {
                    page.description = (msisdn == null || msisdn.isEmpty())
                            ? context.getString(R.string.activation_config_pin_input_description)
                            : context.getString(R.string.activation_config_pin_input_description_with_number, msisdn);
                } else {
                    page.description = context.getString(R.string.activation_config_pin_input_manual_mode, context.getString(R.string.operator_name));
                }
                page.mode = SetupWizardMode.PIN;
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.activation_config_msisdn_label_activate);
                page.primaryButton.action = stepPinEntered;
                page.actionButton1 = page.new SetupWizardButton();
                page.actionButton1.title = context.getString(R.string.activation_config_pin_edit_phone_number);
                page.actionButton1.action = stepEditPhonenumber;
                // Resending is offered only when the PIN is delivered by the server, not in MANUAL
                // mode.
                if (mode != OTPMode.MANUAL) {
                    page.actionButton2 = page.new SetupWizardButton();
                    page.actionButton2.title = context.getString(R.string.activation_config_pin_resend_pin_code);
                    page.actionButton2.action = stepResendPin;
                }
                break;

            case AUTOPIN:
                page.title = context.getString(R.string.label_please_wait);
                page.mode = SetupWizardMode.WAITING;
                // The page countdown and the timer below use the same configured timeout, so both
                // expire together.
                page.waitingTimeoutMs = ConfigUtils.getOtpSmsWaitTimeoutMs();
                // When the timeout fires and the flow is still in AUTOPIN, the session is
                // cancelled and the wizard switches to ERROR. If the state has moved on, it does
                // nothing.
                cfgTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (acState == ACState.AUTOPIN) {
                            Log.d(DTAG, "Auto mode configuration timeout");
                            acState = ACState.ERROR;
                            if (session != null) {
                                session.cancel();
                                closeSession();
                            }
                            updateUI();
                        }
                    }
                };
                // postAtTime is based on uptime, so time spent in deep sleep does not count
                // towards the wait.
                mHandler.postAtTime(cfgTimeout, SystemClock.uptimeMillis() + ConfigUtils.getOtpSmsWaitTimeoutMs());
                break;

            case PASSWORD:
                page.title = context.getString(R.string.activation_config_pin_title);
                // With no known number, an empty string is passed as the format argument instead
                // of null.
                page.description = (msisdn == null || msisdn.isEmpty())
                        ? context.getString(R.string.activation_config_password_description, "")
                        : context.getString(R.string.activation_config_password_description, msisdn);
                page.mode = SetupWizardMode.PASSWORD;
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.activation_config_msisdn_label_activate);
                page.primaryButton.action = stepPinEntered;
                page.actionButton1 = page.new SetupWizardButton();
                page.actionButton1.title = context.getString(R.string.activation_config_pin_edit_phone_number);
                page.actionButton1.action = stepEditPhonenumber;
                break;

            case ERROR:
                page.mode = SetupWizardMode.ERROR;
                page.title = context.getString(R.string.activation_config_error_title);
                page.description = context.getString(R.string.activation_config_error_description);
                String simMsisdn = SimEngine.getNumber();
                // Retry is offered only when the SIM has no number or configuration requires
                // asking for one. Otherwise only Close is shown.
                if (simMsisdn == null || simMsisdn.isEmpty()
                        || ConfigUtils.askMsisdnBeforeConfiguration()) {
                    page.primaryButton = page.new SetupWizardButton();
                    page.primaryButton.title = context.getString(R.string.label_retry);
                    page.primaryButton.action = stepInit;
                }
                page.secondaryButton = page.new SetupWizardButton();
                page.secondaryButton.title = context.getString(R.string.label_close);
                page.secondaryButton.action = stepExit;
                break;

            case NEED_MOBILE_DATA:
                page.mode = SetupWizardMode.ERROR;
                page.title = context.getString(R.string.activation_mobile_data_required_title);
                page.description = context.getString(R.string.activation_mobile_data_required_body);
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.label_close);
                page.primaryButton.action = stepExit;
                break;

            case NO_NETWORK:
                page.mode = SetupWizardMode.ERROR;
                page.title = context.getString(R.string.activation_config_no_connection_title);
                page.description = context.getString(R.string.activation_config_no_connection_description);
                page.primaryButton = page.new SetupWizardButton();
                page.primaryButton.title = context.getString(R.string.label_close);
                page.primaryButton.action = stepExit;
                break;

            case USER_CONFIRMATION:
                // Message title and content sent by the configuration server
                page.title = decodeString(pendingConfiguration.strValue(4004));
                page.description = decodeString(pendingConfiguration.strValue(4005));

                // A button is hidden only when its server field is exactly "0". A missing or any
                // other value keeps it visible.
                boolean showPositive = true;
                boolean showNegative = true;
                if ("0".equals(pendingConfiguration.strValue(4006))) {
                    showPositive = false;
                }
                if ("0".equals(pendingConfiguration.strValue(4007))) {
                    showNegative = false;
                }

                if (showNegative) {
                    page.secondaryButton = page.new SetupWizardButton();
                    page.secondaryButton.title = context.getString(R.string.activation_config_acceptance_reject);
                    page.secondaryButton.action = stepReject;
                    page.secondaryButton.style = 2;
                }

                if (showPositive) {
                    page.primaryButton = page.new SetupWizardButton();
                    page.primaryButton.title = context.getString(R.string.activation_config_acceptance_accept);
                    page.primaryButton.action = stepAccept;
                    page.primaryButton.style = 1;
                }
                break;

            default:
                break;
        }

        return page;
    }

    /**
     * Picks the first screen in priority order: manual source input, then asking for the number up
     * front, then asking for the number after a failed attempt (except in HE_ONLY). Only when none
     * of these apply does it start a session.
     */
    private final Runnable stepInit = new Runnable() {
        @Override
        public void run() {
            Log.d(DTAG, "stepInit.run() acState is: " + acState + "OTP mode: " + ConfigUtils.autoconfigOtpMode());
            if (showManual()) {
                acState = ACState.MAN;
            } else if (askNumberBeforeCfg()) {
                acState = ACState.MSISDN;
            } else if (acState == ACState.ERROR // NOTE: If a previous attempt failed and OTP mode is not HE_ONLY,
                    && ConfigUtils.autoconfigOtpMode() != OTPMode.HE_ONLY) { // ask to enter number
                acState = ACState.MSISDN;
            } else {
                acState = ACState.WAITING;
                startConfiguration(false);
            }
            updateUI();
        }
    };

    /**
     * Saves what the user typed as the manual source, so getConfigurationFilename or
     * getConfigurationUri reads it back when the session is built.
     */
    private final Runnable stepManual = new Runnable() {
        @Override
        public void run() {
            String data = SetupWizardActivity.getData();
            ApplicationSettings.setAutoconfigManualSource(data);
            acState = ACState.WAITING;
            startConfiguration(false);
            updateUI();
        }
    };

    /**
     * Stores the typed number, so getMsisdn picks it up when no number is found in the current
     * configuration. Without a session it starts a new one; otherwise it answers the running
     * session's number request.
     */
    private final Runnable stepMsisdnEntered = new Runnable() {
        @Override
        public void run() {
            ApplicationSettings.setAutoconfigMsisdn(SetupWizardActivity.getData());
            if (session == null) {
                // session was not started -> start
                startConfiguration(false);
            } else {
                session.setMsisdn(getMsisdn());
                acState = ACState.WAITING;
                updateUI();
            }
        }
    };

    /**
     * Does nothing without a session. Each submission counts towards the retry limit checked in
     * the PIN_REQUIRED handler, and PASSWORD pages use the same step.
     */
    private final Runnable stepPinEntered = new Runnable() {
        @Override
        public void run() {
            String pin = SetupWizardActivity.getData();
            if (session != null) {
                pinCount++;
                session.setPin(pin);
                acState = ACState.WAITING;
                updateUI();
            }
        }
    };

    /**
     * Drops the running session so the user can enter a different number, which stepMsisdnEntered
     * then uses to start a new session.
     */
    private final Runnable stepEditPhonenumber = new Runnable() {
        @Override
        public void run() {
            session.cancel();
            closeSession();
            acState = ACState.MSISDN;
            updateUI();
        }
    };

    /**
     * Resending means cancelling and starting a whole new session, which also resets pinCount to
     * 0.
     */
    private final Runnable stepResendPin = new Runnable() {
        @Override
        public void run() {
            session.cancel();
            closeSession();
            acState = ACState.WAITING;
            startConfiguration(false);
            Toasts.showShortToast(getContext(), R.string.activation_config_pin_toast_code_resend);
            updateUI();
        }
    };

    private final Runnable stepExit = new Runnable() {
        @Override
        public void run() {
            SetupWizardActivity.close();
        }
    };

    /**
     * Discards the server's offered configuration without applying it and resets the wizard to its
     * first screen for the next opening.
     */
    private final Runnable stepReject = new Runnable() {
        @Override
        public void run() {
            pendingConfiguration = null;
            acState = ACState.INIT;
            SetupWizardActivity.close();
        }
    };

    /**
     * Applies the configuration held since RCS_AUTOCONFIG_COMPLETED. The session is already closed
     * by then, so only pendingConfiguration carries the data.
     */
    private final Runnable stepAccept = new Runnable() {
        @Override
        public void run() {
            processReceivedConfiguration();

            RcsUseragent useragent = Useragent.getUseragent();
            // The result is judged by whether the user agent now reports itself configured, not by
            // processReceivedConfiguration, which returns nothing.
            if (getState() == State.ACTIVE) {
                if (useragent != null && useragent.isConfigured()) {
                    // Configuration was successful.
                    setState(State.ENABLED);
                    connectionMonitor.stop();
                    updateUI();
                } else {
                    acState = ACState.ERROR;
                    updateUI();
                }
            }
        }
    };

    /**
     * True when any manual source entry is enabled. Manual settings also require a debug build.
     */
    private static boolean showManual() {
        boolean showManual = BuildConfig.DEBUG && ConfigUtils.showManualSettings();
        boolean showUri = ConfigUtils.showAutoConfigurationUrlInput();
        boolean showFilename = ConfigUtils.showAutoConfigurationFilenameInput();
        return showManual || showFilename || showUri;
    }

    /**
     * Resolves the number in priority order: own number in the current configuration, then the
     * number saved from an earlier run, then the SIM. A number found on the SIM is saved so later
     * calls find it at step 2.
     */
    private String getMsisdn() {
        String msisdn;

        // 1. check current settings
        RcsUseragent useragent = Useragent.getUseragent();
        msisdn =  (useragent != null && useragent.mConfiguration != null) ? useragent.mConfiguration.getOwnNumber() : null;
        if (!TextUtils.isEmpty(msisdn)) {
            Log.d(DTAG, "MSISDN from the current configuration (" + msisdn + ") will be used for AC");
            return msisdn;
        }

        // 2. check previously used msisdn
        msisdn = ApplicationSettings.getAutoconfigMsisdn();
        if (!TextUtils.isEmpty(msisdn)) {
            Log.d(DTAG, "Previously used MSISDN (" + msisdn + ") will be used for AC");
            return msisdn;
        }

        // 3. check SIM
        msisdn = SimEngine.getNumber();
        if (!TextUtils.isEmpty(msisdn)) {
            Log.d(DTAG, "MSISDN from the SIM (" + msisdn + ") will be used for AC");
            ApplicationSettings.setAutoconfigMsisdn(msisdn);
            return msisdn;
        }

        // 4. number could not be found
        Log.d(DTAG, "Cannot resolve MSISDN for autoconfiguration");
        return null;
    }

    /**
     * Asks for the number up front when configuration demands it, or when there is no IMSI and the
     * connection is not cellular. With no IMSI on cellular, header enrichment may still identify
     * the subscriber.
     */
    private boolean askNumberBeforeCfg() {
        if (ConfigUtils.askMsisdnBeforeConfiguration()) {
            // User must enter MSISDN
            Log.d(DTAG, "MSISDN shall be asked in front according to configuration");
            return true;
        }

        // A null and an empty IMSI are treated the same.
        String imsi = SimEngine.getImsi();
        if (imsi == null || imsi.isEmpty()) {
            // No IMSI can be found
            if (connectionMonitor.connectionType() != ConnectionMonitor.ConnectionType.CELLULAR) {
                // Header enrichment is not possible
                Log.d(DTAG, "IMSI is unknown and header enrichment is impossible - need to ask MSISDN");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a local path only when filename input is enabled and the saved source starts with
     * "file:". For example "file:/sdcard/cfg.xml" gives "/sdcard/cfg.xml", while a bare "file:"
     * gives null.
     */
    private String getConfigurationFilename() {
        if (ConfigUtils.showAutoConfigurationFilenameInput()) {
            String path = ApplicationSettings.getAutoconfigManualSource();
            if (path != null && !path.isEmpty() && path.startsWith("file:")) {
                path = path.substring(5);   // "file:"
                if (!path.isEmpty()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Builds a per-SIM path under the app files directory. With files dir "/data/files" and IMSI
     * "123" the result is "/data/files/123/configure.xml"; without an IMSI it is
     * "/data/files/configure.xml".
     */
    private String getConfigurationFilenameFromAssets() {
        String filename = getContext().getFilesDir().getPath();
        String imsi = SimEngine.getImsi();
        if (imsi != null) {
            filename += "/" + imsi;
        } else {
            Log.e(DTAG, "Cannot get imsi, root working dir will be used");
        }
        filename += "/configure.xml";
        return filename;
    }

    /**
     * Prefers a saved manual source that is not a "file:" path when URL input is enabled, then the
     * configured URL. Null means neither is set, which makes startConfiguration fall back to
     * MCC/MNC.
     */
    private String getConfigurationUri() {
        if (ConfigUtils.showAutoConfigurationUrlInput()) {
            String uri = ApplicationSettings.getAutoconfigManualSource();
            if (uri != null && !uri.isEmpty() && !uri.startsWith("file:")) {
                return uri;
            }
        }
        String configUrl = ConfigUtils.getAutoConfigurationUrl();
        if (!configUrl.isEmpty()) {
            return configUrl;
        }
        return null;
    }

    /**
     * Reads an Android system property through reflection. An empty result or any reflective
     * failure gives "unknown", so callers never receive null.
     */
    private static String getSystemProperties(String key) {
        String ret;

        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            String result = (String)get.invoke(SystemProperties, key);
            // Empty and missing property values are folded into the same fallback.
            if ((result != null) && (result.length() != 0))
                ret = result;
            else
                ret = UNKNOWN;
        } catch (Exception e) {
            ret = UNKNOWN;
        }

        return ret;
    }

    /**
     * Maps the configured profile to the profile name sent in the request. Profiles without a name
     * yield null, which leaves that parameter unset.
     */
    private static String getRcsProfile() {
        switch (ConfigUtils.rcsProfile()) {
            case RCS_CONFIG_PROFILE_RCS_CRANE: return "joyn_crane";
            case RCS_CONFIG_PROFILE_RCS_BLACKBIRD: return "joyn_blackbird";
            case RCS_CONFIG_PROFILE_UP_10: return "UP_1.0";
            case RCS_CONFIG_PROFILE_RCS_60:
            case RCS_CONFIG_PROFILE_RCS_53:
            case RCS_CONFIG_PROFILE_RCS_51:
            case RCS_CONFIG_PROFILE_RCS_52:
            case RCS_CONFIG_PROFILE_VOIP:
            default: return null;
        }
    }

    /**
     * Removes spaces and keeps at most 4 characters. For example "Ab Cdef" becomes "AbCdef" and
     * then "AbCd".
     */
    private String getTerminalVendor() {
        String vendor = getSystemProperties("ro.product.manufacturer").replace(" ", "");
        return vendor.length() > 4 ? vendor.substring(0, 4) : vendor;
    }

    /**
     * Truncated to at most 10 characters. For example "abcdefghijkl" becomes "abcdefghij".
     */
    private String getTerminalModel() {
        String model = getSystemProperties("ro.product.device");
        return model.length() > 10 ? model.substring(0, 10) : model;
    }

    /**
     * Truncated to at most 10 characters, like the model. The "unknown" fallback fits unchanged.
     */
    private String getTerminalSoftwareVersion() {
        String version = getSystemProperties("ro.product.version");
        return version.length() > 10 ? version.substring(0, 10) : version;
    }

    /**
     * Depends on the declaration order of the profile enum, so reordering its constants changes
     * the value sent.
     */
    private String getProvisioningVersion() {
        // Selected by the ordinal of the RCS profile
        switch (ConfigUtils.rcsProfile().ordinal()) {
            case 0:
            case 3:
                return "1.0";
            case 5:
            case 6:
                return "2.0";
            default:
                return null;
        }
    }

    /**
     * The switch has no default, so any profile not listed falls through to the final null.
     */
    private String getRcsVersion() {
        switch (ConfigUtils.rcsProfile()) {
            case RCS_CONFIG_PROFILE_RCS_CRANE: return "5.3";
            case RCS_CONFIG_PROFILE_RCS_BLACKBIRD: return "5.1";
            case RCS_CONFIG_PROFILE_UP_10:
            case RCS_CONFIG_PROFILE_RCS_60: return "6.0";
            case RCS_CONFIG_PROFILE_RCS_53: return "5.3";
            case RCS_CONFIG_PROFILE_RCS_51: return "5.1";
            case RCS_CONFIG_PROFILE_RCS_52: return "5.2";
            case RCS_CONFIG_PROFILE_VOIP: return null;
        }

        return null;
    }

    /**
     * Only two profiles report a state, namely the stored configuration version as text ("0" when
     * there is none).
     */
    private String getRcsState() {
        switch (ConfigUtils.rcsProfile()) {
            case RCS_CONFIG_PROFILE_RCS_CRANE:
            case RCS_CONFIG_PROFILE_RCS_53:
                return String.valueOf(getCurrentVersion());
            case RCS_CONFIG_PROFILE_RCS_BLACKBIRD:
            case RCS_CONFIG_PROFILE_UP_10:
            case RCS_CONFIG_PROFILE_RCS_60:
            case RCS_CONFIG_PROFILE_RCS_51:
            case RCS_CONFIG_PROFILE_RCS_52:
            case RCS_CONFIG_PROFILE_VOIP:
            default:
                return null;
        }
    }

    /**
     * Null in non-primary device mode regardless of profile. In primary mode only three profiles
     * send "0".
     */
    private String getDefaultSmsApp() {
        if (!ConfigUtils.primaryDeviceMode()) {
            return null;
        }

        switch (ConfigUtils.rcsProfile()) {
            case RCS_CONFIG_PROFILE_RCS_CRANE:
            case RCS_CONFIG_PROFILE_RCS_53:
            case RCS_CONFIG_PROFILE_RCS_52:
                return "0";
            case RCS_CONFIG_PROFILE_RCS_BLACKBIRD:
            case RCS_CONFIG_PROFILE_UP_10:
            case RCS_CONFIG_PROFILE_RCS_60:
            case RCS_CONFIG_PROFILE_RCS_51:
            case RCS_CONFIG_PROFILE_VOIP:
            default:
                return null;
        }
    }

    /**
     * Caps the version at 15 characters and URI-encodes it before it is sent.
     */
    private String clientVersion() {
        String version = "1.2.0-b269";
        if (version.length() > 15) {
            version = version.substring(0, 15);
        }
        return Uri.encode(version);
    }

    /**
     * The port is sent only in primary device mode. It may be "0", which is the value that makes
     * startConfiguration register a text-SMS receiver instead of a data-SMS receiver.
     */
    private String getSmsPort() {
        if (!ConfigUtils.primaryDeviceMode()) {
            return null;
        }

        return String.valueOf(ConfigUtils.autoconfigOtpSmsPort());
    }

    /**
     * Returns null when there is no user agent and "" when the token is absent or expired.
     * startConfiguration treats both as no token.
     */
    private String getToken() {
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            return null;
        }

        // 4002: token, 4003: token valid until
        String token = useragent.mConfiguration.getString(4002);
        if (token == null || token.isEmpty()) {
            return "";
        }

        // The expiry is compared in epoch milliseconds because processReceivedConfiguration stores
        // it that way. A value of 0 means the token never expires here.
        long valid_until = useragent.mConfiguration.getLong(4003, 0L);
        if (valid_until != 0L) {
            Date now = new Date();
            if (now.getTime() > valid_until) {
                Log.d(DTAG, "Autoconfiguration token is not valid anymore");
                return "";
            }
        }
        return token;
    }

    /**
     * Returns 0 without a user agent, so a first run reports version 0.
     */
    private static long getCurrentVersion() {
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            return 0;
        }
        return useragent.mConfiguration.getLong(4000, 0);
    }

    /**
     * Builds the request and opens a session. With refresh true it runs as a background update: it
     * skips the network checks and, without a token, resets configuration and falls back to the
     * wizard. acState is updated at the end only while ACTIVE, so a background refresh leaves the
     * wizard untouched.
     */
    private void startConfiguration(boolean refresh) {

        RcsAutoconfiguration.ConfigurationParams params = new RcsAutoconfiguration.ConfigurationParams();
        String filename = null;
        // The source is a file (from the app files directory or a manual "file:" path) or
        // otherwise a server URI; both are never set together.
        if (ConfigUtils.configureFromAssetsFolder()) {
            filename = getConfigurationFilenameFromAssets();
        } else {
            filename = getConfigurationFilename();
        }
        // A missing file ends the attempt with ERROR before any session exists.
        if (filename != null) {
            File f = new File(filename);
            Log.d(DTAG, "Configuration file path: " + f.getAbsolutePath());
            if (!f.exists()) {
                Log.e(DTAG, "Configuration file is MISSING");
                acState = ACState.ERROR;
                updateUI();
                return;
            }
            params.configurationFile = f.getAbsolutePath();
            Log.d(DTAG, "File configuration, File: " + params.configurationFile);
        } else {
            params.serverUri = getConfigurationUri();
            Log.d(DTAG, "Server configuration, URI: " + params.serverUri);
        }
        // Without a server URI, which includes the file case, the SIM's MCC and MNC are filled in
        // for the request. If either is missing, this is only logged and the session is still
        // attempted.
        if (params.serverUri == null) {
            params.clientMCC = SimEngine.getMCC();
            params.clientMNC = SimEngine.getMNC();
            if (params.clientMCC == null || params.clientMCC.isEmpty()
                    || params.clientMNC == null || params.clientMNC.isEmpty()) {
                // No configuration method has been found
                Log.e(DTAG, "Cannot resolve configuration method");
            } else {
                Log.d(DTAG, "GSMA configuration, MCC = " + params.clientMCC + ", MNC = " + params.clientMNC);
            }
        }

        // Network checks apply only to interactive server requests. connectionMonitor.start
        // registers this engine for the onConnectivityChange callbacks.
        if (params.serverUri != null && !refresh) { // NOTE: Don't perform mobile data activation check during configuration refresh
            connectionMonitor.start();
            ConnectionMonitor.ConnectionType cnx = connectionMonitor.connectionType();
            // HE_ONLY needs a mobile path. If a binding request starts, the wizard waits and
            // onBoundStatusUpdated later calls this method again; if it cannot start, the user is
            // asked to enable mobile data.
            if (ConfigUtils.autoconfigOtpMode() == OTPMode.HE_ONLY
                    && cnx != ConnectionMonitor.ConnectionType.CELLULAR
                    && !connectionMonitor.isBoundToMobile()) {
                if (connectionMonitor.startMobileDataBinding()) {
                    acState = ACState.WAITING;
                } else {
                    acState = ACState.NEED_MOBILE_DATA;
                }
                updateUI();
                return;
            }
            // With no connection the wizard shows NO_NETWORK. onConnectivityChange restarts the
            // attempt when a connection returns.
            if (cnx == ConnectionMonitor.ConnectionType.NONE) {
                acState = ACState.NO_NETWORK;
                updateUI();
                return;
            }
        }

        // Sends the stored version, "0" when none, so the server can tell whether the client is up
        // to date.
        params.version = String.valueOf(getCurrentVersion());

        // The IMSI is included only in primary device mode; otherwise the field stays unset.
        if (ConfigUtils.primaryDeviceMode()) {
            params.imsi = SimEngine.getImsi();
        }

        params.provisioningVersion = getProvisioningVersion();
        params.rcsVersion = getRcsVersion();
        params.rcsProfiles = getRcsProfile();
        params.rcsState = getRcsState();
        params.clientVendor = ConfigUtils.productVendor();
        params.clientVersion = clientVersion();
        params.terminalVendor = getTerminalVendor();
        params.terminalModel = getTerminalModel();
        params.terminalOsVersion = getTerminalSoftwareVersion();
        params.imei = SimEngine.getImei();
        params.friendlyDeviceName = null;
        params.defaultSmsApp = getDefaultSmsApp();
        params.defaultVvmApp = null;
        params.smsPort = getSmsPort();
        params.msisdn = getMsisdn();
        params.sipUri = null;

        if (!ConfigUtils.primaryDeviceMode()) {
            params.deviceType = "Tablet";
        }

        // Read after the other fields because both the refresh shortcut and the header-enrichment
        // choice depend on it.
        params.token = getToken();
        boolean token_not_available = (params.token == null || params.token.isEmpty());
        Log.d(DTAG, "startConfiguration token_not_available: " + token_not_available);

        // Without a token a refresh cannot reuse the earlier authorisation, so the engine returns
        // to the interactive flow.
        if (token_not_available && refresh) {
            // NOTE: No token for the refresh: reset configuration and restart activation
            RcsUseragent useragent = Useragent.getUseragent();
            if (useragent != null) {
                useragent.resetConfiguration();
            }
            acState = ACState.INIT;
            setState(State.ACTIVE);
            updateUI();
            return;
        }

        // Header enrichment is requested only without a token, and either on cellular when it is
        // not configured to be skipped, or whenever the mode is HE_ONLY.
        boolean he_dont_skip = !ConfigUtils.skipHeaderEnrichmentRequest()
                && connectionMonitor.connectionType() == ConnectionMonitor.ConnectionType.CELLULAR;
        boolean he_force = ConfigUtils.autoconfigOtpMode() == OTPMode.HE_ONLY;
        if (token_not_available && (he_dont_skip || he_force)) {
            params.headerEnrichment = "1";
        }

        // Uses the system locale language. If the system resources cannot be read or the language
        // is empty, "en" is used.
        String lang = null;
        try {
            Resources systemResources = getContext().getPackageManager().getResourcesForApplication("android");
            Configuration configuration = systemResources.getConfiguration();
            lang = configuration.locale.getLanguage();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DTAG, "startConfiguration", e);
        }
        if (lang == null || lang.isEmpty()) {
            lang = "en";
        }
        params.acceptLanguage = lang;

        // Start configuration
        pinCount = 0;
        // The session reports back through onAutoConfigurationEvent on this object.
        session = RcsAutoconfiguration.start(Useragent.getUseragent(), params, ConfigUtils.rcsProfile(), this);
        // A nonzero port means a binary data SMS on that port; zero means an ordinary text SMS. In
        // both cases the receiver feeds the session directly.
        if (session != null && configurationRequiresSms()) {
            int port = ConfigUtils.autoconfigOtpSmsPort();
            if (port != 0) {
                smsReceiver = new SMSDataReceiver(session, port, ConfigUtils.dataSMSUsesASCII());
            } else {
                smsReceiver = new SMSTextReceiver(session);
            }
            smsReceiver.register();
        }
        // A null session while ACTIVE means it could not be created, so the wizard shows ERROR.
        if (getState() == State.ACTIVE) {
            if (session == null) {
                // Can't create session
                acState = ACState.ERROR;
            } else {
                // Just wait events from configuration session
                acState = ACState.WAITING;
            }
            updateUI();
        }
    }

    /**
     * True only for MIXED and AUTO, the modes in which the PIN arrives by SMS.
     */
    public static boolean configurationRequiresSms() {
        return ConfigUtils.autoconfigOtpMode() != OTPMode.MANUAL && ConfigUtils.autoconfigOtpMode() != OTPMode.HE_ONLY;
    }

    /**
     * Session callback that advances the wizard. When the engine is not ACTIVE (background
     * refresh), most branches avoid showing UI, except that a PIN request without automatic SMS
     * handling forces ACTIVE.
     */
    @Override
    public void onAutoConfigurationEvent(RcsAutoconfiguration session, RcsAutoconfiguration.RcsAutoconfigurationEvent event, int http_resp, RcsFields result) {
        Log.d(DTAG, "onAutoConfigurationEvent event: " + event + " HTTP response: " + http_resp);

        switch (event) {
            case RCS_AUTOCONFIG_MSISDN_REQUIRED:
                String msisdn = getMsisdn();
                // Without a number a background session cannot continue, so it is cancelled rather
                // than pulling the user into the wizard.
                if (msisdn == null || msisdn.isEmpty()) {
                    if (getState() == State.ACTIVE) {
                        acState = ACState.MSISDN;
                        updateUI();
                    } else {
                        session.cancel();
                        closeSession();
                    }
                } else {
                    // An already known number answers the request without any screen.
                    session.setMsisdn(msisdn);
                }
                break;

            // Before ACTIVE is set, getState still reflects whether this is a background refresh.
            case RCS_AUTOCONFIG_PIN_REQUIRED:
                OTPMode otpMode = ConfigUtils.autoconfigOtpMode();
                // In AUTO mode with SMS permission, a background session waits for the SMS
                // receiver to supply the PIN.
                if (getState() != State.ACTIVE && otpMode == OTPMode.AUTO && Permissions.RECEIVE_SMS.hasPermission()) {
                    // Wait sms in background and do not disturb the user...
                    break;
                }
                setState(State.ACTIVE);
                // Example with a retry limit of 2: the first request shows PIN (pinCount 0), and
                // after three submitted PINs pinCount is 3, which exceeds 2 and ends the session
                // with ERROR.
                if (otpMode != OTPMode.AUTO) {
                    if (pinCount > ConfigUtils.autoconfigOtpMaxRetries()) {
                        acState = ACState.ERROR;
                        session.cancel();
                        closeSession();
                    } else {
                        acState = ACState.PIN;
                    }
                } else {
                    // AUTO mode shows a waiting page with a timeout while the SMS receiver
                    // supplies the PIN.
                    acState = ACState.AUTOPIN;
                }
                updateUI();
                break;

            case RCS_AUTOCONFIG_PASSWORD_REQUIRED:
                acState = ACState.PASSWORD;
                updateUI();
                break;

            // The result is kept in pendingConfiguration first, because either this branch or
            // stepAccept/stepReject consumes it.
            case RCS_AUTOCONFIG_COMPLETED:
                connectionMonitor.stop();
                pendingConfiguration = result;
                String title = result.strValue(4004);
                String message = result.strValue(4005);
                Log.d(DTAG, "onAutoConfigurationEvent title: " + title + " message: " + message);

                // A server message (non-empty title or text) needs user confirmation, but only in
                // the interactive flow. A background refresh applies the result at once.
                boolean messageAvailable = ((title != null) && (title.length() > 0)) || ((message != null) && (message.length() > 0));
                if (getState() == State.ACTIVE && messageAvailable) {
                    acState = ACState.USER_CONFIRMATION;
                    updateUI();
                } else {
                    processReceivedConfiguration();
                    RcsUseragent useragent = Useragent.getUseragent();
                    if (getState() == State.ACTIVE) {
                        if (useragent != null && useragent.isConfigured()) {
                            // Configuration was successful.
                            setState(State.ENABLED);
                            updateUI();
                        } else {
                            acState = ACState.ERROR;
                            updateUI();
                        }
                    }
                }
                // The session is released in both branches. In the confirmation case the data
                // stays in pendingConfiguration.
                closeSession();
                break;

            case RCS_AUTOCONFIG_ERROR:
                connectionMonitor.stop();
                if (getState() == State.ACTIVE) {
                    // A NO_NETWORK screen is kept, because it tells the user more than the generic
                    // error does.
                    if (acState != ACState.NO_NETWORK) {
                        acState = ACState.ERROR;
                        updateUI();
                    }
                }
                closeSession();
                break;
        }
    }

    /**
     * Drops the session reference without cancelling it; callers that abort a running session call
     * cancel first. It also unregisters the SMS receiver and releases the refresh wakelock.
     */
    private void closeSession() {
        Log.d(DTAG, "Closing session");

        if (session != null) {
            session = null;
        }
        if (smsReceiver != null) {
            smsReceiver.unregister();
            smsReceiver = null;
        }
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    /**
     * Called after startMobileDataBinding. On success the attempt is repeated, and the HE_ONLY
     * check in startConfiguration then passes because the connection is bound to mobile.
     */
    @Override
    public void onBoundStatusUpdated() {
        if (connectionMonitor.isBoundToMobile()) {
            Log.d(DTAG, "onBoundStatusUpdated bound to mobile network -> WAITING");
            acState = ACState.WAITING;
            updateUI();
            startConfiguration(false);
        } else {
            Log.w(DTAG, "onBoundStatusUpdated binding failed -> NEED_MOBILE_DATA");
            acState = ACState.NEED_MOBILE_DATA;
            updateUI();
        }
    }

    /**
     * Reacts to connection changes reported while the monitor is running.
     */
    @Override
    public void onConnectivityChange(ConnectionMonitor.ConnectionType newCnx, ConnectionMonitor.ConnectionType previousCnx) {
        Log.d(DTAG, "Connection changed new: " + newCnx + " previous: " + previousCnx);
        // HE_ONLY cannot proceed over WiFi, so the wizard shows NEED_MOBILE_DATA.
        if (ConfigUtils.autoconfigOtpMode() == OTPMode.HE_ONLY && newCnx == ConnectionMonitor.ConnectionType.WIFI) {
            acState = ACState.NEED_MOBILE_DATA;
            updateUI();
            return;
        }

        // Leaving NO_NETWORK for any connection, or NEED_MOBILE_DATA for cellular, resumes with a
        // fresh attempt.
        boolean no_to_some = (acState == ACState.NO_NETWORK && newCnx != ConnectionMonitor.ConnectionType.NONE);
        boolean some_to_mobile = (acState == ACState.NEED_MOBILE_DATA && newCnx == ConnectionMonitor.ConnectionType.CELLULAR);
        if (no_to_some || some_to_mobile) {
            acState = ACState.WAITING;
            updateUI();
            startConfiguration(false);
        } else {
            // Losing the connection cancels the session and shows NO_NETWORK, which the ERROR
            // handler leaves in place.
            if (newCnx == ConnectionMonitor.ConnectionType.NONE) {
                if (session != null) {
                    session.cancel();
                }
                closeSession();
                acState = ACState.NO_NETWORK;
                updateUI();
            } else {
                // Restart the configuration on the new connection
                if (session != null) {
                    session.cancel();
                }
                closeSession();
                startConfiguration(false);
            }
        }
    }

    /**
     * True when the user agent exists and reports itself configured. The validity time is only
     * logged, so an expired configuration still counts and is left to updateConfiguration to
     * refresh.
     */
    private static boolean hasConfiguration() {
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            // Unable to get configuration
            return false;
        }

        if (!useragent.isConfigured()) {
            // Useragent was not configured
            return false;
        }

        // 4001: configuration valid until
        long validity = useragent.mConfiguration.getLong(4001, 0);
        // A validity of 0 means no expiry time is stored.
        if (validity != 0) {
            Date validUntil = new Date(validity);
            Log.d(DTAG, "Configuration valid until " + validUntil);
        }
        return true;
    }

    /**
     * Requires pendingConfiguration to be set. Relative lifetimes from the server become absolute
     * times. A new version replaces the user agent's configuration and reloads connections; the
     * same version is merged into the current fields.
     */
    private void processReceivedConfiguration() {
        Log.d(DTAG, "Configuration received:");
        pendingConfiguration.dump();
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            Log.e(DTAG, "Cannot handle configuration, useragent does not exist");
            return;
        }

        // 4000: version, 4001: validity, 4003: token validity
        String version_str = pendingConfiguration.strValue(4000);
        String validity_str = pendingConfiguration.strValue(4001);
        String token_validity_str = pendingConfiguration.strValue(4003);
        // Without a version nothing is applied, and pendingConfiguration is left as it is.
        if (version_str == null || version_str.isEmpty()) {
            Log.e(DTAG, "Version is missing from received configuration");
        } else {
            Date now = new Date();
            Long validity, token_validity, version;
            try {
                validity = Long.valueOf(validity_str);
            } catch (NumberFormatException e) {
                validity = 0L;
            }
            // A missing or non-numeric value parses as 0 and stays 0. A positive lifetime in
            // seconds becomes an epoch time: 86400 s at now = 1 000 000 ms gives 1 000 000 + 86
            // 400 000 = 87 400 000.
            if (validity > 0L) {
                validity = now.getTime() + (validity * 1000L);  // Seconds -> millisecond epoch time
            }
            try {
                token_validity = Long.valueOf(token_validity_str);
            } catch (NumberFormatException e) {
                token_validity = 0L;
            }
            if (token_validity > 0L) {
                token_validity = now.getTime() + (token_validity * 1000L);  // Seconds -> millisecond epoch time
            }
            try {
                version = Long.valueOf(version_str);
            } catch (NumberFormatException e) {
                version = 0L;
            }
            // Both version and validity must be positive for anything to be stored. A non-positive
            // value makes the result a no-op apart from clearing it.
            if (version > 0L && validity > 0L) {
                // Store the validity fields as absolute times
                pendingConfiguration.setValue(4001, String.valueOf(validity));
                pendingConfiguration.setValue(4003, String.valueOf(token_validity));

                // A different version counts as an update, even a lower one.
                if (getCurrentVersion() != version) {
                    Log.d(DTAG, "Configuration updated");
                    ApplicationSettings.setNeedWelcomeWizard(false);
                    pendingConfiguration = AutoconfigCustomizer.customize(pendingConfiguration);

                    // Configuration was updated -> update UA and reload configuration
                    useragent.updateConfiguration(pendingConfiguration);
                    Model.getConnectionManager().reloadConfiguration();
                } else {
                    // Same configuration version
                    RcsFields current = useragent.mConfiguration.getCurrent();
                    // The second argument is passed as true when the received fields are copied
                    // onto the current set.
                    current.copyFrom(pendingConfiguration, true);
                    useragent.updateConfiguration(current);
                }
            }
            // Cleared so that a later completion cannot reuse this result.
            pendingConfiguration = null;
        }
    }

    /**
     * Background refresh. It runs only while ENABLED, with no session running, a user agent
     * present, and a configuration that is not file based.
     */
    void updateConfiguration() {
        if (getState() != State.ENABLED) {
            Log.d(DTAG, "configuration update: configuration engine is disabled...");
            return;
        }
        if (session != null) {
            Log.d(DTAG, "configuration update: there is ongoing session...");
            return;
        }
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            Log.e(DTAG, "configuration update: USERAGENT is NULL");
            return;
        }

        // A file-based configuration cannot be refreshed from a server.
        if (getConfigurationFilename() != null) {
            Log.e(DTAG, "Cannot update file configuration");
            return;
        }

        // A stored validity of 0 skips the timing check, so such a configuration is refreshed on
        // every call.
        long validUntil = useragent.mConfiguration.getLong(4001, 0L);
        if (validUntil != 0L) {
            Date now = new Date();
            // Refreshes when the configuration has expired or expires within 2 hours (7200 s). For
            // example, 3600 s remaining is under 7200, so a request is sent; 10 000 s remaining
            // returns without one.
            long timeToExpiration = (validUntil - now.getTime()) / 1000L; // Seconds
            if (timeToExpiration < 0L) {
                // Current configuration is expired, let's try update it
                Log.d(DTAG, "Configuration expired " + (-timeToExpiration / 60L) + "min ago");
            } else if (timeToExpiration < 2L * 3600L /* two hours */) {
                Log.d(DTAG, "Configuration will expire in " + (timeToExpiration / 60L) + " min; will send request now");
            } else {
                // Current configuration is valid, no need to update it
                return;
            }
        }

        Log.d(DTAG, "updating configuration");
        // Acquire wakelock if network shall be used
        if (wakelock == null) {
            // Keeps the CPU awake while the refresh runs. closeSession releases the wakelock when
            // the session ends.
            PowerManager powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.vowifi:ConfigurationWakelock");
            wakelock.acquire();
        }
        // With refresh true there is no network pre-check; a missing token sends the engine back
        // to ACTIVE/INIT.
        startConfiguration(true);
        // No session was started, so nothing will release the wakelock later.
        if (session == null && wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    /**
     * Turns HTML from the server into plain text for the confirmation page. Null becomes "".
     */
    private static String decodeString(final String from) {
        if (from == null) {
            return "";
        }
        // The flags overload exists only from API level N; older releases use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(from, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(from).toString();
        }
    }
}
