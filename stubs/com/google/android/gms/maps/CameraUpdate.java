/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.CameraUpdate (maps 16.1.0 is not
 * served). Written from its caller LocationPickActivity: a camera move, made by
 * CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }
}
