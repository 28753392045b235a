package fi.dormeza.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsMsisdn;
import fi.dormeza.rcssdk.farend.FarEnd;
import fi.dormeza.rcssdk.farend.FarEndChat;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.map.LocationPickActivity;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.recents.RecentsActivity;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Onboarding;
import fi.dormeza.vowifi.host.OtherAppFiles;
import fi.dormeza.vowifi.host.Phone;
import fi.dormeza.vowifi.host.PhoneContacts;
import fi.dormeza.vowifi.host.PhoneGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * From a provisioned, registered app: a share from another app, a location
 * picked on the map in a chat, and the phone's contacts in the engine's address book with their
 * capabilities asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationContactsTest {
    private static final String FRIEND = "+358401112223";
    /** The far end's chat (1), file transfer (2) and IP call (0x1000) capabilities. */
    private static final int CHAT_FT_CALL = 0x1003;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    /** A photo shared from another app goes to the conversation picked from the list. */
    @Test
    public void sharedPhotoGoesToPickedConversation() {
        AppHost host = Onboarding.toMainScreen();
        FarEndChat.message(FRIEND, "Send me the photo");
        Uri photo = OtherAppFiles.install().add("beach.jpg", 300_000);

        host.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
        host.click(FRIEND).click(text(R.string.label_send_to_send_button));
        host.runUntil(() -> host.top() instanceof RecentsActivity); // after the copy in the background

        RcsMessage sent = Useragent.getUseragent().mDatabase.getOneToOneConversation(FRIEND).getLastMessage();
        assertTrue(sent.isOwn() && sent.isFileTransfer());
        assertTrue(sent.getFileName(), sent.getFileName().endsWith("beach.jpg"));
    }

    /** A place tapped on the map in the chat's location picker is sent with its address. */
    @Test
    public void pickedPlaceIsSentToChat() {
        AppHost host = Onboarding.toMainScreen();
        FarEnd.setCapabilities(FRIEND, CHAT_FT_CALL);
        FarEndChat.message(FRIEND, "Where are you?");
        host.launch("LaunchActivityMessaging").run(500).click(FRIEND).run(500);
        host.click(text(R.string.label_chat_attach)).run(300).click(text(R.string.label_attach_location)).run(500);
        closePlayServicesDialog(host);
        Address cafe = new Address(Locale.US);
        cafe.setLatitude(60.1675);
        cafe.setLongitude(24.9521);
        cafe.setAddressLine(0, "Pohjoisesplanadi 2, 00130 Helsinki");
        PhoneGeocoder.addPlace(cafe);

        GoogleMap map = map(host);
        map.performMapClick(new LatLng(60.1676, 24.9522));
        host.runUntil(() -> map.getMarkers().get(0).getTag() != null); // the address lookup
        host.click(text(R.string.label_location_pick_share)).run(500);

        RcsMessage sent = Useragent.getUseragent().mDatabase.getOneToOneConversation(FRIEND).getLastMessage();
        assertEquals(RcsMessage.MessageType.RCS_MESSAGE_TYPE_LOCATION, sent.getType());
        assertEquals("Pohjoisesplanadi 2, 00130 Helsinki", sent.getLocationAddress());
        assertEquals(60.1676, sent.getLatitude(), 1e-9);
        assertEquals(24.9522, sent.getLongitude(), 1e-9);
        assertTrue(host.top() instanceof ChatActivity);
    }

    /**
     * The phone's contacts are mirrored into the address book (numbers in international
     * form) when the new-conversation screen lists them, and a chat with one asks its
     * capabilities: the far end's file transfer enables attaching.
     */
    @Test
    public void contactsMirroredAndCapabilitiesAsked() {
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Anna Virtanen", "040 111 2223");
        contacts.add("Ben Lindqvist", "+358 50 765 4321");
        AppHost host = Onboarding.toMainScreen();
        FarEnd.setCapabilities(FRIEND, CHAT_FT_CALL);

        host.launch("LaunchActivityMessaging").run(500).click(text(R.string.label_new_conversation_button));
        List<String> mirrored = Arrays.asList(FRIEND, "+358507654321");
        host.runUntil(() -> mirrored.equals(addressBookNumbers())); // the synchronizer runs in the background

        host.click("Anna Virtanen").run(1000);
        ChatActivity chat = host.find(ChatActivity.class);
        assertTrue(chat.findViewById(R.id.chat_share_button).isEnabled());
    }

    private static List<String> addressBookNumbers() {
        List<String> numbers = new ArrayList<>();
        for (RcsContact contact : Useragent.getUseragent().mAddressbook.getAllContacts()) {
            for (RcsMsisdn msisdn : contact.getMsisdns()) {
                numbers.add(msisdn.getMsisdn());
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    private static GoogleMap map(AppHost host) {
        LocationPickActivity picker = host.find(LocationPickActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.location_pick_map_fragment))
                .getMapAsync(googleMap -> map[0] = googleMap);
        host.run(100);
        return map[0];
    }

    private static String text(int id) {
        return Phone.context().getString(id);
    }

    /** The phone has no Google Play services: the picker shows their dialog, and the user closes it. */
    private static void closePlayServicesDialog(AppHost host) {
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Google Play services"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }
}
