package fi.dormeza.vowifi.application.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which numbers dialled in the phone the app takes over (NEW_OUTGOING_CALL) to call over Wi-Fi,
 * and which it leaves to the phone's own network.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallBroadcastReceiverTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * Emergency numbers, service codes and short numbers stay with the phone; a number is called in
     * its international form, and dialled again while in that call it only brings the call back.
     */
    @Test
    public void emergencyServiceAndShortNumbersStayWithThePhone() {
        EngineChain.registered();
        for (String number : new String[] {"112", "*#06#", "*100#", "118"}) {
            assertEquals(number, Phone.dial(number));
        }
        assertEquals(0, CallManager.count());

        assertNull(Phone.dial("040-999 9999"));
        EngineChain.idle(200);
        assertEquals("+358409999999", CallManager.getActiveCall().getMsisdn());
        assertNull(Phone.dial("+358409999999"));
        EngineChain.idle(200);
        assertEquals(1, CallManager.count());
    }

    /** Below the Wi-Fi level the user set for calls the phone makes the call; above it the app does. */
    @Test
    public void weakWifiLeavesTheCallToThePhone() {
        EngineChain.registered();
        ProfileUtils.setRequiredWiFiLevel(-70);
        Phone.connectWifi(-80);
        assertEquals("0409999999", Phone.dial("0409999999"));
        assertEquals(0, CallManager.count());
        Phone.connectWifi(-60);
        assertNull(Phone.dial("0409999999"));
        assertEquals(1, CallManager.count());
    }
}
