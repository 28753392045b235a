/*
 * Shows the in-call button menu (speaker, dialpad, mute, hold, swap, merge, manage, add call,
 * video) and forwards each tap to one registered OnMenuButtonClickListener. onViewCreated must run
 * first: it looks up the buttons and the content wrapper, hides the buttons that depend on call
 * state, and leaves the wrapper disabled and invisible. show and hide toggle the wrapper's enabled
 * flag along with its visibility, and onCallUpdate refreshes button state only while that flag is
 * set. Which buttons are visible and selected is worked out from CallManager on each update. Hold
 * support is read once, when the fragment is constructed.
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
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;

public class IpCallMenuFragment extends IpCallFragmentBase {

    private static final String DTAG = "IpCallMenuFragment";

    private View mSpeakerButton;
    private View mDialpadButton;
    private View mMuteButton;
    private View mHoldButton;
    private View mSwapButton;
    private View mMergeButton;
    private View mVideoButton;
    private View mManageButton;
    private View mAddButton;

    /**
     * Read once in the constructor; when false the hold button is hidden at view creation, and the
     * hold, swap and add buttons are never made visible by the update methods.
     */
    private final boolean mHoldSupported;

    /**
     * May be null; every click handler checks it, so taps made before a listener is set are
     * dropped.
     */
    private OnMenuButtonClickListener mListener;

    public static final IpCallMenuFragment newInstance() {
        Log.d(IpCallMenuFragment.DTAG, "newInstance");
        return new IpCallMenuFragment();
    }

    public IpCallMenuFragment() {
        mHoldSupported = ProfileUtils.doesNetworkSupportHold();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        return inflater.inflate(R.layout.ip_call_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mSpeakerButton = view.findViewById(R.id.ipcall_speaker_button);
        mDialpadButton = view.findViewById(R.id.ipcall_dialpad_button);
        mMuteButton = view.findViewById(R.id.ipcall_mute_button);
        // Hold is the only conditional button whose initial visibility depends on the network
        // profile. The buttons hidden below start GONE until onCallUpdate shows them for the
        // current call.
        mHoldButton = view.findViewById(R.id.ipcall_hold_button);
        if (!mHoldSupported) {
            mHoldButton.setVisibility(View.GONE);
        }
        mVideoButton = view.findViewById(R.id.ipcall_enable_video_button);
        mVideoButton.setVisibility(View.GONE);
        mMergeButton = view.findViewById(R.id.ipcall_merge_button);
        mMergeButton.setVisibility(View.GONE);
        mSwapButton = view.findViewById(R.id.ipcall_swap_button);
        mSwapButton.setVisibility(View.GONE);
        mManageButton = view.findViewById(R.id.ipcall_manage_button);
        mManageButton.setVisibility(View.GONE);
        mAddButton = view.findViewById(R.id.ipcall_addcall_button);
        mAddButton.setVisibility(View.GONE);

        // mContentWrapper is not declared in this class; it is assigned here, and show, hide and
        // onCallUpdate dereference it, so none of them may run before this point.
        mContentWrapper = view.findViewById(R.id.menu_content_wrapper);

        mSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSpeakerButtonClicked();
                }
            }
        });

        mDialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialpadButtonClicked();
                }
            }
        });

        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMuteButtonClicked();
                }
            }
        });

        mVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onVideoButtonClicked();
                }
            }
        });

        mHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onHoldButtonClicked();
                }
            }
        });

        mSwapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSwapButtonClicked();
                }
            }
        });

        mMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMergeButtonClicked();
                }
            }
        });

        mManageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onManageButtonClicked();
                }
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddButtonClicked();
                }
            }
        });

        // Starts disabled and invisible; the enabled flag marks "menu shown", so call updates are
        // skipped until show is called.
        mContentWrapper.setEnabled(false);
        mContentWrapper.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCallUpdate() {


        Log.d(DTAG, "onCallUpdate enabled: " + mContentWrapper.isEnabled());

        // Updates that arrive while the menu is hidden are dropped, not queued, so the first
        // update after show is the one that brings the buttons in line.
        if(mContentWrapper.isEnabled()) {
            updateSpeakerButtonState();
            updateMuteButtonState();
            updateHoldButtonState();
            updateSwapButtonState();
            updateMergeButtonState();
            updateManageButtonState();
            updateAddButtonState();
            updateVideoButtonState();
        }
    }

    public void show(boolean animate) {

        // Runs only while attached with a view and not already visible, so repeated show calls do
        // nothing. A hide animation keeps the wrapper VISIBLE until it ends, so show is also
        // skipped during it.
        if (!isDetached() && getView() != null && mContentWrapper.getVisibility() != View.VISIBLE) {

            Log.d(DTAG, "showing...");
            // Enabled is set before any animation starts, so onCallUpdate works straight away,
            // even mid-animation.
            mContentWrapper.setEnabled(true);

            if (animate) {
                mContentWrapper.setScaleY(0.2f);
                mContentWrapper.setScaleX(0.2f);
                // An alpha that is already partly faded is kept as the start value; a fully opaque
                // wrapper is reset to 0 so the fade-in is visible.
                mContentWrapper.setAlpha(mContentWrapper.getAlpha() < 1.0f ? mContentWrapper.getAlpha() : 0.0f);
                mContentWrapper.setVisibility(View.VISIBLE);
                mContentWrapper.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Scale and alpha are pinned to exactly 1 at the end of the animation, so
                        // the final state does not depend on where the animator stopped.
                        mContentWrapper.setScaleY(1.0f);
                        mContentWrapper.setScaleX(1.0f);
                        mContentWrapper.setAlpha(1.0f);
                    }
                });
            }
            else {
                mContentWrapper.setScaleY(1.0f);
                mContentWrapper.setScaleX(1.0f);
                mContentWrapper.setAlpha(1.0f);
                mContentWrapper.setVisibility(View.VISIBLE);
                // Only the non-animated path also makes the fragment's root view visible.
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    public void hide(boolean animate) {

        if (!isDetached() && getView() != null && mContentWrapper.getVisibility() == View.VISIBLE) {

            Log.d(DTAG, "hiding...");
            // Disabled at once, so call updates stop even while the hide animation is still
            // running.
            mContentWrapper.setEnabled(false);
            if(animate) {
                // The wrapper stays VISIBLE until the 200 ms shrink-and-fade finishes; only then
                // is it set INVISIBLE, which keeps its layout space.
                mContentWrapper.setVisibility(View.VISIBLE);
                mContentWrapper.animate().scaleX(0.2f).scaleY(0.2f).alpha(0).setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mContentWrapper.setVisibility(View.INVISIBLE);
                            }
                        });
            }
            else {
                mContentWrapper.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface OnMenuButtonClickListener {
        void onSpeakerButtonClicked();
        void onDialpadButtonClicked();
        void onMuteButtonClicked();
        void onVideoButtonClicked();
        void onHoldButtonClicked();
        void onSwapButtonClicked();
        void onMergeButtonClicked();
        void onAddButtonClicked();
        void onManageButtonClicked();
    }

    public void setOnMenuButtonClickListener(OnMenuButtonClickListener listener) {
        mListener = listener;
    }

    private void updateSpeakerButtonState() {
        mSpeakerButton.setSelected(CallManager.getLoud());
    }

    private void updateMuteButtonState() {
        mMuteButton.setSelected(CallManager.getMute());
    }

    private void updateSwapButtonState() {

        // Without hold support the swap button keeps whatever visibility it already has, which is
        // GONE from onViewCreated. With it, swap shows only when an active call and a locally held
        // secondary call both exist and the active call is not a conference.
        if (mHoldSupported) {
            RcsCall a_call = CallManager.getActiveCall();
            RcsCall s_call = CallManager.getSecondaryCall();
            if (a_call != null && s_call != null && s_call.isLocallyHeld() && a_call.getType() != RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
                mSwapButton.setVisibility(View.VISIBLE);
            }
            else {
                mSwapButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateMergeButtonState() {

        // Merge needs both conference support and CallManager agreeing that the current calls can
        // be merged.
        if (CallManager.isConferenceCallSupported() && CallManager.canMergeCalls()) {
            mMergeButton.setVisibility(View.VISIBLE);
        }
        else {
            mMergeButton.setVisibility(View.GONE);
        }
    }

    private void updateManageButtonState() {
        // Manage, which opens the conference list, is offered only while the active call is a
        // conference.
        if(CallManager.getActiveCall() != null && CallManager.getActiveCall().getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
            mManageButton.setVisibility(View.VISIBLE);
        }
        else {
            mManageButton.setVisibility(View.GONE);
        }
    }

    private void updateAddButtonState() {
        // Adding a call puts the current one on hold, so it needs network hold support as well as
        // the fragment-level and CallManager checks.
        if (mHoldSupported && IpCallFragment.addButtonAvailable(getContext()) && CallManager.canAddCall()) {
            mAddButton.setVisibility(View.VISIBLE);
        }
        else {
            mAddButton.setVisibility(View.GONE);
        }
    }

    private void updateVideoButtonState() {

        RcsCall call = CallManager.getActiveCall();

        // There are three outcomes. When video is supported and not yet active, exactly one call
        // exists, and it is connected and held by neither side, the button is shown and enabled.
        // When a non-conference call is held by either side, the button is INVISIBLE and disabled,
        // keeping its space. In every other case it is GONE.
        if (CallManager.isVideoCallSupported() && !CallManager.isVideoActive(call) && CallManager.count() == 1
                && call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED && !call.isLocallyHeld() &&
                !call.isRemotlyHeld()) {

            // Set back to true here because the held branch below disables the button and nothing
            // else re-enables it.
            mVideoButton.setEnabled(true);
            mVideoButton.setVisibility(View.VISIBLE);

        }
        else if (call != null && call.getType() != RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE &&
                (call.isLocallyHeld() || call.isRemotlyHeld())) {
            mVideoButton.setVisibility(View.INVISIBLE);
            mVideoButton.setEnabled(false);
        }
        else {
            mVideoButton.setVisibility(View.GONE);
        }
    }

    private void updateHoldButtonState() {
        if (mHoldSupported) {

            int callCount = CallManager.count();
            RcsCall call = CallManager.getActiveCall();

            // The hold button is selected while the active call is held locally; a call held only
            // by the remote side shows as not selected.
            if (callCount >= 1 && call != null) {
                boolean onhold = call.isLocallyHeld();
                Log.d(DTAG, "updateHoldButtonState visible, hold: " + onhold + " state: " + call.getState());
                mHoldButton.setVisibility(View.VISIBLE);
                mHoldButton.setSelected(onhold);
            }
            else {
                Log.d(DTAG, "updateHoldButtonState hide");
                mHoldButton.setVisibility(View.GONE);
            }
        }
    }
}
