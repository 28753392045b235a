/*
 * Each test starts the app through MessagingFixture.start, makes the scripted far end (FarEndChat)
 * send messages or typing, advances the app's time with host.run, and then checks the screen, the
 * engine's conversation database and the notifications. The id that FarEndChat.message returns is
 * compared with conversation database ids, so it can be used to find that conversation. JUnit runs
 * the @After method after every test, including one that fails.
 */
package fi.dormeza.vowifi;

import static fi.dormeza.vowifi.MessagingFixture.ANNA;
import static fi.dormeza.vowifi.MessagingFixture.BERTIL;
import static fi.dormeza.vowifi.MessagingFixture.shownChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.contactselection.ContactSelectActivity;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.recents.RecentsActivity;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Messaging, from the app's messaging launcher after its first run. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @After
    public void endProcess() {
        // Later tests in this suite, like WifiCallingTest's restart, start from a new process, so
        // the engine's process must end here.
        EngineChain.killProcess();
    }

    /**
     * The first-time prompt until a conversation exists; a conversation's row with name,
     * last message, time and unread (bold) state; a tap opens it; a long press views the contact
     * or deletes the conversation; the menu opens the main screen.
     */
    @Test
    public void conversationList() {
        AppHost host = MessagingFixture.start();
        // With no conversation yet, the messaging launcher shows the recents screen with the
        // first-time prompt on it.
        assertTrue(host.top() instanceof RecentsActivity);
        assertNotNull(host.top().findViewById(R.id.material_target_prompt_view));

        int id = FarEndChat.message(ANNA, "Hello");
        host.run(500);
        List<String> shown = host.visibleTexts();
        // visibleTexts keeps screen order, so these checks pin the row's layout: the contact's
        // stored name, then the last message right after it, then "Today" right after that.
        assertEquals(shown.indexOf("Anna Virtanen") + 1, shown.indexOf("Hello"));
        assertEquals("Today", shown.get(shown.indexOf("Hello") + 1));
        // An unread message shows in bold. bold() below tests the Typeface style bit.
        assertTrue(bold(host.findView("Hello")));

        host.click("Hello");
        assertTrue(host.top() instanceof ChatActivity);
        // The tapped row opens the same conversation the far end created.
        assertEquals(id, shownChat().getDatabaseId());
        host.run(2000);
        // After 2000 of app time on the chat screen and a return to the list, the row is no longer
        // bold, so opening the chat marked the message read. The prompt also stays gone once a
        // conversation exists.
        host.back().run(200);
        assertFalse(bold(host.findView("Hello")));
        assertNull(host.top().findViewById(R.id.material_target_prompt_view));

        host.longClick("Hello").click("View contact");
        // "View contact" leaves the app. The last external intent is an ACTION_VIEW of the contact
        // stored for Anna.
        Intent view = MessagingFixture.started(host);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MessagingFixture.anna.uri(), view.getData());

        // Deleting removes both the row and the database record for that id.
        host.longClick("Hello").click("Delete conversation").run(200);
        assertNull(host.findView("Hello"));
        assertNull(Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(id));

        host.menu("Settings");
        assertTrue(host.top() instanceof MainActivity);
    }

    /** A contact picked from the phone's contacts opens the chat with that number. */
    @Test
    public void newConversationWithContact() {
        AppHost host = MessagingFixture.start();
        host.click("New conversation");
        assertTrue(host.top() instanceof ContactSelectActivity);

        host.click("Bertil");
        assertTrue(host.top() instanceof ChatActivity);
        // The picked contact was stored as BERTIL's international number, and the chat's remote is
        // that exact string.
        assertEquals(BERTIL, shownChat().getRemote());
        assertNotNull(host.findView("Bertil"));
    }

    /**
     * The user's typing reaches the far end, the sent text shows as the user's; the far
     * end's typing and then its message show.
     */
    @Test
    public void chat() {
        AppHost host = MessagingFixture.start();
        int id = FarEndChat.message(ANNA, "Hi");
        // The first run lets the incoming row appear before it is tapped. The second lets the chat
        // screen open.
        host.run(200).click("Hi").run(500);

        MessagingFixture.type(host, "Hello Anna");
        // Typing alone, before Send, already shows the user as typing at the far end. Sending
        // clears that state.
        assertTrue(FarEndChat.userTyping(id));
        host.click("Send").run(200);
        assertFalse(FarEndChat.userTyping(id));
        RcsConversation chat = shownChat();
        assertTrue(chat.getLastMessage().isOwn());
        assertEquals("Hello Anna", chat.getLastMessage().getBody());
        assertNotNull(host.findView("Hello Anna"));

        FarEndChat.typing(id, ANNA, true);
        host.run(200);
        assertNotNull(host.findView("Anna Virtanen is typing…"));
        FarEndChat.message(ANNA, "How are you?");
        host.run(200);
        assertNotNull(host.findView("How are you?"));
        // The far end's message replaces its typing indicator.
        assertNull(host.findView("Anna Virtanen is typing…"));
    }

    /**
     * A message for a chat that is not open is notified; the notification's reply sends the
     * answer, marks the message read and removes the notification.
     */
    @Test
    public void notificationReply() throws PendingIntent.CanceledException {
        AppHost host = MessagingFixture.start();
        int id = FarEndChat.message(ANNA, "Are you there?");
        host.run(200);
        // The chat was never opened, so the message is notified. chatNotification picks the
        // notification that has actions.
        Notification notification = MessagingFixture.chatNotification();
        assertEquals("Anna Virtanen", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification.Action reply = notification.actions[0];
        assertEquals("Reply", reply.title.toString());
        Bundle answer = new Bundle();
        // This builds the reply the way the system's reply UI would. The answer goes under the
        // first RemoteInput's result key and is added to a fill-in intent, and the action's
        // PendingIntent is sent with it.
        answer.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Yes");
        Intent typed = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, answer);
        reply.actionIntent.send(AppHost.app(), 0, typed);
        host.run(200);

        // No chat screen is shown, so the conversation is read from the database instead of
        // through shownChat.
        RcsConversation chat = Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(id);
        assertEquals("Yes", chat.getLastMessage().getBody());
        assertEquals(0, chat.getUnreadMessageCount());
        assertNull(MessagingFixture.chatNotification());
    }

    static boolean bold(View text) {
        Typeface typeface = ((TextView) text).getTypeface();
        // A view with no typeface counts as not bold. Because of the bit test, BOLD_ITALIC (BOLD |
        // ITALIC) also counts as bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }
}
