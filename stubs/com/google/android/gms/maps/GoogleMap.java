/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.GoogleMap (maps 16.1.0, the last
 * support-library build, is not served). Written from its callers in map/: no tiles, no location
 * layer. It keeps the camera (moved at once by animateCamera), the markers and the listeners,
 * and the view of its SupportMapFragment draws them.
 * Taps: a person taps the fragment's view (a marker near the tap gets a marker click, elsewhere
 * the point under the finger a map click); a test calls performMapClick(LatLng),
 * performPoiClick(PointOfInterest) or performMarkerClick(Marker), which call the listeners set
 * here. getMarkers() and isMyLocationEnabled() are for tests too.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(@NonNull Location location);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean mMyLocationEnabled;
    private View mView;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMyLocationClickListener mMyLocationClickListener;
    private OnPoiClickListener mPoiClickListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                mView.invalidate();
            }
        }
    };

    GoogleMap() {
    }

    /** The view that draws this map, or null. */
    void setView(View view) {
        mView = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        mMyLocationClickListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        mPoiClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mCameraPosition;
        mRedraw.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), mRedraw);
        mMarkers.add(marker);
        mRedraw.run();
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** All markers added so far, hidden ones included, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** A tap on the map at point. */
    public void performMapClick(LatLng point) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }

    /** A tap on a named place. */
    public void performPoiClick(PointOfInterest poi) {
        if (mPoiClickListener != null) {
            mPoiClickListener.onPoiClick(poi);
        }
    }

    /**
     * A tap on a marker; returns what the listener returns. When that is false (or there is no
     * listener) the marker shows its info window, as the map's own handling.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
        }
        return consumed;
    }
}
