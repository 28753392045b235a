package fi.dormeza.vowifi.application.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class ViewAnimator {
    public static final long DELAY_TO_GONE_MS = 300L;
    public static final long DELAY_TO_VISIBLE_MS = 500L;

    /**
     * Keeps track of currently animated views and their target visibility so same visibility animation is not started twice.
     */
    private static final Map<View, Integer> sAnimatedViews = new HashMap<>();
    private static final String DLOG_TAG = "ViewAnimator";

    /**
     * Removes the view from the cache of animated views.
     */
    public static void removeViewFromCache(View v) {
        sAnimatedViews.remove(v);
    }

    /**
     * Calls target view to change its visibility after adjusting its alpha value according to the given target visibility.
     *
     * @param view Target view
     * @param visibility Target visibility
     */
    public static void animateVisibility(View view, int visibility) {
        // e.g. a VISIBLE view fading out toward GONE is still VISIBLE. Asking for VISIBLE cancels
        // the fade, and the cancel listener restores alpha 1.
        if (view.getVisibility() == visibility) {
            // containsKey guards the Integer unboxing of get().
            if (sAnimatedViews.containsKey(view) && sAnimatedViews.get(view) != visibility) {
                // current visibility is same as target visibility in this branch, but a different visibility is being animated
                Log.d(DLOG_TAG, "animateVisibility cancel previous");
                view.animate().cancel();
                // cache removal and alpha reset are done by the animation cancel or end listeners
            }
            // either already in correct target visibility or going to visibility according to previous sAnimatedViews values
            return;
        }
        // current visibility is not same as target visibility in this branch
        if (sAnimatedViews.containsKey(view) && sAnimatedViews.get(view) == visibility) {
            // already animating toward the target visibility
            return;
        }

        // A fade-in starts from alpha 0. A hidden view sent to another hidden state, such as
        // INVISIBLE to GONE, is also made visible at alpha 0 and takes layout space until the fade
        // ends.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }

        final float targetAlpha = visibility == View.VISIBLE ? 1 : 0;
        // Recorded before starting so a repeated call with the same target returns early.
        sAnimatedViews.put(view, visibility);
        // Fade-in lasts 500 ms and fade-out 300 ms.
        view.animate().alpha(targetAlpha).setDuration(targetAlpha > 0 ? DELAY_TO_VISIBLE_MS : DELAY_TO_GONE_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                Log.d(DLOG_TAG, "onAnimationEnd target: " + visibility + " current: " + view.getVisibility());

                // Acts only if the map still holds this animation's target; if a later call
                // recorded another target, that call handles cleanup.
                if (containsAnimatedViewWithTargetVisibility(view, visibility)) {
                    // target visibility is same as visibility value when animation was started
                    sAnimatedViews.remove(view);
                    if (view.getVisibility() == View.VISIBLE) {
                        // normal animation duration was reached; apply visibility from target and reset alpha
                        view.setVisibility(visibility);
                    }
                    // Alpha is restored so a view later shown directly with setVisibility appears
                    // opaque.
                    view.setAlpha(1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(DLOG_TAG, "onAnimationCancel targetVisibility: " + visibility + " current: " + view.getVisibility());
                Log.d(DLOG_TAG, "onAnimationCancel targetAlpha: " + targetAlpha + " current: " + view.getAlpha());

                super.onAnimationCancel(animation);

                if (containsAnimatedViewWithTargetVisibility(view, visibility)) {
                    // target visibility is same as visibility value when animation was started
                    sAnimatedViews.remove(view);
                    view.setAlpha(1);
                }
            }

        });
    }

    /**
     * Animates the scaleY of the view to the target value.
     *
     * @param view target view.
     * @param targetScale target scaleY value.
     */
    public static void animateScaleY(final View view, final float targetScale) {
        // view.animate() returns the view's single animator, so this listener and interpolator
        // replace any set by animateVisibility on the same view.
        view.animate().scaleY(targetScale).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setScaleY(targetScale);
            }
        });
    }

    /**
     * Expand linear layout vertical drawer animation.
     *
     * @param expandableView layout
     */
    public static void makeVisibleAndExpandViewInLinearLayout(View expandableView) {
        makeVisibleAndExpandView(
                expandableView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * @param view target view
     * @param width width measure spec
     * @param height height measure spec, also applied as the layout height when the animation ends
     */
    public static void makeVisibleAndExpandView(final View view, int width, int height) {

        // Measured before becoming visible to learn the full expanded height.
        view.measure(width, height);
        final int targetHeight = view.getMeasuredHeight();

        // set initial measure
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Starts collapsed at 1 px so the view does not show at full height before the first
        // frame.
        layoutParams.height = 1;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(
                    float interpolatedTime, Transformation t) {
                // Intermediate frames scale the measured height, e.g. 240 px at 0.5 gives 120. The
                // last frame applies the passed height (e.g. WRAP_CONTENT) so the view can resize
                // later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? height :
                        (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        view.startAnimation(a);
    }

    public static void makeCollapsedAndHideView(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(
                    float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Shrinks from the view's measured height; e.g. 200 px at 0.25 gives 150. The
                    // final frame only hides the view, so its height keeps the
                    // last intermediate value until it is expanded again.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        view.startAnimation(a);
    }

    /**
     * Check if the given view's animated visibility is same as target visibility
     *
     * @param view target view
     * @param visibility target visibility
     *
     * @return true if view, visibility pair is animated
     */
    private static boolean containsAnimatedViewWithTargetVisibility(View view, int visibility) {
        // containsKey guards against unboxing a null for a view with no entry.
        return sAnimatedViews.containsKey(view) && sAnimatedViews.get(view) == visibility;
    }
}
