/*
 * Stand-in for org.pjsip.PjCamera, the camera device wrapper that ships with the native engine (a
 * variant of pjproject's Android glue with static members, not on any registry). Written from its
 * caller fi/dormeza/rcssdk/RcsVideo: no camera is opened; it keeps the preview rotation and the
 * preview surface it is given (readable with getPreviewRotation() and getSurface(), for tests) and
 * reports the orientation of the front camera, the one a video call starts with (switching
 * cameras happens inside the native engine, which this class does not see).
 */
package org.pjsip;

import android.view.SurfaceView;

public class PjCamera {
    private static int sPreviewRotation;
    private static SurfaceView sSurface;

    public static boolean setPreviewRotation(int rotation) {
        sPreviewRotation = rotation;
        return true;
    }

    public static int getPreviewRotation() {
        return sPreviewRotation;
    }

    public static int getCameraOrientation() {
        return PjCameraInfo.FRONT_CAMERA_ORIENTATION;
    }

    /** The local preview surface; null turns the preview off. */
    public static void setSurface(SurfaceView surface) {
        sSurface = surface;
    }

    public static SurfaceView getSurface() {
        return sSurface;
    }
}
