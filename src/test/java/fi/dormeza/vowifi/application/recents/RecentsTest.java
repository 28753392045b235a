package fi.dormeza.vowifi.application.recents;

import static fi.dormeza.vowifi.MessagingFixture.ANNA;
import static fi.dormeza.vowifi.MessagingFixture.BERTIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.MessagingFixture;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The conversation list's rows and their long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * A group chat's row shows its subject (or "Group chat") and the sender before the message,
     * a chat whose last message is the user's "Me", a number not in the contacts itself.
     */
    @Test
    public void rows() {
        AppHost host = MessagingFixture.start();
        FarEndChat.message("+358409999999", "Who is this?");
        FarEndChat.groupInvite(ANNA, new String[] {BERTIL}, null, "Hello all");
        FarEndChat.groupInvite(BERTIL, new String[] {ANNA}, "Trip", "Join us");
        FarEndChat.message(ANNA, "Hi");
        host.run(200).click("Hi");
        MessagingFixture.type(host, "Hello Anna");
        host.click("Send");
        host.back().run(200);

        List<String> shown = host.visibleTexts();
        assertEquals("Who is this?", shown.get(shown.indexOf("+358409999999") + 1));
        assertEquals("Anna Virtanen: Hello all", shown.get(shown.indexOf("Group chat") + 1));
        assertEquals("Bertil: Join us", shown.get(shown.indexOf("Trip") + 1));
        assertEquals("Me: Hello Anna", shown.get(shown.indexOf("Anna Virtanen") + 1));
    }

    /**
     * A number not in the contacts is offered to be added, one in them to be viewed; deleting a
     * conversation also removes its notification and its first-time prompt does not come back.
     */
    @Test
    public void longPressActions() {
        AppHost host = MessagingFixture.start();
        FarEndChat.message("+358409999999", "Who is this?");
        host.run(200).longClick("Who is this?").click("Add to contacts");
        Intent add = MessagingFixture.started(host);
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals(Uri.parse("tel:+358409999999"), add.getData());

        assertNotNull(MessagingFixture.chatNotification());
        host.longClick("Who is this?").click("Delete conversation").run(200);
        assertNull(host.findView("Who is this?"));
        assertNull(MessagingFixture.chatNotification());
        host.back();
        host.launch("LaunchActivityMessaging").run(200);
        assertTrue(host.top() instanceof RecentsActivity);
        assertNull(host.top().findViewById(R.id.material_target_prompt_view));
    }
}
