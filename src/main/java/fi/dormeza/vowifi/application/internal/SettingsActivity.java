package fi.dormeza.vowifi.application.internal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.LaunchActivityMain;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.Toasts;

/**
 * Class for UI in Settings-submenu
 */
public class SettingsActivity extends AppCompatActivity{

    /**
     * TAG
     */
    private static final String DTAG = SettingsActivity.class.getSimpleName();
    /**
     * Extra message which indicates that we get MANUAL_CONFIG
     */
    public static final String SETTINGS_ACTIVITY_MANUAL_CONFIG = "fi.dormeza.vowifi.EXTRA_MANUAL_CONFIG";
    /**
     * Manual config or not
     */
    private boolean mManual = false;

    /**
     * Override on create
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        final Intent launch_intent = getIntent();
        // Missing extra defaults to false, so a plain launch shows the stored values rather than
        // manual defaults.
        mManual = launch_intent.getBooleanExtra(SETTINGS_ACTIVITY_MANUAL_CONFIG, false);
        //Update the UI
        updateUiItems();
    }

    /**
     * Back only closes this screen; unlike the toolbar arrow it never starts the main UI.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar home item just closes the screen, without the configured check done by
        // the toolbar listener.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void updateUiItems() {
        Toolbar my_tolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(my_tolbar);
        // A listener set on the toolbar itself handles the navigation arrow, so this path may open
        // the main UI before closing.
        my_tolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Useragent.getUseragent().isConfigured()) {
                    //Start the main UI only when the Useragent is configured
                    Intent launch_intent = new Intent(view.getContext(), MainActivity.class);
                    // NEW_TASK is set because the listener starts the activity from the view's
                    // context.
                    launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch_intent);
                }
                finish();
            }
        });

        // Only the non-manual branch fills the two setting fields 2006 and 2008; in manual mode
        // they keep their layout text and are still saved by saveUserAgentSettings.
        if (!mManual) {
            //Input fields filled with configured values
            setSettingDataTextView(R.id.initial_authentication_header_edit, 2006, "0");
            setSettingDataTextView(R.id.gruu_edit, 2008, "0");
            setConfigDataTextView(R.id.private_username_edit, 4016);
            setConfigDataTextView(R.id.public_user_identity_edit, 4017);
            setConfigDataTextView(R.id.mobile_management_edit, 4041);
            setConfigDataTextView(R.id.label_lbo_p_cscf_address_edit, 4035);
            setConfigDataTextView(R.id.home_domain_edit, 4018);
            setConfigDataTextView(R.id.realm_edit, 4047);
            setConfigDataTextView(R.id.user_name_edit, 4048);
            setConfigDataTextView(R.id.user_password_edit, 4049);
            // The manual branch also sets the SIP preconditions box, but this branch leaves it as
            // laid out, and no save method reads that box.
            setSettingStatusToCheckBoxView(R.id.enable_ip_voice_call_check_box, 4063);
            setConfigDataTextView(R.id.version_edit, 4000);
            setConfigDataTextView(R.id.version_validity_edit, 4001);
        } else {
            //Manual settings, set defaults
            setConfigDataTextView(R.id.private_username_edit, "");
            setConfigDataTextView(R.id.public_user_identity_edit, "");
            setConfigDataTextView(R.id.mobile_management_edit, "0");
            setConfigDataTextView(R.id.label_lbo_p_cscf_address_edit, "");
            setConfigDataTextView(R.id.home_domain_edit, "");
            setConfigDataTextView(R.id.realm_edit, "");
            setConfigDataTextView(R.id.user_name_edit, "");
            setConfigDataTextView(R.id.user_password_edit, "");
            setSettingStatusToCheckBoxView(R.id.enable_ip_voice_call_check_box, true);
            setSettingStatusToCheckBoxView(R.id.enable_sip_preconditions_check_box, true);
            setConfigDataTextView(R.id.version_edit, "1");
            // Version validity default of 15552000 seconds is 180 days (180 * 86400).
            setConfigDataTextView(R.id.version_validity_edit, "15552000");
        }


    }

    /**
     * Set configuration value to optional edittext
     * @param viewResourceId View ID
     * @param key Configuration ID
     */
    private void setConfigDataTextView(final int viewResourceId, final int key) {
        // A null configuration value leaves the field with its layout text instead of clearing it.
        String value = Useragent.getUseragent().mConfiguration.getString(key);
        if (value != null) {
            EditText text_edit = findViewById(viewResourceId);
            if (text_edit != null) {
                text_edit.setText(value);
            }
        }
    }

    /**
     * Set text to optional edittext
     * @param viewResourceId View ID
     * @param value String
     */
    private void setConfigDataTextView(final int viewResourceId, final String value) {
        // Null is skipped, so passing null leaves the field unchanged; an empty string clears it.
        if (value != null) {
            EditText text_edit = findViewById(viewResourceId);
            if (text_edit != null) {
                text_edit.setText(value);
            }
        }
    }

    /**
     * Set setting value to edittext, or the default when the setting is empty
     * @param viewResourceId int
     * @param key int
     * @param def_value String
     */
    private void setSettingDataTextView(final int viewResourceId, final int key, final String def_value) {
        // Unlike the other setters this one casts without a null check, so the view must exist in
        // the layout.
        String value = Useragent.getUseragent().mSettings.getString(key);
        EditText text_edit = findViewById(viewResourceId);
        // Both null and empty settings show def_value, e.g. an empty 2006 shows "0".
        if (value != null  && value.length()>0) {
            text_edit.setText(value);
        } else {
            text_edit.setText(def_value);
        }
    }

    /**
     * Set status of check box
     * @param checkBoxResourceId View ID
     * @param key Configuration ID
     */
    private void setSettingStatusToCheckBoxView(final int checkBoxResourceId, final int key) {
        String value = Useragent.getUseragent().mConfiguration.getString(key);
        if (value != null) {
            CheckBox chk_box_edit = findViewById(checkBoxResourceId);
            if (chk_box_edit != null) {
                // Only "1" counts as checked; "true", "0" or any other text leaves the box
                // unchecked.
                chk_box_edit.setChecked(value.equalsIgnoreCase("1"));
            }
        }
    }

    /**
     * Checkbox
     * @param checkBoxResourceId View ID
     * @param set Boolean
     */
    private void setSettingStatusToCheckBoxView(final int checkBoxResourceId, final boolean set) {
        CheckBox chk_box_edit = findViewById(checkBoxResourceId);
        if (chk_box_edit != null) {
            chk_box_edit.setChecked(set);
        }
    }
    /**
     * Get Text that is written in edit box
     * @param resourceId View ID
     * @return Text string, "0" when empty
     */
    private String getEditBoxText(final int resourceId) {
        // An empty field or a missing view both read back as "0", so callers never get an empty
        // string.
        EditText text_edit = findViewById(resourceId);
        if (text_edit != null) {
            String edit_box_text = text_edit.getText().toString();
            if (edit_box_text.length() > 0) {
                return edit_box_text;
            }
        }
        return "0";
    }

    /**
     * Get Text as the user entered it, for the required field checks
     * @param resourceId View ID
     * @return Text string, "" when empty
     */
    private String getEnteredText(final int resourceId) {
        EditText text_edit = findViewById(resourceId);
        return text_edit != null ? text_edit.getText().toString() : "";
    }

    /**
     * Get Setting value text from check box
     * @param resourceId View ID
     * @return Setting string
     */
    private String getCheckBoxSettingValueText(final int resourceId) {
        // A missing check box yields "", not "0", so the stored value is then empty rather than
        // off.
        CheckBox chk_box_edit = findViewById(resourceId);
        String setting_value = "";
        if (chk_box_edit != null) {
            boolean checked = chk_box_edit.isChecked();
            if (checked) {
                setting_value = "1";
            } else {
                setting_value = "0";
            }
        }
        return setting_value;
    }

    /**
     * Method which has to be called when save settings button is pressed
     *
     * @param v Button view
     */
    //Public methods called from onClick
    public void onSaveSettingsButtonClick(final View v) {
        //Get settings data from UI and store it
        if (getEnteredText(R.id.private_username_edit).length() != 0 &&
            getEnteredText(R.id.public_user_identity_edit).length() != 0 &&
            getEnteredText(R.id.label_lbo_p_cscf_address_edit).length() != 0 &&
            getEnteredText(R.id.realm_edit).length() != 0 &&
            getEnteredText(R.id.user_name_edit).length() != 0 &&
            getEnteredText(R.id.home_domain_edit).length() != 0 &&
            isValidityEntered()) {
            // A fresh RcsFields is filled from the screen, so only the keys written below go into
            // the update.
            final RcsFields new_config = new RcsFields();
            saveServices(new_config);
            saveVersionSettings(new_config);
            saveImsSettings(new_config);
            //Use the settings
            //Update the config
            Useragent.getUseragent().updateConfiguration(new_config);
            //Do not use welcome screen anymore
            ApplicationSettings.setNeedWelcomeWizard(false);
            // Settings 2006 and 2008 go straight into mSettings after the configuration update,
            // not into new_config.
            saveUserAgentSettings();
            final boolean configured = Useragent.getUseragent().isConfigured();
            // A manual entry always opens the launch screen; otherwise only a configured Useragent
            // does.
            if (mManual || configured) {
                //Start the UI only for manual settings or a configured Useragent
                Intent launch_intent = new Intent(this, LaunchActivityMain.class);
                launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch_intent);
            }
            finish();
        } else {
            Toasts.showLongToast(this, R.string.manual_settings_invalid_settings);
        }
    }

    private void saveUserAgentSettings() {
        // Empty fields are stored as "0", matching the default shown by setSettingDataTextView.
        Useragent.getUseragent().mSettings.setValue(2006, getEditBoxText(R.id.initial_authentication_header_edit));
        Useragent.getUseragent().mSettings.setValue(2008, getEditBoxText(R.id.gruu_edit));
    }

    private void saveImsSettings(final RcsFields new_config) {
        new_config.setValue(4016, getEditBoxText(R.id.private_username_edit));

        new_config.setValue(4017, getEditBoxText(R.id.public_user_identity_edit));
        // An empty mobile management field is saved as "0", which equals its manual default.
        new_config.setValue(4041, getEditBoxText(R.id.mobile_management_edit));
        new_config.setValue(4035, getEditBoxText(R.id.label_lbo_p_cscf_address_edit));

        new_config.setValue(4018, getEditBoxText(R.id.home_domain_edit));
        new_config.setValue(4047, getEditBoxText(R.id.realm_edit));
        new_config.setValue(4048, getEditBoxText(R.id.user_name_edit));
        // The password is read back like the other fields, so an empty password is saved as "0".
        new_config.setValue(4049, getEditBoxText(R.id.user_password_edit));
    }

    private void saveServices(final RcsFields saveFields) {
        // Stored as "1" or "0", the form setSettingStatusToCheckBoxView reads back.
        saveFields.setValue(4063, getCheckBoxSettingValueText(R.id.enable_ip_voice_call_check_box));
    }

    private void saveVersionSettings(final RcsFields saveFields) {
        saveFields.setValue(4000, getEditBoxText(R.id.version_edit));
        String validity = getEditBoxText(R.id.version_validity_edit);
        if (mManual) {
            // Entered in seconds from now; 4001 holds the time it ends in epoch milliseconds, as
            // ConfigurationEngine stores a received validity and reads it back.
            validity = String.valueOf(System.currentTimeMillis() + Long.parseLong(validity) * 1000L);
        }
        saveFields.setValue(4001, validity);
    }

    private boolean isValidityEntered() {
        if (!mManual) {
            return true;
        }
        try {
            Long.parseLong(getEditBoxText(R.id.version_validity_edit));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Method which has to be called when reset button is pressed
     * @param v Button view
     */
     public void onResetSettingsButtonClick(final View v) {
         // finish() only marks the activity to close, so the reset below still runs in this call.
         finish();
         Model.resetConfiguration();
     }

}
