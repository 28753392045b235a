package fi.dormeza.vowifi.application.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.util.Pair;

import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The activation wizard's phone number check and split (the number page's "+", country code and
 * number).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * A number valid for its country code passes; a short one, one of an unassigned country code
     * or with letters does not. A number without its country code is judged by the SIM's country,
     * in any language of the phone, and fails without one.
     */
    @Test
    public void numberCheckAndSplit() {
        Phone.setUp();
        assertTrue(PhoneUtils.isValidPhoneNumber("+358401234567"));
        assertTrue(PhoneUtils.isValidPhoneNumber("+33612345678"));
        assertFalse(PhoneUtils.isValidPhoneNumber("+33612"));
        assertFalse(PhoneUtils.isValidPhoneNumber("+999401234567"));
        assertFalse(PhoneUtils.isValidPhoneNumber("+358abc"));
        assertTrue(PhoneUtils.isValidPhoneNumber("0401234567"));
        assertEquals(Pair.create("358", "401234567"), PhoneUtils.parseNumber("+358401234567"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // the SIM's "fi" is still Finland's region code
        try {
            assertTrue(PhoneUtils.isValidPhoneNumber("0401234567"));
        } finally {
            Locale.setDefault(locale);
        }

        shadowOf(AppHost.app().getSystemService(TelephonyManager.class)).setSimCountryIso("");
        assertFalse(PhoneUtils.isValidPhoneNumber("0401234567"));
    }
}
