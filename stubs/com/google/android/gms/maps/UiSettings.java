/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.UiSettings (maps 16.1.0 is not
 * served). Written from its caller LocationPickActivity: keeps the settings (the getters are for
 * tests); the stand-in map view draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mAllGesturesEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mIndoorLevelPickerEnabled = true;
    private boolean mMapToolbarEnabled = true;
    private boolean mZoomControlsEnabled;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * This stub stores a single flag, unlike the library, where this call sets the scroll, zoom,
     * tilt and rotate gestures one by one.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPickerEnabled = enabled;
    }

    public boolean isIndoorLevelPickerEnabled() {
        return mIndoorLevelPickerEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
