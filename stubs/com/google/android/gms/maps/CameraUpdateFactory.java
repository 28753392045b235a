/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.CameraUpdateFactory (maps 16.1.0 is
 * not served). Written from its caller LocationPickActivity.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
