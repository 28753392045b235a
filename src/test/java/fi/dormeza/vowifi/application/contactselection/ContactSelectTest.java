/*
 * Robolectric tests of the new-conversation screen, driven through the app that MessagingFixture
 * starts: typed text filters the contact list, a typed number opens a one-to-one chat, and picked
 * contacts make a group chat with or without a subject. Each step clicks a view by its shown label
 * and then runs the host's loop so the screen can react. Results are read back from the chat now
 * shown, through shownChat(), and from the views on screen. The @After hook ends the engine
 * process.
 */
package fi.dormeza.vowifi.application.contactselection;

import static fi.dormeza.vowifi.MessagingFixture.ANNA;
import static fi.dormeza.vowifi.MessagingFixture.BERTIL;
import static fi.dormeza.vowifi.MessagingFixture.shownChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.MessagingFixture;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Starting a conversation with a typed number or with a group of contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** The typed name filters the contacts; a typed number must be valid and is made international. */
    @Test
    public void typedNameAndNumber() {
        AppHost host = MessagingFixture.start().click("New conversation");
        // The same input field takes both the name filter and, after the keypad switch, the
        // number.
        EditText input = host.top().findViewById(R.id.input_contact_select_name_number);
        input.setText("ber");
        host.run(500);
        assertNotNull(host.findView("Bertil"));
        assertNull(host.findView("Anna Virtanen"));

        // Switching to the keypad makes the field take digits, and the send option then appears
        // labelled with the typed text.
        host.click("Switch between keypad and keyboard");
        input.setText("12");
        // A two-digit number is not valid, so the tap leaves the user on ContactSelectActivity and
        // opens no chat.
        host.run(100).click("Send to 12");
        assertTrue(host.top() instanceof ContactSelectActivity);
        input.setText("0405555555");
        host.run(100).click("Send to 0405555555");
        assertTrue(host.top() instanceof ChatActivity);
        // The local 0405555555 loses its leading 0 and gains +358, giving +358405555555.
        assertEquals("+358405555555", shownChat().getRemote());
    }

    /** A group of picked contacts starts with the typed subject, or none if the subject is cancelled. */
    @Test
    public void groupConversation() {
        AppHost host = MessagingFixture.start().click("New conversation").click("Start a group conversation");
        // Anna is picked before Bertil, and the participant list checked below keeps that order.
        host.run(500).click("Anna Virtanen").run(500).click("Bertil").run(500).click("Create group");
        MessagingFixture.typeSubject(host, "Team");
        host.click("OK").run(500);
        RcsConversation group = shownChat();
        assertTrue(group.isGroupChat());
        assertEquals("Team", group.getSubject());
        assertEquals(Arrays.asList(ANNA, BERTIL), group.getParticipants());
        assertNotNull(host.findView("Team"));

        host.back();
        host.click("New conversation").click("Start a group conversation");
        // Cancelling the subject dialog still creates the group, with a null subject, and the chat
        // shows the generic "Group chat" title.
        host.run(500).click("Bertil").run(500).click("Create group").click("Cancel").run(500);
        assertNull(shownChat().getSubject());
        assertNotNull(host.findView("Group chat"));
    }
}
