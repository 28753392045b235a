package fi.dormeza.vowifi.application.sendto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.OtherAppFiles;
import fi.dormeza.vowifi.host.Phone;
import fi.dormeza.vowifi.host.PhoneContacts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share screen's rules: a typed number, the file size limits, and a share too early. */
@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {
    private static final String TYPED = "040 999 8887";
    private static final String NUMBER = "+358409998887";

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** With nothing picked from the list, the text goes to the typed number, in international form. */
    @Test
    public void textGoesToTypedNumber() {
        AppHost host = Onboarding.toMainScreen();
        host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at six"));
        typeAndSend(host, TYPED);

        assertEquals("See you at six", conversation().getLastMessage().getBody());
    }

    /** Recipients picked from the list stay picked while the user searches for another. */
    @Test
    public void pickedRecipientsStayPickedWhileSearching() {
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Anna Virtanen", "040 111 2223");
        contacts.add("Ben Lindqvist", "+358 50 765 4321");
        AppHost host = Onboarding.toMainScreen();
        host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch?"));
        host.run(500).click("Anna Virtanen");
        EditText input = host.find(SendToActivity.class).findViewById(R.id.input_contact_select_name_number);
        input.setText("ben");
        host.run(200).click("Ben Lindqvist").click(Phone.context().getString(R.string.label_send_to_send_button));

        assertEquals("Lunch?", conversation("+358401112223").getLastMessage().getBody());
        assertEquals("Lunch?", conversation("+358507654321").getLastMessage().getBody());
    }

    /** Leaving the screen while the shared file is still being copied ends the share, without a crash. */
    @Test
    public void leavingWhileCopyingEndsTheShare() {
        AppHost host = Onboarding.toMainScreen();
        Uri video = OtherAppFiles.install().add("video.mp4", 1000);
        List<Runnable> copies = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(copies::add);

        shareFile(host, video);
        host.back();
        copies.forEach(Runnable::run);
        host.run(500);
        assertNull(host.find(SendToActivity.class));
        assertNull(conversation().getLastMessage());
    }

    /**
     * A file over the configured warning size (5 MB) is sent only when the user confirms it; one
     * over the largest size (20 MB) is refused and nothing is sent.
     */
    @Test
    public void largeFileIsConfirmedAndTooLargeRefused() {
        AppHost host = Onboarding.toMainScreen();
        OtherAppFiles files = OtherAppFiles.install();

        shareFile(host, files.add("video.mp4", 6_000_000));
        answer(host, R.string.msg_ft_warning_size_dlg_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(conversation().getLastMessage().getFileName().endsWith("video.mp4"));

        shareFile(host, files.add("film.mp4", 21_000_000));
        answer(host, R.string.msg_ft_notification_sending_failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(conversation().getLastMessage().getFileName().endsWith("video.mp4"));
        assertNull(host.find(SendToActivity.class));
    }

    /** Several files are sent together, and none of them when one cannot be read. */
    @Test
    public void multipleFilesSentTogetherOrNotAtAll() {
        AppHost host = Onboarding.toMainScreen();
        OtherAppFiles files = OtherAppFiles.install();
        Uri first = files.add("first.jpg", 1000);
        Uri gone = Uri.parse("content://" + OtherAppFiles.AUTHORITY + "/gone.jpg");

        shareFiles(host, first, gone);
        answer(host, R.string.msg_ft_notification_sending_failed, DialogInterface.BUTTON_POSITIVE);
        assertNull(conversation().getLastMessage());

        shareFiles(host, first, files.add("second.jpg", 2000));
        host.runUntil(() -> conversation().createDataset().getCount() == 2);
        assertTrue(conversation().getLastMessage().getFileName().endsWith("second.jpg"));
    }

    /** A share with neither a file nor a text is refused; OK closes the screen. */
    @Test
    public void emptyShareIsRefused() {
        AppHost host = Onboarding.toMainScreen();
        host.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        answer(host, R.string.label_send_to_notification_title_cannot_transfer, DialogInterface.BUTTON_POSITIVE);
        assertNull(host.find(SendToActivity.class));
    }

    /** A share before the app is set up (no user agent yet) is refused; OK closes the screen. */
    @Test
    public void shareBeforeSetUpIsRefused() {
        EngineChain.killProcess(); // a new process on a new phone
        Phone.setUp();
        AppHost.app().onCreate();
        AppHost host = new AppHost().start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "too early"));

        answer(host, R.string.label_send_to_notification_title_cannot_transfer, DialogInterface.BUTTON_POSITIVE);
        assertNull(host.find(SendToActivity.class));
    }

    private static void shareFile(AppHost host, Uri file) {
        host.start(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, file));
        typeAndSend(host, TYPED);
    }

    private static void shareFiles(AppHost host, Uri... uris) {
        host.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris))));
        typeAndSend(host, TYPED);
    }

    private static void typeAndSend(AppHost host, String number) {
        EditText input = host.find(SendToActivity.class).findViewById(R.id.input_contact_select_name_number);
        input.setText(number);
        host.run(200).click(Phone.context().getString(R.string.label_send_to_send_button));
    }

    /** Waits for the dialog with that title (files are copied in the background) and presses its button. */
    private static void answer(AppHost host, int title, int button) {
        String expected = Phone.context().getString(title);
        host.runUntil(() -> latestDialog() != null && expected.contentEquals(shadowOf(latestDialog()).getTitle()));
        latestDialog().getButton(button).performClick();
        host.run(500);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static RcsConversation conversation() {
        return conversation(NUMBER);
    }

    private static RcsConversation conversation(String number) {
        return Useragent.getUseragent().mDatabase.getOneToOneConversation(number);
    }
}
