/*
 * Stand-in for org.pjsip.PjCamera, the camera device wrapper that ships with the native engine (a
 * variant of pjproject's Android glue with static members, not on any registry). Written from its
 * caller fi/dormeza/rcssdk/RcsVideo: no camera device is used; it keeps the preview rotation and the
 * preview surface it is given (readable with getPreviewRotation() and getSurface(), for tests) and
 * reports the orientation of the camera the engine has opened (the engine stand-in opens one when
 * the app switches cameras; a video call starts with the front one).
 */
package org.pjsip;

import android.view.SurfaceView;

public class PjCamera {
    private static int sPreviewRotation;
    private static SurfaceView sSurface;
    private static int sCamera;

    /** The engine opens the camera with that index (0 front, 1 back). */
    static void open(int index) {
        sCamera = index;
    }

    public static boolean setPreviewRotation(int rotation) {
        sPreviewRotation = rotation;
        return true;
    }

    public static int getPreviewRotation() {
        return sPreviewRotation;
    }

    public static int getCameraOrientation() {
        return sCamera == 0 ? PjCameraInfo.FRONT_CAMERA_ORIENTATION : PjCameraInfo.BACK_CAMERA_ORIENTATION;
    }

    /** The local preview surface; null turns the preview off. */
    public static void setSurface(SurfaceView surface) {
        sSurface = surface;
    }

    public static SurfaceView getSurface() {
        return sSurface;
    }
}
