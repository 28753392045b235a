/*
 * Turns vertical touch gestures on one view into accept, reject or cancel decisions for a ringing
 * call and forwards them to registered listeners. onTouch records the start Y on ACTION_DOWN,
 * tracks a signed offset on ACTION_MOVE and reports it as clamped progress, then checks the drag
 * thresholds on ACTION_UP. It then passes every event to a GestureDetectorCompat, whose onFling
 * applies separate distance and velocity thresholds. An upward or zero offset counts as accept and
 * a downward offset as reject. A release that triggers nothing starts a short timer that reports a
 * cancel unless a fling in the same release accepts or rejects first.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fi.dormeza.vowifi.R;

import java.util.ArrayList;
import java.util.List;

class AcceptCallTouchHandler implements View.OnTouchListener {

    private static final String DTAG = "AcceptCallTouchHandler";

    /**
     * Signed vertical drag distance from the touch-down point: negative or zero is an accept drag,
     * positive a reject drag. It is reset to 0 on each ACTION_DOWN and read both on release and by
     * handleFling.
     */
    private float mOffsetY;
    private float mStartY;

    private final GestureDetectorCompat mGestureDetector;

    /**
     * All thresholds are pixel sizes read once from dimension resources in the constructor; the
     * drag thresholds also cap the offset sent to listeners.
     */
    private final int mAcceptTriggerDragTreshold;
    private final int mRejectTriggerDragTreshold;

    private final int mAcceptTriggerFlingVelocityTreshold;
    private final int mAcceptTriggerFlingDistanceTreshold;
    private final int mRejectTriggerFlingVelocityTreshold;
    private final int mRejectTriggerFlingDistanceTreshold;

    private final List<OnRingingGestureListener> mListeners = new ArrayList<>();

    /**
     * Handler() binds to the Looper of the thread that creates this object, so the cancel timeout
     * is posted to and runs on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Runs only when a release crossed no drag threshold and no qualifying fling stopped the timer
     * within the timeout.
     */
    private final Runnable mCancelGestureTimeout = new Runnable() {
        @Override
        public void run() {
            stopCancelTimer();
            notifyCanceled();
        }
    };

    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            Log.d(DTAG, "onDown x: " + e.getX() + " y: " + e.getY());
            return true;
        }

        @Override
        public void onShowPress(final MotionEvent e) {
            Log.d(DTAG, "onShowPress x: " + e.getX() + " y: " + e.getY());
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            Log.d(DTAG, "onSingleTapUp x: " + e.getX() + " y: " + e.getY());
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dX, final float dY) {
            Log.d(DTAG, "onScroll x: " + e1.getX() + " y: " + e1.getY() + " x2: " + e2.getX() + " y2: " + e2.getY() + " dX: " + dX + " dY: " + dY);
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            Log.d(DTAG, "onLongPress x: " + e.getX() + " y: " + e.getY());
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            Log.d(DTAG, "onFling x: " + e1.getX() + " y: " + e1.getY() + " x2: " + e2.getX() + " y2: " + e2.getY() + " vX: " + velocityX + " vY: " + velocityY);
            // Only vertical velocity is used; horizontal movement is logged but ignored.
            handleFling(e1, e2, velocityY);
            return true;
        }
    };

    public interface OnRingingGestureListener {
        void onAccept();

        void onAcceptReplace();

        void onReject();

        void onCanceled();

        void onAcceptGestureOffsetChanged(final int offsetY, final int threshold);

        void onRejectGestureOffsetChanged(final int offsetY, final int threshold);
    }

    AcceptCallTouchHandler(final Context context) {
        mRejectTriggerDragTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_reject_gesture_drag_threshold);

        mAcceptTriggerDragTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_accept_gesture_drag_threshold);

        mRejectTriggerFlingVelocityTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_reject_button_fling_velocity_threshold_per_sec);

        mAcceptTriggerFlingVelocityTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_accept_button_fling_velocity_threshold_per_sec);

        mRejectTriggerFlingDistanceTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_reject_button_fling_distance_threshold);

        mAcceptTriggerFlingDistanceTreshold = context.getResources().getDimensionPixelSize(R.dimen.ipcall_accept_button_fling_distance_threshold);

        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        // With long press disabled, holding the finger still before moving does not make the
        // detector treat the gesture as a long press instead of a fling.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Loops until no equal entry remains, so every copy is removed; add already keeps at most one.
     */
    public void removeOnRingingGestureListener(final OnRingingGestureListener listener) {
        while (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * A listener already present is ignored, so each one is notified once per event.
     */
    public void addOnRingingGestureListener(final OnRingingGestureListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Only these three actions update the drag state; every event still reaches the gesture
        // detector below.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                handleTouchStart(event);
                break;

            case MotionEvent.ACTION_UP:
                handleTouchEnd(event);
                break;

            case MotionEvent.ACTION_MOVE:
                handleTouchMovement(event);
                break;

        }

        // Returning the detector's result claims ACTION_DOWN, since onDown returns true, so the
        // view keeps delivering MOVE and UP events for this gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    private void handleTouchStart(final MotionEvent event) {
        mStartY = event.getY();
        mOffsetY = 0;
    }

    private void handleTouchMovement(final MotionEvent event) {
        // Example: start Y 400 and current Y 310 give an offset of -90, an accept drag; current Y
        // 450 gives +50, a reject drag.
        mOffsetY = event.getY() - mStartY;
        notifyOffsetChanged();
    }

    private void handleFling(final MotionEvent e1, final MotionEvent e2, final float velocityY) {
        if (isAcceptThresholdExceeded() || isRejectThresholdExceeded()) {
            // handleTouchEnd has already notified for this release.
            return;
        }
        // Accept is tested first, so a fling meeting both conditions accepts. If neither holds,
        // the cancel timer started by handleTouchEnd runs out and reports a cancel.
        if (isAcceptFlingThresholdExceeded(e1, e2, velocityY)) {
            notifyAccept();
        } else if (isRejectFlingThresholdExceeded(e1, e2, velocityY)) {
            notifyReject();
        }
    }

    private boolean isAcceptFlingThresholdExceeded(final MotionEvent e1, final MotionEvent e2, final float velocityY) {
        // Accepts when the total vertical displacement, e2 minus e1, is at most the accept
        // distance threshold and the speed in either direction reaches the velocity threshold;
        // upward flings have negative displacement.
        if ((e2.getY() - e1.getY()) <= mAcceptTriggerFlingDistanceTreshold && Math.abs(velocityY) >= mAcceptTriggerFlingVelocityTreshold) {
            return true;
        }
        return false;
    }

    private boolean isRejectFlingThresholdExceeded(final MotionEvent e1, final MotionEvent e2, final float velocityY) {
        // Mirror of the accept test: displacement must be at least the reject distance threshold,
        // with speed at or above the reject velocity threshold.
        if ((e2.getY() - e1.getY()) >= mRejectTriggerFlingDistanceTreshold && Math.abs(velocityY) >= mRejectTriggerFlingVelocityTreshold) {
            return true;
        }
        return false;
    }

    /**
     * ACTION_UP is handled before the gesture detector sees the event, so a drag past a threshold
     * notifies here. A fling in the same event is then ignored by handleFling.
     */
    private void handleTouchEnd(final MotionEvent event) {
        // Example with an accept drag threshold of 100 px: an offset of -120 accepts here, while
        // -60 falls through to the timer and leaves the decision to a possible fling.
        if (isAcceptThresholdExceeded()) {
            notifyAccept();
        } else if (isRejectThresholdExceeded()) {
            notifyReject();
        } else {
            // The cancel is delayed rather than sent now so that onFling, which the detector fires
            // right after this in the same ACTION_UP, can still accept or reject; notifyAccept and
            // notifyReject stop this timer.
            startCancelTimer();
        }
    }

    private boolean isAcceptGesture() {
        // Zero counts as accept, so a release without movement is judged against the accept drag
        // threshold.
        return mOffsetY <= 0;
    }

    private boolean isRejectGesture() {
        return mOffsetY > 0;
    }

    private boolean isAcceptThresholdExceeded() {
        return isAcceptGesture() && Math.abs(mOffsetY) >= mAcceptTriggerDragTreshold;
    }

    private boolean isRejectThresholdExceeded() {
        return isRejectGesture() && Math.abs(mOffsetY) >= mRejectTriggerDragTreshold;
    }

    private void notifyAccept() {
        Log.d(DTAG, "notifyAccept");
        // Stopping the timer keeps a fling decision from being followed by a cancel from the same
        // release.
        stopCancelTimer();
        for (final OnRingingGestureListener listener : mListeners) {
            listener.onAccept();
        }
    }

    private void notifyReject() {
        Log.d(DTAG, "notifyReject");
        stopCancelTimer();
        for (final OnRingingGestureListener listener : mListeners) {
            listener.onReject();
        }
    }

    private void startCancelTimer() {
        final int TIMEOUT_MS = 50;
        // Removing first keeps at most one timeout pending, so repeated releases restart it rather
        // than stack it.
        stopCancelTimer();
        mHandler.postDelayed(mCancelGestureTimeout, TIMEOUT_MS);
    }

    private void stopCancelTimer() {
        mHandler.removeCallbacks(mCancelGestureTimeout);
    }

    private void notifyCanceled() {
        Log.d(DTAG, "notifyCanceled");
        for (final OnRingingGestureListener listener : mListeners) {
            listener.onCanceled();
        }
    }

    private void notifyOffsetChanged() {
        for (final OnRingingGestureListener listener : mListeners) {
            // Example: an offset of -37.6 rounds to -38, giving 38; with a threshold of 30
            // listeners receive 30, so progress never exceeds the threshold passed with it.
            final int offset = Math.abs(Math.round(mOffsetY));
            if (isRejectGesture()) {
                listener.onRejectGestureOffsetChanged(Math.min(offset, mRejectTriggerDragTreshold), mRejectTriggerDragTreshold);
            } else {
                listener.onAcceptGestureOffsetChanged(Math.min(offset, mAcceptTriggerDragTreshold), mAcceptTriggerDragTreshold);
            }
        }
    }
}
