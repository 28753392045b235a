/*
 * Runs the video call screen. A primary surface shows decoded remote video, a draggable preview
 * surface shows the encoded local camera, and an overlay carries camera, video on/off, mute and
 * end buttons. Which surfaces show follows CallManager's incoming and outgoing video state, read
 * on resume, on each call update and in activate/deactivate. The overlay hides itself after a
 * timeout through one Runnable posted on the content view, which several paths remove to cancel a
 * pending hide. Leaving the video view is handed to the attaching activity, which must implement
 * ICallActionListener.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsVideo;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.CallManager;

/**
 * This class provides Video call UI
 */
public class IpCallVideoFragment extends IpCallFragmentBase
{
    private static final String DLOG_TAG = "IpCallVideoFragment";

    /**
     * Delay in milliseconds before the overlay hides itself, e.g. 5000 ms after a tap that shows
     * it.
     */
    private static final int OVERLAY_VISIBILITY_TIMEOUT = 5000;

    /**
     * Camera wanted for outgoing video. It starts as front, changes only when a switch succeeds,
     * and is reapplied whenever outgoing video starts.
     */
    private RcsVideo.RcsCamera mCurrentCamera = RcsVideo.RcsCamera.RCS_CAMERA_FRONT;
    private IpCallVideoSurface mPreviewSurface;
    private IpCallVideoSurface mPrimarySurface;
    private IpCallVideoOverlay mOverlay;
    private IpCallPreviewDragger mPreviewDragger; // handles preview window dragging
    /**
     * Set in onAttach and cleared in onDetach; the handlers that use it check for null.
     */
    private ICallActionListener mListener;

    // Hide the overlays after timeout
    private final Runnable mHideOverlay = new Runnable()
    {
        // Posted with postDelayed on mContentWrapper and cancelled with removeCallbacks, which
        // works only because the same instance is used for both.
        @Override
        public void run()
        {
            Log.d(DLOG_TAG, "run - mHideOverlay");
            mOverlay.hide();
        }
    };

    @Nullable
    public static final IpCallVideoFragment newInstance()
    {
        Log.d(DLOG_TAG, "newInstance");

        return new IpCallVideoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState)
    {
        Log.d(DLOG_TAG, "onCreateView");

        // Kept in mContentWrapper, which the rest of the fragment uses to find views and to post
        // the hide Runnable.
        mContentWrapper = inflater.inflate(R.layout.ip_call_video_fragment, container, false);
        return mContentWrapper;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // The overlay and surfaces are wrapped after inflation, so the later lifecycle methods and
        // handlers can use these fields.
        mOverlay = new IpCallVideoOverlay(mContentWrapper);
        // The preview is bound to the encoding device and the primary surface to the decoding
        // device, matching how activateOutgoingVideo and activateIncomingVideo use them.
        mPreviewSurface = new IpCallVideoSurface(mContentWrapper, R.id.video_preview_surface,
            RcsVideo.RcsVideoDeviceId.RCS_VIDEO_DEVICE_ENCODING);
        mPrimarySurface = new IpCallVideoSurface(mContentWrapper, R.id.video_primary_surface,
            RcsVideo.RcsVideoDeviceId.RCS_VIDEO_DEVICE_DECODING);

        mPreviewDragger = new IpCallPreviewDragger(mContentWrapper, mPreviewSurface.getView());

        // Tapping the preview toggles between front and back cameras.
        mPreviewSurface.getView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - mPreviewSurface");
                changeCamera();
            }
        });

        mPrimarySurface.getView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - mPrimarySurface");
                // Any pending hide is cancelled first, so one scheduled by an earlier show cannot
                // close an overlay just reopened. A tap that shows the overlay schedules a fresh
                // 5-second hide; a tap that hides it schedules nothing.
                mContentWrapper.removeCallbacks(mHideOverlay);
                if (mOverlay.isVisible())
                {
                    mOverlay.hide();
                }
                else
                {
                    mOverlay.show();
                    mContentWrapper.postDelayed(mHideOverlay, OVERLAY_VISIBILITY_TIMEOUT);
                }
            }
        });

        mOverlay.getButton(R.id.ipcall_change_camera_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - overlay change");
                changeCamera();
            }
        });

        mOverlay.getButton(R.id.ipcall_disable_video_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - overlay disable");

                // Ignored when the fragment is not on screen or has no activity listener.
                if (!isVisible() || mListener == null)
                {
                    return;
                }

                // Made unclickable so repeated taps do not act again while video is being turned
                // off.
                mOverlay.getButton(R.id.ipcall_disable_video_button).setClickable(false);

                // With local video running, a press only stops it; with none running, the press
                // asks the activity to leave the video view.
                if (CallManager.isOutgoingVideoActive())
                {
                    activateOutgoingVideo(false);
                }
                else
                {
                    mListener.onVideoDisableButtonClicked();
                }
            }
        });

        mOverlay.getButton(R.id.ipcall_mute_video_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - overlay mute");
                // Toggles mute by reading CallManager's current state and setting the opposite.
                CallManager.setMute(!CallManager.getMute());
            }
        });

        mOverlay.getButton(R.id.ipcall_end_video_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - overlay end");
                CallManager.end();
            }
        });

        mOverlay.getButton(R.id.ipcall_enable_video_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(DLOG_TAG, "onClick - overlay enable");
                // Made unclickable before starting local video so repeated taps do not start it
                // again.
                mOverlay.getButton(R.id.ipcall_enable_video_button).setClickable(false);
                activateOutgoingVideo(true);
            }
        });
    }

    /**
     * Get listener from the attaching activity.
     * @param context The context of the parent activity
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any host that does not implement ICallActionListener fails here with a RuntimeException
        // at attach time.
        if (context instanceof ICallActionListener)
        {
            mListener = (ICallActionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() +
                " must implement IpCallFragment.ActionListener");
        }
    }

    /**
     * Release listener on detach.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the click and call-update handlers, which check for null, stop calling a
        // detached activity.
        mListener = null;
    }

    @Override
    public void onResume()
    {
        Log.d(DLOG_TAG, "onResume");
        super.onResume();

        // The overlay is shown on every resume but set to auto-hide only when remote video runs,
        // so without it the controls stay up.
        mOverlay.show();

        if (CallManager.isIncomingVideoActive())
        {
            mPrimarySurface.getView().setVisibility(View.VISIBLE);
            // Surfaces are resumed only for directions CallManager reports active; the others keep
            // whatever visibility they had.
            mPrimarySurface.changeSurfaceState(true);

            mContentWrapper.postDelayed(mHideOverlay, OVERLAY_VISIBILITY_TIMEOUT);
        }

        if (CallManager.isOutgoingVideoActive())
        {
            mPreviewSurface.getView().setVisibility(View.VISIBLE);
            mPreviewSurface.changeSurfaceState(true);
        }
    }

    @Override
    public void onPause()
    {
        Log.d(DLOG_TAG, "onPause");
        super.onPause();
        // Pauses only the surfaces for active directions, as onResume resumed them, then cancels
        // the pending hide and pauses the overlay.
        if (CallManager.isIncomingVideoActive())
        {
            mPrimarySurface.changeSurfaceState(false);
        }
        if (CallManager.isOutgoingVideoActive())
        {
            mPreviewSurface.changeSurfaceState(false);
        }
        mContentWrapper.removeCallbacks(mHideOverlay);
        mOverlay.pause();
    }

    @Override
    public void onCallUpdate()
    {
        // Refresh the state from the active call
        RcsCall activeCall = CallManager.getActiveCall();
        // With no active call nothing is refreshed, not even the overlay.
        if (activeCall != null)
        {
            Log.d(DLOG_TAG, "onCallUpdate state: " + activeCall.getState());
            switch (activeCall.getState())
            {
                case RCS_CALL_STATE_CONNECTED:
                    // On connect, the primary surface is shown or hidden from the current
                    // incoming-video state. The overlay is shown and, only when remote video runs,
                    // set to hide after 5 seconds.
                    mContentWrapper.removeCallbacks(mHideOverlay);
                    // show video objects according to active call properties
                    activateIncomingVideo(CallManager.isIncomingVideoActive());

                    mOverlay.show();
                    if (CallManager.isIncomingVideoActive())
                    {
                        mContentWrapper.postDelayed(mHideOverlay, OVERLAY_VISIBILITY_TIMEOUT);
                    }
                    break;
                // A call going away closes the video view through the activity, but only while
                // this fragment is visible and attached.
                case RCS_CALL_STATE_DISCONNECTING:
                case RCS_CALL_STATE_ENDED:
                    // Leave the video view if we're still in view
                    if (mListener != null && isVisible())
                    {
                        mListener.onVideoDisableButtonClicked();
                    }
                    break;
                default:
                    break;
            }

            // The overlay is refreshed after every state, including states the switch ignores.
            mOverlay.refresh();

            Log.d(DLOG_TAG, "onCallUpdate cw: " + mContentWrapper.getVisibility() + " primary: "
                + mPrimarySurface.getView().getVisibility()+ " preview: "
                + mPreviewSurface.getView().getVisibility() + " overlay: "
                + mOverlay.isVisible());
        }
    }

    /**
     * Does nothing unless the fragment is visible. Incoming video always starts; outgoing video
     * starts only when full is true, so activate(false) shows remote video without sending the
     * camera. CallManager.setLoud(true) is then called and the overlay shown with a 5-second hide.
     */
    public void activate(boolean full)
    {
        Log.d(DLOG_TAG, "activate visible: " + isVisible() +
            " video in: " + CallManager.isIncomingVideoActive() +
            " video out: " + CallManager.isOutgoingVideoActive());
        if(isVisible())
        {
            activateIncomingVideo(true);
            if (full)
            {
                activateOutgoingVideo(true);
            }
            CallManager.setLoud(true);
            mOverlay.show();
            mContentWrapper.postDelayed(mHideOverlay, OVERLAY_VISIBILITY_TIMEOUT);
        }
    }

    /**
     * Acts only while the fragment is not visible. Both video directions are stopped, and the
     * overlay is left shown with its pending hide cancelled, ready for the next time the view
     * appears.
     */
    public void deactivate()
    {
        Log.d(DLOG_TAG, "deactivate visible: " + isVisible());

        if (!isVisible())
        {
            activateIncomingVideo(false);
            activateOutgoingVideo(false);
            mOverlay.show();
            mContentWrapper.removeCallbacks(mHideOverlay);
        }
    }

    /**
     * GONE rather than INVISIBLE removes the inactive surface from layout.
     */
    private void activateIncomingVideo(boolean active)
    {
        // Incoming video
        mPrimarySurface.getView().setVisibility(active ? View.VISIBLE : View.GONE);
        mPrimarySurface.changeSurfaceState(active);
    }

    /**
     * The preview view and its surface always follow active. The call itself is started or stopped
     * only when CallManager has an active call; otherwise a warning is logged.
     */
    private void activateOutgoingVideo(boolean active)
    {
        // Outgoing video preview
        mPreviewSurface.getView().setVisibility(active ? View.VISIBLE : View.GONE);
        mPreviewSurface.changeSurfaceState(active);

        if (CallManager.getActiveCall() != null)
        {
            boolean result;
            if (active)
            {
                // After starting, the remembered camera is selected and orientations set, so a
                // restart keeps the camera last chosen.
                result = CallManager.getActiveCall().startVideo();
                RcsVideo.switchCamera(mCurrentCamera);
                setVideoOrientation();
            }
            else
            {
                result = CallManager.getActiveCall().stopVideo();
            }

            Log.d(DLOG_TAG, "activateOutgoingVideo result: " + result);
        }
        else
        {
            Log.w(DLOG_TAG, "activateOutgoingVideo no active call");
        }
    }

    /**
     * Maps the display's Surface rotation constant to degrees, e.g. ROTATION_270 gives 270; any
     * other value leaves 0. Needs an attached activity.
     */
    private int getDisplayRotation()
    {
        Log.d(DLOG_TAG, "getDisplayRotation");

        int rotation = 0;

        // Get display rotation
        WindowManager window = getActivity().getWindowManager();
        switch (window.getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
                rotation = 0;
                break;

            case Surface.ROTATION_90:
                rotation = 90;
                break;

            case Surface.ROTATION_180:
                rotation = 180;
                break;

            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    private void setVideoOrientation()
    {
        // The camera orientation is read fresh on each call and passed with the display angle, so
        // it reflects the camera selected just before.
        int cameraRotation = RcsVideo.getCameraOrientation();
        int displayRotation = getDisplayRotation();
        RcsVideo.setDeviceOrientations(displayRotation, cameraRotation);

        Log.d(DLOG_TAG, "setVideoOrientation camera: " + cameraRotation +
            " display: " + displayRotation);
    }

    /**
     * Toggles between front and back. mCurrentCamera and the orientations change only when
     * RcsVideo reports the switch succeeded, so after a failure the previous camera stays
     * recorded.
     */
    private void changeCamera()
    {
        RcsVideo.RcsCamera newCamera;
        if (mCurrentCamera == RcsVideo.RcsCamera.RCS_CAMERA_FRONT)
        {
            newCamera = RcsVideo.RcsCamera.RCS_CAMERA_BACK;
        }
        else
        {
            newCamera = RcsVideo.RcsCamera.RCS_CAMERA_FRONT;
        }
        if (RcsVideo.switchCamera(newCamera))
        {
            mCurrentCamera = newCamera;
            setVideoOrientation();
        }
        else
        {
            Log.e(DLOG_TAG, "changeCamera failed");
        }
    }
}
