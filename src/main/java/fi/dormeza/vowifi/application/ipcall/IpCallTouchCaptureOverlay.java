/*
 * Manages the touch-capture overlay used while a call rings. enable() shows the overlay and
 * attaches a new AcceptCallTouchHandler carrying every listener registered so far; disable()
 * detaches them and hides the overlay. Inside the overlay, pressing the end-and-replace button
 * starts a platform drag. The tap target is shown during the drag, and when the drag leaves the
 * tap target, each registered listener gets onAcceptReplace. One flag holds the drag state and is
 * flipped by each relevant event, which also tints the button and toggles the tap target.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import fi.dormeza.vowifi.R;

import java.util.ArrayList;
import java.util.List;

class IpCallTouchCaptureOverlay
{
    private static final String DLOG_TAG = "IpCallTouchCaptOverlay";

    private final View mTouchCaptureOverlay;
    private final AppCompatImageButton mEndAndReplaceButton;
    private final View mTapTargetView;

    /**
     * Kept here so they can be handed to each new ringing handler and also notified directly for
     * the drag gesture.
     */
    private final List<AcceptCallTouchHandler.OnRingingGestureListener> mListeners = new ArrayList<>();
    /**
     * Non-null exactly while the overlay is enabled; enable() and disable() use it so their work
     * runs once per transition.
     */
    private AcceptCallTouchHandler mRingingGestureHandler = null;

    /**
     * One instance is both the button's touch listener and the tap target's drag listener, so the
     * two share the mDragging flag.
     */
    private class AnswerAndReleaseGestureDetector implements View.OnTouchListener, View.OnDragListener
    {
        /**
         * True from the press that starts a drag until the drag ends, exits the tap target or the
         * finger lifts.
         */
        private boolean mDragging = false;

        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            Log.d(DLOG_TAG, "onDrag " + event.getAction());
            // Ending or leaving the drag resets the state only if a drag is in progress, so a
            // DRAG_ENDED arriving after DRAG_EXITED does not flip it back on. Only leaving the tap
            // target's bounds fires the accept-and-replace callback.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED ||
                event.getAction() == DragEvent.ACTION_DRAG_EXITED)
            {
                if (mDragging)
                {
                    updateState();
                }

                if (event.getAction() == DragEvent.ACTION_DRAG_EXITED)
                {
                    // Answer & replace
                    for (AcceptCallTouchHandler.OnRingingGestureListener listener : mListeners)
                    {
                        listener.onAcceptReplace();
                    }
                }
            }
            // Returning true keeps the tap target receiving the rest of the drag's events.
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Log.d(DLOG_TAG, "onTouch " + event.getAction());
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press starts a drag only when none is running. updateState runs first so
                    // the tap target is shown and the button tinted before the drag begins.
                    if (!mDragging)
                    {
                        updateState();

                        // The shadow is drawn from the button itself; no clip data or local state
                        // goes with the drag.
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(mEndAndReplaceButton);
                        // drag drop magic happens here
                        mEndAndReplaceButton.startDrag(null, shadowBuilder, null, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger during a drag resets the state too.
                    if (mDragging)
                    {
                        Log.e(DLOG_TAG, "onTouch HIDING STUFF");
                        updateState();
                    }
                    break;
                default:
                    break;
            }
            // Return false as other view should get this event.
            return false;
        }

        /**
         * Flips mDragging and derives the rest from the new value. True shows the tap target with
         * the selected tint; false hides it with the unselected tint. Two calls return to the
         * starting state.
         */
        private void updateState()
        {
            // flip the state
            mDragging = !mDragging;

            // show and hide
            mTapTargetView.setVisibility(mDragging ? View.VISIBLE : View.INVISIBLE);

            // Tint the end & replace button according to the state
            int tint_color;
            if (mDragging)
            {
                tint_color = R.color.voip_button_drawable_selected;
            }
            else
            {
                tint_color = R.color.voip_button_drawable_unselected;
            }

            // The color resource is resolved against the button's context and applied as a
            // single-color tint list.
            ColorStateList myList = ColorStateList.valueOf(ContextCompat.getColor(
                mEndAndReplaceButton.getContext(), tint_color));
            ImageViewCompat.setImageTintList(mEndAndReplaceButton, myList);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    IpCallTouchCaptureOverlay(View parent)
    {
        // The overlay and tap target are found in the parent, and the button inside the overlay.
        mTouchCaptureOverlay = parent.findViewById(R.id.ipcall_touch_capture_overlay);
        mTapTargetView = parent.findViewById(R.id.ipcall_tap_target);
        mEndAndReplaceButton = mTouchCaptureOverlay.findViewById(R.id.ipcall_end_and_replace_button);
        // Drag and drop magic here
        AnswerAndReleaseGestureDetector detector = new AnswerAndReleaseGestureDetector();
        mEndAndReplaceButton.setOnTouchListener(detector);
        mTapTargetView.setOnDragListener(detector);
    }

    void enable(boolean hasMultipleCalls)
    {
        // Repeated calls while enabled do nothing, including leaving the button's visibility as it
        // was for the earlier call count.
        if (mRingingGestureHandler == null)
        {
            mRingingGestureHandler = new AcceptCallTouchHandler(mTouchCaptureOverlay.getContext());
            mTouchCaptureOverlay.setVisibility(View.VISIBLE);
            mTouchCaptureOverlay.setOnTouchListener(mRingingGestureHandler);
            // Only listeners registered before this call reach the handler; later ones are handed
            // over on the next enable.
            for (AcceptCallTouchHandler.OnRingingGestureListener listener : mListeners)
            {
                mRingingGestureHandler.addOnRingingGestureListener(listener);
            }

            // The end-and-replace button is offered only when another call exists.
            if (hasMultipleCalls)
            {
                mEndAndReplaceButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mEndAndReplaceButton.setVisibility(View.GONE);
            }
        }
    }

    void disable()
    {
        // Listeners are removed before the handler is dropped. The overlay is hidden even when it
        // was never enabled.
        if (mRingingGestureHandler != null)
        {
            for (AcceptCallTouchHandler.OnRingingGestureListener listener : mListeners)
            {
                mRingingGestureHandler.removeOnRingingGestureListener(listener);
            }
            mRingingGestureHandler = null;
            mTouchCaptureOverlay.setOnTouchListener(null);
        }

        mTouchCaptureOverlay.setVisibility(View.GONE);
    }

    void addListener(AcceptCallTouchHandler.OnRingingGestureListener listener)
    {
        // Duplicate registrations are ignored, matched by equals through contains.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }
}
