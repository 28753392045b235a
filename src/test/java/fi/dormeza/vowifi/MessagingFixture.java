package fi.dormeza.vowifi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.PhoneContacts;

import org.robolectric.shadows.ShadowDialog;

/**
 * The messaging app as its user finds it: provisioned and registered, started from its messaging
 * launcher, with three people in the phone's contacts whose phones have RCS chat, file transfer,
 * group chat and IP calls.
 */
public final class MessagingFixture {
    /** Anna Virtanen, stored in the contacts as "040 111 1111". */
    public static final String ANNA = "+358401111111";
    public static final String BERTIL = "+358402222222";
    public static final String CECILIA = "+358403333333";
    /** Chat, file transfer, group chat and IP call (the bits ChatFragment tests). */
    public static final int RCS = 0x1 | 0x2 | 0x4 | 0x10 | 0x1000;

    public static PhoneContacts contacts;
    public static PhoneContacts.Person anna;
    public static PhoneContacts.Person bertil;

    private MessagingFixture() {
    }

    /** The phone with its contacts, the app's first run done, then the messaging launcher. */
    public static AppHost start() {
        contacts = PhoneContacts.install();
        anna = contacts.add("Anna Virtanen", "040 111 1111");
        bertil = contacts.add("Bertil", BERTIL);
        contacts.add("Cecilia", CECILIA);
        for (String number : new String[] {ANNA, BERTIL, CECILIA}) {
            FarEnd.setCapabilities(number, RCS);
        }
        return Onboarding.toMainScreen().launch("LaunchActivityMessaging").run(500);
    }

    /** The intent the app last sent to another app. */
    public static Intent started(AppHost host) {
        return host.externalIntents().get(host.externalIntents().size() - 1);
    }

    /** The conversation of the chat screen shown. */
    public static RcsConversation shownChat() {
        return Useragent.getUseragent().getActiveConversation();
    }

    /** The user types into the chat screen's message field. */
    public static void type(AppHost host, String text) {
        ((EditText) host.top().findViewById(R.id.chat_message_input)).setText(text);
        host.run(100);
    }

    /** The user types a subject into the subject dialog shown. */
    public static void typeSubject(AppHost host, String subject) {
        EditText input = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.subject_editor_input) != null) {
                input = dialog.findViewById(R.id.subject_editor_input);
            }
        }
        assertNotNull("no subject dialog", input);
        input.setText(subject);
    }

    /** The chat notification shown (the one with a reply action), or null. */
    public static Notification chatNotification() {
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if (notification.actions != null) {
                return notification;
            }
        }
        return null;
    }
}
