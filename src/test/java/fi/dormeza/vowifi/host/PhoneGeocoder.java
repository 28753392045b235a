package fi.dormeza.vowifi.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's geocoding service, behind every {@link Geocoder} the app makes (Robolectric's own
 * shadow answers only through each Geocoder instance, which the app creates and uses at once).
 * It knows the places added with {@link #addPlace}, each with its address and coordinates, and
 * answers a reverse lookup with those within 200 m, nearest first. Registered for all tests in
 * robolectric.properties.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final float RANGE_M = 200;
    private static final List<Address> places = new ArrayList<>();

    /** A place the geocoding service knows; the address carries its latitude and longitude. */
    public static void addPlace(Address address) {
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= RANGE_M) {
                near.add(place);
            }
        }
        near.sort((a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, result);
        return result[0];
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
