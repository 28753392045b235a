package fi.dormeza.vowifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsProfile;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.internal.ConnectionSettingsActivity;
import fi.dormeza.vowifi.application.internal.ConnectionSettingsItem;
import fi.dormeza.vowifi.application.internal.DevelopmentSettingsActivity;
import fi.dormeza.vowifi.application.internal.SettingsActivity;
import fi.dormeza.vowifi.application.internal.SettingsListActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * The debug build's developer menu (seven taps on About on the main screen, behind the
 * "licence expired" dialog, whose OK is never pressed) and the screens it opens; the manual IMS
 * configuration from the activation wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {
    private static final String BOB = "+358409999999";
    private AppHost host;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** Edits in the settings and configuration lists are stored in the engine when the list is left. */
    @Test
    public void settingsAndConfigurationListsSaveEdits() {
        RcsUseragent ua = developerMenu();
        String user = ua.mConfiguration.getString(4017);

        tap("User agent settings");
        assertTrue(host.top() instanceof SettingsListActivity);
        ((EditText) row("RCS_SETTING_UA_DISPLAY_NAME").findViewById(R.id.value)).setText("Tester");
        row("RCS_SETTING_UA_REGISTRATION_ENABLED").findViewById(R.id.swt).performClick();
        back();
        assertEquals("Tester", ua.mSettings.getString(2002));
        assertEquals(1, ua.mSettings.getInt(2001));

        tap("User agent configuration");
        ((EditText) row("RCS_AC_VERSION").findViewById(R.id.value)).setText("7");
        back();
        assertEquals(7, ua.mConfiguration.getLong(4000, 0));
        assertEquals(user, ua.mConfiguration.getString(4017));
    }

    /** Dragging, switching and ticking the connection methods stores them in the engine profile. */
    @Test
    public void connectionSettingsSavedInTheProfile() {
        RcsUseragent ua = developerMenu();
        tap("Connection settings");
        assertTrue(host.top() instanceof ConnectionSettingsActivity);
        drag(row("VoIP over Mobile Data"), row("VoIP over WLAN"));
        row("Mobile Call").findViewById(R.id.swt).performClick();
        tap(host.top().getString(R.string.devui_cm_fallback_to_gsm));
        host.run(200);

        RcsProfile profile = ua.profile("AndroidWFC");
        assertArrayEquals(new String[] {"VCS", "VPS", "GSM", "VOLTE"},
                profile.getArray("connection_profile_method_order"));
        assertFalse(String.join(",", profile.getArray("connection_profile_enabled_methods")).contains("GSM"));
        assertFalse(profile.getBool("connection_profile_fallback_to_gsm", true));
        assertEquals("VCS,VPS,GSM,VOLTE", text(R.id.cm_common_order));
    }

    /** A key added with its type is stored in the profile and listed; deleting it removes it. */
    @Test
    public void profileEditorAddsAndDeletesTypedKeys() {
        RcsUseragent ua = developerMenu();
        tap("Profile editor");
        tap(host.top().getString(R.string.devui_profile_editor_add_item));
        Dialog dialog = AppHost.dialogs(host.top()).get(0);
        ((EditText) dialog.findViewById(R.id.profile_editor_item_key)).setText("connection_profile_volte_use_in_roaming");
        ((Spinner) dialog.findViewById(R.id.profile_editor_item_type)).setSelection(1); // Boolean
        ((EditText) dialog.findViewById(R.id.profile_editor_item_value)).setText("true");
        tap(host.top().getString(R.string.label_ok));

        RcsProfile profile = ua.profile("AndroidWFC");
        assertEquals(RcsProfile.RcsProfileItemType.RCS_PROFILE_TYPE_BOOL,
                profile.getItemType("connection_profile_volte_use_in_roaming"));
        assertTrue(profile.getBool("connection_profile_volte_use_in_roaming", false));
        View row = row("connection_profile_volte_use_in_roaming");
        assertEquals("true", ((TextView) row.findViewById(R.id.profile_editor_list_item_data)).getText().toString());

        row.performLongClick();
        host.run(100);
        tap(host.top().getString(R.string.devui_profile_editor_delete_item));
        assertFalse(java.util.Arrays.asList(profile.allParams()).contains("connection_profile_volte_use_in_roaming"));
        assertNull(host.findView("connection_profile_volte_use_in_roaming"));
    }

    /**
     * The confirmed resets: preferences (the developer-menu box shows and keeps the reset value),
     * the address book, and the configuration (the main screen shows the service not configured).
     */
    @Test
    public void resetsPreferencesAddressBookAndConfiguration() {
        RcsUseragent ua = developerMenu();
        tap(host.top().getString(R.string.devui_show_dev_menu));
        assertTrue(ApplicationSettings.getShowDevelopmentMenu());
        confirm(R.string.devui_reset_prefs);
        assertFalse(ApplicationSettings.getShowDevelopmentMenu());
        assertFalse(((CheckBox) host.top().findViewById(R.id.show_dev_menu)).isChecked());

        ua.mAddressbook.createContact("Bob", null, null, null, null);
        confirm(R.string.devui_reset_ab);
        assertTrue(ua.mAddressbook.getAllContacts().isEmpty());

        confirm(R.string.devui_reset_config);
        host.run(1000);
        assertFalse(ua.isConfigured());
        assertNull(host.find(DevelopmentSettingsActivity.class));
        assertTrue(host.top() instanceof MainActivity);
        host.scrollTo(host.top().getString(R.string.main_registration_status_not_configured));
    }

    /** The confirmed database reset empties the chat database and ends the app's process. */
    @Test
    public void databaseResetEmptiesChatsAndEndsTheProcess() {
        RcsUseragent ua = developerMenu();
        FarEndChat.message(BOB, "Hello");
        host.run(200);
        assertTrue(ua.mDatabase.getLogDataset().itemCount() > 0);

        tap(host.top().getString(R.string.devui_reset_db));
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            tap(host.top().getString(R.string.label_ok));
            fail("the process did not end");
        } catch (ExitTrap.Exit expected) {
            // System.exit(0): the process ends here
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, ua.mDatabase.getLogDataset().itemCount());
        assertNull(ua.mDatabase.findOneToOneConversation(BOB));
    }

    /**
     * The activation wizard's "Manual settings" (debug): the entered fields become the engine
     * configuration, the app starts over from its launcher and registers, and stays configured.
     */
    @Test
    public void manualSettingsFromTheWizardConfigureAndRegister() {
        EngineChain.phone();
        host = EngineChain.start();
        tap(host.top().getString(R.string.label_start));
        tap(host.top().getString(R.string.label_manual_settings));
        type(R.id.private_username_edit, "358401234567@ims.example.com");
        type(R.id.public_user_identity_edit, "sip:+358401234567@ims.example.com");
        type(R.id.label_lbo_p_cscf_address_edit, "pcscf.ims.example.com");
        type(R.id.home_domain_edit, "ims.example.com");
        type(R.id.user_name_edit, "358401234567");
        type(R.id.user_password_edit, "secret");
        String realm = Useragent.getUseragent().mConfiguration.getString(4047);
        tap(host.top().getString(R.string.manual_settings_save)); // realm left empty: refused
        assertEquals(host.top().getString(R.string.manual_settings_invalid_settings),
                ShadowToast.getTextOfLatestToast());
        assertEquals(realm, Useragent.getUseragent().mConfiguration.getString(4047));
        assertTrue(host.top() instanceof SettingsActivity);
        type(R.id.realm_edit, "ims.example.com");
        type(R.id.version_validity_edit, "99999999999999999999"); // not a number the setting holds: refused
        tap(host.top().getString(R.string.manual_settings_save));
        assertEquals(realm, Useragent.getUseragent().mConfiguration.getString(4047));
        assertTrue(host.top() instanceof SettingsActivity);
        type(R.id.version_validity_edit, "15552000");
        tap(host.top().getString(R.string.manual_settings_save));
        host.run(15000); // past the configuration check that follows enabling and registration

        RcsUseragent ua = Useragent.getUseragent();
        assertEquals("sip:+358401234567@ims.example.com", ua.mConfiguration.getString(4017));
        assertEquals("pcscf.ims.example.com", ua.mConfiguration.getString(4035));
        assertEquals("1", ua.mConfiguration.getString(4063));
        assertEquals("0", ua.mSettings.getString(2006));
        assertTrue(ua.isConfigured());
        assertEquals(RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED,
                ua.getRegistrationState());
        assertTrue(host.top() instanceof MainActivity);
    }

    /** The main screen of a provisioned app; About tapped seven times opens the developer menu. */
    private RcsUseragent developerMenu() {
        host = Onboarding.toMainScreen();
        for (int i = 0; i < 7; i++) {
            tap(host.top().getString(R.string.main_item_about_title));
        }
        assertTrue(host.top() instanceof DevelopmentSettingsActivity);
        return Useragent.getUseragent();
    }

    /** The user taps the item, then OK in the confirmation dialog. */
    private void confirm(int item) {
        tap(host.top().getString(item));
        tap(host.top().getString(R.string.label_ok));
    }

    /** The user's tap on a text, scrolled into view first. */
    private void tap(String text) {
        host.scrollTo(text);
        host.click(text).run(100);
    }

    /** The list row or the layout item that shows the text. */
    private View row(String text) {
        View view = host.scrollTo(text);
        while (!(view.getParent() instanceof AdapterView || view.getParent() instanceof LinearLayout
                && view instanceof ConnectionSettingsItem)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The user long-presses one view and drops it on another: the phone's drag and drop. */
    private void drag(View from, View to) {
        from.performLongClick();
        View window = host.top().getWindow().getDecorView();
        int[] at = new int[2];
        to.getLocationInWindow(at);
        window.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null,
                null, null, false));
        window.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, at[0] + to.getWidth() / 2f,
                at[1] + to.getHeight() / 2f, 0, 0, 0, null, null, null, null, null, false));
        host.run(100);
        window.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null,
                null, null, true));
        host.run(200);
    }

    private void type(int field, String text) {
        ((EditText) host.top().findViewById(field)).setText(text);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The system back key. */
    private void back() {
        host.top().onBackPressed();
        host.run(200);
    }

    /** Turns the app's System.exit into an exception the test sees. */
    private static final class ExitTrap extends SecurityManager {
        static final class Exit extends SecurityException {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit();
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
