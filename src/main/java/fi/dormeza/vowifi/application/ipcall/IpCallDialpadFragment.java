/*
 * Shows an in-call dialpad that sends key presses as DTMF tones on the active call, and lets the
 * host show or hide it with or without a scale-and-fade animation. onViewCreated wires up the
 * Dialpad and leaves the wrapper hidden and disabled. show and hide then switch it, and each acts
 * only when the view exists and the wrapper's visibility differs from the target. The close
 * listener is kept in a field, so it reaches the Dialpad whether it is set before or after the
 * view is created.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.utils.Dialpad;
import fi.dormeza.vowifi.application.utils.DialpadButton;

public class IpCallDialpadFragment extends IpCallFragmentBase {
    private static final String DLOG_TAG = "IpCallDialpadFragment";

    private Dialpad mDialpad;

    /**
     * Holds the close listener until onViewCreated can hand it to the Dialpad, since
     * setOnCloseButtonClickListener may be called before the view exists.
     */
    private View.OnClickListener mCloseButtonClickListener;

    public static final IpCallDialpadFragment newInstance() {
        Log.d(DLOG_TAG, "newInstance");
        final IpCallDialpadFragment fragment = new IpCallDialpadFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.ip_call_dialpad_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mContentWrapper = view.findViewById(R.id.dialpad_content_wrapper);
        mDialpad = view.findViewById(R.id.dialpad);
        mDialpad.setDtmfModeEnabled(true);
        mDialpad.setOnCloseButtonClickListener(mCloseButtonClickListener);
        mDialpad.setOnDialpadButtonClickListener(new Dialpad.OnDialpadButtonEventListener() {
            @Override
            public void onDialpadButtonPressed(DialpadButton button) {
                // The active call is looked up on each press, so presses made while no call is
                // active are dropped silently.
                RcsCall call = CallManager.getActiveCall();
                if (call != null) {
                    // Only the first character of the button label is sent; the release handler
                    // cancels that same character, so each press and release form a pair.
                    call.sendDtmf(button.getText().charAt(0));
                }
            }

            @Override
            public void onDialpadButtonReleased(DialpadButton button) {
                RcsCall call = CallManager.getActiveCall();
                if (call != null) {
                    call.cancelDtmf(button.getText().charAt(0));
                }
            }
        });
        // Starting out INVISIBLE means the first show() passes its visibility check.
        mContentWrapper.setEnabled(false);
        mContentWrapper.setVisibility(View.INVISIBLE);
    }

    public void show(boolean run_animation) {
        // A show() call while the wrapper is already visible does nothing, so repeated calls
        // cannot restart the animation.
        if (!isDetached() && getView() != null && mContentWrapper.getVisibility() != View.VISIBLE) {
            mContentWrapper.setEnabled(true);
            if (run_animation) {
                mContentWrapper.setScaleY(0.2f);
                mContentWrapper.setScaleX(0.2f);
                // If alpha is already below 1, for example 0.4 after an interrupted hide, the fade
                // continues from that value; otherwise it starts from 0.
                mContentWrapper.setAlpha(mContentWrapper.getAlpha() < 1f ? mContentWrapper.getAlpha() : 0f);
                mContentWrapper.setVisibility(View.VISIBLE);
                mContentWrapper.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(500L).setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Sets the end values exactly once the animation finishes.
                                mContentWrapper.setScaleY(1.0f);
                                mContentWrapper.setScaleX(1.0f);
                                mContentWrapper.setAlpha(1.0f);
                            }
                        });
            }
            else {
                // Undo any leftover state from an earlier hide animation
                mContentWrapper.setScaleY(1.0f);
                mContentWrapper.setScaleX(1.0f);
                mContentWrapper.setAlpha(1.0f);
                mContentWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hide(boolean run_animation) {
        // Runs only while the wrapper is visible, so a second hide() call is ignored.
        if (!isDetached() && getView() != null && mContentWrapper.getVisibility() == View.VISIBLE) {
            mContentWrapper.setEnabled(false);
            if (run_animation) {
                // Keeps the wrapper visible during the fade; it becomes INVISIBLE only when the
                // animation ends.
                mContentWrapper.setVisibility(View.VISIBLE);
                mContentWrapper.animate().scaleX(0.2f).scaleY(0.2f).alpha(0.0f).setDuration(300L).setInterpolator(new AccelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The typed digits are cleared only after the fade, so they stay
                                // on screen while it runs and the next show() starts with an empty
                                // editor.
                                mDialpad.clearEditor();
                                mContentWrapper.setVisibility(View.INVISIBLE);
                            }
                        });
            }
            else {
                mDialpad.clearEditor();
                mContentWrapper.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        mCloseButtonClickListener = listener;
        // Before onViewCreated, mDialpad is still null; the field set above covers that case.
        if (mDialpad != null) {
            mDialpad.setOnCloseButtonClickListener(listener);
        }
    }
}
