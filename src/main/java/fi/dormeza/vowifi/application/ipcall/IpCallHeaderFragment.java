/*
 * Draws the in-call header: a title, a subtitle that shows the number or a running call timer, a
 * status line, a brand logo and a contact photo. Each onCallUpdate takes the incoming call if
 * there is one, otherwise the active call, from CallManager. It derives the contact, anonymous and
 * conference flags from that call, then refreshes the photo, titles and status, all of which read
 * those flags. Between onResume and onPause a handler task re-runs the title update every second
 * so the timer advances. show/hide slide and fade the whole wrapper, minimize/maximize collapse or
 * restore its children, and swipe offsets fade and shrink it during an accept or reject gesture.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.contacthandling.ContactUtils;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.utils.TextChangeAnimator;
import fi.dormeza.vowifi.application.utils.TimeFormatter;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

public class IpCallHeaderFragment extends IpCallFragmentBase {

    /**
     * Called when the user taps the header wrapper; setOnHeaderClickListener keeps a single
     * listener and each call replaces the previous one.
     */
    public interface OnHeaderClickListener {
        void onHeaderClicked();
    }

    private static final String DLOG_TAG = "IpCallHeaderFragment";

    private OnHeaderClickListener mListener;

    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private TextView mStatusTextView;
    private ImageView mIpcallBrandLogo;
    private ContactPhotoImageView mPhotoImageView;
    /**
     * Native contact matched from the call's number; it is null when there is no call, for
     * anonymous or conference calls, and when no contact matches.
     */
    private Contact mContact;
    private boolean mAnonymousCall;
    private boolean mConferenceCall;
    /**
     * Set by minimize and cleared by maximize; while it is set, updates keep the logo GONE and do
     * not fade the photo back in.
     */
    private boolean mIsMinimized;
    /**
     * Error code copied from the call on each update; 486 or 603 selects the busy text once the
     * call is disconnecting or ended. It is not reset when no call is found.
     */
    private int mError = 0;

    public static final IpCallHeaderFragment newInstance() {
        Log.d(DLOG_TAG, "newInstance");
        final IpCallHeaderFragment f = new IpCallHeaderFragment();
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.ip_call_header_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The root view is the wrapper that show, hide and the gesture handlers translate, fade
        // and scale.
        mContentWrapper = view;

        mTitleTextView = view.findViewById(R.id.ipcall_title_textview);
        mSubtitleTextView = view.findViewById(R.id.ipcall_subtitle_textview);
        mIpcallBrandLogo = view.findViewById(R.id.ipcall_brand_logo);
        mStatusTextView = view.findViewById(R.id.ipcall_status_textview);
        mPhotoImageView = view.findViewById(R.id.contact_photo_imageview);

        // Clears the texts and hides the logo so nothing from the layout shows before the first
        // onCallUpdate.
        mTitleTextView.setText("");
        mSubtitleTextView.setText("");
        mIpcallBrandLogo.setVisibility(View.INVISIBLE);
        mStatusTextView.setText("");

        mContentWrapper.setClickable(true);
        mContentWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onHeaderClicked();
                }
            }
        });

        // Starts disabled and invisible: taps do nothing until show enables the wrapper, and
        // show's early return only passes while the wrapper is not VISIBLE.
        mContentWrapper.setEnabled(false);
        mContentWrapper.setVisibility(View.INVISIBLE);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when detached, when there is no view, or when the wrapper is already visible,
     * so a repeated call does not restart the animation.
     */
    public void show(boolean animate) {
        if (isDetached() ||
            getView() == null ||
            (mContentWrapper.getVisibility() == View.VISIBLE)) {
            return;
        }

        mContentWrapper.setEnabled(true);

        if (animate) {
            // Places the wrapper one full height above its resting spot; it then animates for 500
            // ms with deceleration back to offset 0 and full opacity.
            mContentWrapper.setTranslationY(-mContentWrapper.getHeight());
            // Keeps a partial alpha such as 0.4 left by an interrupted hide, so the fade goes on
            // from there; a fully opaque wrapper starts from 0 instead.
            mContentWrapper.setAlpha(mContentWrapper.getAlpha() < 1.0f ?
                    mContentWrapper.getAlpha() : 0.0f);
            mContentWrapper.setVisibility(View.VISIBLE);
            mContentWrapper.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Pins the exact end values once the animation has finished.
                        mContentWrapper.setTranslationY(0);
                        mContentWrapper.setAlpha(1.0f);
                    }
                });
        } else {
            mContentWrapper.setTranslationY(0);
            mContentWrapper.setAlpha(1.0f);
            mContentWrapper.setVisibility(View.VISIBLE);
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean animate) {
        if (!isContentVisible()) {
            return;
        }

        // Disabled before the animation starts, so a tap during the 300 ms slide-out cannot reach
        // the listener.
        mContentWrapper.setEnabled(false);

        if (animate) {
            // Slides up by its own height while fading out with acceleration. It only becomes
            // INVISIBLE when the animation ends, and INVISIBLE keeps its layout space.
            mContentWrapper.animate()
                .translationY(-mContentWrapper.getHeight())
                .alpha(0.0f)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mContentWrapper.setVisibility(View.INVISIBLE);
                    }
                });
        } else {
            mContentWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * GONE removes all five children from layout, so the header shrinks to the bare wrapper. The
     * flag stops later updates from bringing the logo or photo back.
     */
    public void minimize() {
        if (isDetached() || getView() == null) {
            return;
        }

        mTitleTextView.setVisibility(View.GONE);
        mSubtitleTextView.setVisibility(View.GONE);
        mIpcallBrandLogo.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
        mPhotoImageView.setVisibility(View.GONE);

        mIsMinimized = true;
    }

    /**
     * Each child is set INVISIBLE at once and then faded in through ViewAnimator: the texts after
     * 200 ms, the logo after 800 ms.
     */
    public void maximize() {
        if (isDetached() || getView() == null) {
            return;
        }

        mTitleTextView.setVisibility(View.INVISIBLE);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animateVisibility(mTitleTextView, View.VISIBLE);
            }
        }, 200);

        mSubtitleTextView.setVisibility(View.INVISIBLE);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animateVisibility(mSubtitleTextView, View.VISIBLE);
            }
        }, 200);

        mIpcallBrandLogo.setVisibility(View.INVISIBLE);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animateVisibility(mIpcallBrandLogo, View.VISIBLE);
            }
        }, 800);

        mStatusTextView.setVisibility(View.INVISIBLE);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animateVisibility(mStatusTextView, View.VISIBLE);
            }
        }, 200);

        // The photo comes back only for a conference or for a contact that has a photo; otherwise
        // it stays GONE from minimize.
        if (mConferenceCall || (mContact != null && mContact.hasPhoto())) {
            mPhotoImageView.setVisibility(View.VISIBLE);
        }

        mIsMinimized = false;
    }

    @Override
    public void onCallUpdate() {
        // The incoming call takes precedence, so a ringing call is shown even while another call
        // is active.
        RcsCall call = CallManager.getIncomingCall();

        if (call == null) {
            call = CallManager.getActiveCall();
        }

        if (call == null) {
            mContact = null;
            mAnonymousCall = false;
            mConferenceCall = false;
        } else {
            // Reset before the flags are derived, so a contact from a previous call does not
            // survive into an anonymous or conference call.
            mContact = null;
            mConferenceCall = (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE);
            // An empty number counts as anonymous only when the call is not a conference; a
            // conference with an empty number gets only the conference flag.
            mAnonymousCall = (call.getMsisdn().isEmpty() && !mConferenceCall);

            if (!mAnonymousCall && !mConferenceCall) {
                // The contact lookup runs only for an ordinary call that has a number.
                mContact = ContactAccess.getInstance().getNativeContactByNumber(call.getMsisdn());
            }

            mError = call.getError();
        }
        Log.d(DLOG_TAG, "onCallUpdate cnt: " + (mContact != null) +
                " a: " + mAnonymousCall + " c: " + mConferenceCall + " ca: " + ((call==null)?false:true));

        // These three methods read mContact and the two flags, so they must run after the flags
        // above are set.
        updateContactPhoto();
        updateTitleTextViews();
        updateStatusTextView();
    }

    @Override
    public void onAccept() {
        // An accepted gesture snaps the wrapper straight back, while a cancelled one animates
        // back.
        resetControlsAfterGesture(false);
    }

    @Override
    public void onCanceled() {
        resetControlsAfterGesture(true);
    }

    @Override
    public void onAcceptGestureOffsetChanged(int offset, int acceptTreshold) {
        // Accept and reject swipes produce the same visual effect; only the threshold passed in
        // differs.
        updateControlsFromGesture(offset, acceptTreshold);
    }

    @Override
    public void onRejectGestureOffsetChanged(int offset, int rejectThreshold) {
        updateControlsFromGesture(offset, rejectThreshold);
    }

    /**
     * A conference or anonymous call uses a fixed title with an empty subtitle, and a known
     * contact uses its name and number. Otherwise both are empty. This method is also called every
     * second by the handler task.
     */
    private void updateTitleTextViews() {
        String title = "";
        String subtitle = "";

        if (mConferenceCall || mAnonymousCall) {
            int txt_id;
            if (mConferenceCall)
                txt_id = R.string.ipcall_conf_title;
            else
                // Caller has no number to show
                txt_id = R.string.ip_call_callerid_anonymous;
            // A conference takes priority over anonymous, although onCallUpdate never sets both
            // flags together.
            title = getString(txt_id);
            subtitle = "";
        } else if (mContact != null) {
            title = mContact.getDisplayName();
            subtitle = mContact.getMsisdn();
        }

        // Picks the call with the same precedence as onCallUpdate.
        RcsCall call = CallManager.getIncomingCall();
        if (call == null)
            call = CallManager.getActiveCall();

        // set title
        mTitleTextView.setText(title);
        // set subtitle
        subtitle = (title.equals(subtitle)) ? "" : subtitle;

        // While the call is connected and held on neither side, the subtitle shows the time
        // elapsed since the start time; otherwise it shows the number. The number is blanked when
        // it equals the title, for example a contact whose display name is its number.
        if (call != null &&
            call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED &&
            !call.isLocallyHeld() && !call.isRemotlyHeld()) {
            int duration = TimeFormatter.getDurationFrom(call.getStartTime());
            mSubtitleTextView.setText(TimeFormatter.formatDuration(duration));
        } else {
            mSubtitleTextView.setText(subtitle);
        }

        // show logo only when there is a call and the header is not minimized
        if (mIsMinimized || call == null) {
            mIpcallBrandLogo.setVisibility(View.GONE);
        } else {
            mIpcallBrandLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no call it returns and leaves the last status text in place. States that have no case
     * below leave the string null, which is only logged.
     */
    private void updateStatusTextView() {
        RcsCall call = CallManager.getIncomingCall();
        if (call == null)
            call = CallManager.getActiveCall();
        if (call == null)
            return;

        String status_string = null;

        switch (call.getState()) {
            case RCS_CALL_STATE_DIALLING:
                status_string = getString(R.string.ipcall_status_call_dialing);
                break;
            case RCS_CALL_STATE_CONNECTING:
                status_string = getString(R.string.ipcall_status_answering);
                break;
            case RCS_CALL_STATE_RINGING:
                // The video wording is used only for a full-type call that has video active, and
                // that string is formatted with the app name.
                if (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_FULL &&
                        CallManager.isVideoActive(call))
                    status_string = getString(R.string.ipcall_status_incoming_video_call, getString(R.string.app_name));
                else
                    status_string = getString(R.string.ipcall_status_incoming_call);
                break;
            case RCS_CALL_STATE_CONNECTED:
                // Held on both sides, held locally or held remotely each has its own text; a
                // connected call that is not held shows an empty status.
                if (call.isLocallyHeld() && call.isRemotlyHeld())
                    status_string = getString(R.string.ipcall_status_on_hold_both);
                else if (call.isLocallyHeld())
                    status_string = getString(R.string.ipcall_status_on_hold);
                else if (call.isRemotlyHeld())
                    status_string = getString(R.string.ipcall_status_on_hold_remotely);
                else
                    status_string = "";
                break;
            case RCS_CALL_STATE_DISCONNECTING:
            case RCS_CALL_STATE_ENDED:
                // In fallback mode an ending call still shows the dialing text.
                if( CallManager.fallbackMode() ) {
                    status_string = getString(R.string.ipcall_status_call_dialing);
                } else if (mError == 486 || mError == 603) {
                    // SIP 486 Busy Here / 603 Decline
                    status_string = getString(R.string.ip_call_status_busy);
                } else {
                    status_string = getString(R.string.ipcall_status_call_ended);
                }
                break;
        }

        if (status_string != null) {
            TextChangeAnimator.animateTextChange(mStatusTextView, status_string);
        } else {
            Log.w(DLOG_TAG,"updateStatusTextView status string is NULL and call state: " + call.getState());
        }
    }

    private void updateContactPhoto() {
        Log.d(DLOG_TAG, "updateContactPhoto cnt: " + (mContact != null) +
                " a: " + mAnonymousCall + " c: " + mConferenceCall);
        if (mContact != null) {
            // Clears the previous URI and default image before choosing either the contact's photo
            // URI or text built from its name.
            mPhotoImageView.setPhotoUri(null);
            mPhotoImageView.setDefaultPhotoResourceId(0);
            if (mContact.hasPhoto())
                mPhotoImageView.setPhotoUri(mContact.getContactUri());
            else
                mPhotoImageView.setText(ContactUtils.formatNameForPhoto(mContact));
        } else {
            mPhotoImageView.setPhotoUri(null);
            // With no contact it falls back to a group icon for a conference and a person icon
            // otherwise, and clears any text.
            mPhotoImageView.setDefaultPhotoResourceId(
                        mConferenceCall?R.drawable.ic_group_white_36dp:R.drawable.ic_person_white_24px);
            mPhotoImageView.setText(null);
        }
        mPhotoImageView.updatePhoto();
        // The photo is faded in only when the header is not minimized.
        if (!mIsMinimized) {
            ViewAnimator.animateVisibility(mPhotoImageView, View.VISIBLE);
        }
    }

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler handler = new Handler();

    /**
     * Reschedules itself every 1000 ms so the duration subtitle ticks; only removeCallbacks in
     * onPause stops the chain.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            updateTitleTextViews();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The first tick comes one second after resume; onPause removes the task, so the timer
        // only runs while the fragment is resumed.
        handler.postDelayed(task, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(task);
        ViewAnimator.removeViewFromCache(mTitleTextView);
        ViewAnimator.removeViewFromCache(mPhotoImageView);
    }

    /**
     * The animated path takes 200 ms to return to scale 1, alpha 1 and offset 0, then calls itself
     * with false to pin those exact values.
     */
    private void resetControlsAfterGesture(boolean animate) {
        if (animate) {
            mContentWrapper.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .translationY(0.0f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetControlsAfterGesture(false);
                    }
                });
        } else {
            mContentWrapper.setAlpha(1.0f);
            mContentWrapper.setScaleX(1.0f);
            mContentWrapper.setScaleY(1.0f);
            mContentWrapper.setTranslationY(0.0f);
        }
    }

    /**
     * scale is offset divided by threshold. For example, offset 150 with threshold 300 gives 0.5:
     * alpha 0.5, scale 1 − 0.5/3 ≈ 0.833 and translationY 50. At the threshold, alpha reaches 0
     * and scale reaches 2/3.
     */
    private void updateControlsFromGesture(float offset, float threshold) {
        // we only want to scale the window if user only has single call started.
        if (CallManager.count() == 1) {
            float scale = offset / threshold;

            mContentWrapper.setAlpha(1.0f - scale);
            mContentWrapper.setScaleX(1.0f - scale/3);
            mContentWrapper.setScaleY(1.0f - scale/3);
            mContentWrapper.setTranslationY(offset/3);
        }
    }
}
