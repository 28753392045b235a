package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsEngine.ConnectionMode;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.InCallAlertActivity;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod.ConnectionMethodId;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the choice of bearer rests on: the first ready method in the configured order, the
 * fallbacks when none is, the Wi-Fi signal thresholds, and the handover wait during a call.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private static final String BOB = "+358409999999";

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    private static ConnectionMethodId target() {
        return Model.getConnectionManager().getTargetConnection();
    }

    /**
     * Wi-Fi comes first in the default order and mobile data next; an order with mobile data first
     * picks it over Wi-Fi. Mobile data is left out when its switch is off, while roaming unless
     * allowed there, and in airplane mode.
     * With neither, the circuit-switched fallback shuts the user agent down; without that fallback
     * the user agent stays up with no bearer. VoLTE, when the phone has it, goes before that
     * fallback, and not while roaming.
     */
    @Test
    public void firstReadyMethodInOrderThenFallbacks() {
        RcsUseragent ua = EngineChain.registered();
        ConnectionManager manager = Model.getConnectionManager();
        Phone.mobileData(true);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, target());
        manager.setOrder(new ConnectionMethodId[] {ConnectionMethodId.CALL_METHOD_VCS,
                ConnectionMethodId.CALL_METHOD_VPS, ConnectionMethodId.CALL_METHOD_GSM});
        assertEquals(ConnectionMethodId.CALL_METHOD_VCS, target());
        assertEquals(ConnectionMode.USERAGENT_CONNECTION_MODE_WWAN, RcsEngine.getConnectionMode());
        manager.setOrder(null);
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, target());

        Phone.wifi(null);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VCS, target());
        Phone.airplaneMode(true);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, target());
        assertFalse(ua.isEnabled());
        Phone.airplaneMode(false);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VCS, target());
        assertTrue(Useragent.isRegistrationValid());
        ConnectivityManager cm = Phone.context().getSystemService(ConnectivityManager.class);
        for (Network network : cm.getAllNetworks()) { // the phone roams abroad
            ReflectionHelpers.callInstanceMethod(cm.getNetworkInfo(network), "setRoaming",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        ProfileUtils.NetworkSettings.setVcsUseInRoaming(false);
        manager.reloadConfiguration();
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, target());
        ProfileUtils.NetworkSettings.setVcsUseInRoaming(true);
        manager.reloadConfiguration();
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VCS, target());
        manager.setMethodEnabled(ConnectionMethodId.CALL_METHOD_VCS, false);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, target());
        assertFalse(ua.isEnabled());

        ProfileUtils.NetworkSettings.setFallbackToGsm(false);
        Phone.wifi(-60);
        EngineChain.idle(1000);
        Phone.wifi(null);
        EngineChain.idle(1000);
        assertNull(target());
        assertTrue(ua.isEnabled());
        assertEquals(ConnectionMode.USERAGENT_CONNECTION_MODE_NOT_AVAILABLE, RcsEngine.getConnectionMode());

        ShadowTelephonyManager phone = shadowOf(Phone.context().getSystemService(TelephonyManager.class));
        PersistableBundle carrier = new PersistableBundle();
        carrier.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, true);
        phone.setCarrierConfig(carrier);
        phone.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ProfileUtils.NetworkSettings.setFallbackToGsm(true);
        manager.setMethodEnabled(ConnectionMethodId.CALL_METHOD_VOLTE, true);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VOLTE, target());
        assertFalse(ua.isEnabled());
        ServiceState roaming = new ServiceState();
        roaming.setState(ServiceState.STATE_IN_SERVICE);
        roaming.setRoaming(true);
        phone.setIsNetworkRoaming(true);
        phone.setServiceState(roaming);
        EngineChain.idle(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, target());
    }

    /**
     * Wi-Fi is a bearer down to the profile's -95 dBm. The minimum the user picks in percent
     * (50 % is -75 dBm) decides whether a dialled call goes over Wi-Fi; during a call a signal at
     * the -75 dBm warning level brings the weak Wi-Fi alert, one above it or a lost signal
     * (-127 dBm) does not.
     */
    @Test
    public void wifiSignalThresholds() {
        RcsUseragent ua = EngineChain.registered();
        AppHost host = new AppHost().run(1000);
        Phone.wifiSignal(-96);
        host.run(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_GSM, target());
        assertFalse(ua.isEnabled());
        Phone.wifiSignal(-95);
        host.run(1000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, target());
        assertTrue(Useragent.isRegistrationValid());

        ProfileUtils.setWiFiRequiredLevelPercent(50);
        assertEquals(-75, ProfileUtils.getRequiredWiFiLevel());
        Phone.wifiSignal(-76);
        dial(host);
        assertNull(CallManager.getPrimaryCall());
        Phone.wifiSignal(-75);
        dial(host);
        assertNotNull(CallManager.getPrimaryCall());

        for (int rssi : new int[] {-74, -127, -75}) {
            Phone.wifiSignal(rssi);
            host.run(500);
            assertEquals(rssi == -75, host.find(InCallAlertActivity.class) != null);
        }
    }

    private static void dial(AppHost host) {
        Phone.context().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, BOB), null);
        host.run(1000);
    }

    /**
     * During a call the user agent waits the handover time (10 s) before it shuts down for a lost
     * Wi-Fi: back in time, the call goes on; gone for longer, the user agent goes down with it.
     */
    @Test
    public void handoverWaitsForWifiDuringCall() {
        RcsUseragent ua = EngineChain.registered();
        RcsCall call = CallManager.makeVoipCall(BOB);
        EngineChain.idle(500);
        Phone.wifi(null);
        EngineChain.idle(9000);
        assertTrue(ua.isEnabled());
        Phone.wifi(-60);
        EngineChain.idle(2000);
        assertEquals(ConnectionMethodId.CALL_METHOD_VPS, target());
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_CONNECTED, call.getState());
        EngineChain.idle(9000);
        assertTrue(Useragent.isRegistrationValid());

        Phone.wifi(null);
        EngineChain.idle(11000);
        assertFalse(ua.isEnabled());
        assertEquals(RcsCall.CallState.RCS_CALL_STATE_ENDED, call.getState());
    }
}
