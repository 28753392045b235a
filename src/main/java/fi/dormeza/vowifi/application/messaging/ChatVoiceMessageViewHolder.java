/*
 * Extends the chat row for voice messages with a play/pause icon, a progress bar and a duration
 * label, all updated from the VoiceMessagePlayer singleton. A click first runs the base click
 * handling and then registers this holder as a player listener. Position callbacks for the bound
 * message's file show elapsed time and progress. A stopped state or an error unregisters the
 * holder and restores the idle display, and onBind stores the message that setToDefaults and the
 * filename check read.
 */
package fi.dormeza.vowifi.application.messaging;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.TimeFormatter;

/**
 * The Voice-Message-ChatViewHolder implements the listener IVoiceMessagePlayerListener.
 * This is needed, as on the onClick, the Holder will add himself on the VoiceMesagePlayer for
 * the onVoiceMessagePlayerPositionChanged information.
 */
class ChatVoiceMessageViewHolder extends ChatMessageViewHolder implements IVoiceMessagePlayerListener {

    private static final String DLOG_TAG = "ChatVoiceMessageVH";

    private RcsMessage mMessage;
    private AppCompatImageView mVoiceMessageIcon;
    private ProgressBar mProgressBar;
    private AppCompatTextView mVoiceMessageDuration;

    ChatVoiceMessageViewHolder(View itemView, IChatMessageViewHandler listener) {
        super(itemView, listener);
    }

    @Override
    void findChilds(int viewType) {
        super.findChilds(viewType);

        // Looked up inside the container, which for voice types is the incoming or outgoing file
        // row found by the base class.
        mVoiceMessageIcon = getViewContainer().findViewById(R.id.voice_message_icon);
        mVoiceMessageDuration = getViewContainer().findViewById(R.id.voice_message_duration);
        mProgressBar = getViewContainer().findViewById(R.id.voice_message_progress_bar);
    }

    @Override
    void onBind(final RcsMessage message, long prevDate) {
        super.onBind(message, prevDate);
        // Stored before setToDefaults runs, because it reads the duration from this message.
        mMessage = message;
        setToDefaults();
    }

    @Override
    public void onClick(View view) {
        // Base handling runs first, either toggling on-click views or notifying the handler.
        super.onClick(view);

        // The listener gets removed by these listener, if the player has stopped
        VoiceMessagePlayer player = VoiceMessagePlayer.getInstance();
        player.addListener(this);
    }

    @Override
    public void onVoiceMessagePlayerStateChanged(VoiceMessagePlayer.State newState, String audioFilename) {
        Log.d(ChatVoiceMessageViewHolder.DLOG_TAG, "onVoiceMessagePlayerStateChanged state: " + newState);
        if (VoiceMessagePlayer.State.Stopped == newState) {
            VoiceMessagePlayer player = VoiceMessagePlayer.getInstance();
            player.removeListener(this);
            setToDefaults();
        }
    }

    @Override
    public void onVoiceMessagePlayerPositionChanged(int currentPosition, int duration, String audioFilename) {
        // Requires onBind to have set mMessage; position updates for other audio files are
        // ignored.
        if (mMessage.getFileName().equals(audioFilename)) {
            updatePlaybackState(currentPosition, duration);
        }
    }

    @Override
    public void onVoiceMessagePlayerError(int error, String audioFilename) {
        Log.e(ChatVoiceMessageViewHolder.DLOG_TAG, "onVoiceMessagePlayerError error: " + error);
        // Remove the listener
        VoiceMessagePlayer player = VoiceMessagePlayer.getInstance();
        player.removeListener(this);
        setToDefaults();
    }

    /**
     * Idle display: a play icon, an empty bar scaled to the message duration, and the total
     * duration as text.
     */
    private void setToDefaults() {
        mVoiceMessageIcon.setImageResource(R.drawable.ic_play_arrow_white_36px);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(mMessage.getDuration());
        mVoiceMessageDuration.setText(TimeFormatter.formatDuration(mMessage.getDuration()));
    }

    /**
     * Playing display: a pause icon, a bar scaled to the player's duration, and the elapsed time
     * as text. Example: current 3000 with duration 10000 fills 30% of the bar.
     */
    private void updatePlaybackState(int current, int duration) {
        mVoiceMessageIcon.setImageResource(R.drawable.ic_pause_white_36px);
        mProgressBar.setProgress(current);
        mProgressBar.setMax(duration);
        mVoiceMessageDuration.setText(TimeFormatter.formatDuration(current));
    }
}
