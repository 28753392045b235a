/*
 * Binds one SurfaceView to one RcsVideo device, encoding or decoding, and registers itself for
 * that surface's lifecycle callbacks. changeSurfaceState records whether video should be shown and
 * passes either the view or null to RcsVideo.setVideoSurface. Every surfaceChanged pushes the
 * current state again, and surfaceDestroyed turns it off. On Android N and later, the decoding
 * surface's layout is fixed at 352×288 and scaled up once to cover the space it was given.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import fi.dormeza.rcssdk.RcsVideo;

class IpCallVideoSurface implements SurfaceHolder.Callback {

    private static final String DLOG_TAG = "IpCallVideoSurface";

    private final SurfaceView mView;
    private final RcsVideo.RcsVideoDeviceId mDeviceId;
    /**
     * mSurfaceActive is the requested state; mLayoutSet makes the decoding-surface scaling happen
     * only on the first surfaceChanged.
     */
    private boolean mSurfaceActive = false;
    private boolean mLayoutSet = false;

    IpCallVideoSurface(View parent, int surfaceResId, RcsVideo.RcsVideoDeviceId deviceId) {
        mView = parent.findViewById(surfaceResId);
        mDeviceId = deviceId;
        mView.getHolder().addCallback(this);
        // The encoding view is put in the media-overlay layer, so it is drawn above other
        // SurfaceViews in the same window.
        if (mDeviceId == RcsVideo.RcsVideoDeviceId.RCS_VIDEO_DEVICE_ENCODING) {
            mView.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Acts only on a real change, so repeated calls with the same value do not call RcsVideo
     * again.
     */
    void changeSurfaceState(boolean active) {
        if (mSurfaceActive != active) {
            mSurfaceActive = active;
            updateVideo();
        }
    }

    SurfaceView getView() {
        return mView;
    }

    private void updateVideo() {
        Log.d(DLOG_TAG, "updateVideo active: " + mSurfaceActive);
        if (mSurfaceActive) {
            RcsVideo.setVideoSurface(mDeviceId, mView);
        } else {
            RcsVideo.setVideoSurface(mDeviceId, null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(DLOG_TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(DLOG_TAG, "surfaceChanged fmt: " + format + " width: " + width + " height: " + height);
        // Scale the fixed-size decoding surface to fill the view
        if (mDeviceId == RcsVideo.RcsVideoDeviceId.RCS_VIDEO_DEVICE_DECODING &&
                !mLayoutSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The larger factor is used so the scaled view covers the whole area and may overflow
            // on one axis; e.g. 1080×1920 gives kw≈3.07 and kh≈6.67, so k≈6.67 and the view
            // becomes about 2347×1920.
            float kw = width / 352.0f;
            float kh = height / 288.0f;
            float k = Math.max(kw, kh);
            float new_w = 352 * k,
                    new_h = 288 * k;
            Log.d(DLOG_TAG, "surfaceChanged new_w: " + new_w + " new_h: " + new_h + " kw: " + kw + " kh: " + kh);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(352, 288);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            mView.setLayoutParams(p);
            mView.setScaleX(k);
            mView.setScaleY(k);
            mLayoutSet = true;
        }
        // Runs on every change, whether or not the layout was set; while inactive this passes
        // null.
        updateVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(DLOG_TAG, "surfaceDestroyed");
        // Detaches the device from the destroyed surface; video returns only after
        // changeSurfaceState(true) is called again.
        changeSurfaceState(false);
    }
}
