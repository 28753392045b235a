package fi.dormeza.vowifi.application.engine;

import android.os.Build;
import android.util.Log;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DeviceModelDetectionEngine provides a mechanism for not to enable the RCS feature on selected
 * models.
 */
class DeviceModelDetectionEngine extends GenericEngine {
    private static final String DTAG = "DeviceModelDetection";

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // A blocked model holds the engine in ACTIVE with an error wizard page rather than
        // ENABLED.
        if (enabled) {
            if (isDeviceEnabled()) {
                setState(State.ENABLED);
            } else {
                setState(State.ACTIVE);
                updateUI();
            }
        } else {
            setState(State.DISABLED);
        }

    }

    /**
     * Checks whether the RCS feature is enabled on current device
     * @return <true> if RCS feature is enabled <false> if RCS feature is disabled
     */
    private boolean isDeviceEnabled() {

        String[] disabledDevices = ConfigUtils.getDisabledDevices();

        // Does list have devices to be disabled
        if (disabledDevices.length == 0) {
            return true;
        }

        final String model = Build.MODEL;

        Pattern pattern;
        Matcher matcher;

        // Does the current model match the models in disabledModels
        for (int x = 0; x < disabledDevices.length; x++) {
            pattern = Pattern.compile(disabledDevices[x]);
            matcher = pattern.matcher(model);

            if (matcher.matches()) {
                Log.d(DTAG, "Device model " + model + " match to disabled device pattern = " + disabledDevices[x]);
                return false;
            }
        }

        return true;

    }

    @Override
    public SetupWizardPage getUiPage() {
        // A page exists only while the model is blocked.
        if (getState() == State.ACTIVE) {
            SetupWizardPage page = new SetupWizardPage();
            page.title = getContext().getString(R.string.activation_model_detection_title);
            page.description = getContext().getString(R.string.activation_model_detection_body);
            page.mode = SetupWizardPage.SetupWizardMode.ERROR;
            return page;
        }
        return null;
    }
}
