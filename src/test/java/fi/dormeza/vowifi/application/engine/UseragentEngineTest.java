package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod.ConnectionMethodId;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The engine's user agent as the app's engine chain creates, configures and registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class UseragentEngineTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * A SIM without its number: the autoconfiguration session asks for it (MSISDN page), sends a
     * PIN, asks again after a wrong one, and completes with a configuration built from the number
     * the user gave; the chain then enables the user agent, which registers.
     */
    @Test
    public void activationAsksNumberAndPinThenRegisters() {
        EngineChain.phone();
        shadowOf(AppHost.app().getSystemService(TelephonyManager.class)).setLine1Number(null);
        AppHost host = EngineChain.start();
        RcsUseragent ua = Useragent.getUseragent();
        assertNotNull(ua);
        assertFalse(ua.isConfigured());
        assertEquals(GenericEngine.State.ACTIVE, EngineChain.state(ConfigurationEngine.class));
        assertEquals(GenericEngine.State.DISABLED, EngineChain.state(ConnectionManager.class));

        host.click(text(R.string.label_start)).click(text(R.string.label_configure));
        assertTrue(host.visibleTexts().contains(text(R.string.activation_config_msisdn_description)));
        ((EditText) host.top().findViewById(R.id.country_code_edit_text)).setText("358");
        ((EditText) host.top().findViewById(R.id.msisdn_edit_text)).setText("401112223");
        host.click(text(R.string.activation_config_msisdn_label_activate));
        String pin = FarEnd.pendingPin();
        assertNotNull(pin);

        EngineChain.enter(host, pin.equals("000000") ? "111111" : "000000");
        host.run(100);
        assertTrue(host.visibleTexts().contains(text(R.string.activation_config_pin_title_wrong_pin)));
        assertFalse(ua.isConfigured());

        EngineChain.enter(host, FarEnd.pendingPin());
        EngineChain.awaitRegistered();
        assertTrue(ua.isConfigured());
        assertEquals("+358401112223", ua.mConfiguration.getOwnNumber());
        assertEquals(RcsUseragent.State.USERAGENT_STATE_CONNECTED, ua.getState());
        assertTrue(ua.isEnabled());
    }

    /**
     * The SIM taken out while registered: SimEngine blocks the chain with its page and
     * notification, and the chain takes the user agent down. With the SIM back, a new user agent
     * finds the configuration, settings and profile values of the same working directory and
     * registers without activation. The old user agent, destroyed again, reaches nothing of the
     * new one.
     */
    @Test
    public void simOutAndBackRecreatesUseragentWithItsValues() {
        RcsUseragent first = EngineChain.registered();
        ConnectionMethodId[] order = ProfileUtils.NetworkSettings.getMethodOrder();
        ConnectionMethodId[] reversed = order.clone();
        Collections.reverse(Arrays.asList(reversed));
        ProfileUtils.NetworkSettings.setMethodOrder(reversed);
        ProfileUtils.setRequiredWiFiLevel(-70);
        ProfileUtils.NetworkSettings.setVpsUseInFlightMode(true);
        String downloads = Useragent.getDownloadPath();
        long validUntil = first.mConfiguration.getLong(4001, 0);
        assertTrue(validUntil > System.currentTimeMillis());

        TelephonyManager tm = AppHost.app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setServiceState(new ServiceState());
        EngineChain.await(() -> Useragent.getUseragent() == null, 3000);
        assertEquals(GenericEngine.State.ACTIVE, EngineChain.state(SimEngine.class));
        assertEquals(text(R.string.activation_sim_missing_title), Model.getPage().title);
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(GenericEngine.SIM_ENGINE_NOTIFICATION_ID));

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setServiceState(new ServiceState());
        EngineChain.awaitRegistered();
        RcsUseragent second = Useragent.getUseragent();
        assertNotSame(first, second);
        assertNull(shadowOf(nm).getNotification(GenericEngine.SIM_ENGINE_NOTIFICATION_ID));
        assertEquals(Arrays.asList(reversed), Arrays.asList(ProfileUtils.NetworkSettings.getMethodOrder()));
        assertEquals(-70, ProfileUtils.getRequiredWiFiLevel());
        assertTrue(ProfileUtils.NetworkSettings.getVpsUseInFlightMode());
        assertEquals(downloads, Useragent.getDownloadPath());
        assertEquals(validUntil, second.mConfiguration.getLong(4001, 0));
        assertEquals(Phone.NUMBER, second.mConfiguration.getOwnNumber());

        first.destroy();
        assertNull(first.mCalls.create("+358409999999"));
        assertEquals(0, first.mCalls.getCallCount());
        EngineChain.idle(200);
        assertTrue(Useragent.isRegistrationValid());
    }

    /**
     * The engine holds no licence: its expiry time is already past, so the main screen shows the
     * blocking "licence expired" dialog at once and again on every minute tick. Its OK (which
     * ends the process) is never pressed.
     */
    @Test
    public void expiredLicenceBlocksMainScreen() {
        EngineChain.phone();
        EngineChain.start();
        Robolectric.buildActivity(MainActivity.class).create();
        EngineChain.idle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.main_license_error_expired_body), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        EngineChain.idle(50);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static String text(int id) {
        return EngineChain.text(id);
    }
}
