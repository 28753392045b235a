/*
 * Development settings screen: it opens the useragent settings lists, the connection settings and
 * the profile editor, and offers confirmed resets of preferences, useragent configuration, address
 * book and database. When the screen is created, it loads the stored show-development-menu flag
 * into a checkbox and shows the registered number, reading each once from ApplicationSettings and
 * the running Useragent. Each reset goes through a confirmation dialog built by AlertUtils and
 * acts only on OK; cancel just closes the dialog.
 */
package fi.dormeza.vowifi.application.internal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.AlertUtils;

public class DevelopmentSettingsActivity  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.development_settings_activity);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        // Both views are filled here; only the checkbox is refreshed again later, after a
        // preferences reset, so the number shown stays as it was when the screen opened.
        updateCheckbox();
        updateRegisteredMsisdn();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly with finish(), the same result as the toolbar home
        // button below.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The toolbar's up arrow arrives as android.R.id.home; it closes this screen and
            // consumes the event, while other items go to the default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUseragentConfigurationClick(View v) {
        Intent intent = new Intent(this, SettingsListActivity.class);
        // Configuration and settings both open SettingsListActivity; only the "type" extra string
        // differs between this handler and the next one.
        intent.putExtra("type", "configuration");
        startActivity(intent);
    }

    public void onUseragentSettingsClick(View v) {
        Intent intent = new Intent(this, SettingsListActivity.class);
        intent.putExtra("type", "settings");
        startActivity(intent);
    }

    public void onConnectionSettingsClick(View v) {
        Intent intent = new Intent(this, ConnectionSettingsActivity.class);
        startActivity(intent);
    }

    public void onProfileEditorClick(View v) {
        Intent intent = new Intent(this, ProfileEditorActivity.class);
        startActivity(intent);
    }

    public void onResetSharedPrefs(View v) {
        AlertDialog.Builder alertDialog = AlertUtils.getBuilder(this, R.string.devui_confirm_reset_prefs, 0, false);
        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the preferences are reset, the checkbox is reloaded so it shows
                        // the value now stored rather than the one from before the reset.
                        ApplicationSettings.resetPreferences();
                        updateCheckbox();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        alertDialog.create().show();
    }

    public void onUseragentConfigurationReset(View v) {
        AlertDialog.Builder alertDialog = AlertUtils.getBuilder(this, R.string.devui_confirm_reset_config, 0, false);
        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() only schedules this screen to close, so the configuration reset
                        // below still runs inside this click handler.
                        finish();
                        Model.resetConfiguration();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        alertDialog.create().show();
    }

    public void onResetAddressbookClick(View v) {
        AlertDialog.Builder alertDialog = AlertUtils.getBuilder(this, R.string.devui_confirm_reset_ab, 0, false);
        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no running useragent, the confirmed reset does nothing and no
                        // message is shown.
                        if (Useragent.getUseragent() != null) {
                            Useragent.getUseragent().mAddressbook.deleteAllContacts();
                        }
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        alertDialog.create().show();
    }

    public void onResetDatabaseClick(View v) {
        AlertDialog.Builder alertDialog = AlertUtils.getBuilder(this, R.string.devui_confirm_reset_db, 0, false);
        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Useragent.getUseragent() != null) {
                            Useragent.getUseragent().resetDatabase();
                            // The process is ended right after the database reset, so no part of
                            // the app goes on using state loaded from the old data; this happens
                            // only when a useragent exists.
                            System.exit(0);
                        }
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        alertDialog.create().show();
    }

    public void onSynchronizeMessage(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
    }

    /**
     * Every call adds a fresh listener. The previous one is removed and setChecked runs before the
     * new one is attached, so loading the stored value never writes it back.
     */
    private void updateCheckbox() {
        CheckBox checkbox = findViewById(R.id.show_dev_menu);
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(ApplicationSettings.getShowDevelopmentMenu());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // The listener ignores the checked argument and flips the stored flag instead.
                // Because the stored value is loaded before the listener is attached, the box and
                // the flag stay in step: with false stored, the user ticks the box,
                // getShowDevelopmentMenu returns false and true is written.
                boolean val = ApplicationSettings.getShowDevelopmentMenu();
                ApplicationSettings.setShowDevelopmentMenu(!val);
            }
        });
    }

    // Update current MSISDN
    private void updateRegisteredMsisdn(){
        TextView msisdn_txt = findViewById(R.id.dev_ui_registered_msisdn_text);

        // Both the useragent and its configuration must exist to read the own number; otherwise
        // the not-available string resource is shown.
        if(Useragent.getUseragent() != null && Useragent.getUseragent().mConfiguration != null){
            msisdn_txt.setText(Useragent.getUseragent().mConfiguration.getOwnNumber());
        }else{
            msisdn_txt.setText(R.string.main_item_registered_msisdn_not_available);
        }

    }


}
