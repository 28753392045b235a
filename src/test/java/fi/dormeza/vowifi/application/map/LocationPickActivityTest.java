package fi.dormeza.vowifi.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.EngineChain;
import fi.dormeza.vowifi.host.AppHost;
import fi.dormeza.vowifi.host.Phone;
import fi.dormeza.vowifi.host.PhoneGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

/** The location picker's rules: what a marker shows, and taking a pick back. */
@RunWith(RobolectricTestRunner.class)
public class LocationPickActivityTest {
    private static final LatLng STATION = new LatLng(60.171, 24.941);

    private AppHost host;
    private LocationPickActivity picker;
    private GoogleMap map;

    @After
    public void endProcess() {
        EngineChain.killProcess();
    }

    @Before
    public void openPicker() {
        Phone.setUp();
        host = new AppHost().start(new Intent(Phone.context(), LocationPickActivity.class)).run(500);
        closePlayServicesDialog(host);
        picker = host.find(LocationPickActivity.class);
        SupportMapFragment fragment = (SupportMapFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.location_pick_map_fragment);
        fragment.getMapAsync(googleMap -> map = googleMap);
        host.run(100);
    }

    /**
     * The user's own location shows once the location permission asked for is granted. An address
     * without address lines is told by street, number and postal code, then town and country; a
     * named place keeps its name as the title with the address below it, and the earlier pick is
     * hidden.
     */
    @Test
    public void markerShowsAddressOrPlaceName() {
        assertTrue(map.isMyLocationEnabled());
        Address address = new Address(Locale.US);
        address.setLatitude(STATION.latitude);
        address.setLongitude(STATION.longitude);
        address.setThoroughfare("Kaivokatu");
        address.setSubThoroughfare("1");
        address.setPostalCode("00100");
        address.setLocality("Helsinki");
        address.setCountryName("Finland");
        PhoneGeocoder.addPlace(address);

        map.performMapClick(new LatLng(60.1712, 24.9412));
        host.runUntil(() -> lastMarker().getTitle() != null); // the address is looked up in the background
        Marker tapped = lastMarker();
        assertEquals("Kaivokatu 1 00100, Helsinki, Finland", tapped.getTitle());
        assertEquals("60.171200, 24.941200", tapped.getSnippet());

        map.performPoiClick(new PointOfInterest(STATION, "station", "Central\nStation"));
        host.runUntil(() -> lastMarker().getTag() != null);
        Marker place = lastMarker();
        assertEquals("Central Station", place.getTitle());
        assertEquals("Kaivokatu 1 00100, Helsinki, Finland", place.getSnippet());
        assertEquals("Kaivokatu 1 00100, Helsinki, Finland", place.getTag());
        assertFalse(tapped.isVisible());
    }

    /**
     * A tap on the picked marker takes the pick back and hides the send button; a pick where no
     * address is known goes back to the chat with its coordinates and no address.
     */
    @Test
    public void pickIsTakenBackOrSentWithoutAddress() {
        map.performMapClick(new LatLng(10.5, 20.25));
        host.run(500);
        String send = Phone.context().getString(R.string.label_location_pick_share);
        assertTrue(host.findView(send) != null);

        map.performMarkerClick(lastMarker());
        assertNull(host.findView(send));
        assertFalse(lastMarker().isVisible());

        map.performMapClick(new LatLng(10.5, 20.25));
        host.run(500).click(send);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(10.5, result.getDoubleExtra(LocationPickActivity.EXTRA_PICKED_LATITUDE, 0), 0);
        assertEquals(20.25, result.getDoubleExtra(LocationPickActivity.EXTRA_PICKED_LONGITUDE, 0), 0);
        assertNull(result.getStringExtra(LocationPickActivity.EXTRA_PICKED_ADDRESS));
        assertTrue(picker.isFinishing());
    }

    private Marker lastMarker() {
        List<Marker> markers = map.getMarkers();
        return markers.get(markers.size() - 1);
    }

    /** The phone has no Google Play services: the picker shows their dialog, and the user closes it. */
    private static void closePlayServicesDialog(AppHost host) {
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Google Play services"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }
}
