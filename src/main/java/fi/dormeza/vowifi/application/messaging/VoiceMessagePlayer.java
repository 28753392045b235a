/*
 * Plays one voice message file at a time through a lazily created shared instance and follows
 * audio focus. play requests focus and prepares a MediaPlayer asynchronously. The player waits in
 * mPreparingPlayer until onPrepared moves it to mMediaPlayer and starts it, and stop releases
 * whichever of the two exists. Focus changes duck, pause, stop or resume playback. Listeners get
 * state changes, a once-per-second position update driven by a Handler, and error codes mapped
 * from MediaPlayer errors.
 */
package fi.dormeza.vowifi.application.messaging;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import fi.dormeza.vowifi.application.RcsApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceMessagePlayer implements AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Error codes passed to listeners: content missing or unreadable, format not supported, or
     * anything else.
     */
    public static final int ERROR_CONTENT_NOT_AVAILABLE = 1;
    public static final int ERROR_NOT_SUPPORTED = 2;
    public static final int ERROR_UNKNOWN = 3;

    public enum State
    {
        Playing,
        Paused,
        Stopped
    }

    /**
     * Created on the first getInstance call; the constructor is private, so getInstance is the
     * only place that makes one.
     */
    private static VoiceMessagePlayer mInstance;

    private MediaPlayer mMediaPlayer;
    private MediaPlayer mPreparingPlayer;
    private String mFileName;

    private final List<IVoiceMessagePlayerListener> mListeners = new ArrayList<>();

    /**
     * The no-argument Handler binds to the Looper of the thread creating the instance, and
     * position updates run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final PositionUpdater mVoiceMessagePositionUpdater = new PositionUpdater();

    /**
     * Reports a position it counts itself instead of reading it from the player. start() resets it
     * to 0 and posts it; each run reports the count, adds 1000 and reposts after one second,
     * giving 0, 1000, 2000 ms and so on. After a pause and resume, counting restarts at 0.
     */
    class PositionUpdater implements Runnable
    {
        int mCurrentPos = 0;

        @Override
        public void run()
        {
            notifyPositionChanged(mCurrentPos);
            mCurrentPos += 1000;
            mHandler.postDelayed(this, 1000);
        }
    }

    private VoiceMessagePlayer()
    {
    }

    static VoiceMessagePlayer getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new VoiceMessagePlayer();
        }
        return mInstance;
    }

    /**
     * Removes every copy of the listener.
     */
    void removeListener(IVoiceMessagePlayerListener listener)
    {
        while (mListeners.contains(listener))
        {
            mListeners.remove(listener);
        }
    }

    void addListener(IVoiceMessagePlayerListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    void play(String filename)
    {
        // A call while any file is playing or being prepared is ignored, even if it names a
        // different file.
        if ((mMediaPlayer != null && mMediaPlayer.isPlaying()) || mPreparingPlayer != null)
        {
            return;
        }

        // With no player, the file name is stored and playback is prepared only if audio focus is
        // granted at once. Otherwise the existing player, which is not playing, is resumed and the
        // filename argument is not used.
        if (mMediaPlayer == null)
        {
            mFileName = filename;
            //prepare player and start when ready
            AudioManager am = (AudioManager)RcsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            int focus = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
            if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                initAndStart();
            }
        }
        else
        {
            start();
        }
    }

    private void pause()
    {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mHandler.removeCallbacks(mVoiceMessagePositionUpdater);
            mMediaPlayer.pause();
            notifyStateChanged();
        }
    }

    /**
     * Releases both the preparing and the active player, cancels position updates, clears the file
     * name, gives up audio focus and reports Stopped; does nothing when neither player exists.
     */
    void stop()
    {
        if (mMediaPlayer != null || mPreparingPlayer != null)
        {
            mHandler.removeCallbacks(mVoiceMessagePositionUpdater);
            if (mPreparingPlayer != null) {
                mPreparingPlayer.release();
                mPreparingPlayer = null;
            }
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;

            mFileName = "";
            AudioManager am = (AudioManager)RcsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this);
            notifyStateChanged();
        }
    }

    private int getDuration()
    {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    String getFilename()
    {
        return mFileName;
    }

    boolean isPlaying()
    {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Creates a player only when neither a prepared nor a preparing one exists; otherwise it
     * resumes the existing player.
     */
    private void initAndStart()
    {
        if (mMediaPlayer == null && mPreparingPlayer == null)
        {
            //the player is taken into use in onPrepared()
            MediaPlayer mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(mFileName);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.prepareAsync();
                // Stored only after prepareAsync returns, so a player whose setup threw is never
                // kept.
                mPreparingPlayer = mediaPlayer;
            }
            catch (IOException e)
            {
                // When the data source cannot be set, the player is released, focus is given back
                // and listeners are told the content is not available.
                mediaPlayer.release();
                AudioManager am = (AudioManager)RcsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(this);
                notifyError(ERROR_CONTENT_NOT_AVAILABLE);
            }
        }
        else
        {
            start();
        }
    }

    /**
     * Starts only a player that exists and is not already playing, then reports Playing and
     * restarts position updates from 0.
     */
    private void start()
    {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
        {
            mMediaPlayer.start();
            mMediaPlayer.setVolume(1.0f, 1.0f);

            notifyStateChanged();

            mVoiceMessagePositionUpdater.mCurrentPos = 0;
            mHandler.post(mVoiceMessagePositionUpdater);
        }
    }

    /**
     * The state comes from the player: none means Stopped, playing means Playing, and any other
     * existing player means Paused. Listeners are called over a copy, so they can add or remove
     * themselves during the callback.
     */
    private void notifyStateChanged()
    {
        VoiceMessagePlayer.State state = VoiceMessagePlayer.State.Stopped;
        if (mMediaPlayer != null)
        {
            state = mMediaPlayer.isPlaying() ? VoiceMessagePlayer.State.Playing :
                VoiceMessagePlayer.State.Paused;
        }

        ArrayList<IVoiceMessagePlayerListener> ls = new ArrayList<>(mListeners);
        for (IVoiceMessagePlayerListener l : ls)
        {
            l.onVoiceMessagePlayerStateChanged(state, mFileName);
        }
    }

    /**
     * Sent only while a prepared player exists, with its duration next to the counted position.
     */
    private void notifyPositionChanged(int pos)
    {
        if (mMediaPlayer != null)
        {
            int dur = getDuration();
            ArrayList<IVoiceMessagePlayerListener> ls = new ArrayList<>(mListeners);
            for (IVoiceMessagePlayerListener l : ls)
            {
                l.onVoiceMessagePlayerPositionChanged(pos, dur, mFileName);
            }
        }
    }

    private void notifyError(int error)
    {
        ArrayList<IVoiceMessagePlayerListener> ls = new ArrayList<>(mListeners);
        for (IVoiceMessagePlayerListener l : ls)
        {
            l.onVoiceMessagePlayerError(error, mFileName);
        }
    }

    @Override
    public void onAudioFocusChange(int change)
    {
        switch (change)
        {
            // On regaining focus, a playing player returns to full volume after ducking; otherwise
            // playback is set up or resumed.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    initAndStart();
                }
                break;
            // Ducked to a tenth of full volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mPreparingPlayer = null;
        mMediaPlayer = mp;
        start();
    }

    /**
     * The current or preparing player ends in a full stop; any other player arriving here is
     * stopped and released on its own.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        mHandler.removeCallbacks(mVoiceMessagePositionUpdater);

        if (mp == mMediaPlayer || mp == mPreparingPlayer)
        {
            stop();
        }
        else
        {
            if (mp.isPlaying())
            {
                mp.stop();
            }
            mp.release();
        }
    }

    /**
     * The extra code chooses the error reported to listeners. Returning false makes MediaPlayer
     * call onCompletion next, which stops and releases the player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        switch (extra)
        {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                notifyError(ERROR_NOT_SUPPORTED);
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                notifyError(ERROR_CONTENT_NOT_AVAILABLE);
                break;
            default:
                notifyError(ERROR_UNKNOWN);
                break;
        }
        return false;
    }
}
