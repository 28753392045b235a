/*
 * Runs the in-call screen as a parent fragment that builds header, footer, menu and dialpad child
 * fragments and keeps their visibility in step with the call state held by CallManager.
 * onViewCreated creates the children and wires their callbacks to CallManager actions or to the
 * host activity's listener. It also schedules the children's first appearance.
 * toggleDialpadVisibility spreads its hide, minimize and show steps over posted delays, and each
 * delayed step checks isAdded() because the fragment may be gone by then. onCallUpdate runs while
 * the fragment is resumed, through the base class's CallManager listener, and shows or hides
 * children and touch capture for the primary call's state.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.utils.Toasts;

public class IpCallFragment extends IpCallFragmentBase {

    private static final String DLOG_TAG = "IpCallFragment";

    public static final IpCallFragment newInstance() {
        Log.d(DLOG_TAG, "newInstance");
        return new IpCallFragment();
    }

    private IpCallFooterFragment mFooterFragment;
    // Header
    private IpCallHeaderFragment mHeaderFragment;
    private IpCallMenuFragment mMenuFragment;
    private IpCallDialpadFragment mDialpadFragment;
    // Forwards touches on the view to the header and footer fragments
    private IpCallTouchCaptureOverlay mTouchCapturer;

    private View mBackground;

    /**
     * Set in onAttach and cleared in onDetach, so click handlers must null-check it before
     * forwarding.
     */
    private ICallActionListener mListener = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.ip_call_fragment, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // New child instances are made on every view creation, including after a restore. The
        // replace calls below put these instances into the containers in place of any children
        // already there.
        mHeaderFragment = IpCallHeaderFragment.newInstance();
        mMenuFragment = IpCallMenuFragment.newInstance();

        mFooterFragment = IpCallFooterFragment.newInstance();
        mDialpadFragment = IpCallDialpadFragment.newInstance();
        mBackground = view.findViewById(R.id.background_imageview);

        // Closes the dialpad only when it is showing, so a click while it is hidden never opens
        // it.
        mDialpadFragment.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialpadFragment.isContentVisible()) {
                    toggleDialpadVisibility();
                }
            }
        });

        // Forwards touches to header and footer; onCallUpdate enables it only while the primary
        // call is ringing.
        mTouchCapturer = new IpCallTouchCaptureOverlay(view);
        mTouchCapturer.addListener(mHeaderFragment);
        mTouchCapturer.addListener(mFooterFragment);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.ipcall_header_container, mHeaderFragment)
                .replace(R.id.ipcall_footer_container, mFooterFragment)
                .replace(R.id.ipcall_menu_container, mMenuFragment)
                .replace(R.id.ipcall_dialpad_container, mDialpadFragment)
                .commit();

        mHeaderFragment.setOnHeaderClickListener(new IpCallHeaderFragment.OnHeaderClickListener() {
            @Override
            public void onHeaderClicked() {
                if (mDialpadFragment.isContentVisible()) {
                    toggleDialpadVisibility();
                }
            }
        });

        // LayerDrawable draws its layers in array order. The wallpaper at index 0 therefore sits
        // under the view's existing background at index 1. A null wallpaper leaves the background
        // untouched.
        if (ProfileUtils.usesDeviceBackGroudImageInCallUI()) {
            // Layer the device wallpaper under the background once the layout is done.
            final View rootView = view;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // We are only interested of this single event, remove observer
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The layout pass can happen after the fragment has detached, and
                    // WallpaperManager needs a context.
                    if (getContext() == null) {
                        Log.d(DLOG_TAG, "onGlobalLayout context is null");
                        return;
                    }
                    WallpaperManager manager = WallpaperManager.getInstance(getContext());
                    try {
                        Drawable[] layers = new Drawable[2];
                        layers[0] = manager.getDrawable();
                        if (layers[0] != null) {
                            layers[1] = mBackground.getBackground();
                            mBackground.setBackground(new LayerDrawable(layers));
                        }
                    } catch (Exception ex) {
                        Log.w(DLOG_TAG, "onGlobalLayout failed to load wallpaper");
                    }
                }
            });
        }

        mMenuFragment.setOnMenuButtonClickListener(new IpCallMenuFragment.OnMenuButtonClickListener() {

            @Override
            public void onDialpadButtonClicked() {
                toggleDialpadVisibility();
            }

            @Override
            public void onMuteButtonClicked() {
                // Flips mute based on the current state instead of tracking it locally.
                CallManager.setMute(!CallManager.getMute());
            }

            @Override
            public void onHoldButtonClicked() {
                // While circuit-switched calls exist and the active call is held locally, unhold
                // is refused with a toast. The same guard is used for swap and merge.
                if (CallManager.hasCSCalls() &&
                        CallManager.getActiveCall().isLocallyHeld()) {
                    Toasts.showShortToast(getContext(), R.string.ipcall_toast_end_other_calls_before_unhold);
                } else {
                    // Otherwise toggles hold on the active call; with no active call the button
                    // does nothing.
                    RcsCall first_call = CallManager.getActiveCall();
                    if (first_call != null) {
                        if (first_call.isLocallyHeld()) {
                            first_call.resume();
                        } else {
                            first_call.hold();
                        }
                    }
                }
            }

            @Override
            public void onSpeakerButtonClicked() {
                CallManager.setLoud(!CallManager.getLoud());
            }

            @Override
            public void onVideoButtonClicked() {
                Log.d(DLOG_TAG, "onVideoButtonClicked " + (mListener != null));
                if (mListener != null) {
                    mListener.onVideoEnableButtonClicked();
                }
            }

            @Override
            public void onSwapButtonClicked() {
                if (CallManager.hasCSCalls() &&
                        CallManager.getActiveCall().isLocallyHeld()) {
                    Toasts.showShortToast(getContext(), R.string.ipcall_toast_end_other_calls_before_unhold);
                } else if (!CallManager.swapCalls()) {
                    Log.e(DLOG_TAG, "onSwapButtonClicked failed");
                }
            }

            @Override
            public void onMergeButtonClicked() {
                if (CallManager.hasCSCalls() &&
                        CallManager.getActiveCall().isLocallyHeld()) {
                    Toasts.showShortToast(getContext(), R.string.ipcall_toast_end_other_calls_before_unhold);
                } else if (!CallManager.mergeCalls()) {
                    Log.e(DLOG_TAG, "onMergeButtonClicked failed");
                }
            }

            @Override
            public void onManageButtonClicked() {
                // Call management is handled by the host activity.
                if (mListener != null) {
                    mListener.onManagementButtonClicked();
                }
            }

            @Override
            public void onAddButtonClicked() {
                // Opens the system dialer with an empty tel: URI so the user can start another
                // call. addButtonAvailable checks that such an activity exists.
                Intent di = new Intent(Intent.ACTION_DIAL);
                di.setData(Uri.parse("tel:"));
                startActivity(di);
            }
        });

        // On a fresh start, show the fragments after a short delay; animate only for a single call.
        if (savedInstanceState == null) {
            // The 500 ms delay runs before the first show. isAdded() skips the step if the
            // fragment left in the meantime. Animation is used only when exactly one call exists;
            // with two calls, count() is 2 and the children appear without animation.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        boolean animated = CallManager.count() == 1;
                        mHeaderFragment.show(animated);
                        showMenuFragment(animated);
                        mDialpadFragment.hide(false);
                        mFooterFragment.show(animated);
                    }
                }
            }, 500L);
        } else {
            // instance has been restored, show instantly
            mHeaderFragment.show(false);
            // showMenuFragment may leave the menu hidden if there is no active call or there is an
            // incoming call.
            showMenuFragment(false);
            mDialpadFragment.hide(false);
            mFooterFragment.show(false);
        }

        // Consumes BACK only to close an open dialpad. Returning false otherwise lets the key
        // reach normal handling.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mDialpadFragment.isContentVisible()) {
                    toggleDialpadVisibility();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement ICallActionListener fails at once with a
        // RuntimeException.
        if (context instanceof ICallActionListener) {
            mListener = (ICallActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IpCallFragment.ActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * For the host activity to call. true means the press closed the dialpad and was consumed.
     */
    public boolean onBackPressed() {
        if (mDialpadFragment.isContentVisible()) {
            toggleDialpadVisibility();
            return true;
        }

        return false;
    }

    /**
     * Shows the dialpad while hiding the menu and minimizing header and footer,
     * or hides it and restores the other fragments.
     */
    private void toggleDialpadVisibility() {
        // Every step posts to the fragment's view, so with no view there is nothing to schedule.
        if (this.getView() == null) {
            return;
        }

        // Opening: the menu hides at once, header and footer minimize at 200 ms, and the dialpad
        // shows at 400 ms. Closing: the dialpad hides at once, and at 300 ms header and footer
        // maximize and the menu is offered again. Both delays count from the same moment, so the
        // order holds.
        if (!mDialpadFragment.isContentVisible()) {
            mMenuFragment.hide(true);
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mHeaderFragment.minimize();
                        mFooterFragment.minimize();
                    }
                }
            }, 200);

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mDialpadFragment.show(true);
                    }
                }
            }, 400);
        } else {
            mDialpadFragment.hide(true);
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mHeaderFragment.maximize();
                        mFooterFragment.maximize();
                        showMenuFragment(true);
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onCallUpdate() {
        // Only the primary call drives the layout. With no primary call nothing changes, including
        // the touch capture state.
        RcsCall call = CallManager.getPrimaryCall();
        if (call == null) {
            return;
        }

        // Animation is used for zero or one call. With two or more calls, changes are applied
        // instantly.
        boolean animated = CallManager.count() <= 1;

        RcsCall.CallState callState = call.getState();

        // While disconnecting, the header stays visible and the other three children hide.
        if (callState == RcsCall.CallState.RCS_CALL_STATE_DISCONNECTING) {
            mMenuFragment.hide(animated);
            mDialpadFragment.hide(animated);
            mFooterFragment.hide(animated);
        } else if (callState == RcsCall.CallState.RCS_CALL_STATE_CONNECTED) {
            // We have connected state, make fragments visible

            if (mDialpadFragment.isContentVisible()) {
                // An open dialpad is left as it is, so a state update does not close it under the
                // user.
                Log.d(DLOG_TAG, "onCallUpdate dialpad visible");
            } else {
                Log.d(DLOG_TAG, "onCallUpdate show header, menu and footer and hide dialpad");

                mHeaderFragment.show(animated);
                showMenuFragment(animated);
                mDialpadFragment.hide(false);
                mFooterFragment.show(animated);
            }

            // The toast appears on every connected update that carries a nonzero error, so
            // repeated updates can show it more than once.
            if (call.getError() != 0) {
                Log.w(DLOG_TAG, "onCallUpdate showing toast for error: " + call.getError());
                Toasts.showShortToast(getContext(), R.string.ipcall_toast_call_error);
            }
        }

        // Capture is enabled only in the ringing state, and enable is told whether an active call
        // also exists. Every other state disables it.
        if (callState == RcsCall.CallState.RCS_CALL_STATE_RINGING) {
            // We have ringing state, make ui to respond to touch gestures.
            mTouchCapturer.enable(CallManager.getActiveCall() != null);
        } else {
            mTouchCapturer.disable();
        }
    }

    private void showMenuFragment(final boolean animated) {
        // Menu is shown only when there is an active call and no incoming call.
        if ((CallManager.getIncomingCall() == null && CallManager.getActiveCall() != null)) {
            // This method only ever shows the menu. When the condition fails, the menu keeps
            // whatever visibility it already had.
            mMenuFragment.show(animated);
        }
    }

    static boolean addButtonAvailable(Context ctx) {
        Intent di = new Intent(Intent.ACTION_DIAL);
        di.setData(Uri.parse("tel:"));
        // The result is true when some installed activity can handle ACTION_DIAL with a tel: URI,
        // which decides whether the add-call action can work.
        return di.resolveActivity(ctx.getPackageManager()) != null;
    }
}
