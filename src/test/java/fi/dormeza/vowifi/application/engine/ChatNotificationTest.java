/*
 * Tests the notification shown for new chat messages: its title for a group message, its reply
 * action, and the chat its tap opens. The first test sends a reply broadcast built outside the
 * notification and checks that it changes nothing. It then fires the notification's own content
 * intent and checks that the group chat opens. The second test posts notifications for two chats
 * and checks that the older one's intent still opens its own chat, not the newer one.
 */
package fi.dormeza.vowifi.application.engine;

import static fi.dormeza.vowifi.MessagingFixture.ANNA;
import static fi.dormeza.vowifi.MessagingFixture.BERTIL;
import static fi.dormeza.vowifi.MessagingFixture.shownChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.MessagingFixture;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-message notifications: a group chat's, its tap and its reply action; one per chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * A group message is notified as from its sender in the group; a reply broadcast that did not
     * come from the notification is ignored; a tap on the notification opens the group chat.
     */
    @Test
    public void groupMessageNotification() throws PendingIntent.CanceledException {
        AppHost host = MessagingFixture.start();
        // The returned conversation database id is used to find the group and to check which chat
        // opens.
        int id = FarEndChat.groupInvite(BERTIL, new String[] {ANNA}, "Trip", "Join us");
        host.run(200);
        Notification notification = MessagingFixture.chatNotification();
        assertNotNull(notification);
        // The title joins the sender's name and the group's subject.
        assertEquals("Bertil in Trip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The broadcast copies the notification's action name, group id and RemoteInput key, but
        // it is sent directly and not through the notification's PendingIntent.
        Notification.Action reply = notification.actions[0];
        Bundle answer = new Bundle();
        answer.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Forged");
        Intent forged = new Intent("fi.dormeza.vowifi.application.engine.CHAT_NOTIFICATION_ACTION")
                .setPackage(AppHost.app().getPackageName()).putExtra("DatabaseId", id);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), forged, answer);
        AppHost.app().sendBroadcast(forged);
        host.run(200);
        RcsConversation group = Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(id);
        // The last message is still the invite's text, so the forged reply sent nothing, and the
        // notification below is still shown.
        assertEquals("Join us", group.getLastMessage().getBody());
        assertNotNull(MessagingFixture.chatNotification());

        // Fires the notification's real PendingIntent, as a tap would.
        notification.contentIntent.send();
        host.run(200);
        assertTrue(host.top() instanceof ChatActivity);
        assertEquals(id, shownChat().getDatabaseId());
    }

    /** With two chats notified at once, a tap on the older notification opens its own chat. */
    @Test
    public void eachNotificationOpensItsChat() throws PendingIntent.CanceledException {
        AppHost host = MessagingFixture.start();
        int annaChat = FarEndChat.message(ANNA, "Hi");
        host.run(200);
        FarEndChat.message(BERTIL, "Hello");
        host.run(200);
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so the comparison never throws.
            if ("Hi".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification.contentIntent.send();
            }
        }
        host.run(200);
        assertTrue(host.top() instanceof ChatActivity);
        // Anna's chat must be the one shown, even though Bertil's notification came later.
        assertEquals(annaChat, shownChat().getDatabaseId());
    }
}
