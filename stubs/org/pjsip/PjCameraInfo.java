/*
 * Stand-in for org.pjsip.PjCameraInfo, the camera description class of the camera wrapper that
 * ships with the native engine (pjproject's Android glue, not on any registry). Written from its
 * caller fi/dormeza/rcssdk/RcsVideo: the device has two cameras, a front one (index 0, sensor
 * mounted at 270 degrees) and a back one (index 1, at 90 degrees). No camera is opened.
 */
package org.pjsip;

public class PjCameraInfo {
    static final int FRONT_CAMERA_ORIENTATION = 270;
    static final int BACK_CAMERA_ORIENTATION = 90;

    public static int GetCameraCount() {
        return 2;
    }
}
