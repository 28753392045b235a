/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.model.MarkerOptions (maps 16.1.0
 * is not served). Written from its caller LocationPickActivity: where a new marker goes.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
