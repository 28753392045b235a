/*
 * Drives press-and-hold voice message recording from touch events on the record button. A press
 * shows the recording UI at once and posts a timer runnable. That runnable starts the recorder
 * after 500 ms and then updates the elapsed-time label each second. Dragging moves the button with
 * the finger and switches the UI between a send look and a cancel look. Release, cancel, a
 * recorder limit or a failure all end in stopRecording, which decides whether to send. The
 * duration container's visibility is the shared "active" state these methods check; the finger
 * offset and the button's start rectangle are saved on press for use during drag and release.
 */
package fi.dormeza.vowifi.application.messaging;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.contacthandling.CapabilityEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.TimeFormatter;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

class VoiceMessageButtonHandler implements View.OnTouchListener
{
    private static final String DLOG_TAG = "VoiceMessageBtnHandler";

    private static final int VIBRATE_MS = 100;
    private static final int TICK_MS = 1000;
    private static final int START_DELAY_MS = 500;
    private static final int STOP_ANIM_DURATION_MS = 200;

    private final Context mContext;
    private final View mButtonContainer;
    private final View mDurationContainer;
    private final ImageView mVoiceMessageButton;
    private final VoiceMessageRecorder mMessageRecorder;

    /**
     * Screen rectangle of the button taken on press; its left or right edge is the line between
     * sending and cancelling on release.
     */
    private Rect mOriginalRect = new Rect();
    /**
     * Button X minus finger raw X at press, added back to the finger position while dragging so
     * the button keeps its offset from the finger; for example button X 900 and finger 950 give
     * -50, so a finger at 700 puts the button at 650.
     */
    private float mDeltaX = 0;
    /**
     * Set once the drag-limit vibration has fired and cleared when the finger moves back off the
     * limit, so each crossing of the limit vibrates once.
     */
    private boolean mVibratedForDrag;

    VoiceMessageButtonHandler(View buttonContainer)
    {
        mContext = buttonContainer.getContext();
        mButtonContainer = buttonContainer;
        mDurationContainer = mButtonContainer.findViewById(R.id.voice_message_duration_container);
        mVoiceMessageButton = mButtonContainer.findViewById(R.id.voice_message_button);
        mMessageRecorder = new VoiceMessageRecorder(mContext.getFilesDir());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every action returns false, so the event is not consumed by this listener.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_CANCEL:
                //restore button and stop recording without sending
                Log.w(DLOG_TAG, "onTouch CANCEL");
                stopRecording(false);
                break;
            case MotionEvent.ACTION_DOWN:
                startRecordingDelayed(event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                handleMovement(event.getRawX());
                break;
            // Release sends only when the finger has not been dragged past the button's starting
            // edge; see allowAcceptOnActionUp.
            case MotionEvent.ACTION_UP:
                stopRecording(allowAcceptOnActionUp(event.getRawX()));
                break;
        }
        return false;
    }

    /**
     * Posted on the button container: the first run, 500 ms after press, starts the recorder and
     * resets the elapsed time, and each later run adds one second. It reposts itself every second
     * until stopRecording removes it, so runs at 0.5 s, 1.5 s and 2.5 s after press show 0, 1 and
     * 2 seconds.
     */
    private final Runnable mVoiceMessageRecorderTimer = new Runnable()
    {
        long mDurationMs = 0;

        @Override
        public void run()
        {
            if (!mMessageRecorder.isRecording())
            {
                startRecording();
                // A failed start runs stopRecording(false), which hides the duration container, so
                // active() is false here and the timer is not reposted.
                if (!active())
                {
                    //recording could not be started and was cancelled
                    return;
                }
                mDurationMs = 0;
            }
            else
            {
                mDurationMs += TICK_MS;
            }

            mButtonContainer.postDelayed(mVoiceMessageRecorderTimer, TICK_MS);

            TextView duration_view = mDurationContainer.findViewById(R.id.voice_message_record_duration);
            duration_view.setText(TimeFormatter.formatDuration(mDurationMs));
        }
    };

    /**
     * Decides send or cancel from the finger's X against the press-time rectangle. When the screen
     * layout's RTL direction bits are set, the finger must be at or left of the original right
     * edge; otherwise it must be at or right of the original left edge. For example, with a left
     * edge of 900 in a left-to-right layout, release at 950 sends and at 850 cancels.
     */
    private boolean allowAcceptOnActionUp(float rawX)
    {
        boolean allow_accept = false;
        if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL)
            != Configuration.SCREENLAYOUT_LAYOUTDIR_UNDEFINED)
        {
            allow_accept = rawX <= mOriginalRect.right;
        }
        else
        {
            allow_accept = rawX >= mOriginalRect.left;
        }
        return allow_accept;
    }

    /**
     * While recording, swaps the button's foreground and background colours and scales it by 1.2;
     * otherwise restores the normal colours and scale. A new oval drawable is set on each call,
     * and the pivot is put at the measured bottom-right corner so the scaling grows from that
     * corner.
     */
    private void setRecordButtonBackground(boolean recording)
    {
        int fg_color_id = R.color.chat_editor_button_enabled;
        int bg_color_id = R.color.chat_editor_main_background;
        float scale_fct = 1.0f;
        if (recording)
        {
            fg_color_id = R.color.chat_editor_main_background;
            bg_color_id = R.color.chat_editor_button_enabled;
            scale_fct = 1.2f;
        }

        mVoiceMessageButton.setScaleX(scale_fct);
        mVoiceMessageButton.setScaleY(scale_fct);
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.getPaint().setColor(ContextCompat.getColor(mContext, bg_color_id));
        mVoiceMessageButton.setBackground(sd);
        mVoiceMessageButton.setColorFilter(ContextCompat.getColor(mContext, fg_color_id));

        mVoiceMessageButton.setPivotX(mVoiceMessageButton.getMeasuredWidth());
        mVoiceMessageButton.setPivotY(mVoiceMessageButton.getMeasuredHeight());
    }

    /**
     * Switches the editor between typing and recording: while recording, the share button and text
     * input are gone and the hint and duration views are shown, and the reverse otherwise. The
     * duration container visibility set here is what active() reads. The hint fades in through
     * ViewAnimator but is hidden at once on stop. The elapsed time is reset to zero and the cancel
     * icon to its inactive look, undoing any red state left by a drag.
     */
    private void setItemVisibilities(boolean recording)
    {
        int btn_visibility = recording ? View.GONE : View.VISIBLE;
        int vcm_visibility = recording ? View.VISIBLE : View.GONE;

        mButtonContainer.findViewById(R.id.chat_share_button).setVisibility(btn_visibility);
        mButtonContainer.findViewById(R.id.chat_message_input).setVisibility(btn_visibility);

        TextView hint_view = mButtonContainer.findViewById(R.id.chat_editor_status_text);
        if (recording)
        {
            ViewAnimator.animateVisibility(hint_view, vcm_visibility);
        }
        else
        {
            hint_view.setVisibility(vcm_visibility);
        }
        hint_view.setText(recording ? mContext.getString(R.string.label_voice_message_cancel_by_drag) : "");

        mDurationContainer.setVisibility(vcm_visibility);
        TextView duration_view = mDurationContainer.findViewById(R.id.voice_message_record_duration);
        duration_view.setText(TimeFormatter.formatDuration(0));

        ImageView cancel_icon = mDurationContainer.findViewById(R.id.voice_message_cancel_icon);
        cancel_icon.setImageResource(R.drawable.ic_cancel_voice_msg);
        cancel_icon.setColorFilter(ContextCompat.getColor(mContext, R.color.chat_editor_button_disabled));
    }

    private void handleMovement(float rawX)
    {
        if (!active())
        {
            Log.d(DLOG_TAG, "handleMovement not active, nothing to do");
            return;
        }

        // The finger is clamped so the button cannot be dragged over the duration container: a
        // container at X 16 and 200 wide with a 100-wide button gives a limit of 316, so a finger
        // at 250 is treated as 316.
        float minX = mDurationContainer.getX() + mDurationContainer.getWidth() + mVoiceMessageButton.getWidth();
        if (rawX < minX)
        {
            rawX = minX;
            if (!mVibratedForDrag)
            {
                //vibrate once when the drag limit is reached
                Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATE_MS);
                mVibratedForDrag = true;
            }
        }
        else
        {
            mVibratedForDrag = false;
        }

        mVoiceMessageButton.setX(mDeltaX + rawX);

        //update views
        ImageView cancel_icon = mDurationContainer.findViewById(R.id.voice_message_cancel_icon);
        TextView hint_view = mButtonContainer.findViewById(R.id.chat_editor_status_text);
        final String hint_txt;
        final int bg_color;
        final int cancel_ic_res;
        final int cancel_color;
        // Past the press edge, the button and cancel icon turn red and the hint says that
        // releasing cancels.
        if (allowAcceptOnActionUp(rawX))
        {
            hint_txt = mContext.getString(R.string.label_voice_message_cancel_by_drag);
            bg_color = ContextCompat.getColor(mContext, R.color.chat_editor_button_enabled);
            cancel_ic_res = R.drawable.ic_cancel_voice_msg;
            cancel_color = ContextCompat.getColor(mContext, R.color.chat_editor_button_disabled);
        }
        else
        {
            hint_txt = mContext.getString(R.string.label_voice_message_cancel_by_release);
            bg_color = Color.RED;
            cancel_ic_res = R.drawable.ic_cancel_voice_msg_active;
            cancel_color = Color.RED;
        }

        cancel_icon.setImageResource(cancel_ic_res);
        cancel_icon.setColorFilter(cancel_color);

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.getPaint().setColor(bg_color);
        mVoiceMessageButton.setBackground(sd);
        hint_view.setText(hint_txt);
    }

    /**
     * Ignored while already active, so repeated DOWN events do not restart anything. Any pending
     * timer run is removed before a new one is posted, so only one chain of timer runs exists.
     */
    private void startRecordingDelayed(float rawX)
    {
        Log.d(DLOG_TAG, "startRecordingDelayed");
        if (active())
        {
            Log.d(DLOG_TAG, "startRecordingDelayed already active, nothing to do");
            return;
        }
        mButtonContainer.removeCallbacks(mVoiceMessageRecorderTimer);

        mVibratedForDrag = false;
        mDeltaX = mVoiceMessageButton.getX() - rawX;

        //backup button position so that it can be restored after drag
        int[] locationArray = new int[2];
        mVoiceMessageButton.getLocationOnScreen(locationArray);
        mOriginalRect = new Rect(locationArray[0], locationArray[1],
            locationArray[0] + mVoiceMessageButton.getWidth(),
            locationArray[1] + mVoiceMessageButton.getHeight());

        //vibrate
        Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VIBRATE_MS);

        //schedule recorder start and UI update
        mButtonContainer.postDelayed(mVoiceMessageRecorderTimer, START_DELAY_MS);

        //update UI immediately
        setRecordButtonBackground(true);
        // Showing the duration container makes active() true before the recorder starts. A release
        // within 500 ms therefore goes through stopRecording, which removes the pending start,
        // restores the UI and sends nothing because no recording began.
        setItemVisibilities(true);
    }

    private void startRecording()
    {
        Log.d(DLOG_TAG, "startRecording");
        if (mMessageRecorder.isRecording())
        {
            Log.d(DLOG_TAG, "startRecording already active, nothing to do");
            return;
        }

        // Any voice message playback is stopped before recording begins.
        VoiceMessagePlayer.getInstance().stop();

        //get limits
        RcsConversation conv_uaref = Useragent.getUseragent().getActiveConversation();
        // The size limit depends on whether the active conversation uses MMS; the duration limit
        // from FeatureUtils is in seconds and is converted to milliseconds here.
        boolean mms_in_use = CapabilityEngine.getInstance().conversationUsesMms(conv_uaref);
        long maxSize = FeatureUtils.getMaxFiletransferSize(mms_in_use);
        int maxDurationMs = FeatureUtils.getMaxVoiceMessageDuration() * 1000;

        // Hitting a limit stops and sends what was recorded; a recorder error stops and discards
        // it.
        boolean ok = mMessageRecorder.startRecording(new VoiceMessageRecorder.Listener()
        {
            @Override
            void onLimitReached()
            {
                Log.d(DLOG_TAG, "onLimitReached");
                stopRecording(true);
            }

            @Override
            void onFailure()
            {
                Log.e(DLOG_TAG, "onFailure recording failure");
                stopRecording(false);
            }
        }, maxSize, maxDurationMs);

        // A failed start takes the normal stop path, which also hides the recording UI and so ends
        // the timer.
        if (!ok)
        {
            Log.e(DLOG_TAG, "startRecording failed to start");
            stopRecording(false);
        }
    }

    /**
     * The timer is removed before the active check, so neither a pending start nor further
     * elapsed-time updates run after a stop.
     */
    void stopRecording(boolean send)
    {
        Log.d(DLOG_TAG, "stopRecording");
        mButtonContainer.removeCallbacks(mVoiceMessageRecorderTimer);

        if (!active())
        {
            Log.d(DLOG_TAG, "stopRecording not active, nothing to do");
            return;
        }

        //restore button position
        ObjectAnimator animation = ObjectAnimator.ofFloat(mVoiceMessageButton, "X", 0f);
        // The button's X is animated to 0 over 200 ms instead of jumping.
        animation.setDuration(STOP_ANIM_DURATION_MS);
        animation.start();

        if (mMessageRecorder.isRecording())
        {
            // The draft is sent only when sending was requested and the stop succeeded. It is
            // deleted afterwards in either case; after a send nothing is found, because
            // sendVoiceMessage renamed it.
            boolean stop_ok = mMessageRecorder.stopRecording();
            if (send && stop_ok)
            {
                mMessageRecorder.sendVoiceMessage(Useragent.getUseragent().getActiveConversation());
            }
            mMessageRecorder.deleteVoiceMessageDraftFile();
        }

        //update UI
        setRecordButtonBackground(false);
        setItemVisibilities(false);

        mDeltaX = 0;
    }

    /**
     * Recording state lives in the duration container's visibility, so this is true from press
     * until stopRecording, including the 500 ms before the recorder starts.
     */
    boolean active()
    {
        return mDurationContainer.getVisibility() == View.VISIBLE;
    }
}
