/*
 * Reverse-geocodes a map position off the main thread and writes the result into a map marker's
 * info window. doInBackground asks Geocoder for at most one address, and onPostExecute turns it
 * into a title on the main thread. Address lines are used when present; otherwise the title is
 * built from street, number, postal code, locality and country. With a POI name, the marker shows
 * that name above the address; without one, it shows the address above the coordinates.
 */
package fi.dormeza.vowifi.application.map;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fi.dormeza.vowifi.application.RcsApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GeocoderTask extends AsyncTask<Void, Void, Address> {

    private static final String DLOG_TAG = "GeocoderTask";

    private final LatLng mPosition;
    /**
     * Held weakly so the task does not keep a marker alive; a marker that is already gone makes
     * the task skip both the lookup and the update.
     */
    private final WeakReference<Marker> mMarker;
    private final String mPoiName;

    GeocoderTask(LatLng pos, Marker marker, @Nullable String poiName) {
        mPosition = pos;
        mMarker = new WeakReference<Marker>(marker);
        mPoiName = poiName;
    }

    @Override
    protected Address doInBackground(Void... params) {
        // Results are requested in the device's default locale.
        Geocoder geocoder = new Geocoder(RcsApplication.getContext(), Locale.getDefault());

        List<Address> addresses = null;
        try {
            if (mMarker.get() != null) {
                addresses = geocoder.getFromLocation(mPosition.latitude, mPosition.longitude, 1);
            }
        } catch (Exception exception) {
            Log.e(DLOG_TAG, "doInBackground", exception);
        }

        if (addresses != null && addresses.size() > 0) {
            Log.d(DLOG_TAG, "doInBackground address count: " + addresses.size());
            return addresses.get(0);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address != null) {
            final Marker m = mMarker.get();

            if (m != null) {
                Log.d(DLOG_TAG, "onPostExecute " + address);

                List<String> lines = new ArrayList<String>();
                // Reads lines until getAddressLine returns null and skips empty ones.
                for (int ad_idx = 0; address.getAddressLine(ad_idx) != null; ++ad_idx) {
                    String line = address.getAddressLine(ad_idx);
                    Log.d(DLOG_TAG, "onPostExecute line k: " + ad_idx + " is: " + line);
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }

                // Fallback when no usable lines exist: e.g. thoroughfare "Main St",
                // sub-thoroughfare "5" and postal code "00100" give "Main St 5 00100"; a missing
                // thoroughfare with sub-thoroughfare "5" gives just "5".
                if (lines.isEmpty()) {
                    String thf = null;
                    if (!TextUtils.isEmpty(address.getThoroughfare())) {
                        thf = address.getThoroughfare();
                    }
                    if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
                        thf = thf != null ? (thf + " ") : "";
                        thf += address.getSubThoroughfare();
                    }
                    if (!TextUtils.isEmpty(address.getPostalCode())) {
                        thf = thf != null ? (thf + " ") : "";
                        thf += address.getPostalCode();
                    }

                    if (!TextUtils.isEmpty(thf)) {
                        lines.add(thf);
                    }
                    if (!TextUtils.isEmpty(address.getLocality())) {
                        lines.add(address.getLocality());
                    }
                    if (!TextUtils.isEmpty(address.getCountryName())) {
                        lines.add(address.getCountryName());
                    }
                }

                // The title stays null when nothing was found; several lines are joined with ", ".
                String title = null;
                if (lines.size() > 1) {
                    title = TextUtils.join(", ", lines);
                } else if (lines.size() == 1) {
                    title = lines.get(0);
                }

                // Six decimals in the default locale; with a comma decimal separator, 60.1699 and
                // 24.9384 read "60,169900, 24,938400".
                String snippet = String.format(Locale.getDefault(), "%.6f", mPosition.latitude) + ", " +
                        String.format(Locale.getDefault(), "%.6f", mPosition.longitude);
                if (mPoiName != null) {
                    m.setTitle(mPoiName);
                    m.setSnippet(title);
                } else {
                    m.setTitle(title);
                    m.setSnippet(snippet);
                }

                // The tag always holds the address title, even when a POI name is displayed, and
                // may be null.
                m.setTag(title);

                m.showInfoWindow();
            } else {
                Log.e(DLOG_TAG, "onPostExecute null marker");
            }
        } else {
            Log.e(DLOG_TAG, "onPostExecute null address");
        }
    }
}
