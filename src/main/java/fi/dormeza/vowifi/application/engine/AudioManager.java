/*
 * Drives call audio through the system audio service: ringing for incoming calls (a looping
 * ringtone, vibration or silence, chosen by the ringer mode), the audio mode and Bluetooth SCO
 * during a call, supervisory tones, and call audio focus. mRingingTonePlayer is shared state:
 * adjustVolume reads it to pick the stream and stopRingingTone clears it. A call usually runs
 * playRingingTone, then startIncallAudio on answer, then stopAllAudio at the end. startIncallAudio
 * mutes the ring stream and records how to restore it, and stopAllAudio undoes that through the
 * mRingerMuted flag. A screen-off detector stops the ringing when the screen turns off.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import fi.dormeza.vowifi.application.receivers.ScreenOffDetector;

/**
 * Takes care of all audio tasks.
 *
 */
public class AudioManager implements android.media.AudioManager.OnAudioFocusChangeListener {
    private static final String DLOG_TAG = "AudioManager";
    /**
     * ToneGenerator volume on its 0 to 100 scale, used for the call waiting tone.
     */
    private static final int SUPERVISORY_TONE_VOLUME = 80;
    private static final int LOW_WIFI_TONE_VOLUME = 50;
    /**
     * Static so that playWiFiLevelLowTone can run without an instance. It is created on first use
     * and kept between calls.
     */
    private static ToneGenerator sLowWifiToneGenerator = null;

    private final Handler mHandler = new Handler();

    private final Context mContext;
    private final android.media.AudioManager mAudioManager;
    /**
     * Non-null only while a ringtone is prepared or playing: from playRingingTone's default branch
     * until stopRingingTone or a setup failure.
     */
    private MediaPlayer mRingingTonePlayer = null;
    private Vibrator mVibrator = null;
    private ToneGenerator mToneGenerator = null;
    /**
     * Set when startIncallAudio mutes the ring stream. It blocks a second mute that would
     * overwrite the saved restore value, and lets stopAllAudio restore the stream only once.
     */
    private boolean mRingerMuted = false;
    private final ScreenOffDetector mScreenOffDetector = new ScreenOffDetector();
    /**
     * On Android M and later this holds the adjustStreamVolume direction used to restore the
     * stream. Before M it holds 1 when the ring volume was 0, else 0.
     */
    private int mRingerOriginalVolumeDirection;

    AudioManager(Context context) {
        mContext = context;
        mAudioManager = (android.media.AudioManager) mContext.
                getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Changes the volume on the appropriate stream
     */
    void adjustVolume(int direction) {
        Log.d(DLOG_TAG,"adjustVolume direction: "+direction);
        final int streamType;
        // While ringing, the volume keys change the ring volume. Otherwise they change the voice
        // call volume.
        if (mRingingTonePlayer != null) {
            streamType = android.media.AudioManager.STREAM_RING;
        } else {
            streamType = android.media.AudioManager.STREAM_VOICE_CALL;
        }
        mAudioManager.adjustStreamVolume(
                        streamType,
                        direction, android.media.AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Play a ringing tone, vibrate, or don't, depending on the ringer mode
     */
    void playRingingTone() {
        Log.d(DLOG_TAG,"playRingingTone");

        // Stops the ringing when the screen is turned off
        final Runnable screenOffAction = new Runnable() {
            @Override
            public void run() {
                Log.d(DLOG_TAG, "stopping ringtone - power key was pressed");
                stopRingingTone();
            }
        };

        // Set only when async preparation has started, and onPrepared then enables the detector
        // after playback begins. In every other case (silent, vibrate, or a failed setup) the
        // detector is enabled at the end of this method.
        boolean alreadyRunning = false;
        final int ringerMode = mAudioManager.getRingerMode();
        Log.d(DLOG_TAG,"playRingingTone ringerMode: "+ringerMode);
        switch (ringerMode) {

            // Silent mode gives no sound and no vibration, and only turns SCO on.
            case android.media.AudioManager.RINGER_MODE_SILENT:
                startBluetoothIfNeeded();
                break;

            case android.media.AudioManager.RINGER_MODE_VIBRATE:
                try {
                    startVibration();
                    startBluetoothIfNeeded();
                } catch (Exception e) {
                    Log.e(DLOG_TAG, "playRingingTone RINGER_MODE_VIBRATE", e);
                }
                break;

            default:
                // Play ring tone
                mAudioManager.setMode(android.media.AudioManager.MODE_RINGTONE);
                startBluetoothIfNeeded();
                mRingingTonePlayer = new MediaPlayer();
                final Uri ringtoneUri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                try {
                    mRingingTonePlayer.setDataSource(mContext, ringtoneUri);
                    mRingingTonePlayer.setAudioStreamType(android.media.AudioManager.STREAM_RING);
                    // Looping keeps the tone going until stopRingingTone.
                    mRingingTonePlayer.setLooping(true);
                    mRingingTonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.d(DLOG_TAG,"playRingingTone onPrepared");
                            mRingingTonePlayer.start();
                            mScreenOffDetector.enable(screenOffAction);
                        }
                    });
                    mRingingTonePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e(DLOG_TAG,"playRingingTone onError what: "+what+" extra: "+extra);
                            // Returning false makes MediaPlayer call the completion listener after
                            // an error.
                            return false;
                        }
                    });
                    mRingingTonePlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.e(DLOG_TAG,"playRingingTone onInfo what: "+what+" extra: "+extra);
                            return false;
                        }
                    });
                    mRingingTonePlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Log.e(DLOG_TAG, "onCompletion");
                                }
                            });
                    // Returns at once, and start() happens later in onPrepared.
                    mRingingTonePlayer.prepareAsync();
                    alreadyRunning = true;
                } catch (Exception e) {
                    Log.e(DLOG_TAG, "playRingingTone STREAM_RING", e);
                    // The player is released and nulled so that adjustVolume and stopRingingTone
                    // treat this as no player.
                    mRingingTonePlayer.release();
                    mRingingTonePlayer = null;
                }
                break;
        }

        if (!alreadyRunning) {
            mScreenOffDetector.enable(screenOffAction);
        }
    }

    /**
     * Turns on Bluetooth SCO.
     */
    private void startBluetoothIfNeeded() {
        Log.d(DLOG_TAG,"startBluetoothIfNeeded");
        try {
            // Exceptions are caught and logged so that a missing SCO route does not abort ringing
            // or call setup.
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        } catch (Exception e) {
            Log.d(DLOG_TAG,"startBluetoothIfNeeded",e);
        }
    }

    void startIncallAudio() {
        Log.d(DLOG_TAG,"startIncallAudio");

        // Read before stopAllAudioButLeaveBluetoothOn, which turns the speaker off when no CS
        // calls are ongoing. It is reapplied on the last line.
        boolean speaker = isSpeakerphoneOn();
        stopAllAudioButLeaveBluetoothOn();
        // Mutes the ring stream for the call. stopAllAudio restores it with
        // setRingtoneStreamMute(false).
        setRingtoneStreamMute(true);
        // Replaces the MODE_NORMAL or MODE_IN_CALL just set by stopAllAudioButLeaveBluetoothOn.
        mAudioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);

        startBluetoothIfNeeded();

        setSpeakerphoneOn(speaker);
    }

    /**
     * Stops ringing and tones without turning Bluetooth SCO off.
     */
    private void stopAllAudioButLeaveBluetoothOn() {
        Log.d(DLOG_TAG,"stopAllAudioButLeaveBluetoothOn");
        stopRingingTone();
        stopTonegenerator();

        // While CallManager.hasOngoingCSCalls() is true, the mode goes to MODE_IN_CALL and the
        // microphone and speaker are left as they are.
        if (CallManager.hasOngoingCSCalls()) {
            mAudioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
        } else {
            mAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
            mAudioManager.setMicrophoneMute(false);
            setSpeakerphoneOn(false);
        }
    }

    void stopRingingTone() {
        Log.d(DLOG_TAG,"stopRingingTone");
        if (mRingingTonePlayer != null) {
            // The finally block nulls the field and resets the mode even when stop or release
            // throws.
            try {
                mRingingTonePlayer.stop();
                mRingingTonePlayer.release();
            } catch (Exception e) {
                Log.e(DLOG_TAG, "stopRingingTone stop", e);
            } finally {
                mRingingTonePlayer = null;
                mAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
            }
        }
        if (mVibrator != null) {
            try {
                mVibrator.cancel();
            } catch (Exception e) {
                Log.e(DLOG_TAG, "stopRingingTone vibra", e);
            } finally {
                mVibrator = null;
            }
        }
        // Disabled here so that a later screen-off does not trigger this method again.
        if (mScreenOffDetector.isEnabled()) {
            mScreenOffDetector.disable();
        }
    }

    boolean getIncallAudioActive() {
        final int m = mAudioManager.getMode();
        Log.d(DLOG_TAG, "getIncallAudioActive mode: "+m);
        // Covers both modes this class sets for calls, MODE_IN_COMMUNICATION from startIncallAudio
        // and MODE_IN_CALL from the CS-call path.
        return m == android.media.AudioManager.MODE_IN_CALL || m == android.media.AudioManager.MODE_IN_COMMUNICATION;
    }

    private void startVibration() {
        // Vibrates with no delay, 2000 ms on and 2000 ms off. Repeat index 0 loops the whole
        // pattern until mVibrator.cancel().
        final long[] pattern = {0,2000,2000};
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(pattern,0);
    }

    void stopAllAudio() {
        Log.d(DLOG_TAG,"stopAllAudio");

        stopRingingTone();
        stopTonegenerator();

        // Restores the ring stream muted by startIncallAudio. It does nothing if the stream was
        // not muted here.
        setRingtoneStreamMute(false);

        if (CallManager.hasOngoingCSCalls()) {
            mAudioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
        } else {
            mAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
            mAudioManager.setMicrophoneMute(false);
            setSpeakerphoneOn(false);

            // Only this path turns SCO off, and only when no CS calls are ongoing.
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    private ToneGenerator getToneGenerator() {
        // Created lazily. stopTonegenerator releases and nulls it, so the next tone builds a new
        // one.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL,
                    SUPERVISORY_TONE_VOLUME);
        }
        return mToneGenerator;
    }

    void stopTonegenerator() {
        Log.d(DLOG_TAG,"stopTonegenerator - stopping: "+(mToneGenerator != null));
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    void playCallWaitingTone() {
        Log.d(DLOG_TAG,"playCallWaitingTone");
        final ToneGenerator toneGenerator = getToneGenerator();
        // Stopping first restarts the tone instead of overlapping a running one.
        toneGenerator.stopTone();
        toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public static void playWiFiLevelLowTone() {
        Log.d(DLOG_TAG,"playWiFiLowTone");
        // One generator reused for every call, separate from the shared supervisory
        // one.
        if (sLowWifiToneGenerator == null) {
            sLowWifiToneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL,
                    LOW_WIFI_TONE_VOLUME);
        }
        final ToneGenerator toneGenerator = sLowWifiToneGenerator;
        toneGenerator.stopTone();
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    private void setRingtoneStreamMute(boolean muted) {
        Log.d(DLOG_TAG,"setRingtoneStreamMute: "+muted);
        // Only the changes matter. A mute is done when the stream is not already muted, and a
        // restore when it is. A repeated call with the same value does nothing.
        if (!mRingerMuted && muted) {
            // Mute the ring stream and remember how to restore it
            Log.d(DLOG_TAG, "setRingtoneStreamMute muting...");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the stream was already muted, -100 (ADJUST_MUTE) is stored so the restore
                // leaves it muted. Otherwise 100 (ADJUST_UNMUTE) is stored.
                mRingerOriginalVolumeDirection = mAudioManager.isStreamMute(android.media.AudioManager.STREAM_RING) ?
                        -100 : 100;

                mAudioManager.adjustStreamVolume(android.media.AudioManager.STREAM_RING,
                        android.media.AudioManager.ADJUST_MUTE, 0);
            }
            else {

                /*
                * This is older way of muting ringer.
                */

                int ringerOriginalVolumeLevel = mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_RING);
                // For example, a ring volume of 0 stores 1, so the restore calls
                // setStreamMute(true). A volume of 5 stores 0, so it calls setStreamMute(false).
                mRingerOriginalVolumeDirection = (ringerOriginalVolumeLevel==0? 1:0);
                mAudioManager.setStreamMute(android.media.AudioManager.STREAM_RING, true);
            }
            mRingerMuted = true;
        } else if (mRingerMuted && !muted) {
            // Restore the ring stream to its original state
            boolean isMuted = (mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_RING) == 0);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isMuted = mAudioManager.isStreamMute(android.media.AudioManager.STREAM_RING);
            }
            Log.d(DLOG_TAG,"setRingtoneStreamMute Stream muted = "+isMuted);
            // The saved state is applied only if the stream is still muted. If the user unmuted it
            // during the call, it is left alone.
            if (isMuted) {
                Log.d(DLOG_TAG,"setRingtoneStreamMute unmuting...");
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mAudioManager.adjustStreamVolume(android.media.AudioManager.STREAM_RING,
                            mRingerOriginalVolumeDirection,0);
                } else {
                    mAudioManager.setStreamMute(android.media.AudioManager.STREAM_RING, mRingerOriginalVolumeDirection==0? false:true);
                }
            }
            // Cleared in every case so that the next startIncallAudio can mute again.
            mRingerMuted = false;
        }
    }

    /**
     * needFocus is what callers asked for, and hasFocus is whether focus is currently held.
     */
    private boolean needFocus = false;
    private boolean hasFocus = false;
    private final Runnable audioFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // While focus is needed and not held, the request is retried every 50 ms until it is
            // granted or setNeedFocus(false). An exception ends the retries.
            if (needFocus && !hasFocus) {
                try {
                    int requestResult =
                            mAudioManager.requestAudioFocus(AudioManager.this,
                                    android.media.AudioManager.STREAM_VOICE_CALL, android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (requestResult != android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.d(DLOG_TAG, "Audio focus failed");
                        mHandler.postDelayed(this, 50);
                    } else {
                        Log.d(DLOG_TAG, "Audio focus gained");
                        hasFocus = true;
                    }
                } catch (Exception e) {
                    Log.e(DLOG_TAG, "Audio focus exception", e);
                }
            }
        }
    };

    void setNeedFocus(boolean needed) {
        // Ignoring an unchanged value stops repeated true calls from posting duplicate request
        // runnables.
        if (needed == needFocus) {
            return; // There are no changes to be done.
        }
        needFocus = needed;
        if (needed) {
            mHandler.post(audioFocusRunnable);
        } else {
            Log.d(DLOG_TAG,"abandonAudioFocus");
            // hasFocus is cleared here as no focus is held after abandoning.
            mAudioManager.abandonAudioFocus(this);
            hasFocus = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            // A duck-only loss is treated as still holding focus, so no new request is made.
            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasFocus = true;
                break;

            case android.media.AudioManager.AUDIOFOCUS_LOSS:
                // Fall through.
            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // On a full or transient loss, focus is requested again if it is still needed.
                hasFocus = false;
                if (needFocus) {
                    mHandler.post(audioFocusRunnable);
                }
                break;

            case android.media.AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                break;

            default:
                break;
        }
    }

    /**
     * Sets speaker mode.
     */
    void setSpeakerphoneOn(boolean on) {
        Log.d(DLOG_TAG, "setSpeakerphoneOn "+on);
        mAudioManager.setSpeakerphoneOn(on);
    }

    /**
     * Returns the speaker mode.
     */
    boolean isSpeakerphoneOn() {
        boolean spk_on = mAudioManager.isSpeakerphoneOn();
        Log.d(DLOG_TAG,"isSpeakerphoneOn "+spk_on);
        return spk_on;
    }
}
