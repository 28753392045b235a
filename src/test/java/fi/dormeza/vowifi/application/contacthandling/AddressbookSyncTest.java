package fi.dormeza.vowifi.application.contacthandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.PhoneContacts;
import fi.dormeza.vowifi.host.AppProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's address book kept in step with the phone's contacts by ContactSynchronizer, which
 * the app runs (on a background thread) whenever it reads the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookSyncTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        AppProcess.kill();
    }


    /**
     * Contacts read from the phone are added with their lookup-key tag and international number;
     * a changed number replaces the stored one; a contact gone from the phone is deleted.
     */
    @Test
    public void phoneContactsAddedChangedAndDeleted() {
        RcsUseragent ua = EngineChain.registered();
        PhoneContacts phone = PhoneContacts.install()
                .put("bob-key", "Bob", "040 999 9999")
                .put("carol-key", "Carol", "+358408888888");

        sync(2);
        assertEquals(listOf("+358409999999"), numbersOf(ua, "bob-key"));
        assertEquals(listOf("+358408888888"), numbersOf(ua, "carol-key"));

        phone.put("bob-key", "Bob", "+358 40 777 7777").remove("carol-key");
        sync(1);
        assertEquals(listOf("+358407777777"), numbersOf(ua, "bob-key"));
        assertNull(ua.mAddressbook.findContact(RcsAddressbook.RcsTagIndex.Tag_First, "carol-key".hashCode()));
    }

    /** The app reads the phone's contacts; the synchronizer it starts is awaited. */
    private static void sync(int contacts) {
        assertEquals(contacts, ContactAccess.getInstance().getContacts(true).size());
        EngineChain.await(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return fi.dormeza.vowifi.application.engine.Useragent.getUseragent().mAddressbook
                    .getAllContacts().size() == contacts;
        }, 3000);
        EngineChain.idle(200);
    }

    private static List<String> numbersOf(RcsUseragent ua, String lookupKey) {
        RcsContact contact = ua.mAddressbook.findContact(RcsAddressbook.RcsTagIndex.Tag_First, lookupKey.hashCode());
        List<String> numbers = new ArrayList<>();
        for (RcsMsisdn msisdn : contact.getMsisdns()) {
            numbers.add(msisdn.getMsisdn());
        }
        return numbers;
    }

    private static List<String> listOf(String number) {
        List<String> list = new ArrayList<>();
        list.add(number);
        return list;
    }
}
