/*
 * Drives the call screen's footer controls: an accept button that pulses and wobbles while a call
 * rings, and an end button for active or absent calls. updateLayout picks the controls from the
 * CallManager state and is rerun on every call update. Swipe progress arrives through the accept
 * and reject offset callbacks, which pause the pulse and tint, move and rotate the accept button.
 * A cancelled gesture animates the button back and then resumes the pulse. Accept, reject and the
 * end button hand the action to CallManager and may send the activity to the back and finish it.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

/**
 * IP Call application footer fragment
 */

public class IpCallFooterFragment extends IpCallFragmentBase {
    private static final String DLOG_TAG = "IpCallFooterFragment";
    private AppCompatImageButton mAcceptCallButton;
    private AppCompatImageButton mEndCallButton;
    private View mSwipeUpToAcceptHint;
    private View mSwipeDownToRejectHint;
    /**
     * Pulse animation shared by the start, pause, resume and end helpers; null means none has been
     * built since it was last ended.
     */
    private AnimatorSet mAcceptCallPulseAnimatorSet;
    /**
     * Resting vertical offsets in pixels, read once from dimension resources in onViewCreated; the
     * pulse and the gesture math measure from these.
     */
    private float mAcceptCallButtonDefaultTranslationY;
    private float mSwipeUpToAcceptHintDefaultTranslationY;
    /**
     * Accept button translationY captured on the first frame of each gesture; the move-to-origin
     * animation returns the button there.
     */
    private float mAcceptCallButtonTranslationYOnInitialGestureFrame;
    /**
     * Cleared when a gesture is rejected, cancelled or accepted, so that the next gesture captures
     * a new starting position.
     */
    private boolean mFirstGestureFrameHandled;
    /**
     * Set on entering the active-call layout so that its one-off transition runs once, and cleared
     * by the other two layouts.
     */
    private boolean mActiveCallStateVisible;
    private static final int MOVE_TO_ORIGIN_ANIMATION_DURATION_MS = 400;
    private static final int PULSE_ANIMATION_DURATION_MS = 1500;

    /**
     * Takes no arguments, so the fragment needs no Bundle.
     */
    public static final IpCallFooterFragment newInstance() {
        Log.d(DLOG_TAG, "newInstance");
        return new IpCallFooterFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.ip_call_footer_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up before updateLayout runs at the end of this method, because every
        // layout branch touches them.
        mAcceptCallButton = view.findViewById(R.id.ipcall_accept_button);
        mEndCallButton = view.findViewById(R.id.ipcall_end_button);
        mSwipeUpToAcceptHint = view.findViewById(R.id.ipcall_swipe_up_to_accept_hint);
        mSwipeDownToRejectHint = view.findViewById(R.id.ipcall_swipe_down_to_reject_hint);
        mContentWrapper = view.findViewById(R.id.footer_content_wrapper);

        mAcceptCallButtonDefaultTranslationY = getResources()
                                                .getDimension(R.dimen.ipcall_accept_button_default_translation_y);
        mSwipeUpToAcceptHintDefaultTranslationY = getResources()
                                                .getDimension(R.dimen.ipcall_swipe_up_to_accept_hint_translation_y);

        mEndCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases. A ringing call is rejected. With no calls the call is ended and the
                // activity is closed. Otherwise the activity is closed only when end() returns
                // false and no calls remain.
                if (CallManager.getIncomingCall() != null) {
                    rejectIncomingCall();
                } else if (!CallManager.hasCalls()) {
                    CallManager.end();
                    // moveTaskToBack(true) sends the whole task behind others before finish()
                    // closes the activity; the check keeps a finishing activity from being closed
                    // twice.
                    if (!getActivity().isFinishing()) {
                        getActivity().moveTaskToBack(true);
                        getActivity().finish();
                    }
                } else {
                    if(!CallManager.end() && !CallManager.hasCalls() &&
                            !getActivity().isFinishing() && !CallManager.hasCalls()) {
                        getActivity().moveTaskToBack(true);
                        getActivity().finish();
                    }
                }
            }
        });

        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops both buttons from ViewAnimator's cache while the fragment is paused.
        ViewAnimator.removeViewFromCache(mAcceptCallButton);
        ViewAnimator.removeViewFromCache(mEndCallButton);
    }

    @Override
    public void onAccept() {
        acceptIncomingCall(false);
    }

    @Override
    public void onAcceptReplace() {
        acceptIncomingCall(true);
    }

    @Override
    public void onReject() {
        rejectIncomingCall();
        setButtonVisible(mAcceptCallButton, false);
        endAcceptButtonPulseAnimatorSet();
        // Resets the capture flag so that the next swipe records its own start position.
        mFirstGestureFrameHandled = false;
    }

    @Override
    public void onCanceled() {
        // The flag is cleared after the call because the return animation only reads the stored
        // start value.
        moveAcceptButtonToOrigin();
        mFirstGestureFrameHandled = false;
    }

    @Override
    public void onAcceptGestureOffsetChanged(int gestureOffset, int targetDistance) {
        // The pulse is paused, not ended, so that a cancelled swipe can resume it mid-cycle.
        pauseAcceptButtonPulseAnimatorSet();
        updateControlsFromGesture(
                gestureOffset,
                targetDistance,
                R.color.voip_accept_button_background,
                R.color.voip_accept_button_drawable,
                0,
                true);
    }

    @Override
    public void onRejectGestureOffsetChanged(int gestureOffset, int targetDistance) {
        pauseAcceptButtonPulseAnimatorSet();
        updateControlsFromGesture(
                gestureOffset,
                targetDistance,
                R.color.voip_end_button_background,
                R.color.voip_end_button_drawable,
                135,
                false);
    }

    private void updateControlsFromGesture(float offset, float threshold, int targetBackgroundColorResourceId, int targetDrawabeColorResourceId, int targetRotation, boolean translateUpwards) {
        // Example: offset 150 against a threshold of 300 gives a ratio of 0.5, so colours sit
        // halfway and a reject swipe rotates the button 67.5 degrees. Values beyond the threshold
        // push the ratio past 1.
        float ratio = offset / threshold;

        // Blend the background from the drawable color towards the target color
        ViewCompat.setBackgroundTintList(mAcceptCallButton,
                getColorStateListForRatio(
                        R.color.voip_accept_button_drawable,
                        targetBackgroundColorResourceId,
                        ratio));

        // The ringing tints are swapped (see initRingingControls), so at ratio 1 the background
        // and icon reach the target pair, for an accept swipe the plain accept colours.
        int drawableColor = getBlendedColorForRatio(
                R.color.voip_accept_button_background,
                targetDrawabeColorResourceId,
                ratio);
        // MULTIPLY tints the icon pixels by the colour.
        mAcceptCallButton.setColorFilter(drawableColor, PorterDuff.Mode.MULTIPLY);

        // Hide both
        setHintsVisibility(View.INVISIBLE);

        if (!mFirstGestureFrameHandled) {
            // Captured before the translation below overwrites it, while the paused pulse still
            // holds the button in its current position.
            mAcceptCallButtonTranslationYOnInitialGestureFrame = mAcceptCallButton.getTranslationY();
        }

        float translationDelta;
        if (translateUpwards) {
            // Upward swipes track the finger directly in pixels. A reject swipe instead moves down
            // by the resting offset scaled by the ratio: with a resting offset of -40 and ratio
            // 0.5, translationY becomes -40 + 20 = -20.
            translationDelta = -offset;
        } else {
            translationDelta = Math.abs(mAcceptCallButtonDefaultTranslationY * ratio);
        }
        mAcceptCallButton.setTranslationY(mAcceptCallButtonDefaultTranslationY + translationDelta);

        mAcceptCallButton.setRotation(targetRotation * ratio);

        mFirstGestureFrameHandled = true;
    }

    @Override
    public void onCallUpdate() {
        updateLayout();
    }

    public void show(boolean animate) {
        // Already-visible content is left alone, so repeated calls do not restart the slide.
        if (isDetached() || getView() == null || mContentWrapper.getVisibility() == View.VISIBLE) {
            return;
        }

        mContentWrapper.setEnabled(true);
        if (animate) {
            // Starts one wrapper height below its place and slides up over 300 ms; the end
            // listener pins translation and alpha so an interrupted slide still ends in place.
            mContentWrapper.setTranslationY(mContentWrapper.getHeight());
            mContentWrapper.setVisibility(View.VISIBLE);
            mContentWrapper.animate()
                    .translationY(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mContentWrapper.setTranslationY(0);
                            mContentWrapper.setAlpha(1);
                        }
                    }
            );
        } else {
            // Without animation the root view and mContentWrapper are made visible at once.
            getView().setVisibility(View.VISIBLE);
            mContentWrapper.setTranslationY(0);
            mContentWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean animate) {
        // The mirror of show: returns early unless the content is visible, and disables it first
        // so it takes no input while sliding out.
        if (isDetached() || getView() == null || mContentWrapper.getVisibility() != View.VISIBLE) {
            return;
        }

        mContentWrapper.setEnabled(false);
        if (animate) {
            mContentWrapper.animate()
                    .translationY(mContentWrapper.getHeight())
                    .setDuration(300)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // INVISIBLE rather than GONE keeps the wrapper's space, so a later
                            // show can still measure its height to slide from.
                            mContentWrapper.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            mContentWrapper.setVisibility(View.INVISIBLE);
        }
    }

    public void minimize() {
        if (isDetached() || getView() == null) {
            return;
        }

        // Collapses the bottom padding view; maximize restores it.
        getView().findViewById(R.id.footer_bottom_padding).setVisibility(View.GONE);
    }

    public void maximize() {
        if (isDetached() || getView() == null) {
            return;
        }

        getView().findViewById(R.id.footer_bottom_padding).setVisibility(View.VISIBLE);
    }

    private void updateLayout() {
        // Branches, in priority order: ringing call, active call, no call.
        if (CallManager.getIncomingCall() != null) {
            mEndCallButton.setVisibility(View.GONE);

            // Show the accept button for the incoming call after an additional delay
            if (getView() != null) {
                // The accept button appears after a further 1000 ms delay. The runnable checks
                // isAdded and the ringing call again because the fragment may be gone or the call
                // answered by then.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        if (CallManager.getIncomingCall() != null) {
                            setButtonVisible(mAcceptCallButton, true);

                            // Tints are set before the pulse starts so that the first pulse frame
                            // already shows the ringing colours.
                            initRingingControls();
                            startOrResumeAcceptButtonPulseAnimation();
                        }
                    }
                }, 1000);
            }

            mActiveCallStateVisible = false;
        } else if (CallManager.getActiveCall() != null) {
            // Ending the pulse also hides the hints; the GONE below then frees their space.
            endAcceptButtonPulseAnimatorSet();

            setHintsVisibility(View.GONE);

            setButtonVisible(mEndCallButton, true);
            if (!mActiveCallStateVisible) {
                setButtonVisible(mAcceptCallButton, false);

                // Slides the end button horizontally back to 0; the end listener pins the final
                // value in case the animation is cut short.
                mEndCallButton.animate()
                        .translationX(0)
                        .setDuration(MOVE_TO_ORIGIN_ANIMATION_DURATION_MS)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mEndCallButton.setTranslationX(0);
                            }
                        });

                mActiveCallStateVisible = true;
            }
        } else {
            setButtonVisible(mAcceptCallButton, false);

            mActiveCallStateVisible = false;

            setButtonVisible(mEndCallButton, true);
            mEndCallButton.animate()
                    .translationX(0)
                    .setDuration(MOVE_TO_ORIGIN_ANIMATION_DURATION_MS)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mEndCallButton.setTranslationX(0);
                        }
                    });
        }
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        // Enabled state mirrors visibility, so a hidden button ignores input while its fade runs.
        // Hidden means GONE.
        button.setEnabled(visible);
        ViewAnimator.animateVisibility(button, visible ? View.VISIBLE : View.GONE);
    }

    private void initRingingControls() {
        // Set drawable and background tints for incoming call
        setAcceptButtonDrawableTintFromResource(R.color.voip_accept_button_background);
        setAcceptButtonBackgroundTintFromResource(R.color.voip_accept_button_drawable);
    }

    private void moveAcceptButtonToOrigin() {
        // Not visible covers both states the button can be in when it is hidden, GONE and
        // invisible.
        if (mAcceptCallButton == null || mAcceptCallButton.getVisibility() != View.VISIBLE || isDetached()) {
            Log.d(DLOG_TAG, "moveAcceptButtonToOrigin null/invisible/detached");
            return;
        }

        // Gesture frames made the hints INVISIBLE. This restores their alpha, and their visibility
        // returns when the pulse resumes at the end of the return animation.
        mSwipeUpToAcceptHint.animate().alpha(1).start();
        mSwipeDownToRejectHint.animate().alpha(1).start();
        // The icon tint is reset at once, while the background tint animates back below.
        setAcceptButtonDrawableTintFromResource(R.color.voip_accept_button_background);

        startAcceptButtonMoveToOriginAnimation();
    }

    private void startAcceptButtonMoveToOriginAnimation() {
        AnimatorSet animSet = createAcceptButtonMoveToOriginAnimatorSet();
        animSet.start();
    }

    @NonNull
    private AnimatorSet createAcceptButtonMoveToOriginAnimatorSet() {
        ObjectAnimator colorAnim = createAcceptButtonBackgroundTintMoveToOriginObjectAnimator();
        ObjectAnimator rotationAnim = createAcceptButtonRotationMoveToOriginObjectAnimator();
        ObjectAnimator translateAnim = createAcceptButtonTranslationYMoveToOriginObjectAnimator();

        AnimatorSet animSet = new AnimatorSet();
        // Translation, rotation and colour run together for 400 ms.
        animSet.play(translateAnim).with(rotationAnim).with(colorAnim);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Resumes the paused pulse, or builds a new one if it was ended meanwhile.
                startOrResumeAcceptButtonPulseAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animSet;
    }

    private void setAcceptButtonDrawableTintFromResource(int colorResourceId) {
        int drawableColor = ContextCompat.getColor(getContext(), colorResourceId);
        mAcceptCallButton.setColorFilter(drawableColor, PorterDuff.Mode.MULTIPLY);
    }

    private void setAcceptButtonBackgroundTintFromResource(int colorResourceId) {
        int drawableColor = ContextCompat.getColor(getContext(), colorResourceId);
        // A single empty state set matches every view state, so one colour applies whether the
        // button is pressed, disabled or idle.
        ViewCompat.setBackgroundTintList(mAcceptCallButton, new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        drawableColor
                }
        ));
    }

    @NonNull
    private ObjectAnimator createAcceptButtonTranslationYMoveToOriginObjectAnimator() {
        // Only an end value is given, so the animator starts from the button's current
        // translationY. The overshoot makes the button spring slightly past its start point.
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(mAcceptCallButton, "translationY", mAcceptCallButtonTranslationYOnInitialGestureFrame);
        translateAnim.setRepeatCount(0);
        translateAnim.setInterpolator(new OvershootInterpolator());
        translateAnim.setDuration(MOVE_TO_ORIGIN_ANIMATION_DURATION_MS);
        return translateAnim;
    }

    @NonNull
    private ObjectAnimator createAcceptButtonRotationMoveToOriginObjectAnimator() {
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(mAcceptCallButton, "rotation", 0);
        rotationAnim.setRepeatCount(0);
        rotationAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        rotationAnim.setDuration(MOVE_TO_ORIGIN_ANIMATION_DURATION_MS);
        return rotationAnim;
    }

    @NonNull
    private ObjectAnimator createAcceptButtonBackgroundTintMoveToOriginObjectAnimator() {
        // The property name maps by reflection to setSupportBackgroundTintList on
        // AppCompatImageButton. It animates from the current tint list to the ringing background
        // colour through CallButtonColorEvaluator.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(mAcceptCallButton,
                "supportBackgroundTintList",
                new CallButtonColorEvaluator(),
                ViewCompat.getBackgroundTintList(mAcceptCallButton),
                new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                ContextCompat.getColor(getContext(), R.color.voip_accept_button_drawable)
                        }
                ));
        colorAnim.setRepeatCount(0);
        colorAnim.setDuration(MOVE_TO_ORIGIN_ANIMATION_DURATION_MS);
        return colorAnim;
    }

    private void startOrResumeAcceptButtonPulseAnimation() {
        // The hints are shown again first, because gesture frames and
        // endAcceptButtonPulseAnimatorSet hide them.
        setHintsVisibility(View.VISIBLE);
        if (mAcceptCallPulseAnimatorSet == null) {
            createAcceptButtonPulseAnimatorSet();
        }
        startOrResumeAcceptButtonPulseAnimatorSet();
    }

    private void endAcceptButtonPulseAnimatorSet() {
        if (mAcceptCallPulseAnimatorSet != null) {
            // Cancel stops all child animators where they stand. Clearing the field makes the next
            // start rebuild the set from the resting offsets.
            mAcceptCallPulseAnimatorSet.cancel();
            mAcceptCallPulseAnimatorSet = null;
            setHintsVisibility(View.INVISIBLE);
        }
    }

    private void setHintsVisibility(int visibility) {
        mSwipeUpToAcceptHint.setVisibility(visibility);
        mSwipeDownToRejectHint.setVisibility(visibility);
    }

    private void pauseAcceptButtonPulseAnimatorSet() {
        // pause() is only called on a running set; an ended or never-built set is left as it is.
        if (mAcceptCallPulseAnimatorSet != null && mAcceptCallPulseAnimatorSet.isRunning()) {
            mAcceptCallPulseAnimatorSet.pause();
        }
    }

    private void createAcceptButtonPulseAnimatorSet() {
        // Specify values which make the wobble come in bursts.
        ObjectAnimator wobbleAnim = createAcceptButtonPulseWobbleObjectAnimator();

        ObjectAnimator hintTranslationAnim = createViewPulseTranslationYObjectAnimator(mSwipeUpToAcceptHint, mSwipeUpToAcceptHintDefaultTranslationY);

        ObjectAnimator hintAlphaAnim = createRejectHintPulseAlphaObjectAnimator();

        ObjectAnimator translationAnim = createViewPulseTranslationYObjectAnimator(mAcceptCallButton, mAcceptCallButtonDefaultTranslationY);

        float scaleMax = getAcceptButtonPulseAnimationScaleMax();
        ObjectAnimator scaleXAnim = createAcceptCallButtonPulseScaleObjectAnimator(scaleMax, "scaleX");
        ObjectAnimator scaleYAnim = createAcceptCallButtonPulseScaleObjectAnimator(scaleMax, "scaleY");

        mAcceptCallPulseAnimatorSet = new AnimatorSet();
        // All six child animators share the 1500 ms reversing, infinite cycle, so the button, the
        // hints and the wobble stay in step.
        mAcceptCallPulseAnimatorSet.play(translationAnim).with(scaleXAnim).with(scaleYAnim).with(wobbleAnim).with(hintTranslationAnim).with(hintAlphaAnim);
    }

    private void startOrResumeAcceptButtonPulseAnimatorSet() {
        // Precondition: the set exists. A never-started set is started; otherwise resume()
        // continues one paused by a gesture.
        if (!mAcceptCallPulseAnimatorSet.isStarted()) {
            mAcceptCallPulseAnimatorSet.start();
        } else {
            mAcceptCallPulseAnimatorSet.resume();
        }
    }

    private float getAcceptButtonPulseAnimationScaleMax() {
        TypedValue outValue = new TypedValue();
        // getFloat reads the raw value bits as a float, so the resource must hold a plain float
        // value and not a dimension with a unit.
        getResources().getValue(R.dimen.ipcall_accept_button_pulse_scale, outValue, true);

        return outValue.getFloat();
    }

    @NonNull
    private ObjectAnimator createAcceptCallButtonPulseScaleObjectAnimator(float scaleMax, String scale) {
        // Grows from natural size to scaleMax, then shrinks back when the cycle reverses.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mAcceptCallButton, scale, 1, scaleMax);
        scaleXAnim.setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnim.setDuration(PULSE_ANIMATION_DURATION_MS);
        scaleXAnim.setRepeatMode(ValueAnimator.REVERSE);
        return scaleXAnim;
    }

    @NonNull
    private ObjectAnimator createRejectHintPulseAlphaObjectAnimator() {
        // Keyframes 1, 1, 0, 0 keep the reject hint opaque for the first third of the cycle, fade
        // it in the middle third and keep it hidden in the last. Reverse mode replays this
        // backwards, so the hint fades in again.
        ObjectAnimator hintAlphaAnim = ObjectAnimator.ofFloat(mSwipeDownToRejectHint, "alpha", 1.0f, 1.0f, 0.0f, 0.0f);
        hintAlphaAnim.setRepeatCount(ValueAnimator.INFINITE);
        hintAlphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        hintAlphaAnim.setDuration(PULSE_ANIMATION_DURATION_MS);
        hintAlphaAnim.setRepeatMode(ValueAnimator.REVERSE);
        return hintAlphaAnim;
    }

    @NonNull
    private ObjectAnimator createViewPulseTranslationYObjectAnimator(View target, float translationOrigin) {
        // Moves the target from its resting offset by the pulse distance and back, so the hint and
        // the button bob together.
        ObjectAnimator hintTranslationAnim = ObjectAnimator.ofFloat(target, "translationY", translationOrigin, translationOrigin + getResources().getDimension(R.dimen.ipcall_accept_button_pulse_distance));
        hintTranslationAnim.setRepeatCount(ValueAnimator.INFINITE);
        hintTranslationAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        hintTranslationAnim.setDuration(PULSE_ANIMATION_DURATION_MS);
        hintTranslationAnim.setRepeatMode(ValueAnimator.REVERSE);
        return hintTranslationAnim;
    }

    @NonNull
    private ObjectAnimator createAcceptButtonPulseWobbleObjectAnimator() {
        float wobble_size = getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size);
        // Thirty-two keyframes give 31 intervals. The first 13 hold still and the last 18 swing
        // between ±wobble_size. Because each cycle reverses, the swinging tails of consecutive
        // cycles join into one burst, separated by still stretches.
        ObjectAnimator wobbleAnim = ObjectAnimator.ofFloat(mAcceptCallButton, "translationX", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size, -wobble_size, wobble_size);
        wobbleAnim.setRepeatCount(ValueAnimator.INFINITE);
        wobbleAnim.setDuration(PULSE_ANIMATION_DURATION_MS);
        wobbleAnim.setRepeatMode(ValueAnimator.REVERSE);
        return wobbleAnim;
    }

    private ColorStateList getColorStateListForRatio(int colorResourceA, int colorResourceB, float ratio) {
        int color = getBlendedColorForRatio(colorResourceA, colorResourceB, ratio);
        return new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        color
                }
        );
    }

    /**
     * blendARGB interpolates each channel. Ratio 0 yields colour A and ratio 1 yields colour B.
     */
    private int getBlendedColorForRatio(int colorResourceA, int colorResourceB, float ratio) {
        return ColorUtils.blendARGB(
                ContextCompat.getColor(getContext(), colorResourceA),
                ContextCompat.getColor(getContext(), colorResourceB),
                ratio);
    }

    private void acceptIncomingCall(boolean replace) {
        if (CallManager.getIncomingCall() != null) {
            boolean accept_ok;
            if (replace) {
                // The result is only logged; the controls below are reset whether or not the
                // accept succeeded.
                accept_ok= CallManager.acceptReplace();
            }
            else {
                accept_ok= CallManager.accept();
            }
            Log.d(DLOG_TAG, "acceptIncomingCall replace: " + replace + " accept_ok: " + accept_ok);
        }

        setButtonVisible(mAcceptCallButton, false);
        endAcceptButtonPulseAnimatorSet();
        // GONE follows the INVISIBLE set when the pulse ended, so the hints also give up their
        // layout space once a call is accepted.
        setHintsVisibility(View.GONE);
        mFirstGestureFrameHandled = false;
    }

    private void rejectIncomingCall() {
        if (CallManager.getIncomingCall() != null) {
            // The activity closes only when reject() returns false, no calls remain and the
            // activity is not already finishing.
            if(!CallManager.reject() && !CallManager.hasCalls() &&
                    !getActivity().isFinishing()) {
                getActivity().moveTaskToBack(true);
                getActivity().finish();
            }
        }
    }

    /**
     * Blends only the default colours of the two lists and returns a list with one colour for
     * every state, matching the tint lists built elsewhere in this class. Example: fraction 0.5
     * gives the midpoint of the two colours.
     */
    class CallButtonColorEvaluator implements TypeEvaluator<ColorStateList> {
        @Override
        public ColorStateList evaluate(float fraction, ColorStateList start, ColorStateList end) {
            int color = ColorUtils.blendARGB(start.getDefaultColor(), end.getDefaultColor(), fraction);
            return new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{color}
            );
        }
    }
}
