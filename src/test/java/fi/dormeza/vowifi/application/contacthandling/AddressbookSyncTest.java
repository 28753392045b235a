package fi.dormeza.vowifi.application.contacthandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.PhoneContacts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's address book kept in step with the phone's contacts by ContactSynchronizer, which
 * the app runs (on a background thread) whenever it reads the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookSyncTest {
    /** The next test's process starts from nothing of this one. */
    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /**
     * Contacts read from the phone are added with their lookup-key tag and international number;
     * a changed number replaces the stored one; a contact gone from the phone is deleted.
     */
    @Test
    public void phoneContactsAddedChangedAndDeleted() throws InterruptedException {
        RcsUseragent ua = EngineChain.registered();
        PhoneContacts phone = PhoneContacts.install();
        PhoneContacts.Person bob = phone.add("Bob", "040 999 9999");
        PhoneContacts.Person carol = phone.add("Carol", "+358408888888");

        sync(ua, 2);
        assertEquals(Collections.singletonList("+358409999999"), numbersOf(ua, bob.lookupKey));
        assertEquals(Collections.singletonList("+358408888888"), numbersOf(ua, carol.lookupKey));

        bob.numbers[0] = "+358 40 777 7777"; // the user edits Bob's number
        phone.remove(carol);
        sync(ua, 1);
        assertEquals(Collections.singletonList("+358407777777"), numbersOf(ua, bob.lookupKey));
        assertNull(ua.mAddressbook.findContact(RcsAddressbook.RcsTagIndex.Tag_First, carol.lookupKey.hashCode()));
    }

    /** The app reads the phone's contacts; the synchronizer it starts (a background task) is awaited. */
    private static void sync(RcsUseragent ua, int contacts) throws InterruptedException {
        assertEquals(contacts, ContactAccess.getInstance().getContacts(true).size());
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // runs after the synchronizer
        assertTrue("no sync in 60 s", done.await(60, TimeUnit.SECONDS));
        assertEquals(contacts, ua.mAddressbook.getAllContacts().size());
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
}
