/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.model.PointOfInterest (maps 16.1.0
 * is not served). Written from its caller LocationPickActivity: a named place on the map, as
 * given to GoogleMap.performPoiClick.
 */
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
