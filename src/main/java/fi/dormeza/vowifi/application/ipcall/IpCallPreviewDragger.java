/*
 * Lets the user long-press a floating view, drag it anywhere over its parent, and on release snaps
 * it with an animation to whichever parent corner is nearest the finger. A long click records the
 * corners and the start position, installs the touch listener and vibrates. Move events then track
 * the finger, and the first non-move event snaps the view and removes the listener. mDragStart and
 * mDeltaPoint are the state shared across the drag; both are null between drags.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

class IpCallPreviewDragger implements View.OnLongClickListener, View.OnTouchListener {

    private static final String DLOG_TAG = "IpCallPreviewDragger";

    private static final int IDX_TOP_LEFT = 0;
    private static final int IDX_TOP_RIGHT = 1;
    private static final int IDX_BOTTOM_LEFT = 2;
    private static final int IDX_BOTTOM_RIGHT = 3;
    private static final int NUM_OF_CORNERS = 4;
    private static final int SNAP_ANIMATION_MS = 500;
    private static final int DRAG_START_VIBRATE_MS = 100;

    private final View mParentView;
    private final View mDraggedView;
    /**
     * Corners of the parent, used only to measure which one the finger is nearest to.
     */
    private final Point[] mParentCorners = new Point[NUM_OF_CORNERS];
    /**
     * Top-left positions that place the dragged view flush in each corner, in the same index order
     * as mParentCorners.
     */
    private final Point[] mDraggableCoordinates = new Point[NUM_OF_CORNERS];

    private Point mDragStart = null;
    /**
     * Offset from the finger's raw position to the view's position, fixed on the first move event
     * so the view does not jump under the finger.
     */
    private PointF mDeltaPoint = null;

    IpCallPreviewDragger(View parentView, View draggedView) {
        mParentView = parentView;
        mDraggedView = draggedView;
        mDraggedView.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {

        Log.d(DLOG_TAG, "onLongClick");

        // Corners are recomputed on each long click, so the current sizes of the parent and the
        // view are used even after a resize.
        calculateParentCorners();
        calculateDraggebleCoordinates();

        mDragStart = new Point((int)mDraggedView.getX(), (int)mDraggedView.getY());

        // The touch listener exists only for the length of a drag; onTouch removes it when the
        // drag ends.
        mDraggedView.setOnTouchListener(this);
        Vibrator v2 = (Vibrator) mParentView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v2.vibrate(DRAG_START_VIBRATE_MS);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.d(DLOG_TAG, "onTouch action: " + event.getAction() + "rawp: " + new PointF(event.getRawX(), event.getRawY()));

        if(mDragStart != null) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if(mDeltaPoint == null) {
                    // Example: a view at (100, 200) with the finger first moving at raw (150, 260)
                    // gives a delta of (-50, -60); a later move to raw (170, 300) then places the
                    // view at (120, 240).
                    mDeltaPoint = new PointF(mDragStart.x - event.getRawX(), mDragStart.y - event.getRawY());
                    Log.d(DLOG_TAG, "onTouch deltaPoint: " + mDeltaPoint);
                }

                v.setX(event.getRawX() + mDeltaPoint.x);
                v.setY(event.getRawY() + mDeltaPoint.y);
            }
            else {

                // Any non-move action ends the drag, including ACTION_UP and ACTION_CANCEL. The
                // release point in raw screen coordinates is compared with the parent-relative
                // corners.
                Point c = findClosestPoint(new Point((int)event.getRawX(), (int)event.getRawY()));

                if(c == null) {
                    Log.e(DLOG_TAG, "onTouch null closest point, using drag start");
                    c = mDragStart;
                }

                ViewPropertyAnimator animator = mDraggedView.animate();
                animator.x(c.x).y(c.y).setDuration(SNAP_ANIMATION_MS).start();

                // The drag state is cleared so the next long click starts fresh and stray touches
                // are only logged.
                v.setOnTouchListener(null);
                mDragStart = null;
                mDeltaPoint = null;
            }
        }
        else {
            Log.e(DLOG_TAG, "onTouch without drag start point");
        }

        // Returns false, so the touch is not consumed and still reaches the view's other handlers.
        return false;
    }

    private void calculateParentCorners() {
        mParentCorners[IDX_TOP_LEFT] = new Point(0, 0);
        mParentCorners[IDX_TOP_RIGHT] = new Point(mParentView.getWidth(),  0);
        mParentCorners[IDX_BOTTOM_LEFT] = new Point(0, mParentView.getHeight());
        mParentCorners[IDX_BOTTOM_RIGHT] = new Point(mParentView.getWidth(), mParentView.getHeight());
    }

    private void calculateDraggebleCoordinates() {

        // Example: a 1080 x 1920 parent and a 300 x 400 view give dX 780 and dY 1520, so the
        // bottom-right slot is (780, 1520).
        int dX = mParentView.getWidth() - mDraggedView.getWidth();
        int dY = mParentView.getHeight() - mDraggedView.getHeight();

        mDraggableCoordinates[IDX_TOP_LEFT] = new Point(0, 0);
        mDraggableCoordinates[IDX_TOP_RIGHT] = new Point(dX,  0);
        mDraggableCoordinates[IDX_BOTTOM_LEFT] = new Point(0, dY);
        mDraggableCoordinates[IDX_BOTTOM_RIGHT] = new Point(dX, dY);
    }

    private Point findClosestPoint(Point to) {

        int dst = Integer.MAX_VALUE;
        int idx = -1;
        for(int k = 0; k < NUM_OF_CORNERS; k++) {
            int curr_dst = distanceTo(mParentCorners[k], to);
            Log.d(DLOG_TAG, "findClosestPoint distance between " + mParentCorners[k] + " and " + to + " is " + curr_dst + " and current is: " + dst);
            // The strict comparison lets the lower index win a tie, so top-left beats top-right
            // and so on. Example: a release at (900, 300) in a 1080 x 1920 parent is 349 from
            // top-right, nearer than any other corner, so the view snaps to (dX, 0).
            if(curr_dst < dst) {
                dst = curr_dst;
                idx = k;
            }
        }

        if(idx >= 0) {
            return mDraggableCoordinates[idx];
        }

        Log.e(DLOG_TAG, "findClosestPoint did not find anything!");
        return null;
    }

    private static int distanceTo(Point a, Point b) {
        double a2 = Math.pow(a.x - b.x, 2.0);
        double b2 = Math.pow(a.y - b.y, 2.0);
        // The Euclidean distance is truncated to whole pixels by the int cast.
        return (int)Math.sqrt(a2 + b2);
    }
}
