package fi.dormeza.rcssdk;

import android.view.Surface;
import android.view.SurfaceView;

import org.pjsip.PjCamera;
import org.pjsip.PjCameraInfo;

/*
    Top level class to interact with video handling subsystem of the RCS-e SDK.
*/
public class RcsVideo {
    // Debug logging tag
    private static final String DLOG_TAG = "RcsVideo";

    /******* These constant values must be same as C++ values *****/
    public enum RcsVideoDeviceId {
        /**
         * Only ordinal() is passed to native code, so the order of these constants is the
         * contract; reordering or inserting one changes the id seen by C++.
         */
        RCS_VIDEO_DEVICE_ENCODING,
        RCS_VIDEO_DEVICE_DECODING,
    };

    /**
     * Passed as ordinal() to rcsSwitchCamera, so the declaration order must match the native
     * camera ids.
     */
    public enum RcsCamera {
        RCS_CAMERA_NEXT,
        RCS_CAMERA_FRONT,
        RCS_CAMERA_BACK,
    };

    /*
        Initialize resources required by video subsystem.
        Note: This call must be done after RcsEngine.init()
        Returns: integer status code of operation \see RcsStatusCodes.
     */
    public static int videoInit() {
        // Any setup done by RcsEngine.init() is not repeated here, which is why that call must
        // come first.
        return rcsVideoInit();
    }

    /*
        Switch video capture device \see RcsCamera to another device.
     */
    public static boolean switchCamera(RcsCamera cam) {
        return rcsSwitchCamera(cam.ordinal());
    }

    /*
        Updates preview rotation \see displayOrientation and camera rotation \see cameraOrientation. Should be called on device rotation.
     */
    public static boolean setDeviceOrientations(int displayOrientation, int cameraOrientation) {
        // Short-circuit evaluation: if the preview rotation fails, the camera orientation is never
        // sent to native code and false is returned.
        return PjCamera.setPreviewRotation(displayOrientation) && rcsChangeOrientation(cameraOrientation);
    }

    /*
        Returns the current camera rotation angle
     */
    public static int getCameraOrientation() {
        return PjCamera.getCameraOrientation();
    }

    /*
        Returns amount of cameras available on the device
     */
    public static int getNumberOfCameras() {
        return PjCameraInfo.GetCameraCount();
    }

    /*
        Sets video \see surfaceView for output device \see deviceId.
        setVideoSurface(RCS_VIDEO_DEVICE_DECODING, null) - disable remote video
        Returns true on success, false otherwise.
     */
    public static boolean setVideoSurface(RcsVideoDeviceId deviceId, SurfaceView surfaceView) {
        // The encoding side goes through PjCamera with the SurfaceView itself, while the decoding
        // side hands a Surface to native code.
        if (deviceId == RcsVideoDeviceId.RCS_VIDEO_DEVICE_ENCODING) {
            // NOTE: additional setup of mediaEngine must be done before
            // moving all camera calls to RCS-SDK
            PjCamera.setSurface(surfaceView);
            // TODO: get result of setSurface from above camera call.
            return true;
        } else {
            // A null surface is passed on as is, which is how remote video gets disabled.
            Surface surface = null;
            if (surfaceView != null) {
                surface = surfaceView.getHolder().getSurface();
            }

            return rcsSetVideoSurface(deviceId.ordinal(), surface);
        }
    }


    /*****************************************************************
        Private implementation section
    ******************************************************************/

    // --------------------------------------------------- JNI section

    // Initialize resources required by video subsystem (JNI)
    private static native int rcsVideoInit();

    // Video capture device magmagement (JNI)
    private static native boolean rcsSwitchCamera(int device);

    // Update camera rotation value (JNI)
    private static native boolean rcsChangeOrientation(int angle);

    // Active video visual representation functions (JNI)
    private static native boolean rcsSetVideoSurface(int deviceId, Surface surface);

    // --------------------------------------------------- JNI section end

    // Avoid class instantiation
    private RcsVideo() {}
}
