/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.OnMapReadyCallback (maps 16.1.0 is
 * not served). Written from its caller MapReadinessHandler.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
