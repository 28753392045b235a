package fi.dormeza.vowifi.application.ipcall;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import fi.dormeza.vowifi.application.engine.CallManager;

/**
 * Supplies empty gesture callbacks and the call-listener registration, so subclasses override only
 * the callbacks they need.
 */
public abstract class IpCallFragmentBase extends Fragment implements CallManager.ICallManager,
        AcceptCallTouchHandler.OnRingingGestureListener {

    private static final String DLOG_TAG = "IpCallFragmentBase";

    @Override
    public void onAccept() {
        // Implementation optional for child classes
    }

    @Override
    public void onAcceptReplace() {
        // Implementation optional for child classes
    }

    @Override
    public void onReject() {
        // Implementation optional for child classes
    }

    @Override
    public void onCanceled() {
        // Implementation optional for child classes
    }

    @Override
    public void onAcceptGestureOffsetChanged(int offset, int acceptTreshold) {
        // Implementation optional for child classes
    }

    @Override
    public void onRejectGestureOffsetChanged(int offset, int rejectThreshold) {
        // Implementation optional for child classes
    }

    // View wrapping the fragment's content; its visibility decides isContentVisible().
    View mContentWrapper;

    boolean isContentVisible() {
        Log.d(DLOG_TAG, "isContentVisible " + toString() +
                " isDetached: " + isDetached() + " isVisible " + isVisible() +
                " wrapper: " + (mContentWrapper != null) + " wrapper visibility: " +
                (mContentWrapper != null ? mContentWrapper.getVisibility() : View.VISIBLE));
        // Content counts as visible only if the fragment is attached and visible, its wrapper has
        // been set, and the wrapper is VISIBLE. A null wrapper always counts as not visible.
        return !isDetached() && isVisible() &&
                mContentWrapper != null && mContentWrapper.getVisibility() == View.VISIBLE;
    }

    // Implementation optional for child classes
    @Override
    public void onCallUpdate() {
    }

    @Override
    public void onResume() {
        Log.d(DLOG_TAG, "onResume " + toString());
        super.onResume();

        // The listener is registered only between onResume and onPause, so no call updates arrive
        // while paused. The immediate onCallUpdate() syncs the UI with any state changes missed
        // during the pause.
        CallManager.addListener(this);
        onCallUpdate();
    }

    @Override
    public void onPause() {
        Log.d(DLOG_TAG, "onPause " + toString());
        super.onPause();
        CallManager.removeListener(this);
    }
}
