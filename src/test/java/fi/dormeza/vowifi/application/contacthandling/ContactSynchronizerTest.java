package fi.dormeza.vowifi.application.contacthandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The address book follows the phone's contacts; capabilities keep reaching an open chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactSynchronizerTest {
    private static final String FRIEND = "+358401112223";

    /**
     * A contact whose number changed keeps its entry with the new number only; a deleted contact
     * leaves the address book.
     */
    @Test
    public void addressBookFollowsChangedAndDeletedContacts() {
        PhoneContacts contacts = PhoneContacts.install();
        String anna = contacts.add("Anna Virtanen", "040 111 2223");
        String ben = contacts.add("Ben Lindqvist", "050 765 4321");
        AppHost host = Onboarding.toMainScreen();
        sync(host, FRIEND, "+358507654321");

        contacts.setNumber(anna, "040 555 6667");
        contacts.remove(ben);
        sync(host, "+358405556667");
        RcsAddressbook book = Useragent.getUseragent().mAddressbook;
        assertEquals(1, book.getAllContacts().size());
        RcsContact entry = book.findContact(RcsAddressbook.RcsTagIndex.Tag_First, anna.hashCode());
        assertEquals("+358405556667", entry.getMsisdns().get(0).getMsisdn());
    }

    /**
     * In an open chat, a later change of the far end's capabilities reaches it: losing file
     * transfer disables attaching, while another number's change leaves the chat as it is.
     */
    @Test
    public void laterCapabilitiesReachOpenChat() {
        AppHost host = Onboarding.toMainScreen();
        FarEnd.setCapabilities(FRIEND, 0x3);
        FarEndChat.message(FRIEND, "Hi");
        host.launch("LaunchActivityMessaging").run(500).click(FRIEND).run(500);
        View attach = host.find(ChatActivity.class).findViewById(R.id.chat_share_button);
        assertTrue(attach.isEnabled());

        FarEnd.setCapabilities("+358507654321", 0);
        host.run(200);
        assertTrue(attach.isEnabled());
        FarEnd.setCapabilities(FRIEND, 0x1);
        host.run(200);
        assertFalse(attach.isEnabled());
    }

    /** Lists the phone's contacts as the app does, and waits for the address book to hold these numbers. */
    private static void sync(AppHost host, String... expected) {
        ContactAccess.getInstance().getContacts(true);
        List<String> want = new ArrayList<>(Arrays.asList(expected));
        Collections.sort(want);
        host.runUntil(() -> want.equals(numbers())); // the synchronizer runs in the background
    }

    private static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        for (RcsContact contact : Useragent.getUseragent().mAddressbook.getAllContacts()) {
            for (RcsMsisdn msisdn : contact.getMsisdns()) {
                numbers.add(msisdn.getMsisdn());
            }
        }
        Collections.sort(numbers);
        return numbers;
    }
}
