package fi.dormeza.vowifi.application.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The activation code (OTP) read from an SMS (SMSTextReceiver): only from a sender listed in
 * R.array.autoconfig_otp_sms_src.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpSmsTest {
    private static final String UNLISTED = "+15555550199";

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * On the PIN page, a text SMS from an unlisted sender, from the listed number without its "+"
     * or without digits is passed over; the code from the listed sender activates the service.
     */
    @Test
    public void textSmsFromListedSenderOnly() {
        EngineChain.phone();
        AppHost host = EngineChain.start();
        host.click(AppHost.app().getString(R.string.label_start))
                .click(AppHost.app().getString(R.string.label_configure)).run(200);
        RcsUseragent ua = Useragent.getUseragent();
        String pin = FarEnd.pendingPin();
        Phone.receiveSms(UNLISTED, "Your activation code is " + pin);
        Phone.receiveSms(Onboarding.OTP_SENDER.substring(1), "Your activation code is " + pin);
        Phone.receiveSms(Onboarding.OTP_SENDER, "Welcome");
        host.run(500);
        assertFalse(ua.isConfigured());
        assertEquals(pin, FarEnd.pendingPin());

        Phone.receiveSms(Onboarding.OTP_SENDER, "Your activation code is " + pin);
        EngineChain.awaitRegistered();
    }
}
