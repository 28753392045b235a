package fi.dormeza.vowifi.application.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsConversationDataset;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Chats of the engine as the app reads them: a conversation's message dataset (ChatAdapter), the
 * conversation log (NotificationEngine, recents) and the new-message notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    private static final String BOB = "+358409999999";
    private static final String CAROL = "+358408888888";

    /**
     * A message sent in a conversation appears in its dataset and in the log without a
     * notification; the far end's reply appears after it, unread, and is notified.
     */
    @Test
    public void sentMessageAndReplyInDatasetLogAndNotification() {
        RcsUseragent ua = EngineChain.registered();
        RcsConversation conv = ua.mDatabase.getOneToOneConversation(BOB);
        RcsConversationDataset dataset = conv.createDataset();
        RcsLogDataset log = ua.mDatabase.getLogDataset();
        int logCount = log.itemCount();

        assertTrue(conv.sendMessage("Hello Bob"));
        EngineChain.idle(100);
        assertEquals(1, dataset.getCount());
        RcsMessage sent = dataset.getItem(0);
        assertTrue(sent.isOwn());
        assertEquals("Hello Bob", sent.getBody());
        assertEquals(logCount + 1, log.itemCount());
        RcsLogDataset.RcsLogEntry entry = entryOf(log, conv);
        assertEquals("Hello Bob", entry.getLastMessage().getBody());
        assertEquals(0, entry.getUnreadMessagesCount());
        assertEquals(0, notified("Hello Bob"));

        assertEquals(conv.getDatabaseId(), FarEndChat.message(BOB, "Hi there"));
        EngineChain.idle(100);
        assertEquals(2, dataset.getCount());
        RcsMessage reply = dataset.getItem(1);
        assertFalse(reply.isOwn());
        assertTrue(reply.isUnread());
        assertEquals("Hi there", reply.getBody());
        assertEquals(logCount + 1, log.itemCount());
        assertEquals("Hi there", entryOf(log, conv).getLastMessage().getBody());
        assertEquals(1, conv.getUnreadMessageCount());
        assertEquals(1, notified("Hi there"));
        dataset.destroy();
    }

    /**
     * The conversation open in ChatActivity is the user agent's active one and gets no
     * notification; others do, and so does it again once the screen is left.
     */
    @Test
    public void openChatIsActiveAndNotNotified() {
        RcsUseragent ua = EngineChain.registered();
        RcsConversation conv = ua.mDatabase.getOneToOneConversation(BOB);
        Intent intent = new Intent(AppHost.app(), ChatActivity.class)
                .putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID", conv.getDatabaseId());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertSame(conv, ua.getActiveConversation());

        FarEndChat.message(BOB, "Are you there?");
        FarEndChat.message(CAROL, "Lunch?");
        EngineChain.idle(100);
        assertEquals(0, notified("Are you there?"));
        assertEquals(1, notified("Lunch?"));

        chat.pause();
        assertEquals(null, ua.getActiveConversation());
        FarEndChat.message(BOB, "Call me");
        EngineChain.idle(100);
        assertEquals(1, notified("Call me"));
        chat.stop().destroy();
    }

    private static RcsLogDataset.RcsLogEntry entryOf(RcsLogDataset log, RcsConversation conv) {
        for (int i = 0; i < log.itemCount(); i++) {
            if (log.item(i).getConversation().getDatabaseId() == conv.getDatabaseId()) {
                return log.item(i);
            }
        }
        throw new AssertionError("no log entry for conversation " + conv.getDatabaseId());
    }

    /** How many shown notifications have this text. */
    private static int notified(String text) {
        int n = 0;
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            n += (shown != null && text.contentEquals(shown)) ? 1 : 0;
        }
        return n;
    }
}
