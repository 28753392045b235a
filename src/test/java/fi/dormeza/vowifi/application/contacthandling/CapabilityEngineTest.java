package fi.dormeza.vowifi.application.contacthandling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The far end's capabilities reach the chats: later changes, and after the user agent is made anew. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityEngineTest {
    private static final String FRIEND = "+358401112223";
    /** Chat (1) and file transfer (2). */
    private static final int CHAT_FT = 0x3;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * In an open chat, a later change of the far end's capabilities reaches it: losing file
     * transfer disables attaching, while another number's change leaves the chat as it is.
     */
    @Test
    public void laterCapabilitiesReachOpenChat() {
        AppHost host = Onboarding.toMainScreen();
        FarEnd.setCapabilities(FRIEND, CHAT_FT);
        View attach = openChat(host, "Hi");
        assertTrue(attach.isEnabled());

        FarEnd.setCapabilities("+358507654321", 0);
        host.run(200);
        assertTrue(attach.isEnabled());
        FarEnd.setCapabilities(FRIEND, 0x1);
        host.run(200);
        assertFalse(attach.isEnabled());
    }

    /**
     * The SIM taken out and put back makes a new user agent; a chat opened after that still gets
     * the far end's capabilities (file transfer enables attaching).
     */
    @Test
    public void capabilitiesReachChatsOfNewUseragent() {
        AppHost host = Onboarding.toMainScreen();
        FarEnd.setCapabilities(FRIEND, CHAT_FT);
        assertTrue(openChat(host, "Hi").isEnabled());
        host.find(ChatActivity.class).onBackPressed();
        RcsUseragent first = Useragent.getUseragent();

        TelephonyManager tm = AppHost.app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setServiceState(new ServiceState());
        host.runUntil(() -> Useragent.getUseragent() == null);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setServiceState(new ServiceState());
        host.runUntil(Useragent::isRegistrationValid);
        assertNotSame(first, Useragent.getUseragent());

        assertTrue(openChat(host, "Back again").isEnabled());
    }

    /** A message from the friend, and the user opens its conversation from the messaging app. */
    private static View openChat(AppHost host, String message) {
        FarEndChat.message(FRIEND, message);
        host.launch("LaunchActivityMessaging").run(500).click(FRIEND).run(500);
        return host.find(ChatActivity.class).findViewById(R.id.chat_share_button);
    }
}
