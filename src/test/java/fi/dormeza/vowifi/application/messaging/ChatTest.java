/*
 * Robolectric tests that drive the chat screen through AppHost, whose click, longClick and menu
 * calls act on the views and whose run(ms) lets the app work for that long before the next step.
 * FarEndChat and FarEnd play the remote contacts, and MessagingFixture starts the app and types
 * text. Each test then checks the result either on screen or in the user agent's conversations,
 * read through shownChat() or looked up in Useragent's database. Most tests open a chat with Anna
 * through chatWithAnna(), and endProcess tears the engine down after each one.
 */
package fi.dormeza.vowifi.application.messaging;

import static fi.dormeza.vowifi.MessagingFixture.ANNA;
import static fi.dormeza.vowifi.MessagingFixture.BERTIL;
import static fi.dormeza.vowifi.MessagingFixture.CECILIA;
import static fi.dormeza.vowifi.MessagingFixture.shownChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.MessagingFixture;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** The chat screen's actions on messages, files, voice messages, group chats and calls. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Runs after every test, passing or failing, so the next test does not run in the process this
     * one used.
     */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** The chat with Anna, opened from her message in the conversation list. */
    private static AppHost chatWithAnna() {
        // The fixture's app comes up on the conversation list, so Anna's message must arrive
        // before there is a row to click.
        AppHost host = MessagingFixture.start();
        FarEndChat.message(ANNA, "Hi");
        // The first wait lets the row for "Hi" appear; the second lets the opened chat finish
        // showing before the caller acts on it.
        return host.run(200).click("Hi").run(500);
    }

    /**
     * A message's long-press menu: resend only for a failed own message (which then goes out),
     * copy to the clipboard, forward into the chat with another contact, delete.
     */
    @Test
    public void messageMenu() {
        AppHost host = chatWithAnna();
        RcsConversation chat = shownChat();
        // Sending fails only while this switch is on, so it is turned off again before the resend,
        // which must then succeed.
        FarEndChat.failSending(true);
        MessagingFixture.type(host, "Lost");
        host.click("Send").run(500);
        FarEndChat.failSending(false);
        // The same message object is checked after the resend, so the test relies on it showing
        // the updated sending state.
        RcsMessage lost = chat.getLastMessage();
        assertEquals(RcsMessage.MessageSendingState.RCS_MESSAGE_STATE_FAILED, lost.getSendingState());
        host.longClick("Lost").click("Resend").run(500);
        assertEquals(RcsMessage.MessageSendingState.RCS_MESSAGE_STATE_SENT, lost.getSendingState());

        host.longClick("Hi");
        // "Hi" came from Anna, so its menu offers no Resend, unlike the failed own message above.
        assertNull(host.findView("Resend"));
        host.click("Copy text");
        ClipboardManager clipboard = AppHost.app().getSystemService(ClipboardManager.class);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.longClick("Hi").click("Forward").click("Bertil").click("OK").run(500);
        // Bertil's chat is not on screen, so it is found through the database to see the forwarded
        // copy as the user's own.
        RcsConversation bertil = Useragent.getUseragent().mDatabase.findOneToOneConversation(BERTIL);
        assertEquals("Hi", bertil.getLastMessage().getBody());
        assertTrue(bertil.getLastMessage().isOwn());

        host.longClick("Hi").click("Delete").run(500);
        assertNull(host.findView("Hi"));
        // The forward went into Bertil's chat, so once "Hi" is deleted this chat's last message is
        // still "Lost".
        assertEquals("Lost", chat.getLastMessage().getBody());
    }

    /**
     * An offered file: accepting asks to confirm its size, the download can be cancelled and
     * retried; once received a tap opens it in a viewer through the FileProvider.
     */
    @Test
    public void incomingFile() throws IOException, IntentFilter.MalformedMimeTypeException {
        AppHost host = chatWithAnna();
        File file = new File(Useragent.getDownloadPath(), "photo.jpg");
        // The bytes must exist on disk at the download path, since the far end offers this path as
        // the file.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        int id = FarEndChat.file(ANNA, file.getPath(), "image/jpeg", true);
        host.run(500).click("Tap to download").run(500);
        assertNotNull(host.findView("Download a large file?"));
        // Each tap steps the row through its states: OK confirms the size, the first tap cancels
        // the transfer, and the second retries it, which the next line checks as transferring
        // again.
        host.click("OK").run(500).click("Transferring… tap to cancel").run(500).click("Tap to retry").run(500);
        assertNotNull(host.findView("Transferring… tap to cancel"));
        assertEquals(1, FarEndChat.fileDone(id, true));
        host.run(3000); // shown long enough to count as read, and redrawn so
        RcsMessage received = shownChat().getLastMessage();
        assertEquals(RcsMessage.MessageTransferState.RCS_FT_STATE_COMPLETED, received.getFileTransferState());

        // A made-up viewer is registered for content URIs of image types, so the app's ACTION_VIEW
        // has an activity to resolve to.
        ComponentName viewer = new ComponentName("com.example.gallery", "com.example.gallery.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("image/*");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // The file row is the last adapter position, and it is opened by clicking its wrapper
        // view, since it has no text to find it by.
        RecyclerView list = host.top().findViewById(R.id.chat_list_view);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.chat_message_row_wrapper).performClick();
        host.run(100);
        Intent open = MessagingFixture.started(host);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());
        // The URI names the file through the FileProvider's downloads path rather than as a file
        // path, matching photo.jpg written above.
        assertEquals(Uri.parse("content://fi.rcshub.vowifimessaging.fileprovider/downloads/photo.jpg"),
                open.getData());
        // Without the read grant the viewer could not open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Attachments: a document from the picker and a contact's card are copied and sent; a picker
     * left without a choice sends nothing.
     */
    @Test
    public void attachmentPickers() throws IOException {
        AppHost host = chatWithAnna();
        File doc = new File(AppHost.app().getCacheDir(), "notes.txt");
        Files.write(doc.toPath(), "notes".getBytes());
        host.click("Attach").run(300).click("Document");
        Intent picker = MessagingFixture.started(host);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        host.deliverResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc))).run(500);
        RcsMessage sent = shownChat().getLastMessage();
        assertTrue(sent.isOwn());
        assertEquals("notes.txt", sent.getBody());
        // The sent message's file name is a path whose bytes still read "notes", so the document
        // was copied before sending.
        assertEquals("notes", new String(Files.readAllBytes(new File(sent.getFileName()).toPath())));

        host.click("Attach").run(300).click("Contact card");
        picker = MessagingFixture.started(host);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A cancelled picker delivers no data; the unchanged database id of the last message shows
        // that nothing was sent.
        host.deliverResult(picker, Activity.RESULT_CANCELED, null).run(500);
        assertEquals(sent.dbId(), shownChat().getLastMessage().dbId());
        // The same picker intent is answered again, now with Bertil's contact URI; the sent file
        // is a vCard, hence its FN line.
        host.deliverResult(picker, Activity.RESULT_OK, new Intent().setData(MessagingFixture.bertil.uri())).run(500);
        sent = shownChat().getLastMessage();
        assertTrue(new String(Files.readAllBytes(new File(sent.getFileName()).toPath())).contains("FN:Bertil"));
    }

    /**
     * The voice button held records (shown with its time), released sends the recording; held and
     * slid away, the recording is dropped.
     */
    @Test
    public void voiceMessage() throws IOException {
        AppHost host = chatWithAnna();
        View button = host.top().findViewById(R.id.voice_message_button);
        // What the microphone records, written by the phone's recorder while it records
        File recording = new File(AppHost.app().getFilesDir(), "voicemessages/voicemsgdraft.amr");

        // Pressing starts recording; after 600 ms the slide hint shows that recording is on.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        host.run(600);
        assertNotNull(host.findView("Slide to cancel"));
        // The bytes begin with the AMR file header, written while the button is still held.
        Files.write(recording.toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
        host.run(2000);
        // Released over the button itself (dx 0), so the recording is sent as a voice message and
        // the hint goes away.
        touch(button, MotionEvent.ACTION_UP, 0);
        host.run(200);
        RcsMessage voice = shownChat().getLastMessage();
        assertEquals(RcsMessage.MessageType.RCS_MESSAGE_TYPE_VOICE, voice.getType());
        assertNull(host.findView("Slide to cancel"));

        touch(button, MotionEvent.ACTION_DOWN, 0);
        host.run(600);
        Files.write(recording.toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
        // Moving 200 px left of centre switches the hint to "Release to cancel", and releasing
        // there drops the recording.
        touch(button, MotionEvent.ACTION_MOVE, -200);
        assertNotNull(host.findView("Release to cancel"));
        touch(button, MotionEvent.ACTION_UP, -200);
        host.run(200);
        // The last message is still the first voice message, so the dropped one was not sent.
        assertEquals(voice.dbId(), shownChat().getLastMessage().dbId());
    }

    /** A touch on the view, dx pixels left or right of its middle. */
    private static void touch(View view, int action, int dx) {
        // getLocationOnScreen gives the view's top-left corner. For example, a view at x 100 and
        // 80 wide is touched at x 140 + dx, so x -60 for dx -200.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, and the meta state is 0, so no modifier keys
        // are held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f, 0));
    }

    /**
     * A group chat invitation accepted; its subject changed, a participant added, the chat left;
     * another invitation declined.
     */
    @Test
    public void groupChat() {
        AppHost host = MessagingFixture.start();
        FarEndChat.groupInvite(ANNA, new String[] {BERTIL}, "Trip", "Join us");
        // The invitation shows as a row titled by its subject, and opening it offers Accept.
        host.run(200).click("Trip");
        host.click("Accept").run(500);
        RcsConversation group = shownChat();
        assertEquals(RcsConversation.ChatState.RCS_CHAT_STATE_ACTIVE, group.getChatState());

        host.menu("Change subject");
        MessagingFixture.typeSubject(host, "Summer trip");
        host.click("OK").run(500);
        assertEquals("Summer trip", group.getSubject());
        assertNotNull(host.findView("Summer trip"));

        host.menu("Add people").click("Cecilia").click("OK").run(500);
        // Sets are compared, so the participants' order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ANNA, BERTIL, CECILIA)), new HashSet<>(group.getParticipants()));
        // The chat's header lists the participants, with Anna under the full name the fixture's
        // contacts give her.
        assertNotNull(host.findView("Anna Virtanen, Bertil, Cecilia"));

        host.menu("Leave group chat").click("OK").run(500);
        // Once the user has left, the menu keeps both items but disables them.
        assertEquals(RcsConversation.ChatState.RCS_CHAT_STATE_LEAVED, group.getChatState());
        assertFalse(host.menuItem("Add people").isEnabled());
        assertFalse(host.menuItem("Leave group chat").isEnabled());

        host.back();
        // The returned id finds the declined chat in the database, since after Decline it is
        // checked there and not on screen.
        int id = FarEndChat.groupInvite(BERTIL, new String[] {CECILIA}, "Party", "Come along");
        host.run(200).click("Party").click("Decline").run(500);
        assertEquals(RcsConversation.ChatState.RCS_CHAT_STATE_REJECTED,
                Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(id).getChatState());
    }

    /**
     * Calling needs the contact's IP call capability and dials the number; sending and attaching
     * need the contact's chat and file transfer capabilities.
     */
    @Test
    public void callAndSendFollowCapabilities() {
        AppHost host = chatWithAnna();
        host.menu("Call");
        Intent call = MessagingFixture.started(host);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries Anna's number as a tel: URI, which the phone dials directly.
        assertEquals(ANNA, call.getData().getSchemeSpecificPart());
        assertEquals("tel", call.getData().getScheme());

        host.back();
        // A capability value of 0 gives this unknown number none of the capabilities, not IP
        // calls, chat or file transfer.
        FarEnd.setCapabilities("+358404444444", 0);
        FarEndChat.message("+358404444444", "Who is this?");
        host.run(200).click("Who is this?").run(500);
        assertFalse(host.menuItem("Call").isEnabled());
        // Text is typed first, so a disabled Send cannot be put down to an empty message.
        MessagingFixture.type(host, "Hello");
        assertFalse(host.findView("Send").isEnabled());
        assertFalse(host.findView("Attach").isEnabled());
    }
}
